/*
 * Shows the help page in a WebView, chosen by language and refetched every time. onCreateView
 * inflates the layout, sets the activity title and turns on JavaScript with caching off. It then
 * builds the page address from TS_Util's base URL and a language anchor, and loads it. The random
 * query value and the no-cache mode both keep a stored copy from being shown.
 */
package net.drateto.tecnosisasyncpay.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.fragment.app.Fragment
import net.drateto.tecnosisasyncpay.Objects.TS_Util
import net.drateto.tecnosisasyncpay.R
import kotlin.random.Random

class TS_fragment_ayuda : Fragment() {
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_ts_ayuda, container, false)
        webView=view.findViewById(R.id.TS_wvAyuda)
        requireActivity().setTitle(getText(R.string.TS_ayuda))
        webView.settings.javaScriptEnabled = true
        webView.getSettings().cacheMode = WebSettings.LOAD_NO_CACHE;
        var sidioma=""
        // Only the exact locale string "en" picks the English anchor, and any other value falls
        // back to "#esp".
        if (TS_Util.getPreferredLocale(requireContext())=="en"){
            sidioma="#eng"
        } else
            sidioma="#esp"

        // random parameter so the help page is not served from cache
        val random= Random
        // The upper bound is exclusive, so rnd falls in 0..999998.
        val rnd=random.nextInt(0,999999)

        // For example, locale "en" and rnd 42 append "ayuda.html#eng?a=1&r=42" to the base URL.
        webView.loadUrl(TS_Util.getUrlLimpia()+"ayuda.html"+sidioma+"?a=1"+"&r="+rnd)
        return view
    }

}
