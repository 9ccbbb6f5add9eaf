/*
 * Runs a screen for building a batch of Starline bids of one kind, chosen by the "Tag" intent
 * extra, and sending that batch in one request. onCreate fills paymentname with the entries
 * allowed for that kind and wires the entry field to it. It also sets one add-bid listener, which
 * checks the points against minbid, maxbid and the wallet before addView appends a row to the list
 * container. onStart calls CheckUserAccount, whose reply sets wallet_amt, minbid and maxbid, and
 * the add-bid listeners do nothing until that reply has arrived. Submit reads the digit and point
 * texts back out of the rows, and AddMultipleBid posts them, then clears the batch and stores the
 * new balance on success. count and amt are a shared tally of rows and points, kept in step by
 * addView and by each row's remove button.
 */
package com.obdaren.dmapp.Starline

import android.content.Context
import android.content.Intent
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
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import okhttp3.ResponseBody
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import android.net.ConnectivityManager

/**
 * State lives in fields: view references bound in onCreate, strings filled from the intent and
 * from the account reply, and the batch tally that addView and the row remove buttons update.
 */
class StarlineAddBid : BaseActivity() {
    private lateinit var backbtn: ImageView
    private lateinit var wallet_amount: TextView
    private lateinit var currentdate: TextView
    private lateinit var tvdigit: TextView
    private lateinit var etdigit: AutoCompleteTextView
    private lateinit var digiterror: TextView
    private lateinit var etpoint: EditText
    private lateinit var pointerror: TextView
    private lateinit var addbid: AppCompatButton
    private lateinit var bids: TextView
    private lateinit var total: TextView
    private lateinit var list: LinearLayout
    private lateinit var submit: TextView
    private lateinit var gamename: TextView
    private lateinit var addpoint: TextView

    /**
     * title, gametitle and tag come from intent extras; tag picks the branch in onCreate and is
     * also sent as game_type with the batch.
     */
    private lateinit var title: String
    private lateinit var gametitle: String
    private lateinit var tag: String
    /**
     * Balance as text, set by CheckUserAccount and replaced after a successful submit; each check
     * parses it again with Integer.parseInt.
     */
    private lateinit var wallet_amt: String
    /**
     * Running total of the points in all listed rows, kept as a decimal string; addView assigns it
     * first, and submit is only shown after that.
     */
    lateinit var amt: String
    /**
     * Bid limits as text from the account settings. The reply sets maxbid after wallet_amt and
     * minbid, so once maxbid is initialized the other two are set as well.
     */
    private lateinit var maxbid: String
    private lateinit var minbid: String

    /**
     * Entries allowed for the current tag; the add-bid check is an exact string match against this
     * list.
     */
    var paymentname: ArrayList<String> = ArrayList()

    /**
     * count is the number of rows now in the list and decides whether addView starts amt afresh or
     * adds to it; get, max and min hold the values parsed on the latest add-bid click.
     */
    var count = 0
    var get = 0
    var max = 0
    var min = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_starline_add_bid)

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

        // A TextView has to be selected for marquee scrolling to run; the header text is the game
        // name, a ">" separator and the title, followed by padding spaces.
        gamename.isSelected = true
        // Concatenating with "" turns a missing extra into the text "null". For tag this means no
        // branch below matches, so no add-bid listener is set and paymentname stays empty.
        gametitle = "" + intent.getStringExtra("GameName")
        title = "" + intent.getStringExtra("Title")
        tag = "" + intent.getStringExtra("Tag")
        gamename.setText(gametitle + "   >  " + title + "                        ")


        // Finishing discards any rows not yet submitted along with the activity.
        backbtn.setOnClickListener { finish() }

        // The header shows the first three characters of the full day name, then the date as
        // dd-MMM-yyyy, for example "Mon" followed by the date, both in the device locale.
        var c = Calendar.getInstance().time
        val df = SimpleDateFormat("dd-MMM-yyyy", Locale.getDefault())
        val outFormat = SimpleDateFormat("EEEE", Locale.getDefault())
        val daysName = outFormat.format(c)
        val formatedate = df.format(c)
        val threedaysname = daysName.substring(0, 3)
        currentdate.setText(threedaysname + " " + formatedate)

        // Exactly one of the four tag branches can match, since tag is compared case-sensitively
        // with equals. Each branch fills paymentname, sets the adapter and installs the add-bid
        // listener, and a tag that matches none leaves the add button inert.
        if (tag.equals("singledigit")) {


            // Ten single-character strings, "0" through "9".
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


            // Kotlin's plus on a list builds a new list: the adapter gets a copy of paymentname
            // with one extra element appended, so later changes to paymentname would not reach the
            // suggestions.
            var adapter: ArrayAdapter<String> =
                ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, paymentname + "")
            etdigit.setAdapter(adapter)
            // Suggestions appear as soon as one character has been typed.
            etdigit.setThreshold(1);


            // Checks run in a fixed order: points present, points within bounds, digit present,
            // wallet not empty or zero, wallet covers this bid, digit in the list. The first check
            // that fails shows its message and stops. Example with min 10, max 1000, wallet "500",
            // points "50" and digit "7": every check passes and addView adds the row.
            addbid.setOnClickListener {
                // Bid limits come from the account settings loaded by CheckUserAccount
                if (!::maxbid.isInitialized) { showSnackBarRed("Wallet not loaded"); return@setOnClickListener }
                // Points are parsed only when the field is not empty; otherwise get keeps its
                // previous value, but the empty branch below handles that case first.
                if (etpoint.getText().toString().length != 0) {
                    min = Integer.parseInt(minbid)
                    max = Integer.parseInt(maxbid)
                    Log.e("min" + min + " " + max, "")
                    get = Integer.parseInt(etpoint.getText().toString())
                }
                if (etpoint.getText().toString().length == 0) {
                    pointerror.setVisibility(View.VISIBLE)
                    pointerror.setText("Enter points")
                } else {
                    // Both bounds are inclusive. With min 10 and max 1000, points of 10 or 1000
                    // pass, while 9 shows "Minimum bid point10".
                    if (get < min) {
                        pointerror.setVisibility(View.VISIBLE)
                        pointerror.setText("Minimum bid point" + min)
                    } else if (get > max) {
                        pointerror.setVisibility(View.VISIBLE)
                        pointerror.setText("Maximum bid point" + max)
                    } else {
                        // The digit is checked only after the points pass. Error labels shown here
                        // stay visible until addView hides them on a successful add.
                        if (etdigit.getText().toString().length == 0) {
                            digiterror.setVisibility(View.VISIBLE)
                            digiterror.setText("Enter digit")
                        } else {

                            // An empty or non-positive balance blocks the add: it shows the
                            // add-points link and disables submit, while rows already in the list
                            // remain.
                            if ((wallet_amt.equals("")) || (Integer.parseInt(wallet_amt) <= 0)) {
                                var intent = Intent(this, Add_Cash::class.java)
                                addpoint.setVisibility(View.VISIBLE)
                                showSnackBarRed("No sufficiet balance in wallet")
                                // The listener is replaced on each failed add. Opening Add_Cash
                                // does not wait for a result; when this screen is shown again,
                                // onStart fetches the balance again.
                                addpoint.setOnClickListener {
                                    startActivity(intent)
                                }
                                submit.isEnabled = false
                            } else {
                                var balance = Integer.parseInt(wallet_amt)
                                // Only this single bid is compared with the balance, not the batch
                                // total, which submit checks. Example: with wallet 500, rows of
                                // 200 and 250 both pass here, and a third row of 100 passes too,
                                // but submit then refuses the total of 550.
                                if (balance >= Integer.parseInt(etpoint.getText().toString())) {
                                    // Submit is enabled before the list membership test, so it
                                    // stays enabled even when the entry below is rejected.
                                    submit.isEnabled = true

                                    // Matching is exact text: in this branch "7" passes but "07"
                                    // or " 7" do not.
                                    if (paymentname.contains(etdigit.getText().toString())) {
                                        addView()
                                        submit.visibility = View.VISIBLE


                                    } else {
                                        digiterror.setVisibility(View.VISIBLE)
                                        digiterror.setText("Please enter valid digit")
                                    }

                                } else {
                                    var intent = Intent(this, Add_Cash::class.java)
                                    addpoint.setVisibility(View.VISIBLE)
                                    showSnackBarRed("Wallet doesn't have sufficient points")
                                    addpoint.setOnClickListener {
                                        startActivity(intent)
                                    }
                                    submit.isEnabled = false


                                }
                            }
                        }
                    }
                }
            }

        }

        // The singlepana branch uses the same flow as singledigit with 120 three-character
        // entries; only the hint, the label and some message texts differ.
        if (tag.equals("singlepana")) {
            etdigit.setHint("Enter Pana")
            tvdigit.setText("Enter Pana")
            paymentname.add("120")
            paymentname.add("123")
            paymentname.add("124")
            paymentname.add("125")
            paymentname.add("126")
            paymentname.add("127")
            paymentname.add("128")
            paymentname.add("129")
            paymentname.add("130")
            paymentname.add("134")
            paymentname.add("135")
            paymentname.add("136")
            paymentname.add("137")
            paymentname.add("138")
            paymentname.add("139")
            paymentname.add("140")
            paymentname.add("145")
            paymentname.add("146")
            paymentname.add("147")
            paymentname.add("148")
            paymentname.add("149")
            paymentname.add("150")
            paymentname.add("156")
            paymentname.add("157")
            paymentname.add("158")
            paymentname.add("159")
            paymentname.add("160")
            paymentname.add("167")
            paymentname.add("168")
            paymentname.add("169")
            paymentname.add("170")
            paymentname.add("178")
            paymentname.add("179")
            paymentname.add("180")
            paymentname.add("189")
            paymentname.add("190")
            paymentname.add("230")
            paymentname.add("234")
            paymentname.add("235")
            paymentname.add("236")
            paymentname.add("237")
            paymentname.add("238")
            paymentname.add("239")
            paymentname.add("240")
            paymentname.add("245")
            paymentname.add("246")
            paymentname.add("247")
            paymentname.add("248")
            paymentname.add("249")
            paymentname.add("250")
            paymentname.add("256")
            paymentname.add("257")
            paymentname.add("258")
            paymentname.add("259")
            paymentname.add("260")
            paymentname.add("267")
            paymentname.add("268")
            paymentname.add("269")
            paymentname.add("270")
            paymentname.add("278")
            paymentname.add("279")
            paymentname.add("280")
            paymentname.add("289")
            paymentname.add("290")
            paymentname.add("340")
            paymentname.add("345")
            paymentname.add("346")
            paymentname.add("347")
            paymentname.add("348")
            paymentname.add("349")
            paymentname.add("350")
            paymentname.add("356")
            paymentname.add("357")
            paymentname.add("358")
            paymentname.add("359")
            paymentname.add("360")
            paymentname.add("367")
            paymentname.add("368")
            paymentname.add("369")
            paymentname.add("370")
            paymentname.add("378")
            paymentname.add("379")
            paymentname.add("380")
            paymentname.add("389")
            paymentname.add("390")
            paymentname.add("450")
            paymentname.add("456")
            paymentname.add("457")
            paymentname.add("458")
            paymentname.add("459")
            paymentname.add("460")
            paymentname.add("467")
            paymentname.add("468")
            paymentname.add("469")
            paymentname.add("470")
            paymentname.add("478")
            paymentname.add("479")
            paymentname.add("480")
            paymentname.add("489")
            paymentname.add("490")
            paymentname.add("560")
            paymentname.add("567")
            paymentname.add("568")
            paymentname.add("569")
            paymentname.add("570")
            paymentname.add("578")
            paymentname.add("579")
            paymentname.add("580")
            paymentname.add("589")
            paymentname.add("590")
            paymentname.add("670")
            paymentname.add("678")
            paymentname.add("679")
            paymentname.add("680")
            paymentname.add("689")
            paymentname.add("690")
            paymentname.add("780")
            paymentname.add("789")
            paymentname.add("790")
            paymentname.add("890")


            // Same adapter setup as in the singledigit branch: a copy of the list with one
            // appended element and a threshold of one character.
            var adapter: ArrayAdapter<String> =
                ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, paymentname + "")
            etdigit.setAdapter(adapter)
            etdigit.setThreshold(1);


            // The validation chain is the same as in the singledigit branch. Here an empty entry
            // shows "Enter Paana", and the two low-balance cases use each other's snackbar
            // wording.
            addbid.setOnClickListener {
                if (!::maxbid.isInitialized) { showSnackBarRed("Wallet not loaded"); return@setOnClickListener }
                if (etpoint.getText().toString().length != 0) {
                    min = Integer.parseInt(minbid)
                    max = Integer.parseInt(maxbid)
                    Log.e("min" + min + " " + max, "")
                    get = Integer.parseInt(etpoint.getText().toString())
                }
                if (etpoint.getText().toString().length == 0) {
                    pointerror.setVisibility(View.VISIBLE)
                    pointerror.setText("Enter points")
                } else {
                    if (get < min) {
                        pointerror.setVisibility(View.VISIBLE)
                        pointerror.setText("Minimum bid point" + min)
                    } else if (get > max) {
                        pointerror.setVisibility(View.VISIBLE)
                        pointerror.setText("Maximum bid point" + max)
                    } else {
                        if (etdigit.getText().toString().length == 0) {
                            digiterror.setVisibility(View.VISIBLE)
                            digiterror.setText("Enter Paana")
                        } else {
                            if ((wallet_amt.equals("")) || (Integer.parseInt(wallet_amt) <= 0)) {
                                var intent = Intent(this, Add_Cash::class.java)
                                addpoint.setVisibility(View.VISIBLE)
                                showSnackBarRed("Wallet doesn't have sufficient points")
                                addpoint.setOnClickListener {
                                    startActivity(intent)
                                }
                                submit.isEnabled = false
                            } else {
                                var balance = Integer.parseInt(wallet_amt)
                                if (balance >= Integer.parseInt(etpoint.getText().toString())) {
                                    submit.isEnabled = true

                                    if (paymentname.contains(etdigit.getText().toString())) {
                                        addView()
                                        submit.visibility = View.VISIBLE
                                    } else {
                                        digiterror.setVisibility(View.VISIBLE)
                                        digiterror.setText("Please enter valid digit")
                                    }

                                } else {
                                    var intent = Intent(this, Add_Cash::class.java)
                                    addpoint.setVisibility(View.VISIBLE)
                                    showSnackBarRed("No sufficiet balance in wallet")
                                    addpoint.setOnClickListener {
                                        startActivity(intent)
                                    }
                                    submit.isEnabled = false
                                }
                            }
                        }
                    }
                }
            }
        }



        // The triplepana branch offers ten entries and otherwise follows the same flow as the
        // other branches.
        if (tag.equals("triplepana")) {
            etdigit.setHint("Enter Pana")
            tvdigit.setText("Enter Pana")
            paymentname.add("000")
            paymentname.add("111")
            paymentname.add("222")
            paymentname.add("333")
            paymentname.add("444")
            paymentname.add("555")
            paymentname.add("666")
            paymentname.add("777")
            paymentname.add("888")
            paymentname.add("999")


            var adapter: ArrayAdapter<String> =
                ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, paymentname + "")
            etdigit.setAdapter(adapter)
            etdigit.setThreshold(1);


            // Same chain and bounds as the singledigit branch; an empty entry shows "Enter Paana".
            addbid.setOnClickListener {
                if (!::maxbid.isInitialized) { showSnackBarRed("Wallet not loaded"); return@setOnClickListener }
                if (etpoint.getText().toString().length != 0) {
                    min = Integer.parseInt(minbid)
                    max = Integer.parseInt(maxbid)
                    Log.e("min" + min + " " + max, "")
                    get = Integer.parseInt(etpoint.getText().toString())
                }
                if (etpoint.getText().toString().length == 0) {
                    pointerror.setVisibility(View.VISIBLE)
                    pointerror.setText("Enter points")
                } else {
                    if (get < min) {
                        pointerror.setVisibility(View.VISIBLE)
                        pointerror.setText("Minimum bid point" + min)
                    } else if (get > max) {
                        pointerror.setVisibility(View.VISIBLE)
                        pointerror.setText("Maximum bid point" + max)
                    } else {
                        if (etdigit.getText().toString().length == 0) {
                            digiterror.setVisibility(View.VISIBLE)
                            digiterror.setText("Enter Paana")
                        } else {
                            if ((wallet_amt.equals("")) || (Integer.parseInt(wallet_amt) <= 0)) {
                                var intent = Intent(this, Add_Cash::class.java)
                                addpoint.setVisibility(View.VISIBLE)
                                showSnackBarRed("No sufficiet balance in wallet")
                                addpoint.setOnClickListener {
                                    startActivity(intent)
                                }
                                submit.isEnabled = false
                            } else {
                                var balance = Integer.parseInt(wallet_amt)
                                if (balance >= Integer.parseInt(etpoint.getText().toString())) {
                                    submit.isEnabled = true

                                    if (paymentname.contains(etdigit.getText().toString())) {
                                        addView()
                                        submit.visibility = View.VISIBLE


                                    } else {
                                        digiterror.setVisibility(View.VISIBLE)
                                        digiterror.setText("Please enter valid digit")
                                    }

                                } else {
                                    var intent = Intent(this, Add_Cash::class.java)
                                    addpoint.setVisibility(View.VISIBLE)
                                    showSnackBarRed("Wallet doesn't have sufficient points")
                                    addpoint.setOnClickListener {
                                        startActivity(intent)
                                    }
                                    submit.isEnabled = false


                                }
                            }
                        }
                    }
                }
            }

        }


        // The doublepana branch follows the same flow with its own entry list; contains only needs
        // an entry to appear somewhere in the list.
        if (tag.equals("doublepana")) {
            etdigit.setHint("Enter Pana")
            tvdigit.setText("Enter Pana")
            paymentname.add("100")
            paymentname.add("110")
            paymentname.add("112")
            paymentname.add("113")
            paymentname.add("114")
            paymentname.add("115")
            paymentname.add("116")
            paymentname.add("117")
            paymentname.add("118")
            paymentname.add("119")
            paymentname.add("122")
            paymentname.add("133")
            paymentname.add("144")
            paymentname.add("155")
            paymentname.add("166")
            paymentname.add("177")
            paymentname.add("188")
            paymentname.add("199")
            paymentname.add("200")
            paymentname.add("220")
            paymentname.add("223")
            paymentname.add("224")
            paymentname.add("225")
            paymentname.add("226")
            paymentname.add("227")
            paymentname.add("228")
            paymentname.add("229")
            paymentname.add("233")
            paymentname.add("244")
            paymentname.add("255")
            paymentname.add("266")
            paymentname.add("277")
            paymentname.add("288")
            paymentname.add("299")
            paymentname.add("300")
            paymentname.add("330")
            paymentname.add("334")
            paymentname.add("335")
            paymentname.add("336")
            paymentname.add("337")
            paymentname.add("338")
            paymentname.add("339")
            paymentname.add("344")
            paymentname.add("355")
            paymentname.add("366")
            paymentname.add("377")
            paymentname.add("388")
            paymentname.add("399")
            paymentname.add("400")
            paymentname.add("440")
            paymentname.add("445")
            paymentname.add("446")
            paymentname.add("447")
            paymentname.add("448")
            paymentname.add("449")
            paymentname.add("449")
            paymentname.add("455")
            paymentname.add("466")
            paymentname.add("477")
            paymentname.add("488")
            paymentname.add("499")
            paymentname.add("500")
            paymentname.add("550")
            paymentname.add("556")
            paymentname.add("557")
            paymentname.add("558")
            paymentname.add("559")
            paymentname.add("566")
            paymentname.add("577")
            paymentname.add("588")
            paymentname.add("599")
            paymentname.add("600")
            paymentname.add("660")
            paymentname.add("667")
            paymentname.add("668")
            paymentname.add("669")
            paymentname.add("677")
            paymentname.add("688")
            paymentname.add("699")
            paymentname.add("700")
            paymentname.add("770")
            paymentname.add("778")
            paymentname.add("779")
            paymentname.add("788")
            paymentname.add("799")
            paymentname.add("800")
            paymentname.add("880")
            paymentname.add("889")
            paymentname.add("899")
            paymentname.add("900")
            paymentname.add("990")


            var adapter: ArrayAdapter<String> =
                ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, paymentname + "")
            etdigit.setAdapter(adapter)
            etdigit.setThreshold(1);


            // Same chain and bounds as the singlepana branch, including its message texts.
            addbid.setOnClickListener {
                if (!::maxbid.isInitialized) { showSnackBarRed("Wallet not loaded"); return@setOnClickListener }
                if (etpoint.getText().toString().length != 0) {
                    min = Integer.parseInt(minbid)
                    max = Integer.parseInt(maxbid)
                    Log.e("min" + min + " " + max, "")
                    get = Integer.parseInt(etpoint.getText().toString())
                }
                if (etpoint.getText().toString().length == 0) {
                    pointerror.setVisibility(View.VISIBLE)
                    pointerror.setText("Enter points")
                } else {
                    if (get < min) {
                        pointerror.setVisibility(View.VISIBLE)
                        pointerror.setText("Minimum bid point" + min)
                    } else if (get > max) {
                        pointerror.setVisibility(View.VISIBLE)
                        pointerror.setText("Maximum bid point" + max)
                    } else {
                        if (etdigit.getText().toString().length == 0) {
                            digiterror.setVisibility(View.VISIBLE)
                            digiterror.setText("Enter Paana")
                        } else {
                            if ((wallet_amt.equals("")) || (Integer.parseInt(wallet_amt) <= 0)) {
                                var intent = Intent(this, Add_Cash::class.java)
                                addpoint.setVisibility(View.VISIBLE)
                                showSnackBarRed("Wallet doesn't have sufficient points")
                                addpoint.setOnClickListener {
                                    startActivity(intent)
                                }
                                submit.isEnabled = false
                            } else {
                                var balance = Integer.parseInt(wallet_amt)
                                if (balance >= Integer.parseInt(etpoint.getText().toString())) {
                                    submit.isEnabled = true

                                    if (paymentname.contains(etdigit.getText().toString())) {
                                        addView()
                                        submit.visibility = View.VISIBLE
                                    } else {
                                        digiterror.setVisibility(View.VISIBLE)
                                        digiterror.setText("Please enter valid digit")
                                    }

                                } else {
                                    var intent = Intent(this, Add_Cash::class.java)
                                    addpoint.setVisibility(View.VISIBLE)
                                    showSnackBarRed("No sufficiet balance in wallet")
                                    addpoint.setOnClickListener {
                                        startActivity(intent)
                                    }
                                    submit.isEnabled = false
                                }
                            }
                        }
                    }
                }
            }

        }


        // Rebuilds the batch from the views rather than from a separate model: one JSON object for
        // each direct child of list that is a LinearLayoutCompat.
        submit.setOnClickListener {
            val jsonArray = JsonArray()
            for (i in 0 until list.childCount) {
                val jsonObject = JsonObject()
                if (list.getChildAt(i) is LinearLayoutCompat) {
                    val ll = list.getChildAt(i) as LinearLayoutCompat
                    var point = ""
                    var digit = ""
                    // Only direct TextView children of that row are read; TextViews nested deeper
                    // are not seen.
                    for (j in 0 until ll.childCount) {
                        if (ll.getChildAt(j) is TextView) {
                            val textView = ll.getChildAt(j) as TextView
                            // Only the view id decides whether its text becomes the point or the
                            // digit.


                            if (textView.id == R.id.points) {
                                point = textView.text.toString()
                            } else if (textView.id == R.id.digit) {
                                digit = textView.text.toString()
                            }
                            // Both properties are written again after each TextView, so the object
                            // ends with the last digit and point found, and a value that was never
                            // found stays "". Example: a row with digit "7" and points "50" gives
                            // {"digit":"7","point":"50"}.
                            jsonObject.addProperty("digit", digit)
                            jsonObject.addProperty("point", point)


                        }
                    }
                    // Every matching row adds an object, even if none of its TextViews had either
                    // id.
                    jsonArray.add(jsonObject)
                }
            }
            // This compares the batch total with the balance. Example: wallet "500" and amt "450"
            // send the batch, while amt "550" shows the snackbar and keeps the rows.
            if (Integer.parseInt(wallet_amt) >= Integer.parseInt(amt)) {
                AddMultipleBid(jsonArray)
            } else {
                showSnackBarRed("Wallet doesn't have sufficient points")
            }
        }

    }

    /**
     * Returns false when there is no active network. getActiveNetworkInfo needs the
     * ACCESS_NETWORK_STATE permission.
     */
    private fun isNetworkConnected(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return if (cm.getActiveNetworkInfo() != null) {
            cm.getActiveNetworkInfo()!!.isConnected
        } else false
    }

    /**
     * Sends every listed row in one request. Submit and both inputs are locked before the network
     * check, so a second tap cannot send the batch twice while a request is pending. Every outcome,
     * no network included, unlocks them again.
     */
    private fun AddMultipleBid(jsonArray: JsonArray) {
        // A Retrofit client is built on each call from the stored base URL; the appended path ends
        // in "/", which Retrofit requires of a base URL.
        val retrofit = Retrofit.Builder()
            .baseUrl(SharedPrefUtils.getBaseUrl(this) + "/appapi/api/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        val retrofitAPI = retrofit.create(ApiPlaceHolder::class.java)

        submit.isEnabled = false
        etdigit.setFocusableInTouchMode(false);
        etpoint.setFocusableInTouchMode(false);

        if (isNetworkConnected()) {
            // The request body carries the stored credentials and game id, the tag as game_type,
            // and the row array under "bid".
            val jsonObject1 = JsonObject()
            jsonObject1.addProperty("apikey", SharedPrefUtils.getApikey(this))
            jsonObject1.addProperty("appkey", SharedPrefUtils.getAppKey(this))
            jsonObject1.addProperty("mid", SharedPrefUtils.getMid(this))
            jsonObject1.addProperty("userid", SharedPrefUtils.getUserid(this))
            jsonObject1.addProperty("gameid", SharedPrefUtils.getGameId(this))
            jsonObject1.addProperty("game_type", tag)
            jsonObject1.add("bid", jsonArray)
            val call: Call<ResponseBody?> = retrofitAPI.submitStarlineMultipleBid(jsonObject1)
            // Retrofit on Android runs these callbacks on the main thread, which is why they can
            // touch views directly.
            call.enqueue(object : Callback<ResponseBody?> {
                override fun onResponse(
                    call: Call<ResponseBody?>,
                    response: Response<ResponseBody?>
                ) {
                    // Only an HTTP 200 with a body is parsed, and only a "status" of "success"
                    // counts as accepted.
                    if (response.code() == 200) {
                        if (response.body() != null) {
                            try {
                                // string() consumes the body, so it is read once and parsed from
                                // the local copy.
                                val s = response.body()!!.string()
                                val json = JSONObject(s)
                                if (json.getString("status") == "success") {
                                    Log.e("json res" + json, "")
                                    showSnackBarGreen(json.getString("message"))
                                    // The new balance is shown, kept in wallet_amt for the next
                                    // checks and stored under "walletbalance" in the "gameapp"
                                    // preferences.
                                    wallet_amount.text = json.getString("walletbalance")
                                    wallet_amt = json.getString("walletbalance")
                                    val editor =
                                        getSharedPreferences("gameapp", MODE_PRIVATE).edit()
                                    editor.putString(
                                        "walletbalance",
                                        json.getString("walletbalance")
                                    )
                                    editor.apply()
                                    submit.isEnabled = true
                                    // Only a success status hides the batch views.
                                    submit.background = getDrawable(R.drawable.circular_border_shape)
                                    submit.visibility = View.GONE
                                    list.visibility = View.GONE
                                    bids.visibility = View.GONE
                                    total.visibility = View.GONE
                                    // Removing the rows and zeroing count resets the tally. amt
                                    // keeps its old text, but the next addView overwrites it
                                    // because count is then 1.
                                    list.removeAllViews()
                                    count = 0

                                    // Clearing both fields makes the next entry start empty, and
                                    // focus is allowed again below.
                                    etdigit.setText(null)
                                    etpoint.setText(null)


                                    etdigit.setFocusableInTouchMode(true);
                                    etpoint.setFocusableInTouchMode(true);


                                } else {
                                    // On a rejected batch the server message is shown and the rows
                                    // stay, so the user can retry without entering them again.
                                    showSnackBarRed(json.getString("message"))
                                    submit.isEnabled = true
                                }
                            } catch (e: JSONException) {
                                // A missing key such as "walletbalance" throws JSONException here.
                                // The rows stay listed and submit becomes usable again.
                                e.printStackTrace()
                                submit.isEnabled = true
                            } catch (e: IOException) {
                                e.printStackTrace()
                                submit.isEnabled = true
                            }
                        }
                    } else {
                        showSnackBarRed("Response 200 Error")
                        submit.isEnabled = true
                    }
                    // This runs after every path of onResponse, including success, which already
                    // did the same.
                    etdigit.setFocusableInTouchMode(true);
                    etpoint.setFocusableInTouchMode(true);
                }

                // Reached when the call could not complete, for example on a connection error; the
                // rows are kept.
                override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                    Log.d("fail", "")
                    showSnackBarRed("Fail")
                    submit.isEnabled = true
                    etdigit.setFocusableInTouchMode(true);
                    etpoint.setFocusableInTouchMode(true);
                }
            })
        } else {
            showSnackBarRed("No Internet!!")
            submit.isEnabled = true
            etdigit.setFocusableInTouchMode(true);
            etpoint.setFocusableInTouchMode(true);
        }
    }

    /**
     * Loads the balance and the bid limits. The account object is read from data."0" and the
     * settings from data.appsetting."0". onStart calls it, so it runs when the screen opens and
     * each time it shows again.
     */
    fun CheckUserAccount() {
        // Same client setup as AddMultipleBid, with the same base URL rule.
        val retrofit = Retrofit.Builder()
            .baseUrl(SharedPrefUtils.getBaseUrl(this) + "/appapi/api/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        val retrofitAPI = retrofit.create(ApiPlaceHolder::class.java)


        // The body holds only the stored credentials, without game or bid data.
        val jsonObject1 = JsonObject()
        jsonObject1.addProperty("apikey", SharedPrefUtils.getApikey(this))
        jsonObject1.addProperty("appkey", SharedPrefUtils.getAppKey(this))
        jsonObject1.addProperty("mid", SharedPrefUtils.getMid(this))
        jsonObject1.addProperty("userid", SharedPrefUtils.getUserid(this))

        val call: Call<ResponseBody?> = retrofitAPI.checkUserAccount(jsonObject1)
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(
                call: Call<ResponseBody?>,
                response: Response<ResponseBody?>
            ) {

                if (response.code() == 200) {
                    if (response.body() != null) {
                        try {
                            val s = response.body()!!.string()
                            val json = JSONObject(s)
                            if (json.getString("status") == "success") {

                                // Any missing key throws JSONException and shows "Catch". On the
                                // first load this leaves maxbid unset, so the add-bid guard keeps
                                // refusing.
                                val data = JSONObject(json.get("data").toString())
                                val user = JSONObject(data.get("0").toString())

                                val appsetting = JSONObject(data.get("appsetting").toString())
                                val setting = JSONObject(appsetting.get("0").toString())

                                // The assignment order matters: wallet_amt, then minbid, then
                                // maxbid. That is why the add-bid guard checks maxbid alone.
                                wallet_amt = user.getString("walletbalance")

                                wallet_amount.text = user.getString("walletbalance")
                                minbid = setting.getString("min_bid")
                                maxbid = setting.getString("max_bid")
                                // A demo account is sent to DemoDashboard, and this screen
                                // finishes so the back button does not return here.
                                if (user.getString("user_demo") == "1") {
                                    var intent = Intent(this@StarlineAddBid, DemoDashboard::class.java)
                                    startActivity(intent)
                                    finish()
                                }

                            } else {
                                // Any non-success status is reported with this single message, and
                                // the earlier values are kept.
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

            // On failure the fields keep whatever an earlier reply set; on the first load they
            // stay unset.
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                showSnackBarRed("Fail")
            }
        })

    }


    /**
     * Builds one row from the current input fields. It is only called after the full validation
     * chain has passed, so both fields hold checked values.
     */
    private fun addView() {


        // A successful add clears both error labels and shows submit in its normal style.
        pointerror.setVisibility(View.GONE)
        digiterror.setVisibility(View.GONE)
        submit.isEnabled = true
        submit.setVisibility(View.VISIBLE)
        submit.setBackground(getDrawable(R.drawable.circular_border_shape))
        // The row is inflated without a parent and attached at the end of the method with
        // list.addView.
        val row: View = layoutInflater.inflate(R.layout.bid_value_list_item, null, false)
        val type = row.findViewById<TextView>(R.id.game_type)
        type.setText(gamename.text.toString())
        // count is increased before the label and the tally use it, so the first row shows "1
        // Bids" and takes the count == 1 branch below.
        count++
        bids.visibility = View.VISIBLE
        list.visibility = View.VISIBLE
        bids.text = "$count Bids"

        // The ids digit and points are the ones the submit handler reads back, so they must match.
        val digit = row.findViewById<TextView>(R.id.digit)
        digit.setText(etdigit.getText().toString())
        val point = row.findViewById<TextView>(R.id.points)
        point.setText(etpoint.getText().toString())

        val cross = row.findViewById<ImageView>(R.id.cross2)
        cross.visibility = View.VISIBLE

        val linearLayoutCompat = row.findViewById<LinearLayoutCompat>(R.id.main_layout)
        linearLayoutCompat.visibility = View.VISIBLE

        // The first row starts the tally and later rows add to it. Example: rows of 50 and 30 give
        // amt "50" and then "80".
        if (count == 1) {
            amt = etpoint.getText().toString()
        } else if (count > 1) {
            amt =
                ((Integer.parseInt(amt) + Integer.parseInt(point.getText().toString())).toString())
        }
        total.visibility = View.VISIBLE
        total.setText(amt + " Points use")

        // The fields are cleared only after their texts have been copied into the row and into
        // amt; in the reverse order both would be read as empty.
        etdigit.setText(null)
        etpoint.setText(null)

        etdigit.setFocusableInTouchMode(true);
        etpoint.setFocusableInTouchMode(true);

        // The remove button subtracts the points shown in its own row. Example: amt "80" with rows
        // of 50 and 30; removing the 50 row leaves count 1 and amt "30".
        cross.setOnClickListener {

            removeView(row)
            addpoint.setVisibility(View.GONE)
            count--
            bids.setText("$count Bids")
            amt = ((Integer.parseInt(amt) - Integer.parseInt(point.getText().toString())).toString())

            total.visibility = View.VISIBLE
            total.setText(amt + " Points use")
            // When the last row is removed, the count, submit and total views are hidden, and amt
            // is then "0".
            if(count==0){
                bids.visibility=View.GONE
                submit.visibility=View.GONE
                total.visibility=View.GONE
                removeView(row)
            }
        }

        // The row is appended after its remove listener is set, so it can be removed as soon as it
        // appears.
        list.addView(row)

    }

    /**
     * onStart runs after onCreate, so the add-bid listeners already exist when the account request
     * starts, and taps made before the reply arrives are stopped by the guard.
     */
    override fun onStart() {
        super.onStart()
        CheckUserAccount()
    }
    /**
     * Takes a row out of the list container; the caller adjusts count and amt.
     */
    private fun removeView(view: View) {
        list.removeView(view)
    }
}
