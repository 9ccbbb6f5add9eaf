/*
 * Lets a signed-in user add money to a wallet balance. Payment can go online, through a UPI app or
 * a gateway web page, or offline, by following HTML instructions sent by the server. onCreate
 * wires the views and listeners, then loads the offline instructions and the suggested amounts.
 * onStart refreshes the balance and the UPI merchant details every time the screen becomes
 * visible. Tapping add cash checks the amount against the stored limits and asks the server for an
 * order; the order's payment_type picks either a polled web page or a UPI chooser. Both routes end
 * in addPoint, tied together by orderCheckID.
 */
package com.obdaren.dmapp.Wallet

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obdaren.dmapp.R
import com.obdaren.dmapp.Utils.ApiClient
import com.obdaren.dmapp.Utils.ApiPlaceHolder
import com.obdaren.dmapp.Utils.BaseActivity
import com.obdaren.dmapp.Utils.SharedPrefUtils
import com.obdaren.dmapp.Wallet.Adapter.SuggestPointAdapter
import com.obdaren.dmapp.Wallet.Model.SuggestPointModel
import com.google.gson.JsonObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.ResponseBody

import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Implements the suggestion adapter's click callback, so a tapped suggested amount is written into
 * the amount field.
 */
class Add_Cash : BaseActivity(), SuggestPointAdapter.SugestPoint {

    private lateinit var backbtn: ImageView
    private lateinit var webView: WebView
    lateinit var addamount: EditText
    private lateinit var addcash: TextView
    private lateinit var walletbalance: TextView
    /**
     * Refilled on every successful suggestPoints response. It is cleared first, so a repeated call
     * does not duplicate entries.
     */
    private var suggestpointlist: ArrayList<SuggestPointModel> = ArrayList()
    private lateinit var SuggestPointRV: RecyclerView
    /**
     * Assigned from SharedPrefUtils at the start of each validateAndProcess call, so limits stored
     * by the most recent CheckUserAccount are the ones applied.
     */
    private lateinit var mindeposite: String
    private lateinit var maxdeposite: String
    private lateinit var progressView: ProgressBar
    private lateinit var suggestPointAdapter: SuggestPointAdapter
    private lateinit var onlinePaymentBtn: TextView
    private lateinit var onlinePaymentSV: ScrollView
    private lateinit var offlinePaymentBtn: TextView
    private lateinit var offlinePaymentSV: ScrollView
    private lateinit var onlinePaymentCL:ConstraintLayout
    private lateinit var offlinePaymentCL:ConstraintLayout
    /**
     * upiid, holdername and merchantcode are assigned only inside CheckUserAccount's success
     * branch, in that order. payUsingUpi tests merchantcode, the last one assigned, so all three
     * are set whenever that check passes.
     */
    private lateinit var upiid: String
    private lateinit var holdername: String
    private var upiIdCopy: String = ""
    private lateinit var merchantcode:String
    private lateinit var whatsapp:ImageView
    /**
     * Lets only one addPoint request be in flight. A call made while one is pending is dropped,
     * not queued. Both Retrofit callbacks clear the flag.
     */
    private var isProcessingPoint: Boolean = false
    /**
     * Holds the coroutine that polls the gateway order. It is cancelled on back, when polling
     * restarts, and in onDestroy.
     */
    private var orderStatusJob: Job? = null
    private lateinit var clientUPI: TextView
    private lateinit var allPayNumberUPI: TextView

    lateinit var webViewPayment: WebView
    /**
     * Holds "1" while the gateway page is showing and "0" otherwise. handleBackLogic reads it
     * together with the WebView's visibility.
     */
    var webViewOpenCLose:String = "0"

    private var refID:String = ""
    private var paymentType:String = ""
    /**
     * Set by getUserOrderId from ordercheck_id. addPoint and getOrderIdStatus both send it, so it
     * keeps the last order's id until a new order replaces it.
     */
    var orderCheckID:String = ""
    private var paymentURL:String = ""
    private var selectedUpiApp:String = "UPI"

    /**
     * Request code that onActivityResult matches to recognise the result of the UPI chooser.
     */
    val Other_REQUEST_CODE = 58595

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_cash)

        initViews()
        setupListeners()
        setupWebView()

        getHtmlDetails()
        getOfflinePayment()
        suggestPoints()

        // Sends the system back gesture through the same logic as the back button, so closing an
        // open payment page triggers a status check instead of leaving the screen.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                handleBackLogic()
            }
        })
    }

    private fun initViews() {
        SuggestPointRV = findViewById(R.id.SuggestPointRV)
        addamount = findViewById(R.id.addamount)
        addcash = findViewById(R.id.addcash)
        walletbalance = findViewById(R.id.walletbalance)
        backbtn = findViewById(R.id.backbtn)

        onlinePaymentCL = findViewById(R.id.onlinePaymentCL)
        offlinePaymentCL = findViewById(R.id.offlinePaymentCL)

        onlinePaymentSV = findViewById(R.id.OnlinePaymentSV)
        offlinePaymentSV = findViewById(R.id.OfflinePaymentSV)
        onlinePaymentBtn = findViewById(R.id.onlinePaymentBtn)
        offlinePaymentBtn = findViewById(R.id.offlinePaymentBtn)
        whatsapp = findViewById(R.id.whatsapp)

        webView = findViewById(R.id.webview)

        progressView = findViewById(R.id.progressView)
        webViewPayment = findViewById(R.id.webViewPayment)

        clientUPI = findViewById(R.id.clientUPI)
        allPayNumberUPI = findViewById(R.id.allPayNumberUPI)
    }

    private fun setupListeners() {
        // The two copy targets are whole ConstraintLayouts found by id. Any tap inside either one
        // copies the text.
        val copyButton = findViewById<ConstraintLayout>(R.id.constraintLayout7)
        val copyButton1 = findViewById<ConstraintLayout>(R.id.constraintLayout8)

        copyButton.setOnClickListener {
            copyToClipboard(upiIdCopy, "UPI ID copied")
        }

        copyButton1.setOnClickListener {
            copyToClipboard(SharedPrefUtils.getWhatsapp(this), "Number copied")
        }

        whatsapp.setOnClickListener{
            // Opens a chat link with the stored number as the phone parameter. ACTION_VIEW leaves
            // the system to choose the app that handles the link.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=${SharedPrefUtils.getWhatsapp(this)}"))
            startActivity(intent)
        }

        onlinePaymentBtn.setOnClickListener { togglePaymentMode(true) }

        offlinePaymentBtn.setOnClickListener { togglePaymentMode(false) }

        addcash.setOnClickListener { validateAndProcess() }
        backbtn.setOnClickListener { handleBackLogic() }
    }

    /**
     * Shows one payment panel and hides the other. It also swaps the button styles so the active
     * mode has the dark green background and white text.
     */
    private fun togglePaymentMode(isOnline: Boolean) {
        onlinePaymentSV.visibility = if (isOnline) View.VISIBLE else View.GONE
        onlinePaymentCL.visibility = if (isOnline) View.VISIBLE else View.GONE
        offlinePaymentSV.visibility = if (isOnline) View.GONE else View.VISIBLE
        offlinePaymentCL.visibility = if (isOnline) View.GONE else View.VISIBLE

        if (isOnline) {
            onlinePaymentBtn.setBackgroundResource(R.drawable.darkgreenbtngrad)
            offlinePaymentBtn.setBackgroundResource(R.drawable.whitebtngrad)
            onlinePaymentBtn.setTextColor(ContextCompat.getColor(this, R.color.white))
            offlinePaymentBtn.setTextColor(ContextCompat.getColor(this, R.color.headercolor))
        } else {
            offlinePaymentBtn.setBackgroundResource(R.drawable.darkgreenbtngrad)
            onlinePaymentBtn.setBackgroundResource(R.drawable.whitebtngrad)
            offlinePaymentBtn.setTextColor(ContextCompat.getColor(this, R.color.white))
            onlinePaymentBtn.setTextColor(ContextCompat.getColor(this, R.color.headercolor))
        }
    }

    /**
     * An empty field shows an inline error. Otherwise the entry is compared as a Double with
     * limits parsed as Int; a min that cannot be parsed becomes 0 and a max that cannot be parsed
     * becomes 999999. Example: min "100" and entry "50" give 50.0 < 100, so the snackbar shows
     * "Minimum deposit is 100 points". Entry "500" with max "abc" meets the ceiling 999999, so the
     * flow goes on to getUserOrderId.
     */
    private fun validateAndProcess() {
        val amountStr = addamount.text.toString()
        mindeposite = SharedPrefUtils.getMinDeposite(this)
        maxdeposite = SharedPrefUtils.getMaxDeposite(this)

        when {
            amountStr.isEmpty() -> addamount.error = "Enter Amount"
            amountStr.toDouble() < (mindeposite.toIntOrNull() ?: 0) -> showSnackBarRed("Minimum deposit is ${mindeposite.toIntOrNull() ?: 0} points")
            amountStr.toDouble() > (maxdeposite.toIntOrNull() ?: 999999) -> showSnackBarRed("Maximum deposit is ${maxdeposite.toIntOrNull() ?: 999999} points")
            else -> getUserOrderId(amountStr)
        }
    }

    /**
     * If the gateway page is open by flag or by visibility, back hides it, stops polling and runs
     * one last status check. The fail popup appears only when that check does not succeed. With no
     * page open, back closes the activity.
     */
    private fun handleBackLogic() {
        if (webViewOpenCLose == "1" || webViewPayment.visibility == View.VISIBLE) {
            webViewPayment.visibility = View.GONE
            orderStatusJob?.cancel()
            // Runs in lifecycleScope so the check is dropped if the activity is destroyed. On
            // success, getOrderIdStatus itself shows the success popup and reports the payment.
            lifecycleScope.launch {
                val isSuccess = getOrderIdStatus()
                if (!isSuccess) popupfail()
                webViewOpenCLose = "0"
            }
        } else {
            finish()
        }
    }

    @SuppressLint("ServiceCast")
    private fun copyToClipboard(text: String, toastMsg: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("label", text)
        clipboard.setPrimaryClip(clip)
        Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show()
    }

    fun payUsingUpi(rupees: String) {
        // The UPI details come with the account check; without them there is no one to pay.
        if (!::merchantcode.isInitialized) { showSnackBarRed("Wallet not loaded"); return }
        val uri = Uri.Builder()
            .scheme("upi").authority("pay")
            .appendQueryParameter("pa", upiid)
            .appendQueryParameter("pn", holdername)
            .appendQueryParameter("mc", merchantcode)
            .appendQueryParameter("tr", "TXN${System.currentTimeMillis()}")
            .appendQueryParameter("tn", "Wallet Refill")
            .appendQueryParameter("am", rupees)
            .appendQueryParameter("cu", "INR")
            .build()

        val intent = Intent(Intent.ACTION_VIEW, uri)

        // Default app name until the chooser reports the picked app to UpiReceiver
        UpiReceiver.selectedPackageName = "UPI_App"

        val receiverIntent = Intent(this, UpiReceiver::class.java)
        // When the user picks an app, the chooser broadcasts this PendingIntent to UpiReceiver. On
        // Android 12+ it must be mutable so the system can add the chosen component. Request code
        // 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across calls.
        val pendingIntent = PendingIntent.getBroadcast(
            this, 0, receiverIntent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_UPDATE_CURRENT
        )

        val chooser = Intent.createChooser(intent, "Pay with", pendingIntent.intentSender)

        // Uses a result-based launch so the payment app's reply returns to onActivityResult under
        // Other_REQUEST_CODE.
        startActivityForResult(chooser, Other_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == Other_REQUEST_CODE) {
            // These defaults stand unless the reply says otherwise. A cancelled payment or an
            // empty reply is therefore reported as failed with N/A ids.
            var finalStatus = "failed"
            var finalTxnId = "N/A"
            var finalRefId = "N/A"

            val responseData = data?.getStringExtra("response") ?: ""
            val rawPackage = UpiReceiver.selectedPackageName

            // Parsing UPI Response
            if (responseData.isNotEmpty()) {
                // The reply is text in the form key=value joined by "&". Keys are compared in
                // lowercase and values are kept as they arrive. Only the text between the first
                // and second "=" is taken as the value. Example:
                // "txnId=A1&Status=SUCCESS&txnRef=R9" gives txn id A1, status success and ref R9.
                // If both txnref and approvalrefno are present, the later one wins.
                val params = responseData.split("&")
                for (p in params) {
                    val pair = p.split("="); if (pair.size < 2) continue
                    val key = pair[0].lowercase(); val value = pair[1]
                    if (key == "txnid") finalTxnId = value
                    if (key == "txnref" || key == "approvalrefno") finalRefId = value
                    if (key == "status" && value.lowercase() == "success") finalStatus = "success"
                }
            }

            // App Mapping Logic
            val appName = when {
                // Turns the package name recorded by UpiReceiver into a display name for the
                // server. Each branch is a substring test, and the first match wins. A package not
                // in the list uses its last dot segment with the first letter capitalised, so
                // "com.example.payapp" becomes "Payapp". The value "UPI_App", or an empty name,
                // stays "UPI_App".
                rawPackage.contains("com.google.android.apps.nbu.paisa") -> "Google Pay"
                rawPackage.contains("com.phonepe.app") -> "PhonePe"
                rawPackage.contains("net.one97.paytm") -> "Paytm"
                rawPackage.contains("in.amazon.mShop.android.shopping") -> "Amazon Pay"
                rawPackage.contains("com.whatsapp") -> "WhatsApp Pay"
                rawPackage.contains("com.tatadigital.tcp") -> "Tata Neu"
                rawPackage.contains("com.naviapp") -> "Navi"

                // Banks & Ewallets
                rawPackage.contains("in.org.npci.upiapp") -> "BHIM"
                rawPackage.contains("com.freecharge.android") -> "Freecharge"
                rawPackage.contains("com.mobikwik_new") -> "MobiKwik"
                rawPackage.contains("com.jupitercl") -> "Jupiter"
                rawPackage.contains("com.fi.money") -> "Fi Money"
                rawPackage.contains("com.slice.uae") -> "Slice"
                rawPackage.contains("com.famipay") -> "Fampay"
                rawPackage.contains("com.msf.kbank.mobile") -> "Kotak 811"
                rawPackage.contains("com.csam.icici.bank.imobile") -> "ICICI iMobile"
                rawPackage.contains("com.icicibank.pockets") -> "ICICI Pockets"
                rawPackage.contains("com.hdfcbank.smartbuy") -> "HDFC PayZapp"
                rawPackage.contains("com.snapwork.hdfc") -> "HDFC MobileBank"
                rawPackage.contains("com.sbi.upi") -> "SBI Pay"
                rawPackage.contains("com.sbi.lotusintouch") -> "YONO SBI"
                rawPackage.contains("com.axis.mobile") -> "Axis Mobile"
                rawPackage.contains("com.active.netbanking.axis") -> "Axis Pay"
                rawPackage.contains("com.unionbank.online.android") -> "Union Bank"
                rawPackage.contains("com.canarabank.mobility") -> "Canara ai1"
                rawPackage.contains("com.bankofbaroda.mconnect") -> "bob World"
                rawPackage.contains("com.idfcfirstbank.indpay") -> "IDFC First"
                rawPackage.contains("com.indusind.instapay") -> "IndusInd IndusMobile"

                // Final fallback to clean package name
                rawPackage == "UPI_App" || rawPackage.isEmpty() -> "UPI_App"
                else -> rawPackage.split(".").lastOrNull()?.replaceFirstChar { it.uppercase() } ?: rawPackage
            }

            // Send to API
            addPoint(finalTxnId, finalRefId, addamount.text.toString(), finalStatus, appName)

            // The popup depends only on the locally parsed status, not on the addPoint reply. A
            // failed status is still reported to the server above, with the amount read again from
            // the field.
            if (finalStatus == "success") popupsuccess() else popupfail()
        }
    }

    /**
     * Builds a new Retrofit client on each call, using the stored base URL plus "/appapi/api/". It
     * sends the stored credentials, orderCheckID and the transaction details. A reply with status
     * "success" updates the balance text from wallet_balance; any other reply leaves the balance
     * unchanged.
     */
    fun addPoint(trxnid: String, refno: String, rupees: String, trxnstatus: String, appName: String) {
        if (isProcessingPoint) return
        isProcessingPoint = true
        val retrofitAPI = Retrofit.Builder().baseUrl(SharedPrefUtils.getBaseUrl(this) + "/appapi/api/")
            .addConverterFactory(GsonConverterFactory.create()).build().create(ApiPlaceHolder::class.java)

        val jsonObject = JsonObject().apply {
            addProperty("apikey", SharedPrefUtils.getApikey(this@Add_Cash))
            addProperty("appkey", SharedPrefUtils.getAppKey(this@Add_Cash))
            addProperty("mid", SharedPrefUtils.getMid(this@Add_Cash))
            addProperty("userid", SharedPrefUtils.getUserid(this@Add_Cash))
            addProperty("order_id", orderCheckID)
            addProperty("trxn_id", trxnid)
            addProperty("ref_no", refno)
            addProperty("amount", rupees)
            addProperty("trxn_status", trxnstatus)
            addProperty("appname", appName)
        }

        retrofitAPI.addPoint(jsonObject).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // The flag is cleared before the body is inspected, so a later report can go
                // through whatever this reply contains.
                isProcessingPoint = false
                if (response.isSuccessful && response.body() != null) {
                    val json = JSONObject(response.body()!!.string())
                    if (json.getString("status") == "success") {
                        walletbalance.text = "${resources.getString(R.string.Rs)} ${json.optString("wallet_balance")}"
                    }
                }
            }
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) { isProcessingPoint = false }
        })
    }

    /**
     * Cancels any earlier poll, then checks the order after each of four 30-second waits and stops
     * at the first success. The last automatic check falls at 120 seconds; after that, only a back
     * press checks again.
     */
    private fun startCheckingOrderStatus() {
        orderStatusJob?.cancel()
        orderStatusJob = lifecycleScope.launch {
            val intervals = listOf(30000L, 30000L, 30000L, 30000L)
            for (time in intervals) {
                delay(time)
                if (!isActive) break
                if (getOrderIdStatus()) break
            }
        }
    }

    /**
     * Runs the blocking execute call on the IO dispatcher. When the server reports success, it
     * hides the page, reports the payment through addPoint (order id as txn id, "WEB_REF" as ref,
     * app name "Gateway"), shows the success popup, resets the flag and returns true. Every other
     * outcome, including an exception, returns false.
     */
    private suspend fun getOrderIdStatus(): Boolean = withContext(Dispatchers.IO) {
        try {
            val retrofit = Retrofit.Builder()
                .baseUrl(SharedPrefUtils.getBaseUrl(this@Add_Cash) + "/appapi/api/")
                .addConverterFactory(GsonConverterFactory.create()).build()
            val api = retrofit.create(ApiPlaceHolder::class.java)
            val jsonObject = JsonObject().apply {
                addProperty("apikey", SharedPrefUtils.getApikey(this@Add_Cash))
                addProperty("userid", SharedPrefUtils.getUserid(this@Add_Cash))
                addProperty("orderid", orderCheckID)
            }
            val response = api.getUserOrderIDStatus(jsonObject).execute()
            if (response.isSuccessful && response.body() != null) {
                val json = JSONObject(response.body()!!.string())
                if (json.getString("status") == "success") {
                    // The view, popup and addPoint calls touch UI objects, so they are switched
                    // back to the main thread.
                    withContext(Dispatchers.Main) {
                        webViewPayment.visibility = View.GONE
                        addPoint(orderCheckID, "WEB_REF", addamount.text.toString(), "success", "Gateway")
                        popupsuccess()
                        webViewOpenCLose = "0"
                    }
                    return@withContext true
                }
            }
            false
        } catch (e: Exception) { e.printStackTrace(); false }
    }

    /**
     * Shows the spinner and asks the server to create an order for the point amount. On success it
     * stores the order id, URL and type. Type "web" loads the URL in the in-screen WebView and
     * starts polling; any other type opens the UPI chooser with the same amount. Both callbacks
     * hide the spinner. A reply whose status is not success changes nothing else.
     */
    private fun getUserOrderId(pointValue: String) {
        progressView.visibility = View.VISIBLE
        val retrofit = Retrofit.Builder().baseUrl(SharedPrefUtils.getBaseUrl(this) + "/appapi/api/")
            .addConverterFactory(GsonConverterFactory.create()).build()
        val api = retrofit.create(ApiPlaceHolder::class.java)
        val jsonObject = JsonObject().apply {
            addProperty("apikey", SharedPrefUtils.getApikey(this@Add_Cash))
            addProperty("userid", SharedPrefUtils.getUserid(this@Add_Cash))
            addProperty("point", pointValue)
        }
        api.getUserOrderID(jsonObject).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                progressView.visibility = View.GONE
                if (response.isSuccessful && response.body() != null) {
                    val json = JSONObject(response.body()!!.string())
                    if (json.optString("status") == "success") {
                        orderCheckID = json.optString("ordercheck_id")
                        paymentURL = json.optString("payment_url")
                        paymentType = json.optString("payment_type")

                        if (paymentType == "web") {
                            webViewOpenCLose = "1"
                            webViewPayment.visibility = View.VISIBLE
                            webViewPayment.loadUrl(paymentURL)
                            startCheckingOrderStatus()
                        } else {
                            payUsingUpi(pointValue)
                        }
                    }
                }
            }
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) { progressView.visibility = View.GONE }
        })
    }

    /**
     * Turns on JavaScript, DOM storage and multi-window support so gateway pages can run their
     * scripts. The client below decides which links leave the WebView.
     */
    private fun setupWebView() {
        webViewPayment.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
        }
        webViewPayment.webViewClient = object : WebViewClient() {

            // Payment app links are handed to external apps
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest?): Boolean {
                // A null request becomes the string "null". That matches none of the schemes, so
                // it falls through to normal loading.
                val url = request?.url.toString()
                if (url.startsWith("upi://") || url.startsWith("paytmmp://") || url.startsWith("intent://")) {
                    openInExternalApp(this@Add_Cash, url)
                    return true
                }
                // Returning false lets the WebView load ordinary web pages itself.
                return false
            }
        }
    }

    private fun openInExternalApp(context: Context, url: String) {
        try {
            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            // A page may only open apps that accept browser links, never a named component.
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null
            if (intent.resolveActivity(context.packageManager) != null) {
                context.startActivity(intent)
            } else {
                val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                if (fallbackUrl != null) {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl)))
                }
            }
        } catch (e: Exception) {
            Toast.makeText(context, "Payment app not found", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Shows a dialog whose done button only closes it; balance updates come from addPoint.
     */
    internal fun popupsuccess() {
        val dialogView = layoutInflater.inflate(R.layout.payment_success_popup, null)
        val alertDialog = AlertDialog.Builder(this).setView(dialogView).create()
        dialogView.findViewById<TextView>(R.id.done).setOnClickListener { alertDialog.dismiss() }
        alertDialog.show()
    }

    /**
     * Retry calls getUserOrderId directly with the field's current text, which creates a new order
     * and chooses the payment route again.
     */
    private fun popupfail() {
        val dialogView = layoutInflater.inflate(R.layout.payment_fail_popup, null)
        val alertDialog = AlertDialog.Builder(this).setView(dialogView).create()
        dialogView.findViewById<TextView>(R.id.retry).setOnClickListener {
            getUserOrderId(addamount.text.toString())
            alertDialog.dismiss()
        }
        dialogView.findViewById<TextView>(R.id.fail).setOnClickListener { alertDialog.dismiss() }
        alertDialog.show()
    }

    /**
     * Only prepares the offline-instructions WebView. Its HTML arrives later from
     * getOfflinePayment.
     */
    private fun getHtmlDetails() {
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
    }

    /**
     * Called from every onStart. It reads the user from data."0" and the settings from
     * data.appsetting."0". It then sets the balance text, the UPI details and the copy text, and
     * stores the deposit limits that validateAndProcess reads. Until this succeeds once,
     * payUsingUpi refuses to start.
     */
    fun CheckUserAccount() {
        val retrofitAPI = ApiClient.buildService(ApiPlaceHolder::class.java)
        val jsonObject = JsonObject().apply {
            addProperty("apikey", SharedPrefUtils.getApikey(this@Add_Cash))
            addProperty("appkey", SharedPrefUtils.getAppKey(this@Add_Cash))
            addProperty("mid", SharedPrefUtils.getMid(this@Add_Cash))
            addProperty("userid", SharedPrefUtils.getUserid(this@Add_Cash))
        }
        retrofitAPI.checkUserAccount(jsonObject).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful && response.body() != null) {
                    try {
                        val json = JSONObject(response.body()!!.string())
                        if (json.getString("status") == "success") {
                            val data = json.getJSONObject("data")
                            val user = data.getJSONObject("0")
                            val setting = data.getJSONObject("appsetting").getJSONObject("0")
                            walletbalance.text = "${resources.getString(R.string.Rs)} ${user.getString("walletbalance")}"
                            upiid = setting.getString("upi_id")
                            upiIdCopy = upiid
                            holdername = setting.getString("merchantname")
                            merchantcode = setting.getString("merchantcode")
                            clientUPI.text = "UPI ID : $upiid"
                            allPayNumberUPI.text = "All Pay Number : ${SharedPrefUtils.getWhatsapp(this@Add_Cash)}"
                            // The limits are stored as strings and parsed only at validation,
                            // where unparsable values fall back to 0 and 999999.
                            SharedPrefUtils.setMaxDeposite(this@Add_Cash, setting.getString("max_deposit"))
                            SharedPrefUtils.setMinDeposite(this@Add_Cash, setting.getString("min_deposit"))
                        }
                    } catch (e: Exception) {
                        // Malformed responses are ignored
                    }
                }
            }
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {}
        })
    }

    /**
     * Loads the HTML in data."0".content into the offline WebView with a null base URL. A missing
     * data object leaves the view empty.
     */
    fun getOfflinePayment() {
        val retrofitAPI = ApiClient.buildService(ApiPlaceHolder::class.java)
        val jsonObject = JsonObject().apply {
            addProperty("apikey", SharedPrefUtils.getApikey(this@Add_Cash))
            addProperty("userid", SharedPrefUtils.getUserid(this@Add_Cash))
        }
        retrofitAPI.paymentofflinemsg(jsonObject).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful && response.body() != null) {
                    val json = JSONObject(response.body()!!.string())
                    if (json.getString("status") == "success") {
                        json.optJSONObject("data")?.optJSONObject("0")?.let {
                            webView.loadDataWithBaseURL(null, it.getString("content"), "text/html", "UTF-8", null)
                        }
                    }
                }
            }
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {}
        })
    }

    /**
     * Each entry in the rates object gives an id and a point amount. The list follows the key
     * order of JSONObject. A new adapter and a three-column grid are attached on every successful
     * response.
     */
    private fun suggestPoints() {
        val retrofitAPI = ApiClient.buildService(ApiPlaceHolder::class.java)
        val jsonObject = JsonObject().apply {
            addProperty("apikey", SharedPrefUtils.getApikey(this@Add_Cash))
            addProperty("userid", SharedPrefUtils.getUserid(this@Add_Cash))
        }
        retrofitAPI.suggestPoints(jsonObject).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.isSuccessful && response.body() != null) {
                    val json = JSONObject(response.body()!!.string())
                    if (json.getString("status") == "success") {
                        val rates = json.getJSONObject("rates")
                        suggestpointlist.clear()
                        rates.keys().forEach { key ->
                            val item = rates.getJSONObject(key)
                            suggestpointlist.add(SuggestPointModel(item.getString("id"), item.getString("point")))
                        }
                        suggestPointAdapter = SuggestPointAdapter(this@Add_Cash, suggestpointlist)
                        SuggestPointRV.layoutManager = GridLayoutManager(this@Add_Cash, 3)
                        SuggestPointRV.adapter = suggestPointAdapter
                    }
                }
            }
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {}
        })
    }

    /**
     * Runs on every return to the screen, for example after a UPI app closes, so the balance and
     * merchant details are re-fetched.
     */
    override fun onStart() {
        super.onStart()
        CheckUserAccount()
    }

    /**
     * Only fills the field; the user still has to press add cash, which runs validation.
     */
    override fun SuggestPointClick(itemviewmodel: SuggestPointModel, pos: Int) {
        addamount.setText(itemviewmodel.points)
    }

    /**
     * Stops any pending order poll before the activity goes away, so no status check starts on a
     * destroyed screen.
     */
    override fun onDestroy() {
        orderStatusJob?.cancel()
        super.onDestroy()
    }
}
