package net.drateto.tecnosisasyncpay

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Bundle
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

import net.drateto.tecnosisasyncpay.Objects.LocaleUtil
import net.drateto.tecnosisasyncpay.Objects.TS_Util

open class TS_BaseActivity : AppCompatActivity() {
    private var mCManager: ConnectivityManager? = null
    private var mCallback: ConnectivityManager.NetworkCallback? = null
    private lateinit var oldPrefLocaleCode: String

    private fun resetTitle() {
        try {
            // A labelRes of 0 means the activity has no label of its own, so the current title is
            // kept. A lookup failure also leaves it unchanged.
            val label = packageManager.getActivityInfo(
                    componentName,
                    PackageManager.GET_META_DATA
            ).labelRes
            if (label != 0) {
                setTitle(label)
            }
        } catch (e: PackageManager.NameNotFoundException) {
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // The locale override has to be applied before super.attachBaseContext, so the resources
        // are built with the preferred locale.
        oldPrefLocaleCode = TS_Util.getPreferredLocale(newBase)
        applyOverrideConfiguration(LocaleUtil.getLocalizedConfiguration(oldPrefLocaleCode))
        super.attachBaseContext(newBase)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Content now draws behind the system bars, so views must pad for the insets themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)

        if (TS_GlobalAplication.modeloApp == "EMTUSA")
            setTheme(R.style.TSTheme_EmtusaAsyncPayAB)

        resetTitle() // Restablece el título desde la etiqueta de la actividad

        TS_Util.ControlarExcepcionesDesconocidas(applicationContext)
    }

    override fun onResume() {
        // Comprobar si el idioma preferido ha cambiado.
        val newPrefLocaleCode = TS_Util.getPreferredLocale(this)
        if (oldPrefLocaleCode != newPrefLocaleCode) { // Si ha cambiado, indicar que la Activity actual debe refrescarse.
            this.recreate() // volver a llamar al Contexto y hacer re-execute del código.
            oldPrefLocaleCode = newPrefLocaleCode // Guardar el locale actual para su próxima comparación.
        }
        super.onResume()
    }

    private fun applyEdgeToEdgeInsets() {
        val rootView = findViewById<View>(android.R.id.content) ?: return
        val activity = this
        ViewCompat.setOnApplyWindowInsetsListener(rootView) { view, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Usar ime() si el teclado está abierto (para evitar tapado de contenido)
            val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())

            // Aplica padding para barras del sistema (status/nav) y teclado si está visible
            val actionBarHeight = activity.supportActionBar?.height ?: 0
            // The keyboard covers the navigation bar, so the two are not added. With nav 48 and
            // ime 300, the padding is 300.
            val bottomPadding = maxOf(systemBars.bottom, imeInsets.bottom)
            view.setPadding(
                view.paddingLeft,
                systemBars.top + actionBarHeight,
                view.paddingRight,
                bottomPadding
            )

            // The insets are returned without being consumed, so child views still receive them.
            insets
        }

        // Dispara el cálculo de insets la primera vez
        ViewCompat.requestApplyInsets(rootView)
    }
}
