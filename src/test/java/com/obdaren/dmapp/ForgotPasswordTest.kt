/*
 * Tests the password reset screen. A successful request sends appkey, mid and the phone, stores
 * the phone, and replaces the screen with the OTP screen. An empty phone, a refusal, an HTTP error
 * and a lost connection each keep the user on the screen with a message. The links open login,
 * register and a chat link.
 */
package com.obdaren.dmapp

import android.widget.EditText
import android.widget.TextView

import com.obdaren.dmapp.Login.ForgotPass_OTP
import com.obdaren.dmapp.Login.Forgot_Password
import com.obdaren.dmapp.Login.LoginActivity
import com.obdaren.dmapp.Login.RegisterActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ForgotPasswordTest : AppTest() {

    private fun screen() = Robolectric.buildActivity(Forgot_Password::class.java).setup().get()

    private fun request(screen: Forgot_Password, phone: String) {
        screen.findViewById<EditText>(R.id.phone).setText(phone)
        screen.findViewById<TextView>(R.id.forgot_btn).performClick()
    }

    @Test
    fun resetRequestOpensOtpScreen() {
        reply("ResetPass", """{"status":"success","otpsent":{"status":"success"}}""")
        val screen = screen()
        request(screen, "9876543210")
        // The screen finishes only after a successful reply, so finishing marks that the OTP
        // screen has been started.
        waitUntil { screen.isFinishing }
        assertEquals(listOf("app", "m1", "9876543210"), listOf("appkey", "mid", "phone").map { sent("ResetPass").getString(it) })
        assertEquals("9876543210", pref("phone"))
        assertTrue(opened(screen) is ForgotPass_OTP)
    }

    @Test
    fun emptyPhoneAndServerErrors() {
        val screen = screen()
        request(screen, "")
        assertEquals("Enter Phone", screen.findViewById<EditText>(R.id.phone).error)
        val cases = listOf(
            Runnable { reply("ResetPass", """{"status":"failed","message":"Phone not registered"}""") } to "Phone not registered",
            Runnable { reply("ResetPass", "{}", 404) } to "Response 200 Error",
            Runnable { disconnect("ResetPass") } to "Fail")
        // One screen serves all three cases. Each request reaches the server, three in all, and
        // none of them stores the phone.
        for ((setUp, message) in cases) {
            setUp.run()
            request(screen, "1234")
            waitUntil { snackbar(screen) == message }
        }
        assertEquals(3, count("ResetPass"))
        assertEquals(null, pref("phone"))
    }

    @Test
    fun linksOpenLoginRegisterAndWhatsApp() {
        // A fresh screen is made per link, since each click finishes the screen it was made on.
        for ((id, target) in listOf(R.id.login to LoginActivity::class.java, R.id.register to RegisterActivity::class.java)) {
            val screen = screen()
            screen.findViewById<TextView>(id).performClick()
            assertTrue(screen.isFinishing)
            assertEquals(target, opened(screen).javaClass)
        }
        val screen = screen()
        val whatsapp = screen.findViewById<TextView>(R.id.whatsappphone)
        assertEquals("9990001111", whatsapp.text.toString())
        whatsapp.performClick()
        // The chat link is built from the stored whatsapp preference.
        assertEquals("http://api.whatsapp.com/send?phone=9990001111", shadowOf(screen).nextStartedActivity.dataString)
    }
}
