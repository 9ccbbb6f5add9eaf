/*
 * Shows the wallet balance and links to the add-cash, withdraw and history screens. Each time the
 * screen starts, CheckUserAccount posts the stored credentials to the checkUserAccount endpoint.
 * On a "success" reply, the maximum and minimum deposit limits are saved in SharedPrefUtils and
 * the balance text is set. Demo accounts are sent on to DemoDashboard. Every failure path is
 * reported through showSnackBarRed from BaseActivity.
 */
package com.obdaren.dmapp.Wallet

import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView

import com.obdaren.dmapp.R
import com.obdaren.dmapp.Dashboard.DemoDashboard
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

class Wallet : BaseActivity() {

    private lateinit var walletbalance : TextView
    private lateinit var addcashbtn : TextView
    private lateinit var wallet_history : TextView
    private lateinit var backbtn : ImageView
    private lateinit var add_cash : TextView
    private lateinit var withdraw_cash : TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_wallet)

        walletbalance = findViewById(R.id.walletbalance)
        addcashbtn = findViewById(R.id.addcashbtn)
        wallet_history = findViewById(R.id.wallet_history)
        add_cash = findViewById(R.id.add_cash)
        withdraw_cash = findViewById(R.id.withdraw_cash)
        backbtn = findViewById(R.id.backbtn)

        backbtn.setOnClickListener {
            finish()
        }

        // This button and add_cash below both open the same Add_Cash screen.
        addcashbtn.setOnClickListener {
            val intent = Intent(this,Add_Cash::class.java)
            startActivity(intent)
        }

        wallet_history.setOnClickListener {
            val intent = Intent(this,Wallet_History::class.java)
            startActivity(intent)
        }

        add_cash.setOnClickListener {
            val intent = Intent(this,Add_Cash::class.java)
            startActivity(intent)
        }

        withdraw_cash.setOnClickListener {
            val intent = Intent(this,Withdraw_Cash::class.java)
            startActivity(intent)
        }
    }


    //account check
    fun CheckUserAccount() {
        // A new Retrofit instance is built on each call, and the base URL is read from prefs each
        // time, so a changed URL applies from the next call.
        val retrofit = Retrofit.Builder()
                .baseUrl(SharedPrefUtils.getBaseUrl(this) + "/appapi/api/")
                .addConverterFactory(GsonConverterFactory.create()).build()
        val retrofitAPI = retrofit.create(ApiPlaceHolder::class.java)
        // The request body holds the four values stored in SharedPrefUtils, sent as a JSON object.
        val jsonObject = JsonObject()
        jsonObject.addProperty("apikey", SharedPrefUtils.getApikey(this@Wallet))
        jsonObject.addProperty("appkey", SharedPrefUtils.getAppKey(this@Wallet))
        jsonObject.addProperty("mid", SharedPrefUtils.getMid(this@Wallet))
        jsonObject.addProperty("userid", SharedPrefUtils.getUserid(this@Wallet))
        val call = retrofitAPI.checkUserAccount(jsonObject)
        // The request runs in the background. Retrofit on Android delivers these callbacks on the
        // main thread, so the views below can be set directly.
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                if (response.code() == 200) {
                    if (response.body() != null) {
                        try {
                            // string() reads the body stream, which can only be consumed once.
                            val s = response.body()!!.string()
                            val json = JSONObject(s)
                            if (json.getString("status") == "success") {
                                // The reply is read as data."0" for the user and
                                // data.appsetting."0" for the settings. Each level is rebuilt from
                                // its toString().
                                val data = JSONObject(json["data"].toString())
                                val user = JSONObject(data["0"].toString())
                                val appsetting = JSONObject(data["appsetting"].toString())
                                val setting = JSONObject(appsetting["0"].toString())
                                // Any missing key throws here and jumps to the catch. For example,
                                // with no "max_deposit", nothing is saved and the balance keeps
                                // its old text.
                                SharedPrefUtils.setMaxDeposite(this@Wallet,setting.getString("max_deposit"))
                                SharedPrefUtils.setMinDeposite(this@Wallet,setting.getString("min_deposit"))

                                walletbalance.text = user.getString("walletbalance")

                                // The flag is compared as a string, so only "1" counts. A number 1
                                // in the reply would also read as "1" through getString.
                                if (user.getString("user_demo") == "1") {
                                    val intent = Intent(this@Wallet,DemoDashboard::class.java)
                                    startActivity(intent)
                                    // Finishing removes the wallet from the back stack, so Back
                                    // does not return a demo user here.
                                    finish()
                                }

                            } else {
                                showSnackBarRed("User not Register")
                            }
                        } catch (e: JSONException) {
                            // Covers a body that is not JSON, a "status" other than "success" that
                            // is missing, and any absent key in the path above.
                            showSnackBarRed("Catch")
                        }
                    } else {
                        showSnackBarRed("Response Body Error")
                    }
                } else {
                    // Any status other than 200, such as 401 or 500, lands here without the body
                    // being read.
                    showSnackBarRed("Response 200 Error")
                }
            }

            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {
                // Called when no HTTP reply arrives, for example when there is no network or the
                // connection times out.
                showSnackBarRed("Fail")
            }
        })
    }


    /**
     * Runs each time the screen becomes visible, the first time included, so the balance and limits
     * are refreshed after the add-cash or withdraw screens close.
     */
    override fun onStart() {
        super.onStart()
        CheckUserAccount()
    }

}
