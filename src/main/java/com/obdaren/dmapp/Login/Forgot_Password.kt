/*
 * Lets a user ask for a password reset by phone number, and moves to the OTP screen when the
 * server reports that a code was sent. onCreate binds the views and wires the navigation and
 * WhatsApp links. The reset button checks the field and then calls ForgotPassword, which posts the
 * request. The request uses the stored app key, mid and base URL, and the stored phone is updated
 * only on success. Server replies arrive asynchronously in the Retrofit callback, and every
 * failure path ends in a red snackbar.
 */
package com.obdaren.dmapp.Login

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.EditText
import android.widget.TextView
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

class Forgot_Password : BaseActivity() {

    private lateinit var phone: EditText
    private lateinit var forgot_btn: TextView
    private lateinit var login: TextView
    private lateinit var register: TextView
    private lateinit var whatsappphone: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forgot_password)

        phone = findViewById(R.id.phone)
        forgot_btn = findViewById(R.id.forgot_btn)
        login = findViewById(R.id.login)
        register = findViewById(R.id.register)
        whatsappphone = findViewById(R.id.whatsappphone)

        // The label and the click both read the stored WhatsApp number, and the click opens it
        // through a view intent for whichever app handles the link.
        whatsappphone.text = SharedPrefUtils.getWhatsapp(this)
        whatsappphone.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse("http://api.whatsapp.com/send?phone=" + SharedPrefUtils.getWhatsapp(this))
            startActivity(intent)
        }

        login.setOnClickListener {
            val intent = Intent(this, LoginActivity::class.java)
            startActivity(intent)
            // Finishing here keeps Back from returning to this screen after switching to login.
            finish()
        }

        register.setOnClickListener {
            val intent = Intent(this, RegisterActivity::class.java)
            startActivity(intent)
            finish()
        }

        forgot_btn.setOnClickListener {
            // Only an exactly empty field is rejected, so a value of only spaces is still sent.
            if (phone.text.toString() == "") {
                phone.error = "Enter Phone"
            } else {
                ForgotPassword(phone.text.toString())
            }
        }
    }

    /**
     * Builds a new Retrofit client on each call, using the stored base URL with the API path
     * appended.
     */
    fun ForgotPassword(phone:String) {

        val retrofit = Retrofit.Builder()
            .baseUrl(SharedPrefUtils.getBaseUrl(this)+"/appapi/api/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        val retrofitAPI = retrofit.create(ApiPlaceHolder::class.java)

        val jsonObject = JsonObject()
        jsonObject.addProperty("appkey", SharedPrefUtils.getAppKey(this))
        jsonObject.addProperty("mid", SharedPrefUtils.getMid(this))
        jsonObject.addProperty("phone", phone)


        val call: Call<ResponseBody> = retrofitAPI.ResetPass(jsonObject)
        // Retrofit on Android runs these callbacks on the main thread, so the snackbar and
        // activity calls below are made there.
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if (response.code() == 200) {
                    if (response.body() != null) {

                        try {
                            // The response body can be read only once, so it is turned into a
                            // string a single time.
                            val resp = response.body()!!.string()
                            val jsonObject = JSONObject(resp)
                            if (jsonObject.getString("status") == "success") {
                                // Calling toString and parsing again accepts otpsent whether the
                                // server sends it as a nested object or as a JSON string.
                                val otpsent = JSONObject(jsonObject.get("otpsent").toString())
                                // If otpsent is not successful, the user stays on this screen and
                                // sees no message.
                                if (otpsent.getString("status") == "success") {
                                    SharedPrefUtils.setPhone(this@Forgot_Password, phone)
                                    startActivity(Intent(this@Forgot_Password, ForgotPass_OTP::class.java))
                                    finish()
                                }
                            } else {
                                // A missing message or status key throws JSONException, which the
                                // catch below turns into a generic snackbar.
                                val msg = jsonObject.getString("message")
                                showSnackBarRed(msg)
                            }
                        } catch (e: JSONException) {
                            showSnackBarRed("Catch")
                        }
                    }else
                    {
                        showSnackBarRed("Response Body Error")
                    }
                } else {
                    // Any code other than 200 ends up here, including other 2xx codes.
                    showSnackBarRed("Response 200 Error")
                }
            }
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                showSnackBarRed("Fail")
            }
        })

    }
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }
}
