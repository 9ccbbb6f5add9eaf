/*
 * Serves as a Gali Desawar game menu: it shows the game name passed in the launching intent and
 * offers three bid types, Left Digit, Right Digit and Jodi Digit. Each choice opens
 * GaliDesawarAddBid with the game name, a display title and a tag, then closes this screen.
 * Whenever the activity starts, CheckUserAccount posts the stored credentials to the server
 * asynchronously. On a successful reply it fills in the wallet balance and sends demo users to
 * DemoDashboard instead.
 */
package com.obdaren.dmapp.GaliDesawar

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import com.obdaren.dmapp.Dashboard.DemoDashboard
import com.obdaren.dmapp.R
import com.obdaren.dmapp.Utils.ApiPlaceHolder
import com.obdaren.dmapp.Utils.BaseActivity
import com.obdaren.dmapp.Utils.SharedPrefUtils
import com.google.gson.JsonObject

import okhttp3.ResponseBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class GaliDesawarGame : BaseActivity() {
    private lateinit var gamename: TextView
    private lateinit var backbtn: ImageView
    private lateinit var wallet_amount: TextView
    /**
     * Set once in onCreate and read by all three click listeners, so it must be assigned before
     * any bid button can be tapped.
     */
    private lateinit var gamenametitle: String
    private lateinit var left_digit: ImageView
    private lateinit var right_digit: ImageView
    private lateinit var jodi_digit: ImageView


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gali_desawar_game)
        gamename = findViewById(R.id.gamename)
        backbtn = findViewById(R.id.backbtn)
        wallet_amount = findViewById(R.id.wallet_amount)
        left_digit = findViewById(R.id.left_digit)
        right_digit = findViewById(R.id.right_digit)
        jodi_digit = findViewById(R.id.jodi_digit)
        // The "" prefix makes the result a non-null String; if the "Gamename" extra is missing, it
        // becomes the text "null".
        gamenametitle = "" + intent.getStringExtra("Gamename");
        gamename.setText(intent.getStringExtra("Gamename"))
        backbtn.setOnClickListener { finish() }

        // Note the key change: the name is read as "Gamename" but forwarded as "GameName", along
        // with "Title" and "Tag" for the next screen.
        left_digit.setOnClickListener {
            val i = Intent(this@GaliDesawarGame, GaliDesawarAddBid::class.java)
            i.putExtra("GameName", gamenametitle)
            i.putExtra("Title", "Left Digit")
            i.putExtra("Tag", "leftdigit")
            startActivity(i)
            // Finishing removes this menu from the back stack, so Back from the bid screen does
            // not return here.
            finish()
        }


        right_digit.setOnClickListener {
            val i = Intent(this@GaliDesawarGame, GaliDesawarAddBid::class.java)
            i.putExtra("GameName", gamenametitle)
            i.putExtra("Title", "Right Digit")
            i.putExtra("Tag", "rightdigit")
            startActivity(i)
            finish()
        }

        jodi_digit.setOnClickListener {
            val i = Intent(this@GaliDesawarGame, GaliDesawarAddBid::class.java)
            i.putExtra("GameName", gamenametitle)
            i.putExtra("Title", "Jodi Digit")
            i.putExtra("Tag", "jodidigit")
            startActivity(i)
            finish()
        }
    }

    /**
     * Builds a fresh Retrofit client on each call, sends apikey, appkey, mid and userid from
     * SharedPrefUtils, and handles the reply on the main thread so views can be updated directly.
     */
    fun CheckUserAccount() {
        val retrofit: Retrofit = Retrofit.Builder()
                .baseUrl(SharedPrefUtils.getBaseUrl(this) + "/appapi/api/")
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        val retrofitAPI: ApiPlaceHolder = retrofit.create(ApiPlaceHolder::class.java)
        val jsonObject = JsonObject()
        jsonObject.addProperty("apikey", SharedPrefUtils.getApikey(this))
        jsonObject.addProperty("appkey", SharedPrefUtils.getAppKey(this))
        jsonObject.addProperty("mid", SharedPrefUtils.getMid(this))
        jsonObject.addProperty("userid", SharedPrefUtils.getUserid(this))
        val call: Call<ResponseBody?> = retrofitAPI.checkUserAccount(jsonObject)
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                // Any status other than 200, even another 2xx, is reported as an error and leaves
                // the balance unchanged.
                if (response.code() == 200) {
                    if (response.body() != null) {
                        try {
                            val string: String = response.body()!!.string()
                            val jsonObject = JSONObject(string)
                            if (jsonObject.getString("status") == "success") {
                                // The expected reply is nested: data["0"] holds the user record
                                // and data["appsetting"]["0"] holds a settings record.
                                val data = JSONObject(jsonObject["data"].toString())
                                val user = JSONObject(data["0"].toString())
                                val appsetting = JSONObject(data["appsetting"].toString())
                                val setting = JSONObject(appsetting["0"].toString())
                                wallet_amount.text=user.getString("walletbalance")
                                // A demo account ("1") is moved to DemoDashboard and this screen
                                // closes, after the balance has already been written.
                                if (user.getString("user_demo").equals("1")) {
                                    startActivity(
                                        Intent(
                                            this@GaliDesawarGame,
                                            DemoDashboard::class.java
                                        )
                                    )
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

            // Reached on network or conversion failure, when no HTTP response was obtained.
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                showSnackBarRed("Fail")
            }
        })
    }
    /**
     * Running the check in onStart refreshes the balance each time the screen becomes visible
     * again, not just on first creation.
     */
    override fun onStart() {
        super.onStart()
        CheckUserAccount();
    }
}
