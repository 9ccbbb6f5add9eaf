package com.obdaren.dmapp.Wallet

import com.obdaren.dmapp.Utils.BaseActivity

/** Only started from this code; its own screen is not part of it. */
class Withdraw_Cash : BaseActivity()
