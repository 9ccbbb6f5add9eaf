/*
 * Lets the user build a batch of bids, each a digit string with a point amount, and sends the
 * whole batch in one request. onStart calls CheckUserAccount, whose reply sets the wallet balance
 * and the minimum and maximum bid, and the add-bid handler refuses every tap until that reply has
 * set maxbid. The Tag extra picks one of three digit sets and installs a matching add-bid handler,
 * which checks the points, the digit and the balance before addView appends a row to list and
 * updates count and the running total amt. Submit reads the rows back out of list into a
 * JsonArray, checks amt against the balance and passes the array to AddMultipleBid, which locks
 * the inputs until the server replies.
 */
package com.obdaren.dmapp.GaliDesawar

import android.annotation.SuppressLint
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.LinearLayoutCompat
import com.obdaren.dmapp.Dashboard.DemoDashboard
import com.obdaren.dmapp.R
import com.obdaren.dmapp.Utils.ApiPlaceHolder
import com.obdaren.dmapp.Utils.BaseActivity
import com.obdaren.dmapp.Utils.SharedPrefUtils
import com.obdaren.dmapp.Wallet.Add_Cash
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class GaliDesawarAddBid : BaseActivity() {

    private lateinit var backbtn: ImageView
    private lateinit var gamename: TextView
    private lateinit var wallet_amount: TextView
    private lateinit var currentdate: TextView
    private lateinit var etdigit: AutoCompleteTextView
    private lateinit var etpoint: EditText
    private lateinit var addbid: AppCompatButton
    private lateinit var submit: TextView
    private lateinit var bids: TextView
    private lateinit var digiterror: TextView
    private lateinit var pointerror: TextView
    private lateinit var total: TextView
    private lateinit var list: LinearLayout
    private lateinit var tvdigit: TextView
    private lateinit var gametitle: String
    private lateinit var title: String
    /**
     * Holds the Tag extra, which selects the digit set and the add-bid handler in onCreate and is
     * sent as game_type with each batch.
     */
    private lateinit var tag: String
    /**
     * Balance as text from the server, first set by CheckUserAccount and replaced after each
     * successful submit; the empty string is handled as no balance in the add-bid checks.
     */
    private lateinit var wallet_amt: String
    /**
     * minbid and maxbid stay as the server's strings and are parsed to Int on each add-bid tap, so
     * a new value from a later account check applies at once.
     */
    private lateinit var minbid: String
    private lateinit var maxbid: String
    private lateinit var addpoint: TextView
    /**
     * Allowed digit strings for the current tag; the add-bid handler accepts a digit only when the
     * typed text exactly equals one of these entries.
     */
    var paymentname = ArrayList<String>()
    /**
     * Number of rows now in list; addView raises it, the remove cross lowers it, and a successful
     * submit resets it to 0.
     */
    var count=0
    /**
     * min, max and get are refreshed only on a tap with non-empty points, so after an empty tap
     * they keep the previous tap's values, but the empty-points branch is checked first and they
     * are not read then.
     */
    var min=0
    var max=0
    var get=0
    /**
     * Running total of points over all rows in list, kept as text. It is first set when count
     * reaches 1 and is read at submit against the wallet balance.
     */
    lateinit var amt:String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gali_desawar_add_bid)
        backbtn = findViewById(R.id.backbtn)
        gamename = findViewById(R.id.gamename)
        wallet_amount = findViewById(R.id.wallet_amount)
        currentdate = findViewById(R.id.current_date)
        tvdigit = findViewById(R.id.tv_digit)
        etdigit = findViewById(R.id.et_digit)
        digiterror = findViewById(R.id.digit_error)
        etpoint = findViewById(R.id.point)
        pointerror = findViewById(R.id.point_error)
        addbid = findViewById(R.id.add_bid)
        bids = findViewById(R.id.no_of_bids)
        total = findViewById(R.id.total)
        list = findViewById(R.id.list)
        submit = findViewById(R.id.bid_submit)
        addpoint = findViewById(R.id.text2)
        gamename.isSelected = true
        // Concatenating with "" turns a missing extra into the text "null"; for Tag that matches
        // none of the three branches below, so no add-bid handler is installed.
        gametitle = "" + intent.getStringExtra("GameName")
        title = "" + intent.getStringExtra("Title")
        tag = "" + intent.getStringExtra("Tag")

        // The game name and title are combined for the header, and addView later copies this same
        // text, trailing spaces included, into each row's game_type field.
        gamename.setText(gametitle + "   >  " + title +"                        ")
        backbtn.setOnClickListener {
            finish()
        }

        // This Line Get current date
        val c: Date = Calendar.getInstance().getTime()
        val df = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        val outFormat = SimpleDateFormat("EEEE", Locale.getDefault())
        val daysName = outFormat.format(c)
        val formatedate = df.format(c)
        // Keeps the first three characters of the full day name in the default locale, placed
        // before the date in dd-MMM-yyyy form.
        val week = daysName.substring(0, 3)
        currentdate.setText(week + " " + formatedate)

        // The three tag branches share the same validation order; only the branch whose tag
        // matches sets a click listener on addbid.
        if (tag.equals("leftdigit")) {
            paymentname.add("0")
            paymentname.add("1")
            paymentname.add("2")
            paymentname.add("3")
            paymentname.add("4")
            paymentname.add("5")
            paymentname.add("6")
            paymentname.add("7")
            paymentname.add("8")
            paymentname.add("9")

            // paymentname + "" builds a new list with one empty entry added for the drop-down
            // only, and paymentname itself stays at the ten digits used by the contains check.
            val adapter = ArrayAdapter<String>(
                this, android.R.layout.simple_list_item_1,
                paymentname + ""
            )
            etdigit.setAdapter(adapter)
            // With threshold 1, suggestions appear once a single character has been typed.
            etdigit.threshold = 1
            addbid.setOnClickListener {
                // The limits and balance come with the account check, maxbid last of them.
                if (!::maxbid.isInitialized) { showSnackBarRed("Wallet not loaded"); return@setOnClickListener }
                if(etpoint.text.toString().length!=0) {
                    min = minbid.toInt()
                    max = maxbid.toInt()
                    Log.e("min$min $max", "")
                    get = etpoint.text.toString()
                        .toInt()
                }
                if (etpoint.text.toString().length==0) {
                    pointerror.visibility = View.VISIBLE
                    pointerror.text = "Enter points"
                }
                else if(get<min){
                    pointerror.visibility = View.VISIBLE
                    pointerror.text = "Minimum bid point" +min
                }
                else if(get>max){
                    pointerror.visibility = View.VISIBLE
                    pointerror.text = "Maximum bid point" +max
                }else if (etdigit.text.toString().length == 0) {
                    digiterror.visibility = View.VISIBLE
                    digiterror.text = "Enter digit"
                }  else {
                     // An empty balance string counts as no money: the Add_Cash link is shown and
                     // Submit is disabled until a later add passes.
                     if (wallet_amt.equals("")) {
                        val intent= Intent(this, Add_Cash::class.java)
                        addpoint.visibility=View.VISIBLE
                        showSnackBarRed("No sufficiet balance in wallet")
                        addpoint.setOnClickListener {
                            startActivity(intent)
                        }
                        submit.isEnabled=false

                    }
                    else if(wallet_amt.toInt()>0){
                        if (wallet_amt.toInt()< etpoint.text.toString().toInt()){
                            val intent= Intent(this, Add_Cash::class.java)
                            addpoint.visibility=View.VISIBLE
                            showSnackBarRed("Wallet doesn't have sufficient points")
                            addpoint.setOnClickListener {
                                startActivity(intent)
                            }
                            submit.isEnabled=false
                        }else{
                     submit.isEnabled=true
                     // Exact string match against the digit set, so in this branch "5" is accepted
                     // while "05" is refused as an invalid digit.
                     if (paymentname.contains(etdigit.text.toString())) {
                         addView()
                         submit.visibility=View.VISIBLE

                     }else {
                         digiterror.visibility = View.VISIBLE
                         digiterror.text = "Please enter valid digit"
                     }
                    }

                    }
                    else{
                         val intent= Intent(this, Add_Cash::class.java)
                         addpoint.visibility=View.VISIBLE
                         showSnackBarRed("No sufficiet balance in wallet")
                         addpoint.setOnClickListener {
                             startActivity(intent)
                         }
                         submit.isEnabled=false
                     }

                }
            }
        }
        // Same list of ten single digits and the same checks as the leftdigit branch; only the tag
        // sent with the batch differs.
        if (tag.equals("rightdigit")) {
            paymentname.add("0")
            paymentname.add("1")
            paymentname.add("2")
            paymentname.add("3")
            paymentname.add("4")
            paymentname.add("5")
            paymentname.add("6")
            paymentname.add("7")
            paymentname.add("8")
            paymentname.add("9")

            val adapter = ArrayAdapter<String>(
                this, android.R.layout.simple_list_item_1,
                paymentname + ""
            )
            etdigit.setAdapter(adapter)
            etdigit.threshold = 1
            addbid.setOnClickListener {
                if (!::maxbid.isInitialized) { showSnackBarRed("Wallet not loaded"); return@setOnClickListener }
                if(etpoint.text.toString().length!=0) {
                    min = minbid.toInt()
                    max = maxbid.toInt()
                    get = etpoint.text.toString().toInt()
                }
                if (etpoint.text.toString().length==0) {
                    pointerror.visibility = View.VISIBLE
                    pointerror.text = "Enter points"
                }
                else if(get<min){
                    pointerror.visibility = View.VISIBLE
                    pointerror.text = "Minimum bid point" +min
                }
                else if(get>max){
                    pointerror.visibility = View.VISIBLE
                    pointerror.text = "Maximum bid point" +max
                }else if (etdigit.text.toString().length == 0) {
                    digiterror.visibility = View.VISIBLE
                    digiterror.text = "Enter digit"
                }

                else {
                    if (wallet_amt.equals("")) {
                        val intent= Intent(this, Add_Cash::class.java)
                        addpoint.visibility=View.VISIBLE
                        showSnackBarRed("No sufficiet balance in wallet")
                        addpoint.setOnClickListener {
                            startActivity(intent)
                        }
                        submit.isEnabled=false
                    }
                    else if(wallet_amt.toInt()>0){
                        // Again only this one entry's points are measured against the balance, not
                        // the running total amt.
                        if (wallet_amt.toInt()< etpoint.text.toString().toInt()){
                            val intent= Intent(this, Add_Cash::class.java)
                            addpoint.visibility=View.VISIBLE
                            showSnackBarRed("Wallet doesn't have sufficient points")
                            addpoint.setOnClickListener {
                                startActivity(intent)
                            }
                            submit.isEnabled=false
                        }
                        else{
                    submit.isEnabled=true
                    // The typed text must be exactly one of "0" to "9" for a row to be added.
                    if (paymentname.contains(etdigit.text.toString())) {
                        addView()
                        submit.visibility=View.VISIBLE

                    }else {
                        digiterror.visibility = View.VISIBLE
                        digiterror.text = "Please enter valid digit"
                    }}}else{
                        val intent= Intent(this, Add_Cash::class.java)
                        addpoint.visibility=View.VISIBLE
                        showSnackBarRed("No sufficiet balance in wallet")
                        addpoint.setOnClickListener {
                            startActivity(intent)
                        }
                        submit.isEnabled=false
                    }

                }
            }
        }
        // The jodidigit set holds one hundred two-character strings, "00" to "99", so a single
        // typed "5" fails the contains check below and "05" passes.
        if (tag.equals("jodidigit")) {
            paymentname.add("00")
            paymentname.add("01")
            paymentname.add("02")
            paymentname.add("03")
            paymentname.add("04")
            paymentname.add("05")
            paymentname.add("06")
            paymentname.add("07")
            paymentname.add("08")
            paymentname.add("09")
            paymentname.add("10")
            paymentname.add("11")
            paymentname.add("12")
            paymentname.add("13")
            paymentname.add("14")
            paymentname.add("15")
            paymentname.add("16")
            paymentname.add("17")
            paymentname.add("18")
            paymentname.add("19")
            paymentname.add("20")
            paymentname.add("21")
            paymentname.add("22")
            paymentname.add("23")
            paymentname.add("24")
            paymentname.add("25")
            paymentname.add("26")
            paymentname.add("27")
            paymentname.add("28")
            paymentname.add("29")
            paymentname.add("30")
            paymentname.add("31")
            paymentname.add("32")
            paymentname.add("33")
            paymentname.add("34")
            paymentname.add("35")
            paymentname.add("36")
            paymentname.add("37")
            paymentname.add("38")
            paymentname.add("39")
            paymentname.add("40")
            paymentname.add("41")
            paymentname.add("42")
            paymentname.add("43")
            paymentname.add("44")
            paymentname.add("45")
            paymentname.add("46")
            paymentname.add("47")
            paymentname.add("48")
            paymentname.add("49")
            paymentname.add("50")
            paymentname.add("51")
            paymentname.add("52")
            paymentname.add("53")
            paymentname.add("54")
            paymentname.add("55")
            paymentname.add("56")
            paymentname.add("57")
            paymentname.add("58")
            paymentname.add("59")
            paymentname.add("60")
            paymentname.add("61")
            paymentname.add("62")
            paymentname.add("63")
            paymentname.add("64")
            paymentname.add("65")
            paymentname.add("66")
            paymentname.add("67")
            paymentname.add("68")
            paymentname.add("69")
            paymentname.add("70")
            paymentname.add("71")
            paymentname.add("72")
            paymentname.add("73")
            paymentname.add("74")
            paymentname.add("75")
            paymentname.add("76")
            paymentname.add("77")
            paymentname.add("78")
            paymentname.add("79")
            paymentname.add("80")
            paymentname.add("81")
            paymentname.add("82")
            paymentname.add("83")
            paymentname.add("84")
            paymentname.add("85")
            paymentname.add("86")
            paymentname.add("87")
            paymentname.add("88")
            paymentname.add("89")
            paymentname.add("90")
            paymentname.add("91")
            paymentname.add("92")
            paymentname.add("93")
            paymentname.add("94")
            paymentname.add("95")
            paymentname.add("96")
            paymentname.add("97")
            paymentname.add("98")
            paymentname.add("99")

            val adapter = ArrayAdapter<String>(
                this, android.R.layout.simple_list_item_1,
                paymentname + ""
            )
            etdigit.setAdapter(adapter)
            etdigit.threshold = 1
            // The validation order matches the other two branches: empty points, min, max, empty
            // digit, then the balance checks.
            addbid.setOnClickListener {
                if (!::maxbid.isInitialized) { showSnackBarRed("Wallet not loaded"); return@setOnClickListener }
                if(etpoint.text.toString().length!=0) {
                    min = minbid.toInt()
                    max = maxbid.toInt()
                    Log.e("min$min $max", "")
                     get = etpoint.text.toString()
                        .toInt()
                }
                if (etpoint.text.toString().length==0) {
                    pointerror.visibility = View.VISIBLE
                    pointerror.text = "Enter points"
                }
                else if(get<min){
                    pointerror.visibility = View.VISIBLE
                    pointerror.text = "Minimum bid point" +min
                }
                else if(get>max){
                    pointerror.visibility = View.VISIBLE
                    pointerror.text = "Maximum bid point" +max
                }else if (etdigit.text.toString().length == 0) {
                    digiterror.visibility = View.VISIBLE
                    digiterror.text = "Enter digit"
                }

                else {
                    if (wallet_amt.equals("")) {
                        val intent= Intent(this, Add_Cash::class.java)
                        addpoint.visibility=View.VISIBLE
                        showSnackBarRed("Wallet doesn't have sufficient points")
                        addpoint.setOnClickListener {
                            startActivity(intent)
                        }
                        submit.isEnabled=false
                    }
                    else if(wallet_amt.toInt()>0){
                        if (wallet_amt.toInt()< etpoint.text.toString().toInt()){
                            val intent= Intent(this, Add_Cash::class.java)
                            addpoint.visibility=View.VISIBLE
                            showSnackBarRed("No sufficiet balance in wallet")
                            addpoint.setOnClickListener {
                                startActivity(intent)
                            }
                            submit.isEnabled=false
                        }else{
                            submit.isEnabled=true
                     // Rows are added only for two-character entries from the list above; addView
                     // then clears both inputs.
                     if (paymentname.contains(etdigit.text.toString())) {
                         addView()
                         submit.visibility=View.VISIBLE

                     }else {
                         digiterror.visibility = View.VISIBLE
                         digiterror.text = "Please enter valid digit"
                     }
                    }}else {
                        val intent= Intent(this, Add_Cash::class.java)
                        addpoint.visibility=View.VISIBLE
                        showSnackBarRed("Wallet doesn't have sufficient points")
                        addpoint.setOnClickListener {
                            startActivity(intent)
                        }
                        submit.isEnabled=false
                    }

                }
            }
        }

        // Submit turns list back into data: each LinearLayoutCompat child of list becomes one
        // object with "digit" and "point", read from its TextViews by id; children of any other
        // type are skipped.
        submit.setOnClickListener {

            val jsonArray = JsonArray()
            val len=list.childCount
            // Children are read in list order, so the JsonArray keeps the order in which the rows
            // were added.
            for(i in 0 until len) {
                val jsonObject = JsonObject()
                if (list.getChildAt(i) is LinearLayoutCompat) {
                    val ll = list.getChildAt(i) as LinearLayoutCompat
                    var point = ""
                    var digit = ""
                    val n = ll.childCount
                    for (j in 0 until n) {
                        if (ll.getChildAt(j) is TextView) {
                            val textView = ll.getChildAt(j) as TextView
                            // Only the id decides which field the view fills.
                            if (textView.id == R.id.points) {
                                point = textView.text.toString()
                            } else if (textView.id == R.id.digit) {
                                digit = textView.text.toString()


                            }

                            // Both properties are written again after every TextView, and
                            // addProperty replaces an existing key, so each object ends up with
                            // the last digit and point found in the row, even when other TextViews
                            // such as game_type come after them.
                            jsonObject.addProperty("digit", digit)
                            jsonObject.addProperty("point", point)
                        }
                    }
                    jsonArray.add(jsonObject)

                }


            }

            // The batch total is checked here against the balance. With a balance of 100 and rows
            // of 40 and 80, amt is 120 and the batch is refused without a request.
            if(wallet_amt.toInt()>=amt.toInt()) {
            AddMultipleBid(jsonArray)
            }
           else{
                showSnackBarRed("Wallet doesn't have sufficient points")
            }
        }
    }
    /**
     * Reports whether the system currently has an active network that is connected; AddMultipleBid
     * uses it to avoid sending a request offline.
     */
    private fun isNetworkConnected(): Boolean {
        val cm =
            getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        return cm.activeNetworkInfo != null && cm.activeNetworkInfo!!.isConnected
    }

    /**
     * Builds a Retrofit client on each call, with a base URL taken from SharedPrefUtils and Gson
     * conversion, and posts the account keys, the game id, the tag as game_type and the row array
     * under "bid".
     */
    private fun AddMultipleBid(jsonArray: JsonArray) {
        val retrofit: Retrofit = Retrofit.Builder()
            .baseUrl("${SharedPrefUtils.getBaseUrl(this)}/appapi/api/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        val retrofitAPI = retrofit.create(
            ApiPlaceHolder::class.java
        )
        // Submit and both inputs are locked before the request goes out, so a second tap cannot
        // send the same batch again. Every outcome, no network included, unlocks them again.
        submit.isEnabled=false
        etdigit.isFocusableInTouchMode=false
        etpoint.isFocusableInTouchMode=false

        if (isNetworkConnected()) {

            val jsonObject = JsonObject()

            jsonObject.addProperty("apikey", SharedPrefUtils.getApikey(this))
            jsonObject.addProperty("appkey", SharedPrefUtils.getAppKey(this))
            jsonObject.addProperty("mid", SharedPrefUtils.getMid(this))
            jsonObject.addProperty("userid", SharedPrefUtils.getUserid(this))
            // The game id comes from saved preferences rather than from this screen's extras.
            jsonObject.addProperty("gameid", SharedPrefUtils.getGameId(this))
            jsonObject.addProperty("game_type", tag)
            jsonObject.add("bid", jsonArray)

            // enqueue runs the request in the background and Retrofit calls back on Android's main
            // thread, so the callbacks below can change views directly.
            val call: Call<ResponseBody?> =
                retrofitAPI.submitGalidesawarMultipleBid(jsonObject)
            call.enqueue(object : Callback<ResponseBody?> {
                @SuppressLint("UseCompatLoadingForDrawables")
                override fun onResponse(
                    call: Call<ResponseBody?>?,
                    response: Response<ResponseBody?>
                ) {
                    // Only a 200 reply with a body goes on to parse the status, and only a success
                    // status hides the batch views.
                    if (response.code() == 200 && response.body() != null) {
                        try {
                            // The body stream is read once into a string and then parsed, so it is
                            // not read again below.
                            val data = response.body()!!.string()
                            val json = JSONObject(data)
                            // Any status other than "success" shows the server's message and
                            // leaves the rows in place, so the user can submit them again.
                            if (json.getString("status") == "success") {
                                Log.e("json res$json", "")

                                val msg = json.getString("message")
                                showSnackBarGreen(msg)
                                // The new balance is shown, kept for the next checks and stored
                                // under "walletbalance" in the "gameapp" preferences.
                                wallet_amount.text = json.getString("walletbalance")
                                wallet_amt = json.getString("walletbalance")
                                val sh1 = getSharedPreferences("gameapp", MODE_PRIVATE)
                                val myEdit1 = sh1.edit()
                                myEdit1.putString("walletbalance", json.getString("walletbalance"))
                                myEdit1.apply()
                                // After success, every batch view is hidden and list is emptied,
                                // and count goes back to 0, so the next addView starts amt over
                                // from its first row.
                                submit.isEnabled=true
                                submit.background = getDrawable(R.drawable.circular_border_shape)
                                submit.visibility = View.GONE
                                list.visibility = View.GONE
                                bids.visibility = View.GONE
                                total.visibility = View.GONE
                                list.removeAllViews()
                                count = 0
                                etdigit.setText(null)
                                etpoint.setText(null)
                                etdigit.isFocusableInTouchMode=true
                                etpoint.isFocusableInTouchMode=true

                            } else {
                                val msg = json.getString("message")
                                showSnackBarRed(msg)
                                submit.isEnabled=true
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            submit.isEnabled=true
                        } catch (e: IOException) {
                            e.printStackTrace()
                            submit.isEnabled=true
                        }


                    } else {
                        showSnackBarRed("Response 200 Error")
                        submit.isEnabled=true
                    }
                    // Reached after every onResponse path, so the inputs are unlocked whatever the
                    // reply contained.
                    etdigit.isFocusableInTouchMode=true
                    etpoint.isFocusableInTouchMode=true
                }

                // Network or conversion failures only re-enable Submit and the inputs, and the
                // rows stay in list.
                override fun onFailure(call: Call<ResponseBody?>?, t: Throwable?) {
                    Log.d("fail", "")
                    showSnackBarRed("Fail")
                    submit.isEnabled=true
                    etdigit.isFocusableInTouchMode=true
                    etpoint.isFocusableInTouchMode=true
                }
            })
        }
        else{
            showSnackBarRed("No Internet!!")
            submit.isEnabled=true
            etdigit.isFocusableInTouchMode=true
            etpoint.isFocusableInTouchMode=true
        }
    }
    /**
     * Posts the account keys and reads the wallet balance, the bid limits and the demo flag from
     * the reply; it runs from onStart, so returning from Add_Cash loads a fresh balance.
     */
    fun CheckUserAccount() {
        val retrofit: Retrofit = Retrofit.Builder()
            .baseUrl("${SharedPrefUtils.getBaseUrl(this)}/appapi/api/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        val retrofitAPI =
            retrofit.create(
                ApiPlaceHolder::class.java
            )
        val jsonObject =JsonObject()
        jsonObject.addProperty("apikey", SharedPrefUtils.getApikey(this))
        jsonObject.addProperty("appkey", SharedPrefUtils.getAppKey(this))
        jsonObject.addProperty("mid", SharedPrefUtils.getMid(this))
        jsonObject.addProperty("userid", SharedPrefUtils.getUserid(this))
        val call: Call<ResponseBody?> = retrofitAPI.checkUserAccount(jsonObject)
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>?, response: Response<ResponseBody?>) {

                if (response.code() == 200) {
                    if (response.body() != null) {
                        try {
                            val json = JSONObject(response.body()!!.string())
                            if (json.getString("status")
                                    .equals("success")
                            ) {

                                // The reply nests the user record under data's "0" key and the
                                // limits under data's "appsetting" object, again under "0"; each
                                // part is turned back into text and parsed again.
                                val data = JSONObject(json["data"].toString())
                                val user = JSONObject(data["0"].toString())

                                val appsetting = JSONObject(data["appsetting"].toString())
                                val setting = JSONObject(appsetting["0"].toString())

                                // wallet_amt, minbid and maxbid are lateinit and are first assigned
                                // here. The add-bid handlers wait for maxbid, set last.
                                wallet_amt = user.getString("walletbalance")
                                wallet_amount.text=user.getString("walletbalance")
                                minbid=setting.getString("min_bid")
                                maxbid=setting.getString("max_bid")


                                // A demo account is sent to DemoDashboard and this screen is
                                // closed, after the balance and limits have already been set.
                                if (user.getString("user_demo") == "1") {
                                    startActivity(Intent(this@GaliDesawarAddBid, DemoDashboard::class.java))
                                    finish()
                                }


                            } else {
                                showSnackBarRed("User not Register")
                            }
                        } catch (e: JSONException) {
                            showSnackBarRed("Catch")
                        }
                    } else {
                        showSnackBarRed("Response Body Error")
                    }
                } else {
                    showSnackBarRed("Response 200 Error")
                }

            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                showSnackBarRed("Fail")
            }
        })
    }
    /**
     * Turns the current digit and points into a new row in list and updates count, amt and the
     * summary views; callers run it only after every add-bid check has passed.
     */
    private fun addView() {
        pointerror.visibility = View.GONE
        digiterror.visibility = View.GONE
        // Turns Submit back on, since an earlier failed balance check may have disabled it.
        submit.isEnabled=true
        submit.visibility = View.VISIBLE
        submit.background = getDrawable(R.drawable.circular_border_shape)
        // The row is inflated without a parent and is added to list only at the end, after its
        // views and remove listener are set.
        val row: View = layoutInflater.inflate(
            R.layout.bid_value_list_item,
            null, false
        )
        val type = row.findViewById<TextView>(R.id.game_type)
        type.text = gamename.text.toString()

        count++
        bids.visibility = View.VISIBLE
        list.visibility = View.VISIBLE
        bids.text = "$count Bids"
        val digit = row.findViewById<TextView>(R.id.digit)
        digit.text = etdigit.text.toString()
        val point = row.findViewById<TextView>(R.id.points)
        point.text = etpoint.text.toString()
        val cross = row.findViewById<ImageView>(R.id.cross2)
        cross.visibility = View.VISIBLE
        val ll = row.findViewById<LinearLayoutCompat>(R.id.main_layout)
        ll.visibility = View.VISIBLE
        // On the first row amt is set to its points, and on later rows this row's points are
        // added. For rows of 20 and 30, amt goes from 20 to 50.
        if(count==1){
            amt=etpoint.text.toString()
        }
        else if(count>1){
            amt=((amt.toInt()+point.text.toString().toInt()).toString())
        }
        total.visibility=View.VISIBLE
        total.text="$amt Points use"
        // Both inputs are cleared only after their text has been copied into the row and added to
        // amt.
        etdigit.setText(null)
        etpoint.setText(null)
        etdigit.isFocusableInTouchMode=true
        etpoint.isFocusableInTouchMode=true

        // Each row's cross takes back its own points from amt and lowers count. With rows of 20
        // and 30 giving 50, removing the 20 row leaves 30.
        cross.setOnClickListener { 
            removeView(row)
            addpoint.visibility=View.GONE
            count--
            bids.text = "$count Bids"
            // The subtracted value is read from this row's own points view, captured when the row
            // was built, so removing rows in any order gives the right total.
            amt=(amt.toInt()-point.text.toString().toInt()).toString()
            total.visibility=View.VISIBLE
            total.text="$amt Points use"
            // When the last row is removed, the count, Submit and total are hidden, and the next
            // addView starts amt again from count 1.
            if(count==0){
                bids.visibility=View.GONE
                submit.visibility=View.GONE
                total.visibility=View.GONE
                removeView(row)
            }

        }
        // Rows go directly into list, which is the container the submit handler reads back.
        list.addView(row)

    }

    /**
     * Removes the given row from list, which also drops it from the next batch that submit builds.
     */
    private fun removeView(view: View) {
        list.removeView(view)

    }

    /**
     * Running the check on every start, the first included, refreshes the balance and bid limits
     * after returning from Add_Cash.
     */
    override fun onStart() {
        super.onStart()
        CheckUserAccount()
    }
}
