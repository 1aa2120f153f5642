package net.drateto.tecnosisasyncpay.Dialogs

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

import androidx.fragment.app.FragmentManager

import net.drateto.tecnosisasyncpay.Objects.TS_Util

/**
 * Bridge "Android" of the bonus table of TS_Dialog_TransaccionesBillete: a row calls
 * Android.ventana(id) and the movement of that bonus opens.
 */
class FormJavascriptInterface(private val context: Context, private val fragmentManager: FragmentManager) {

    /**
     * The annotation lets the page's script call this method. The id is handed to
     * TS_Util.ObtenerTransaccion, which asks the server for that movement.
     */
    @JavascriptInterface
    fun ventana(id: Int) {
        // JavaScript calls arrive on a WebView thread; the request and the window belong to the
        // main thread.
        Handler(Looper.getMainLooper()).post { TS_Util.ObtenerTransaccion(id, context, fragmentManager) }
    }
}
