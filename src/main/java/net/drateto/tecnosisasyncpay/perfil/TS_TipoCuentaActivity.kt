/*
 * Lets a user pick between creating a user in a new individual account or joining an existing
 * shared account, and moves them to the user-creation screen. Choosing the shared option shows a
 * login block. Pressing Next then runs ValidarDatos, which checks the field lengths and sends a
 * login request through TS_Util.realizarPeticionVolley. On success, VolleyObtenerLoginObtenido
 * opens TS_UsuarioNuevo carrying the existing account's credentials and session, while
 * VolleyObtenerLoginFallido reports the error. The Next button stays disabled while a request is
 * pending, and each outcome re-enables it.
 */
package net.drateto.tecnosisasyncpay.perfil

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.google.android.material.textfield.TextInputLayout
import net.drateto.tecnosisasyncpay.Objects.BarUtils
import net.drateto.tecnosisasyncpay.Objects.TS_Util
import net.drateto.tecnosisasyncpay.R
import net.drateto.tecnosisasyncpay.TS_BaseActivity
import net.drateto.tecnosisasyncpay.TS_GlobalAplication
import org.json.JSONObject

class TS_TipoCuentaActivity : TS_BaseActivity() {
    /**
     * Bound in onCreate to the view with id TS_rbBonifMenos30; checking it hides the login block
     * and makes Next open user creation directly.
     */
    private lateinit var radioCuentaPpal:RadioButton
    private lateinit var radioCuentaVinculada:RadioButton
    private lateinit var btnSiguiente:Button
    private lateinit var txtMasInfo:TextView
    private lateinit var tlUsuario:TextInputLayout
    private lateinit var tlPass:TextInputLayout
    private lateinit var llLogin:LinearLayout
    private lateinit var txtTextoCuentaInd:TextView
    private lateinit var txtTextoCuentaComp:TextView

    /**
     * Filled by ValidarDatos from the text fields and read later by the success callback as
     * PadreUsu, so they must be set before the request is sent.
     */
    var usuario=""
    var pass=""

    /**
     * Text marked up with <br> tags that the "more info" link passes to
     * TS_Util.lanzarDialogGenerico as the dialog body.
     */
    var textoSobreCuentas="-Una Cuenta contiene el Saldo en euros.<br><br>-Una Cuenta contiene 1 Usuario (Cuenta Individual), o 2 o más Usuarios (Cuenta Compartida).<br><br>-Un Usuario deberá iniciar sesión siempre en el mismo dispositivo (aunque de manera excepcional se permite hacerlo en uno diferente en casos eventuales, como por ejemplo después de haber comprado un nuevo móvil, o en caso de agotamiento de la batería).<br><br>-El primer Usuario de una Cuenta (es decir, el Usuario que la crea) es el Administrador, y es el único que puede agregar nuevos Usuarios a la misma (denominados Usuarios Secundarios).<br><br>-En una Cuenta Compartida los Usuarios comparten el Saldo, y cada uno tiene su propio Perfil y sus propios Títulos de Transporte personalizados.<br><br>-Cuando un Usuario de una Cuenta Compartida recarga Saldo, éste estará inmediatamente disponible para todos los Usuarios de la Cuenta.<br><br>-Cuando se crea un nuevo Usuario, éste es asignado de manera definitiva a una Cuenta, y por tanto NO es posible su reasignación posterior a una Cuenta diferente, ni tampoco la fusión de Cuentas.<br><br>-EJEMPLO DE CUENTA COMPARTIDA:<br> La madre crea un nuevo Usuario en Cuenta Individual. Ella es por tanto la Administradora de la nueva Cuenta recién creada. Posteriormente la madre agrega a la Cuenta al padre y a los hijos (usando para cada uno la opción de creación de nuevo Usuario en Cuenta Compartida). No crea una Cuenta Individual para cada miembro de la familia porque entonces no podrían compartir el Saldo. Tras recargar el Saldo de la Cuenta Compartida, cualquier miembro podrá hacer uso de él inmediatamente, pagando cada uno la Tarifa que le corresponda. "

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tipo_cuenta)
        var ColorStatusBar=this.getColor(R.color.TS_CTdarkgreen)
        var mainView = findViewById<View>(R.id.main)
        BarUtils.AjustarStatusBar(this, ColorStatusBar, mainView)
        // Pads the root view by the system bar insets so content is not drawn under the status or
        // navigation bars, and returns the insets unconsumed.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }

        btnSiguiente =findViewById(R.id.TS_btnSiguiente)
        radioCuentaPpal =findViewById(R.id.TS_rbBonifMenos30)
        radioCuentaVinculada =findViewById(R.id.TS_rbBonifMas30)
        tlUsuario=findViewById(R.id.TS_tlNuevoUsu)
        tlPass=findViewById(R.id.TS_tlNuevoPass)
        llLogin=findViewById(R.id.LLLogin)
        txtMasInfo=findViewById(R.id.TS_txtMasInfo)



        // Combining with the existing flags by bitwise OR adds the underline without clearing any
        // paint flags already set.
        txtMasInfo.setPaintFlags(txtMasInfo.getPaintFlags() or Paint.UNDERLINE_TEXT_FLAG)
        txtTextoCuentaInd=findViewById(R.id.TS_txtTextoCuentaInd)
        txtTextoCuentaComp=findViewById(R.id.TS_txtTextoCuentaComp)
        txtTextoCuentaInd.text=HtmlCompat.fromHtml("El Usuario se crea en una <u>Cuenta nueva</u>.<br> No obstante, posteriormente podrá agregar nuevos Usuarios a la Cuenta si así lo desea (usando la opción inferior).", HtmlCompat.FROM_HTML_MODE_COMPACT);
        txtTextoCuentaComp.text=HtmlCompat.fromHtml("El Usuario se agrega a una <u>Cuenta preexistente</u>.<br> Los Usuarios de la Cuenta Compartida comparten el Saldo (por ejemplo para familias).", HtmlCompat.FROM_HTML_MODE_COMPACT);

        // Both radio listeners act only when their button ends up checked, so the login block is
        // hidden for the individual option and shown for the shared one; its starting visibility
        // comes from the layout.
        radioCuentaPpal.setOnClickListener{
            //Cuenta Principal
            if(radioCuentaPpal.isChecked){
                llLogin.visibility=View.GONE
            }
        }
        radioCuentaVinculada.setOnClickListener{
            //Cuenta Vinculada
            if(radioCuentaVinculada.isChecked){
                llLogin.visibility=View.VISIBLE
            }
        }
        // >>>>>>>>>>>>>>> Evento  BOTON SIGUIENTE
        btnSiguiente.setOnClickListener {
            // An individual account needs no credentials, so the next screen opens at once; to join
            // a shared one its login is checked first. With no option chosen nothing happens.
            if(radioCuentaPpal.isChecked){
                //Nuevo usuario en una cuenta nueva
                val intent = Intent(applicationContext, TS_UsuarioNuevo::class.java)
                intent.putExtra("Nuevo",true)
                startActivity(intent)
            }else if(radioCuentaVinculada.isChecked) {
                // Disabled so repeated taps cannot send duplicate login requests; each early
                // return in ValidarDatos and both network callbacks enable it again.
                btnSiguiente.isEnabled=false
                this.ValidarDatos("Nuevo")
            }
        }
        txtMasInfo.setOnClickListener{
            TS_Util.lanzarDialogGenerico("Información sobre Usuarios y Cuentas", textoSobreCuentas, supportFragmentManager, "DialSoloRincon")
        }


    }


    /**
     * Reads the credentials and rejects them locally before any request is made. For example, user
     * "abc12345" (8 characters) passes, but password "123456789" (9 characters) sets an error on
     * tlPass, re-enables Next and returns.
     */
    fun ValidarDatos(modo:String){
        //Reasignamos los Datos recibidos a la variable previa de datos
        usuario=tlUsuario.editText!!.text.toString()
        pass=tlPass.editText!!.text.toString()
        if(usuario.length < 8){
            //Error en el nombre de usuario al ser inferior a 8 Caracteres
            tlUsuario.error="El campo \"Usuario\" debe ser mayor o igual a 8 Caracteres"
            btnSiguiente.isEnabled=true
            return
        }
        if(pass.length < 10){
            tlPass.error="El campo \"Contraseña\" debe ser mayor o igual a 10 Caracteres"
            btnSiguiente.isEnabled=true
            return
        }

        //Realizar petición login de la cuenta existente
        var context:Context=this
        val mPreferredLocale = TS_Util.getPreferredLocale(context)
        // The "sys_def" preference is sent to the server as "es"; any other stored locale is sent
        // as it is.
        var idioma= if(mPreferredLocale=="sys_def") "es" else mPreferredLocale
        val json = JSONObject()
        json.put("cla", "app")  //Clase llamada desde la app
        json.put("ins", "log")  //Instrucción
        json.put("tipo", "lgi")  //Tipo
        json.put("obj", "nuevousu")  //Objeto
        json.put("clv", pass)
        json.put("usu", usuario)
        json.put("idi", idioma) //Idioma
        val infosys = TS_Util.getDeviceData(applicationContext)
        // Device data is sent only when it differs from the copy saved under "DatosDispositivo".
        // On first use the stored default is empty, so the data is sent. commit saves the new copy
        // synchronously, so later requests omit it until the device data changes.
        val infosysprev = TS_GlobalAplication.encryptedSharedPref.getString("DatosDispositivo", "")
        if (infosys != infosysprev) {
            json.put("infosys", infosys)
            // Guarda el infosys del dispositivo si ha cambiado
            TS_GlobalAplication.encryptedSharedPref.edit().putString("DatosDispositivo", infosys).commit()
        }
        // The two method references receive the response text or the exception. The rest of the
        // flow continues only in those callbacks.
        TS_Util.realizarPeticionVolley(context, json, ::VolleyObtenerLoginObtenido, ::VolleyObtenerLoginFallido, false)

    }

    /**
     * Parses the server reply. When TS_Util.EsRespuestaOk accepts it, TS_UsuarioNuevo is started
     * as a linked-account creation with the parent user, password and the integer session "ses"
     * taken from the reply.
     */
    fun VolleyObtenerLoginObtenido(response: String) {
        val json = JSONObject(response)
        val esrespuestaok = TS_Util.EsRespuestaOk(json)
        if (esrespuestaok) {
            //Crear el nuevo usuario en la cuenta existente
            val intent = Intent(applicationContext, TS_UsuarioNuevo::class.java)
            intent.putExtra("Nuevo",true)
            intent.putExtra("CuentaVinculada",true)
            intent.putExtra("PadreUsu",usuario)
            intent.putExtra("PadreClave",pass)
            intent.putExtra("PadreSes",json.getInt("ses"))
            startActivity(intent)

        } else {
            // TS_Util.ControlarDescerr works out the message to show, with the wrong-credentials
            // text passed as its fallback.
            var msgerrordetallado = TS_Util.ControlarDescerr(
                json, "Usuario o Contraseña Incorrecta.")
            //Si no hubo éxito, se indica Error Login
            TS_Util.ProcesarError(msgerrordetallado,null,this.supportFragmentManager,"DialogErrorLogin")
        }
        // Runs after both branches, so Next is usable again whether the login succeeded or was
        // rejected.
        btnSiguiente.isEnabled=true

    }
    /**
     * Called when the request itself fails rather than being answered; shows a generic data error
     * and re-enables Next so the user can retry.
     */
    fun VolleyObtenerLoginFallido(ex: Exception) {
        btnSiguiente.isEnabled=true
        TS_Util.ProcesarError("Error al obtener los datos",null,this.supportFragmentManager,"DialogErrorLogin")
    }

}
