package com.obdaren.dmapp.Wallet.Model

/** One suggested amount of the suggestPoints reply. */
data class SuggestPointModel(val id: String, val points: String)
