package com.caltevel.nezalab.agakoti.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens the hosted cashier page in the browser with a plain VIEW intent. */
fun Uri.openCustomChrome(context: Context) {
    context.startActivity(Intent(Intent.ACTION_VIEW, this))
}
