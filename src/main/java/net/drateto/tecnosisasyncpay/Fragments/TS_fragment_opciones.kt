/*
 * Builds the options screen where users pick language, protocol, sound and vibration, and where
 * debug profiles get extra tools and switches. onCreateView inflates the layout and calls
 * InicializarVariables to bind views and attach most click and switch handlers. It then fills in
 * version and device labels and restores saved choices. Finally it shows or hides the debug,
 * protocol and server blocks according to the user's profile. Most settings are read from and
 * written to TS_GlobalAplication.encryptedSharedPref under keys ending in credencialesLogin.key,
 * so values are kept per logged-in user. Every change is committed at once.
 */
package net.drateto.tecnosisasyncpay.Fragments

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import com.google.android.material.textfield.TextInputLayout

import java.util.Locale

import org.json.JSONObject

import net.drateto.tecnosisasyncpay.Dialogs.TS_dialog_mensaje
import net.drateto.tecnosisasyncpay.Leftovers.TS_DNIeActivity
import net.drateto.tecnosisasyncpay.Leftovers.TS_FragmentReportarError
import net.drateto.tecnosisasyncpay.Objects.LocaleUtil
import net.drateto.tecnosisasyncpay.Objects.TS_Util
import net.drateto.tecnosisasyncpay.R
import net.drateto.tecnosisasyncpay.TS_CrashReportActivity
import net.drateto.tecnosisasyncpay.TS_DebugActivity
import net.drateto.tecnosisasyncpay.TS_GlobalAplication
import net.drateto.tecnosisasyncpay.TS_SplashScreenActivity
import net.drateto.tecnosisasyncpay.WebViewTestActivity

/**
 * Host for the options layout; it relies on TS_GlobalAplication already holding a logged-in user
 * and credentials, since many lines dereference usuarioActual and credencialesLogin with !!.
 */
class TS_fragment_opciones : Fragment() {

    /**
     * Labels shown in the protocol picker; index i here pairs with index i in protocoloBytes, so
     * both arrays must stay the same length and order.
     */
    private val protocolo = arrayOf("1","2J","3","4","5V","0ND")
    /**
     * Integer value stored under "protSeleccionado"+key for each label in protocolo at the same
     * index; lookups go value to index through indexOf.
     */
    private val protocoloBytes = arrayOf(254,245,126,30,0x00010001,0)
    private lateinit var dialog_language: TextView
    private lateinit var dialog_prot: TextView
    private lateinit var show_lan_dialog: RelativeLayout
    private lateinit var show_prot_dialog: RelativeLayout

    private lateinit var switchSonido : Switch
    private lateinit var switchVibracion : Switch

    private lateinit var btnNoMostrar : Button
    private lateinit var btnDesarrollo : Button
    private lateinit var btnLeerDni : Button
    private lateinit var btnCambiarEstilo : Button
    private lateinit var btnCrashReport : Button
    private lateinit var btnCrashForzar : Button
    private lateinit var btnOldIncidencias : Button
    private lateinit var btnGuardarTReal : Button

    private lateinit var txtVersion : TextView
    private lateinit var txtVersionSDK : TextView
    private lateinit var txtDispositivo : TextView
    private lateinit var txtIdInst : TextView
    private lateinit var txtUltLogDB : TextView
    private lateinit var txtUrlInc : TextView
    private lateinit var switchDebug : Switch
    private lateinit var switchAmarillo : Switch
    private lateinit var switchIgnorarRedesActivas : Switch
    private lateinit var switchCrashearServicio : Switch
    private lateinit var chkServidor : Switch
    private lateinit var chkADA : Switch
    private lateinit var layoutOffline : LinearLayout
    private lateinit var spnTiempoOnline : Spinner
    private lateinit var txtFechaNac : TextView
    private lateinit var txtFechaExp : TextView

    private lateinit var txtFechaNacTut : TextView
    private lateinit var txtFechaExpTut : TextView
    private lateinit var btnGuardarFechas : Button
    private lateinit var btnLimpiarApp : Button

    private lateinit var btnGuardarProtocolo : Button
    private lateinit var txtProtocoloBytes : TextView

    private lateinit var tlTReal : TextInputLayout

    private lateinit var btnWebviewtest : Button
    private lateinit var btnIdioma : Button
    private lateinit var btnBorrar : Button

    private lateinit var layoutServidor : LinearLayout
    private lateinit var layoutDebug : LinearLayout
    private lateinit var layoutProtocolo : LinearLayout

    private lateinit var btnRechazarCondiciones : Button

    /**
     * Index into protocolo of the entry checked in the protocol dialog, kept in step with
     * dialog_prot's text.
     */
    var prot_selected = 0
    /**
     * Checked index in the language dialog: 0 matches "Español" and 1 matches "English", the order
     * of its languages array.
     */
    var lang_selected = 0


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Order matters here: InicializarVariables must run before any lateinit view field is read
     * below, and the role checks come last so they can hide views already bound and filled.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Called before inflating, so it is in place before the rest of the setup runs.
        TS_Util.ControlarExcepcionesDesconocidas(requireContext())
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.ts_fragment_opciones, container, false)
        requireActivity().setTitle(getText(R.string.TS_Opciones))

        // Binds views and attaches most handlers; txtProtocoloBytes and txtUltLogDB are assigned
        // there and used just below.
        InicializarVariables(view)
        txtVersion.text = "Versión App: "+TS_GlobalAplication.versionApp
        txtVersionSDK.text = "Versión SDK Android: "+Build.VERSION.SDK_INT
        txtDispositivo.text = "Dispositivo: "+ TS_Util.ObtenerNombreDispositivo()

        // Only advanced-debug profiles see the installation id and the last stored RFR text, which
        // is read per user from "ultLogDB"+key.
        if(TS_Util.PuedeDebugAvanzado(TS_GlobalAplication.usuarioActual!!.perfil)){
            txtIdInst.text = "Id Instalación: "+TS_GlobalAplication.idInstalacionApp
            txtIdInst.visibility = View.VISIBLE
            val preferencesSec = TS_GlobalAplication.encryptedSharedPref
            val key = TS_GlobalAplication.credencialesLogin!!.key
            val ultLog = preferencesSec.getString("ultLogDB$key","No hay datos almacenados")
            // Html.fromHtml turns the <br> into a line break, so the stored text appears under its
            // heading.
            txtUltLogDB.text = Html.fromHtml("Último RFR:<br>$ultLog")
            txtUltLogDB.visibility = View.VISIBLE
        }
        // txtUrlInc is assigned only inside this branch, so code outside it must not touch that
        // field.
        if(TS_Util.PuedeDebug(TS_GlobalAplication.usuarioActual!!.perfil)){
            txtUrlInc = view.findViewById<TextView>(R.id.TS_txturlincidencia)
            txtUrlInc.text = "URL Incidencias: "+TS_Util.urlIncidencia()
            txtUrlInc.visibility = View.VISIBLE
        }

        // Any stored locale other than "en" or "es" falls back to Spanish with index 0.
        if (TS_Util.getPreferredLocale(requireContext()) == "en"){
            dialog_language.text ="English"
            lang_selected = 1
        }
        else if(TS_Util.getPreferredLocale(requireContext()) == "es"){
            dialog_language.text ="Español"
            lang_selected = 0
        }
        else{
            dialog_language.text ="Español"
            lang_selected = 0
        }


        // The default 245 applies when nothing is stored; it sits at index 1 of protocoloBytes, so
        // a new user sees "2J" checked.
        val byteProt = TS_GlobalAplication.encryptedSharedPref.getInt("protSeleccionado"+TS_GlobalAplication.credencialesLogin!!.key,245)
        txtProtocoloBytes.text = byteProt.toString()
        // A stored value missing from protocoloBytes, for example 7, gives -1 and the last entry
        // "0ND" (index 5) is shown. The raw number still appears in txtProtocoloBytes.
        val protPos = protocoloBytes.indexOf(byteProt)
        if (protPos > -1){
            dialog_prot.text = protocolo.get(protPos)
            prot_selected = protPos
        }
        else{
            // Fallback is the last label and its index, so prot_selected always points inside
            // protocolo.
            dialog_prot.text = protocolo.last()
            prot_selected = protocolo.size - 1
        }

        // Stored values are applied before the listeners are attached below, so restoring the
        // switches here writes nothing back.
        if(TS_GlobalAplication.encryptedSharedPref.getBoolean("sonido"+TS_GlobalAplication.credencialesLogin!!.key,false))
            switchSonido.isChecked = true

        // Vibration defaults to on, so the switch is only changed when a stored false is found;
        // otherwise it keeps the state the layout gives it.
        if(!TS_GlobalAplication.encryptedSharedPref.getBoolean("vibracion"+TS_GlobalAplication.credencialesLogin!!.key,true))
            switchVibracion.isChecked=false


        // Each toggle is committed right away under a per-user key, so the value survives even if
        // the screen is left before any other action.
        switchSonido.setOnCheckedChangeListener { buttonView, isChecked ->
            TS_GlobalAplication.encryptedSharedPref.edit()
                .putBoolean("sonido"+TS_GlobalAplication.credencialesLogin!!.key,isChecked)
                .commit()
        }
        switchVibracion.setOnCheckedChangeListener { buttonView, isChecked ->
            TS_GlobalAplication.encryptedSharedPref.edit()
                .putBoolean("vibracion"+TS_GlobalAplication.credencialesLogin!!.key,isChecked)
                .commit()
        }


        // The language is applied as soon as a row is tapped; OK only closes the dialog.
        show_lan_dialog.setOnClickListener(){

            // Row order must match lang_selected: index 0 is Spanish and index 1 is English.
            val languages = arrayOf("Español","English")

            val builder = AlertDialog.Builder(requireActivity())

            // setSingleChoiceItems checks the row at lang_selected when the dialog opens.
            builder.setTitle("Select a Language")
                .setSingleChoiceItems(languages,lang_selected,
                    DialogInterface.OnClickListener{ dialog, which ->
                        dialog_language.text = languages[which]

                        // The preference is saved, the application context is relocalized, and
                        // then the activity is recreated so every string is reloaded. Tapping the
                        // already chosen language still recreates the activity.
                        if(languages[which] == "English"){
                            lang_selected = 1
                            TS_Util.setPreferredLocale("en", requireContext())
                            LocaleUtil.applyLocalizedContext(requireActivity().applicationContext, "en")
                            ActivityCompat.recreate(requireActivity())

                        }
                        if(languages[which] == "Español"){
                            lang_selected = 0
                            TS_Util.setPreferredLocale("es", requireContext())
                            LocaleUtil.applyLocalizedContext(requireActivity().applicationContext, "es")
                            ActivityCompat.recreate(requireActivity())
                        }
                    })
                .setPositiveButton("OK", DialogInterface.OnClickListener{
                    dialog, which ->
                    dialog.dismiss()
                })

            // Button colours can only be set after the dialog is shown, so they are applied in an
            // OnShowListener; the ?. guards cover buttons that getButton does not return.
            val alertDialog = builder.create()
            alertDialog.setOnShowListener(DialogInterface.OnShowListener {
                //Set ALL Buttons textColor
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
                    setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.TS_CTgreen))
                }

                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.apply {
                    setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.TS_gray))
                }
            })
            alertDialog.show()
        }

        // Picking a protocol only updates the labels and prot_selected; nothing is stored until
        // btnGuardarProtocolo is pressed.
        show_prot_dialog.setOnClickListener(){
            val builder = AlertDialog.Builder(requireActivity())

            builder.setTitle("Protocolo:")
                .setSingleChoiceItems(protocolo,prot_selected,
                    DialogInterface.OnClickListener{ dialog, which ->
                        dialog_prot.text = protocolo[which]
                        // Kept in step so the dialog reopens with the same row checked.
                        prot_selected = which
                        // Copies the paired value into the field that btnGuardarProtocolo later
                        // parses and saves.
                        txtProtocoloBytes.text = protocoloBytes[which].toString()

                    })
                .setPositiveButton("OK", DialogInterface.OnClickListener{
                        dialog, which ->
                    dialog.dismiss()
                })

            val alertDialog = builder.create()
            alertDialog.setOnShowListener(DialogInterface.OnShowListener {
                //Set ALL Buttons textColor
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
                    setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.TS_CTgreen))
                }

                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE)?.apply {
                    setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.TS_gray))
                }
            })
            alertDialog.show()
        }

        // The protocol block is shown when the profile allows debug, or when enviarLog equals 3
        // for any profile.
        if(!(TS_Util.PuedeDebug(TS_GlobalAplication.usuarioActual!!.perfil)) && TS_GlobalAplication.enviarLog!=3 ) {
            layoutProtocolo.visibility = View.GONE
        }else{
            layoutProtocolo.visibility = View.VISIBLE
        }

        // Sólo aparecen estas opciones si el usuario está en Perfil Debug
        if(TS_Util.PuedeDebug(TS_GlobalAplication.usuarioActual!!.perfil)) {
            // Everything inside this branch, including the handlers it attaches, exists only for
            // debug profiles.
            layoutDebug.visibility = View.VISIBLE
            // Marcar el checkbox si está en modo debug
            if (TS_Util.UsuarioEnDebug()) {
                // The per-user debug flag shows the debug-only controls; the switch listener below
                // keeps their visibility in step later on.
                switchDebug.isChecked = true
                tlTReal.visibility = View.VISIBLE
                btnGuardarTReal.visibility = View.VISIBLE
                switchIgnorarRedesActivas.visibility = View.VISIBLE
                switchCrashearServicio.visibility = View.VISIBLE
                switchAmarillo.visibility = View.VISIBLE
            }

            // Activar o desactivar el modo debug según se seleccione el checkbox
            switchDebug.setOnCheckedChangeListener { buttonView, isChecked ->
                TS_GlobalAplication.encryptedSharedPref.edit()
                    .putBoolean("debug" + TS_GlobalAplication.credencialesLogin!!.key, isChecked)
                    .commit()

                // Turning debug mode on or off also drops "logDebug" and "EmularADA" from the log
                // store, so neither value survives a mode change.
                TS_GlobalAplication.encryShPrefLog.edit().remove("logDebug").remove("EmularADA")
                    .commit()
                if (isChecked) {
                    tlTReal.visibility = View.VISIBLE
                    btnGuardarTReal.visibility = View.VISIBLE
                    switchIgnorarRedesActivas.visibility = View.VISIBLE
                    switchCrashearServicio.visibility = View.VISIBLE
                    switchAmarillo.visibility = View.VISIBLE
                } else {
                    // Turning debug off unchecks the three sub-switches; their own listeners, set
                    // in InicializarVariables, fire on that change and store false.
                    tlTReal.visibility = View.GONE
                    btnGuardarTReal.visibility = View.GONE
                    switchIgnorarRedesActivas.visibility = View.GONE
                    switchIgnorarRedesActivas.isChecked = false
                    switchCrashearServicio.visibility = View.GONE
                    switchCrashearServicio.isChecked = false
                    switchAmarillo.visibility = View.GONE
                    switchAmarillo.isChecked = false
                }
            }
            // Sends a request with the fields cla, ins and accion; the reply goes to
            // AceptarEulaObtenido and a failure to AceptarEulaFallido.
            btnRechazarCondiciones.setOnClickListener(){
                val json = JSONObject()
                json.put("cla", "usu")
                json.put("ins", "eula")
                json.put("accion", "rechaza")
                TS_Util.realizarPeticionVolley(requireActivity().applicationContext,json,::AceptarEulaObtenido,::AceptarEulaFallido)
            }


            // Shown for any debug profile, not only advanced ones.
            btnLeerDni.visibility = View.VISIBLE
            btnLeerDni.setOnClickListener() {
                startActivity(Intent(activity, TS_DNIeActivity::class.java))
            }


            // Sólo o perfil debug avanzado aparecen las siguientes opciones
            if (TS_Util.PuedeDebugAvanzado(TS_GlobalAplication.usuarioActual!!.perfil)) {
                // "serv2" has no per-user suffix, so this switch affects every user on the device.
                layoutServidor.visibility = View.VISIBLE // Debug servidor
                // The switch is only checked when the key exists and holds true; otherwise it
                // keeps the layout's state.
                if (TS_GlobalAplication.encryptedSharedPref.contains("serv2")) {
                    if (TS_GlobalAplication.encryptedSharedPref.getBoolean("serv2", false))
                        chkServidor.isChecked = true
                }

                chkServidor.setOnCheckedChangeListener { buttonView, isChecked ->
                    TS_GlobalAplication.encryptedSharedPref.edit().putBoolean("serv2", isChecked)
                        .commit()
                }

                // Same restore pattern as "serv2", but the key is per user.
                if (TS_GlobalAplication.encryptedSharedPref.contains("debADA" + TS_GlobalAplication.credencialesLogin!!.key)) {
                    if (TS_GlobalAplication.encryptedSharedPref.getBoolean(
                            "debADA" + TS_GlobalAplication.credencialesLogin!!.key,
                            false
                        )
                    ) {
                        chkADA.isChecked = true
                    }
                }

                chkADA.setOnCheckedChangeListener { buttonView, isChecked ->
                    TS_GlobalAplication.encryptedSharedPref.edit().putBoolean(
                        "debADA" + TS_GlobalAplication.credencialesLogin!!.key,
                        isChecked
                    ).commit()
                }


                // Shows the offline time spinner that InicializarVariables has already bound and
                // filled.
                layoutOffline.visibility = View.VISIBLE // Debug offline

                // The button only appears under "CONSORCIO", but its handler switches between the
                // two model values either way.
                if (TS_GlobalAplication.modeloApp == "CONSORCIO") {
                    btnCambiarEstilo.visibility = View.VISIBLE
                }
                btnCambiarEstilo.setOnClickListener()
                    {
                        // Any value other than "EMTUSA" becomes "EMTUSA", so a first press from
                        // "CONSORCIO" gives "EMTUSA".
                        if (TS_GlobalAplication.modeloApp == "EMTUSA") {
                            TS_GlobalAplication.modeloApp = "CONSORCIO"
                        } else {
                            TS_GlobalAplication.modeloApp = "EMTUSA"
                        }

                        // CLEAR_TASK together with NEW_TASK drops the current back stack, so the
                        // app starts again from the splash screen using the new model value.
                        val intent = Intent(activity, TS_SplashScreenActivity::class.java)
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(intent)
                    }


                // btnWebviewtest is bound only on this path; other profiles never initialize it.
                btnWebviewtest = view.findViewById<Button>(R.id.TS_opc_btnwbtest)
                btnWebviewtest.setOnClickListener()
                    {
                        startActivity(Intent(activity,WebViewTestActivity::class.java))
                    }

            }
        }
        else{
            // Non-debug profiles get the whole debug block hidden, whatever the children's own
            // visibility.
            layoutDebug.visibility = View.GONE
        }
        return view
    }

    /**
     * Handles the reply to the request sent from btnRechazarCondiciones. A body that is not valid
     * JSON makes the JSONObject constructor throw.
     */
    fun AceptarEulaObtenido(response: String){
        val respEula = response.toString()

        var jsonEula = JSONObject(respEula)
        // On success it confirms the rejection; on any other answer it shows the raw response
        // text.
        if(TS_Util.EsRespuestaOk(jsonEula)){
            val ft = TS_dialog_mensaje.newInstance("Información","Condiciones Rechazadas")
            ft.show(childFragmentManager,"DialogVerTransaccion")
        }else{
            val desc = jsonEula.optString("descerr")
            val ft = TS_dialog_mensaje.newInstance("Información","Error -> $respEula")
            ft.show(childFragmentManager,"DialogVerTransaccion")

        }
    }
    /**
     * Called when the request itself fails; the exception is not shown, only a fixed message.
     */
    fun AceptarEulaFallido(ex: Exception){
        val ft = TS_dialog_mensaje.newInstance("Información","Error al aceptar EULA")
        ft.show(childFragmentManager,"DialogVerTransaccion")
    }
    /**
     * Binds views and attaches handlers that need no role check; onCreateView decides their
     * visibility afterwards.
     */
    fun InicializarVariables(rootView : View){

        btnLimpiarApp = rootView.findViewById<Button>(R.id.ts_btnOpcReset)
        // Asks for confirmation, then wipes all app preferences and restarts from the splash
        // screen.
        btnLimpiarApp.setOnClickListener(){
            val builder = android.app.AlertDialog.Builder(requireActivity())
            var mensaje = "Se van a borrar todos los datos de la aplicación y reiniciar. ¿Desea continuar?"

            builder
                .setMessage(mensaje)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.TS_Aceptar),  object:DialogInterface.OnClickListener{
                    // Runs only after the user accepts in the non-cancelable dialog.
                    override fun onClick(dialog: DialogInterface?, which: Int) {
                        // The message is built first because it reads usuarioActual!!.nom, which
                        // ReiniciarGlobales below may reset.
                        val mensaje = "RESTABLECER APP ${TS_GlobalAplication.versionApp}: IdInst = ${TS_GlobalAplication.idInstalacionApp} usu=${TS_GlobalAplication.usuarioActual!!.nom}"
                        TS_Util.AlmacenarLog(null,"actApp",mensaje,requireActivity().applicationContext,parentFragmentManager)

                        // Each preference store is cleared and committed; the DNI store is
                        // nullable, so it is only cleared when it exists.
                        TS_GlobalAplication.encryptedSharedPref.edit().clear().commit()
                        TS_GlobalAplication.encryShPrefTokenPar.edit().clear().commit()
                        TS_GlobalAplication.encryShPrefOperaciones.edit().clear().commit()
                        TS_GlobalAplication.encryShPrefNotificaciones.edit().clear().commit()
                        TS_GlobalAplication.encryShPrefLog.edit().clear().commit()
                        TS_GlobalAplication.encryShPrefDNI?.edit()?.clear()?.commit()

                        // Runs after the stores are cleared, so no global value is rebuilt from
                        // old data.
                        TS_Util.ReiniciarGlobales()

                        // NEW_TASK is needed because the intent is built on the application
                        // context; the current activity is then finished.
                        val intent = Intent(requireActivity().applicationContext, TS_SplashScreenActivity::class.java)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(intent)

                        activity?.finish()
                    }
                })
                .setNegativeButton(getString(R.string.TS_Cancelar), DialogInterface.OnClickListener{
                        dialog, id -> dialog.dismiss()
                })


            // Uses the framework AlertDialog builder, but the button constants come from the
            // AppCompat class; both define the same values.
            val alert = builder.create()

            alert.setOnShowListener(DialogInterface.OnShowListener {
                //Set ALL Buttons textColor
                alert.getButton(AlertDialog.BUTTON_POSITIVE)?.apply {
                    setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.TS_CTgreen))
                }

                alert.getButton(AlertDialog.BUTTON_NEGATIVE)?.apply {
                    setTextColor(androidx.core.content.ContextCompat.getColor(requireContext(), R.color.TS_gray))
                }
            })

            alert.show()
        }

        chkServidor = rootView.findViewById<Switch>(R.id.TS_opc_chkServidor2)
        chkADA = rootView.findViewById<Switch>(R.id.TS_opc_chkLogADA)

        dialog_language = rootView.findViewById<TextView>(R.id.dialog_language);
        dialog_prot = rootView.findViewById<TextView>(R.id.dialog_protocolo)

        show_lan_dialog = rootView.findViewById<RelativeLayout>(R.id.showlangdialog)
        show_prot_dialog = rootView.findViewById<RelativeLayout>(R.id.showProtDialog)

        switchSonido = rootView.findViewById<Switch>(R.id.TS_swtOpcSonido)
        switchVibracion = rootView.findViewById<Switch>(R.id.TS_swtOpcVibracion)

        txtVersion = rootView.findViewById<TextView>(R.id.TS_txtOpcVersion)
        txtVersionSDK = rootView.findViewById<TextView>(R.id.TS_txtOpcVersionSDK)
        txtDispositivo = rootView.findViewById<TextView>(R.id.TS_txtOpcDisp)
        txtIdInst = rootView.findViewById<TextView>(R.id.TS_txtOpcIdInst)
        switchDebug = rootView.findViewById<Switch>(R.id.TS_swtOpcDebug)

        layoutDebug = rootView.findViewById<LinearLayout>(R.id.TS_llOpcDebug)

        layoutProtocolo = rootView.findViewById<LinearLayout>(R.id.TS_llProtSel)

        layoutServidor = rootView.findViewById<LinearLayout>(R.id.TS_llOpcServ2)

        // Layout principal con las opciones pertenecientes al modo Offline
        layoutOffline = rootView.findViewById<LinearLayout>(R.id.TS_llOpcTiempoOffline)

        btnCambiarEstilo = rootView.findViewById<Button>(R.id.btnOptCambiarModelo)
        btnLeerDni = rootView.findViewById<Button>(R.id.btnOptDniPrueba)

        tlTReal = rootView.findViewById<TextInputLayout>(R.id.TS_tlOptTReal)
        // tReal is reread per user; the !! holds because the default "" is never null.
        val tReal = TS_GlobalAplication.encryptedSharedPref.getString("treal"+TS_GlobalAplication.credencialesLogin!!.key,"")
        tlTReal.editText!!.setText(tReal!!)
        btnGuardarTReal = rootView.findViewById<Button>(R.id.btnOptGuardarReal)
        // Saves only text shorter than 100 characters; longer text shows an error and keeps the
        // old value.
        btnGuardarTReal.setOnClickListener(){
            val treal = tlTReal.editText!!.text.toString()
            if (treal.length < 100){
                TS_GlobalAplication.encryptedSharedPref.edit()
                    .putString("treal"+TS_GlobalAplication.credencialesLogin!!.key,treal)
                    .commit()
                Toast.makeText(context,"T.Real Guardado",Toast.LENGTH_LONG).show()
            }
            else{
                Toast.makeText(context,"Error, supera limite caracteres",Toast.LENGTH_LONG).show()
            }
        }

        // Only bound here; its click handler is attached in onCreateView for debug profiles.
        btnRechazarCondiciones = rootView.findViewById<Button>(R.id.btnRechazarEula)

        btnNoMostrar = rootView.findViewById<Button>(R.id.TS_btnOpcMostrarEmergentes)
        // "idsNoMostrar" holds preference keys. Each listed key is removed so the linked message
        // shows again, while the set itself is kept.
        btnNoMostrar.setOnClickListener(){
            val idsLeidos = TS_GlobalAplication.encryptedSharedPref.getStringSet("idsNoMostrar",mutableSetOf())!!
            for( id in idsLeidos){
                TS_GlobalAplication.encryptedSharedPref.edit().remove(id).commit()
            }
            Toast.makeText(context,"Vuelven a mostrarse",Toast.LENGTH_LONG).show()
        }

        btnDesarrollo = rootView.findViewById<Button>(R.id.TS_btnDebug)
        btnDesarrollo.setOnClickListener(){
            startActivity(Intent(context,TS_DebugActivity::class.java))
        }

        btnCrashReport = rootView.findViewById<Button>(R.id.TS_btnCrashReport)
        btnCrashReport.setOnClickListener(){
            startActivity(Intent(context,TS_CrashReportActivity::class.java))
        }

        // Each click divides by zero and throws ArithmeticException, which is the stated purpose
        // of this button.
        btnCrashForzar = rootView.findViewById<Button>(R.id.TS_btnCrashReport2)
        btnCrashForzar.setOnClickListener(){

            var a = 2
            var b = 0
            b = a/b   // Esto peta aposta
        }

        btnOldIncidencias = rootView.findViewById<Button>(R.id.TS_btnReporteAntiguo)
        btnOldIncidencias.setOnClickListener(){
            startActivity(Intent(context, TS_FragmentReportarError::class.java))
        }

        // Spinner rows come from the string array TS_milisegundosOffline; the handler below maps
        // their text to durations.
        spnTiempoOnline = rootView.findViewById<Spinner>(R.id.TS_opc_spnTiempoOffline)
        val milis = requireContext().resources.getStringArray(R.array.TS_milisegundosOffline)
        val spnAdapter = ArrayAdapter<String>(requireContext(),R.layout.ts_dropdown_item,milis)

        switchAmarillo = rootView.findViewById<Switch>(R.id.TS_swtAmarillo)
        // Each debug sub-switch restores its per-user value before its listener is attached, so
        // restoring does not write back.
        switchAmarillo.isChecked = TS_GlobalAplication.encryptedSharedPref.getBoolean("debugChkAmarillo"+TS_GlobalAplication.credencialesLogin!!.key,false)
        switchAmarillo.setOnCheckedChangeListener { buttonView, isChecked ->
            // Guardamos el valor seleccionado en el preferences
            TS_GlobalAplication.encryptedSharedPref.edit()
                .putBoolean("debugChkAmarillo"+TS_GlobalAplication.credencialesLogin!!.key, isChecked)
                .commit()
        }

        switchIgnorarRedesActivas = rootView.findViewById<Switch>(R.id.TS_swtOpcOffline)
        switchIgnorarRedesActivas.isChecked = TS_GlobalAplication.encryptedSharedPref.getBoolean("debugChkOffline"+TS_GlobalAplication.credencialesLogin!!.key,false)
        switchIgnorarRedesActivas.setOnCheckedChangeListener { buttonView, isChecked ->
            // Guardamos el valor seleccionado en el preferences
            TS_GlobalAplication.encryptedSharedPref.edit()
                .putBoolean("debugChkOffline"+TS_GlobalAplication.credencialesLogin!!.key, isChecked)
                .commit()
        }

        switchCrashearServicio = rootView.findViewById<Switch>(R.id.TS_swtServiceCrash)
        switchCrashearServicio.isChecked = TS_GlobalAplication.encryptedSharedPref.getBoolean("debugCrashServ"+TS_GlobalAplication.credencialesLogin!!.key,false)
        switchCrashearServicio.setOnCheckedChangeListener { buttonView, isChecked ->
            // Guardamos el valor seleccionado en el preferences
            TS_GlobalAplication.encryptedSharedPref.edit()
                .putBoolean("debugCrashServ"+TS_GlobalAplication.credencialesLogin!!.key, isChecked)
                .commit()
        }

        // The four date fields read keys with no per-user suffix, so they are shared by every user
        // on the device.
        txtFechaNac = rootView.findViewById<TextView>(R.id.TS_txtOpFeNac)
        txtFechaExp = rootView.findViewById<TextView>(R.id.TS_txtOpFeExp)
        txtFechaNacTut = rootView.findViewById<TextView>(R.id.TS_txtOpFeNacTutor)
        txtFechaExpTut = rootView.findViewById<TextView>(R.id.TS_txtOpFeExpTutor)

        txtFechaNac.text = TS_GlobalAplication.encryptedSharedPref.getString("DNIFecNac","")
        txtFechaExp.text = TS_GlobalAplication.encryptedSharedPref.getString("DNIFecExp","")
        txtFechaNacTut.text = TS_GlobalAplication.encryptedSharedPref.getString("DNIFecNacTutor","")
        txtFechaExpTut.text = TS_GlobalAplication.encryptedSharedPref.getString("DNIFecExpTutor","")

        btnGuardarFechas = rootView.findViewById<Button>(R.id.TS_btnopGuFs)
        // Each date must be empty or exactly 6 characters. Valid ones are queued in one editor,
        // but commit only happens when all four pass.
        btnGuardarFechas.setOnClickListener()
        {
            // Collects a tag for each bad field. For example, a birth date of "12345" adds "F1 "
            // and nothing at all is saved.
            var trabas =""
            val fNac = txtFechaNac.text.toString()
            val prefEditor = TS_GlobalAplication.encryptedSharedPref.edit()
            if(fNac.length == 6 || fNac.length==0) {
                prefEditor.putString("DNIFecNac", fNac)
            }else{
                trabas += "F1 "
            }

            val fExp = txtFechaExp.text.toString()
            if(fExp.length == 6 || fExp.length==0) {
                prefEditor.putString("DNIFecExp", fExp)
            }else{
                trabas += "F2 "
            }

            val fNacTut = txtFechaNacTut.text.toString()
            if(fNacTut.length == 6 || fNacTut.length==0) {
                prefEditor.putString("DNIFecNacTutor", fNacTut)
            }else{
                trabas += "FT1 "
            }

            val fExpTut = txtFechaExpTut.text.toString()
            if(fExpTut.length == 6 || fExpTut.length==0) {
                prefEditor.putString("DNIFecExpTutor", fExpTut)
            }else{
                trabas += "FT2 "
            }

            if(trabas == ""){
                prefEditor.commit()
                Toast.makeText(requireContext(),"Guardados",Toast.LENGTH_SHORT).show()
            }else{
                // Lists the failing fields, e.g. "F1 FT2  vacíos o no 6 caracteres".
                Toast.makeText(requireContext(),trabas+" vacíos o no 6 caracteres",Toast.LENGTH_SHORT).show()
            }

        }

        spnTiempoOnline.adapter = spnAdapter
        // Stores the spinner position under a key with no per-user suffix; ArrayAdapter uses the
        // position as the item id, so this round-trips.
        val anteriorSeleccion = TS_GlobalAplication.encryptedSharedPref.getLong("debugOptOffline",0)
        // The selection is set before the listener below is attached.
        spnTiempoOnline.setSelection(anteriorSeleccion.toInt())


        spnTiempoOnline.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {

                // The match uses the row's text, so the strings in the array resource must equal
                // these labels exactly.
                val valorSeleccionado = spnTiempoOnline.selectedItem.toString()

                // Example: "2 min" gives 120 seconds, then 120000 ms; "3 horas" gives 10800 and
                // "24 horas" gives 86400.
                val valorEnSegundos :Long = when(valorSeleccionado){
                    "15 seg" -> 15
                    "30 seg" -> 30
                    "1 min" -> 60
                    "2 min" -> 120
                    "5 min" -> 300
                    "1 hora" -> 3600
                    "3 horas" -> (60*60*3)
                    "24 horas" -> (60*60*24)
                    else -> 172800000
                }

                // Scales seconds to milliseconds for the stored "debugMilisOffline" value.
                val valorEnMilis = valorEnSegundos * 1000       // 1000 porque son milisegundos

                // Writes the duration and the chosen position together in one commit.
                TS_GlobalAplication.encryptedSharedPref.edit().putLong("debugMilisOffline",valorEnMilis)
                    .putLong("debugOptOffline", spnTiempoOnline.selectedItemId)
                    .commit()
            }

            // Required by the interface; no action is taken.
            override fun onNothingSelected(parent: AdapterView<*>) {
                // Se llama cuando no hay ningún elemento seleccionado
            }
        }

        txtProtocoloBytes = rootView.findViewById<TextView>(R.id.txtProtocoloBytes)
        btnGuardarProtocolo = rootView.findViewById(R.id.btnGuardarProtocolo)
        // Saves the number currently shown in txtProtocoloBytes under the per-user key read in
        // onCreateView, then refreshes the label.
        btnGuardarProtocolo.setOnClickListener() {

                if (txtProtocoloBytes.text == "") {
                    Toast.makeText(requireContext(), "El campo esta vacio, no se guarda", Toast.LENGTH_SHORT).show()
                } else {
                    // toInt parses the field's text, so the stored value is whatever number the
                    // field shows.
                    val protSeleccionado = txtProtocoloBytes.text.toString().toInt()
                    TS_GlobalAplication.encryptedSharedPref.edit()
                        .putInt(
                            "protSeleccionado" + TS_GlobalAplication.credencialesLogin!!.key,
                            protSeleccionado
                        )
                        .commit()

                    Toast.makeText(
                        requireContext(),
                        "Guardado Correctamente",
                        Toast.LENGTH_SHORT
                    ).show()
                    // Same lookup as in onCreateView: a value not in protocoloBytes shows the last
                    // label.
                    val posProt = protocoloBytes.indexOf(protSeleccionado)
                    if (posProt > -1) dialog_prot.text = protocolo[posProt]
                    else dialog_prot.text = protocolo.last()
                }

        }


        // Bound last, but still before onCreateView fills it.
        txtUltLogDB = rootView.findViewById<TextView>(R.id.TS_txtopcultLogDB)

    }
    /**
     * Switches the locale: sets the JVM default, writes it into the activity's configuration
     * object, then pushes that configuration into the fragment's resources.
     */
    fun setLocale(activity: Activity, languageCode: String?) {
        val locale = Locale(languageCode)
        // Locale.setDefault changes the default for the whole process, not only this screen.
        Locale.setDefault(locale)

        val resources: Resources = activity.resources
        val config: Configuration = resources.configuration
        config.setLocale(locale)
        // The update goes through this fragment's resources using the configuration taken from the
        // activity passed in.
        this.resources.updateConfiguration(config, this.resources.displayMetrics)
    }

    companion object
}
