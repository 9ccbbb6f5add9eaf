/*
 * Wraps one private SharedPreferences file with getters and setters over string keys. Every getter
 * returns an empty string when the key is absent, never null, so callers must treat an empty value
 * as unset. Only the server address lives in memory rather than in the preferences.
 */
package com.obdaren.dmapp.Utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The session and settings that the screens read, kept in the "gameapp" preferences (the bid
 * screens write "walletbalance" there too).
 */
object SharedPrefUtils {

    /** The server's address: by default the stub server of stubs/ on this machine. */
    var baseUrl = "http://localhost:8085"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("gameapp", Context.MODE_PRIVATE)

    /**
     * The elvis fallback turns getString's nullable result into a plain String.
     */
    private fun get(context: Context, key: String): String = prefs(context).getString(key, "") ?: ""

    private fun set(context: Context, key: String, value: String) {
        // apply() writes to disk in the background, while the in-memory value is visible to
        // readers at once.
        prefs(context).edit().putString(key, value).apply()
    }

    /**
     * Ignores its context and returns the shared variable, so the tests' rewrite of baseUrl
     * redirects this too.
     */
    fun getBaseUrl(context: Context): String = baseUrl

    fun getApikey(context: Context) = get(context, "apikey")

    fun getAppKey(context: Context) = get(context, "appkey")

    fun getMid(context: Context) = get(context, "mid")

    fun getUserid(context: Context) = get(context, "userid")

    fun getGameId(context: Context) = get(context, "gameid")

    fun getWhatsapp(context: Context) = get(context, "whatsapp")

    fun setPhone(context: Context, phone: String) = set(context, "phone", phone)

    fun getMinDeposite(context: Context) = get(context, "min_deposit")

    fun setMinDeposite(context: Context, value: String) = set(context, "min_deposit", value)

    fun getMaxDeposite(context: Context) = get(context, "max_deposit")

    fun setMaxDeposite(context: Context, value: String) = set(context, "max_deposit", value)
}
