package net.drateto.tecnosisasyncpay

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys
import net.drateto.tecnosisasyncpay.Objects.TS_TokenPar
import net.drateto.tecnosisasyncpay.Objects.TS_Util

/**
 * Entrada del módulo de pago desde la app de transporte (extras Idioma y ActivityRetorno): fija el
 * idioma del módulo, crea los almacenes cifrados que leen sus pantallas y abre el login.
 * TS_CrashActivity y las opciones reinician el módulo por aquí.
 */
class TS_SplashScreenActivity : AppCompatActivity() {

    /**
     * Process-wide and kept between entries, so a restart from inside the module that omits the
     * extra keeps the first return target.
     */
    companion object {
        /** Pantalla (nombre de clase) a la que vuelve quien sale del login del módulo. */
        var activityRetorno = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val idioma = intent.getStringExtra("Idioma")
        if (idioma != null) {
            // Without the Idioma extra the current locale is left as it is.
            TS_Util.setPreferredLocale(idioma, this)
        }
        val retorno = intent.getStringExtra("ActivityRetorno")
        if (retorno != null) {
            activityRetorno = retorno
        }

        // The stores must exist before the login starts, since the module's screens read them from
        // TS_GlobalAplication.
        CrearAlmacenes(applicationContext)

        val login = Intent(this, TS_LoginActivity::class.java)
        startActivity(login)
        // Finishing here keeps Back from the login from landing on this screen.
        finish()
    }

    /**
     * All five stores share one master key alias; getOrCreate finds the same key on later runs, so
     * existing files stay readable.
     */
    fun CrearAlmacenes(context: Context) {
        val mainKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        fun almacen(nombre: String): SharedPreferences = EncryptedSharedPreferences.create(
            nombre,
            mainKeyAlias,
            context,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
        TS_GlobalAplication.encryptedSharedPref = almacen("ShrPrefTcnss")
        TS_GlobalAplication.encryShPrefOperaciones = almacen("ShrPrefTcnssOpe")
        TS_GlobalAplication.encryShPrefLog = almacen("ShrPrefTcnssLog")
        TS_GlobalAplication.encryShPrefNotificaciones = almacen("ShrPrefTcnssNot")
        TS_GlobalAplication.encryShPrefTokenPar = almacen("ShrPrefTcnssTkn")
        // Must come after the token store is assigned. Copying into a new ArrayList gives a
        // mutable global list whatever getList returns.
        TS_GlobalAplication.listaTokenPar = ArrayList(TS_Util.getList<TS_TokenPar>(TS_GlobalAplication.encryShPrefTokenPar, "tknlist"))
    }
}
