/*
 * Gives every screen two snackbar helpers that differ only in background colour. Both go through
 * one private builder that shows a long white-text snackbar over the window's content root.
 */
package com.obdaren.dmapp.Utils

import android.graphics.Color

import androidx.appcompat.app.AppCompatActivity

import com.google.android.material.snackbar.Snackbar

/**
 * Base of the app's screens: shows messages in a red (error) or green (success) snackbar over the
 * screen's content.
 */
open class BaseActivity : AppCompatActivity() {

    fun showSnackBarRed(message: String) {
        showSnackBar(message, Color.rgb(198, 40, 40))
    }

    fun showSnackBarGreen(message: String) {
        showSnackBar(message, Color.rgb(46, 125, 50))
    }

    private fun showSnackBar(message: String, color: Int) {
        // Anchoring on the content root lets this work in any subclass, whatever its layout.
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
            .setBackgroundTint(color)
            .setTextColor(Color.WHITE)
            .show()
    }
}
