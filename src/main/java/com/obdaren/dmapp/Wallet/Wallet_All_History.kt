/*
 * A fragment that lists the user's wallet transactions. onCreateView inflates the layout, creates
 * an empty list and starts the walletHistory request, returning the view before any reply arrives.
 * The callback fills the list from the reply's "data" array as HistoryModel entries and shows them
 * through a new AllHistoryAdapter. A non-200 code, an empty body, a status other than "success", a
 * parse error or a network failure leaves the list as it was, with no message shown.
 */
package com.obdaren.dmapp.Wallet

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.obdaren.dmapp.R
import com.obdaren.dmapp.Utils.ApiPlaceHolder
import com.obdaren.dmapp.Utils.SharedPrefUtils
import com.obdaren.dmapp.Wallet.Adapter.AllHistoryAdapter
import com.obdaren.dmapp.Wallet.Model.HistoryModel
import com.google.gson.JsonObject

import okhttp3.ResponseBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class Wallet_All_History : Fragment() {

    private lateinit var allrv : RecyclerView
    /**
     * Created in onCreateView before the request starts, so the callback's clear and add always
     * have a list to work on.
     */
    private lateinit var historylist : ArrayList<HistoryModel>
    private lateinit var allHistoryAdapter: AllHistoryAdapter

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_wallet__all__history, container, false)
        allrv = view.findViewById(R.id.allrv)
        historylist = ArrayList()
        // The reply comes later on the main thread, after onCreateView has returned and allrv has
        // been set.
        AllHistoryList()
        return view
    }

//all history api

    fun AllHistoryList() {
        // Built the same way as the account check in Wallet: the base URL from prefs plus
        // "/appapi/api/".
        val retrofit: Retrofit = Retrofit.Builder().baseUrl(SharedPrefUtils.getBaseUrl(requireContext()) + "/appapi/api/").addConverterFactory(
                GsonConverterFactory.create()).build()
        val retrofitAPI: ApiPlaceHolder = retrofit.create(ApiPlaceHolder::class.java)


        // The body holds the same four stored credentials that the wallet screen sends.
        val jsonObject = JsonObject()
        jsonObject.addProperty("apikey", SharedPrefUtils.getApikey(requireContext()))
        jsonObject.addProperty("appkey", SharedPrefUtils.getAppKey(requireContext()))
        jsonObject.addProperty("mid", SharedPrefUtils.getMid(requireContext()))
        jsonObject.addProperty("userid", SharedPrefUtils.getUserid(requireContext()))

        val call: Call<ResponseBody> = retrofitAPI.walletHistory(jsonObject)
        call.enqueue(object : Callback<ResponseBody?> {
            override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                // Non-200 replies and empty bodies are dropped without any message.
                if (response.code() == 200) {
                    if (response.body() != null) {
                        try {
                            val s: String = response.body()!!.string()
                            val json = JSONObject(s)
                            if (json.getString("status") == "success") {
                                val mainjsonArray: JSONArray = json.getJSONArray("data")
                                // Clearing first keeps a second reply from adding its entries
                                // after the first one's.
                                historylist.clear()
                                // For example, a "data" array of 3 objects runs j = 0, 1, 2 and
                                // adds three models. An empty array attaches an adapter with no
                                // rows.
                                for (j in 0 until mainjsonArray.length()) {
                                    val entry: JSONObject = mainjsonArray.getJSONObject(j)
                                    // All eight keys are read with getString, so a single missing
                                    // key throws. The loop then stops, and the adapter step below
                                    // is skipped for that reply.
                                    val id = entry.getString("id")
                                    val amount = entry.getString("amount")
                                    val trxn_type = entry.getString("trxn_type")
                                    val trxn_status = entry.getString("trxn_status")
                                    val trxn_note = entry.getString("trxn_note")
                                    val txn_ref = entry.getString("txn_ref")
                                    val bid_date = entry.getString("bid_date")
                                    val bid_time = entry.getString("bid_time")

                                    // The eight values are passed in the order they were read.
                                    historylist.add(HistoryModel(id,amount,trxn_type,trxn_status,trxn_note,txn_ref,bid_date,bid_time))
                                }

                                // The layout manager and a new adapter are attached on each
                                // successful reply rather than once when the view is created. The
                                // list's own context serves even after the screen has closed.
                                allrv.layoutManager = LinearLayoutManager(allrv.context)
                                allHistoryAdapter = AllHistoryAdapter(historylist)
                                allrv.adapter = allHistoryAdapter
                            }

                        } catch (e: JSONException) {

                        }

                    }
                }
            }

            // Network failures leave the list untouched and show nothing.
            override fun onFailure(call: Call<ResponseBody?>, t: Throwable) {

            }
        })
    }


}
