package cc.wellaza.autogps.ui.browser

import android.content.Context

//  Loud alert at strength 12 when auto-join fires.
suspend fun alertLoudOnAutoJoin(context: Context) = alertLoud(context, 12)
