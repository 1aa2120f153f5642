/*
 * Activity screen that collects a user's personal data (document id, name, surnames, birth date,
 * municipality, province and sex) for a new registration or edits an existing profile, then sends
 * it to the server through TS_Util.realizarPeticionVolley. onCreate binds the views, then picks
 * registration or edit mode from the intent's "nuevo" extra. ValidarDatos checks the required
 * fields and builds one JSONObject request. The response goes to one of two success callbacks, and
 * both modes share VolleyDatosPersonalesFallido for failures. The field fechaNacimiento carries
 * the birth date as yyyyMMdd between the date picker, the edit pre-fill and the request.
 */
package net.drateto.tecnosisasyncpay.perfil

import android.content.Intent
import android.os.Bundle
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.textfield.TextInputLayout

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import net.drateto.tecnosisasyncpay.Objects.BarUtils
import net.drateto.tecnosisasyncpay.Objects.TS_Util
import net.drateto.tecnosisasyncpay.R
import net.drateto.tecnosisasyncpay.TS_BaseActivity
import net.drateto.tecnosisasyncpay.TS_GlobalAplication
import net.drateto.tecnosisasyncpay.TS_LoginActivity
import net.drateto.tecnosisasyncpay.TS_MensajesActivity

import org.json.JSONObject

class TS_DatosPersonalesActivity : TS_BaseActivity() {
    private lateinit var txtTitulo: TextView
    private lateinit var txtSubtitulo: TextView
    /**
     * Holds the launching intent's extras; onCreate and the registration path read it with !!, so
     * the screen must be started with extras.
     */
    var bundle: Bundle? = null
    private lateinit var tlDni: TextInputLayout
    private lateinit var tlNombre: TextInputLayout
    private lateinit var tlApellidos: TextInputLayout
    private lateinit var tlFechaNac:TextInputLayout
    private lateinit var tlMunicipio: TextInputLayout
    private lateinit var tlProvincia: TextInputLayout
    private lateinit var btnSiguiente: Button
    private lateinit var btnActualizar: Button
    private lateinit var txt0: TextView
    private lateinit var btnDni:Button

    /**
     * Birth date as yyyyMMdd; while empty, ValidarDatos leaves "fnac" out of the request.
     */
    var fechaNacimiento = ""
    var editar=false
    private lateinit var spinnerSexo: AutoCompleteTextView

    private lateinit var datePicker: MaterialDatePicker<Long>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is applied before setContentView so the inflated layout uses it.
        if (TS_GlobalAplication.modeloApp=="EMTUSA") setTheme(R.style.TSTheme_EmtusaAsyncPay)
        setContentView(R.layout.ts_activity_datos_personales)

        BarUtils.AjustarStatusBar(this,getColor(R.color.TS_CTdarkgreen),findViewById(R.id.main))

        if (TS_GlobalAplication.modeloApp=="EMTUSA") {
            findViewById<ImageView>(R.id.TS_imagenLogo).setImageResource(R.drawable.emtusalogo)
            findViewById<ImageView>(R.id.TS_FondoApp).setImageResource(R.drawable.fondoemtusa)
        }

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom)
            insets
        }
        // Must run after setContentView and before the mode setup below, because both mode methods
        // use the lateinit views it assigns.
        InicializarVariables()

        if (intent.extras!=null)
        {
            bundle= intent.extras
        }
        // getBoolean returns false when "nuevo" is absent, so only an explicit true selects
        // registration; anything else opens edit mode.
        if (bundle!!.getBoolean("nuevo"))
        {
            NuevosDatosPersonales()
        }else
        {
            EditarDatosPersonales()
        }

        datePicker= MaterialDatePicker.Builder.datePicker().setTitleText("Selecciona Fecha").build()
        // The default selection is the instant returned for this string plus 24*3600*1000 =
        // 86,400,000 ms, exactly one day later.
        var fechamin=TS_Util.StringDateToMilis("20000101000000")
        // Añadiendo un día a la fecha mínima
        fechamin=fechamin+24*3600*1000
        // Creando el DatePicker con la fecha seleccionada por defecto
        datePicker= MaterialDatePicker.Builder.datePicker()
            .setTitleText("Selecciona Fecha").setSelection(fechamin)
            .build()
        // Opens the picker when the finger lifts; returning false lets the EditText still handle
        // the touch itself.
        tlFechaNac.editText!!.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                // The visibility check keeps a second tap from showing the same picker fragment
                // again while it is on screen.
                if (!datePicker.isVisible) {
                    datePicker.show(supportFragmentManager, "Material_Date_Picker")

                    datePicker.addOnPositiveButtonClickListener { milis ->
                        val fechadias= SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(milis))
                        fechaNacimiento= SimpleDateFormat("yyyyMMdd", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(milis))
                        val editText =tlFechaNac.editText!!
                        editText.setText(fechadias)
                    }
                }
            }
            false
        }
        // The DNIe reading button appears only in edit mode, and only when the current user's
        // profile allows advanced debug and debug is active; usuarioActual must be set.
        if (!bundle!!.getBoolean("nuevo") && TS_Util.PuedeDebugAvanzado(TS_GlobalAplication.usuarioActual!!.perfil) && TS_Util.UsuarioEnDebug())
        {
            btnDni=findViewById(R.id.TS_bntDNI)
            btnDni.visibility= View.VISIBLE
            btnDni.setOnClickListener {
                startActivity(Intent(applicationContext,TS_LecturaDNIeActivity::class.java))
            }
        }
    }
    fun NuevosDatosPersonales()
    {
        // In registration mode btnSiguiente submits with mode "Nuevo".
        txt0.visibility= View.GONE

        btnSiguiente.setOnClickListener {
            ValidarDatos("Nuevo")
        }
    }
    fun EditarDatosPersonales()
    {
        // Edit mode requires perfilActual to be set before this screen opens.
        val perfil= TS_GlobalAplication.perfilActual!!
        tlDni.editText!!.setText(perfil.docid)

        tlNombre.editText!!.setText(perfil.nom)

        tlApellidos.editText!!.setText(perfil.ape)

        if(perfil.fnac!=null)
        {
            // The stored date is yyyyMMdd and is shown as dd/MM/yyyy, e.g. "19851207" becomes
            // "07/12/1985"; the raw value is kept so an unchanged date is resent in server format.
            var sdfEntrada = SimpleDateFormat("yyyyMMdd", Locale.ENGLISH)
            var  fecha = sdfEntrada.parse(perfil.fnac!!)

            var sdfFormateada = SimpleDateFormat("dd/MM/yyyy")
            var fechaFormateada = sdfFormateada.format(fecha)

            tlFechaNac.editText!!.setText(fechaFormateada)
            fechaNacimiento=perfil.fnac!!
        }

        tlMunicipio.editText!!.setText(perfil.mun)

        tlProvincia.editText!!.setText(perfil.prov)

        // Maps the server's letter code to the dropdown label; any other value, including null,
        // shows "Sin definir".
        val sexo= when(perfil.sexo)
        {
            "M"->"Masculino"
            "F"->"Femenino"
            "X"->"Otro"
            else->"Sin definir"
        }
        spinnerSexo.setText(sexo,false)

        txtTitulo.text="Editar Datos Personales"

        // Edit mode swaps the buttons, so submission goes through btnActualizar with mode
        // "Editar".
        btnActualizar.visibility= View.VISIBLE
        btnSiguiente.visibility= View.GONE
        txtSubtitulo.visibility= View.GONE

        btnActualizar.setOnClickListener {
            ValidarDatos("Editar")
        }
    }

    /**
     * Reads every field, stops at the first empty required field (name, then surnames) and marks
     * that layout's error; all other fields may be sent empty.
     */
    fun ValidarDatos(modo:String)
    {
        val docid=tlDni.editText!!.text.toString()
        val nombre=tlNombre.editText!!.text.toString()
        val apellidos=tlApellidos.editText!!.text.toString()
        // Converts the dropdown label back to the letter code the server expects.
        val sexo=TS_Util.GetLetraSexo(spinnerSexo.text.toString())
        val municipio=tlMunicipio.editText!!.text.toString()
        val provincia=tlProvincia.editText!!.text.toString()

        if (nombre=="")
        {
            tlNombre.setError("El campo \"Nombre\" es obligatorio")
            return
        }
        if (apellidos=="")
        {
            tlApellidos.setError("El campo \"Apellidos\" es obligatorio")
            return
        }

        val parametros=JSONObject()
        parametros.put("nom",nombre)
        // Only the sent value is changed: "García / López" is sent as "García López", while the
        // field keeps its text.
        parametros.put("ape",apellidos.replace(" / "," "))
        parametros.put("sexo",sexo)
        if(fechaNacimiento!="") parametros.put("fnac",fechaNacimiento)
        parametros.put("docid",docid)
        parametros.put("mun",municipio)
        parametros.put("prov",provincia)
        // "fuente" is "MAN" in both modes.
        parametros.put("fuente","MAN")
        if (modo=="Nuevo")
        {
                parametros.put("creatit",1)
                parametros.put("eula",false)
            // These values come from the registration extras; getString gives null when a key is
            // missing, and org.json's put with a null value removes that key instead of storing
            // it.
            parametros.put("usu",bundle!!.getString("Usuario"))
            parametros.put("clv",bundle!!.getString("Pass"))
            parametros.put("tel",bundle!!.getString("telefono"))
            parametros.put("email",bundle!!.getString("email"))

            // En una cuenta vinculada se envían también los datos de la cuenta padre
            if (bundle!!.getBoolean("CuentaVinculada",false))
            {
                // A linked account is created as a "usu" record authorised by the parent's
                // credentials and session, whose session defaults to 0; a standalone account is a
                // "cta" record with session 0.
                parametros.put("cla","usu")
                parametros.put("ins","cre")
                parametros.put("usuadm",bundle!!.getString("PadreUsu"))
                parametros.put("clvadm",bundle!!.getString("PadreClave"))
                parametros.put("ses",bundle!!.getInt("PadreSes",0))
            }
            else
            {
                parametros.put("ses",0)
                parametros.put("cla","cta")
                parametros.put("ins","cre")
            }


            TS_Util.realizarPeticionVolley(
                this,
                parametros,
                ::VolleyRegistrarUsuarioObtenido, ::VolleyDatosPersonalesFallido,false
            )
        }else
        {
            // Edits use class "usu" with instruction "act" and add no credentials here.
            parametros.put("cla","usu")
            parametros.put("ins","act")

            TS_Util.realizarPeticionVolley(
                this, parametros, ::VolleyEditarDatosPersonalesObtenido, ::VolleyDatosPersonalesFallido
            )
        }
    }

    /**
     * Handles the registration reply; on success it saves the new credentials and restarts at the
     * login screen.
     */
    fun VolleyRegistrarUsuarioObtenido(response: String){

        val usuario="${bundle!!.getString("Usuario")}"
        val clave="${bundle!!.getString("Pass")}"
        val obj= JSONObject(response)
        // On a server error the field name is appended, e.g. descerr "Formato inválido" with
        // cpoerr "docid" gives "Formato inválido Campo:docid".
        if (!TS_Util.EsRespuestaOk(obj))
        {
            var msj= obj.optString("descerr")
            val cposError= obj.optString("cpoerr","")
            if (cposError!="")
            {
                msj+=" Campo:"+cposError
            }
            TS_Util.ProcesarError(msj,null,supportFragmentManager, "DialogErrorLogin")
            return
        }

        val editor = TS_GlobalAplication.encryptedSharedPref.edit()
        editor.putString("usuario", usuario)
        editor.putString("pass", clave)
        // commit writes synchronously, so the credentials are on disk before the task is cleared
        // below.
        editor.commit() // Guardar los datos de login en disco

        val intent = Intent(applicationContext, TS_LoginActivity::class.java).apply {
            putExtra("usuario", usuario)
            putExtra("pass", clave)
            putExtra("registrado", true)
            // CLEAR_TASK together with NEW_TASK removes the registration screens from the back
            // stack, so the login screen starts alone with "registrado" set.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
    }

    /**
     * On success it stores the returned "desses" under "desses" plus the login key, copies the
     * name and surnames from the fields into usuarioActual, shows a toast and closes;
     * credencialesLogin and usuarioActual must be set.
     */
    fun VolleyEditarDatosPersonalesObtenido (response: String)
    {
        val obj= JSONObject(response)
        val respuestaOK=TS_Util.EsRespuestaOk(obj)
        if (respuestaOK)
        {
            val msj= obj.getString("msj")
            val llave=TS_GlobalAplication.credencialesLogin!!.key
            TS_GlobalAplication.encryptedSharedPref.edit().putString("desses"+llave, obj.getString("desses")).apply()
            TS_GlobalAplication.usuarioActual!!.nom=tlNombre.editText!!.text.toString()
            TS_GlobalAplication.usuarioActual!!.ape=tlApellidos.editText!!.text.toString()
            Toast.makeText(applicationContext,"Datos Modificados Correctamente",Toast.LENGTH_LONG).show()

            finish()
        }else
        {
            // Errors read as "Error en <field>: <description>", e.g. "Error en docid: Formato
            // inválido".
            val msj= obj.optString("descerr")
            val cpoErr= obj.optString("cpoerr")
            TS_Util.ProcesarError("Error en "+cpoErr+": "+msj,null,supportFragmentManager, "DialogErrorLogin")
        }
    }
    /**
     * Request failures in either mode open TS_MensajesActivity with the exception message appended
     * to a fixed text.
     */
    fun VolleyDatosPersonalesFallido(ex: Exception)
    {
        val mensajeSinGlide= Intent(applicationContext, TS_MensajesActivity::class.java)
        mensajeSinGlide.putExtra("titulo","Error")
        mensajeSinGlide.putExtra("mensaje","No se pudo realizar el cambio de los datos del usuario. Error:"+ex.message)
        startActivity(mensajeSinGlide)
    }
    fun InicializarVariables()
    {
        txt0=findViewById(R.id.TS_txtO)
        btnActualizar=findViewById(R.id.TS_btnActualizar)
        btnSiguiente = findViewById(R.id.TS_btnSiguiente)
        txtTitulo=findViewById(R.id.TS_txtNuevoMensaje)
        txtSubtitulo=findViewById(R.id.TS_txtTipo1)
        tlDni = findViewById(R.id.TS_tlNuevoDNINIF)
        tlNombre = findViewById(R.id.TS_tlNuevoNom)
        tlApellidos = findViewById(R.id.TS_tlNuevoApe)
        tlFechaNac=findViewById(R.id.TS_tlFechaNac)
        tlMunicipio = findViewById(R.id.TS_tlNuevoMun)
        tlProvincia = findViewById(R.id.TS_tlNuevoProv)
        spinnerSexo = findViewById(R.id.TS_spSexo)
        spinnerSexo.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        }

        // The sex dropdown takes its labels from the TS_Sexo string array, the same labels that
        // EditarDatosPersonales writes and GetLetraSexo reads.
        val stringArray = applicationContext.resources.getStringArray(R.array.TS_Sexo)
        val adapter = ArrayAdapter(this, R.layout.ts_dropdown_item,stringArray)
        spinnerSexo.setAdapter(adapter)

        spinnerSexo.adapter to 2

        spinnerSexo.setOnClickListener {
        }
    }

}
