package com.obdaren.dmapp.Login

import com.obdaren.dmapp.Utils.BaseActivity

/** Only started from this code; its own screen is not part of it. */
class LoginActivity : BaseActivity()
