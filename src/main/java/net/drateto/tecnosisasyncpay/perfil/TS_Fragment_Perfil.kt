/*
 * Shows the signed-in user's profile screen. As soon as the view exists it draws a profile cached
 * in encrypted shared preferences; then, on every resume, it requests a fresh profile from the
 * server, saves it back to the cache and redraws. After a fresh profile arrives it requests the
 * account's other users, filters and caches that list, and draws one row per user. The edit
 * buttons are disabled while a profile request is in flight, and the success and failure methods
 * enable them again. When the title names change, it clears ultimoTokenSaldo and either sends
 * queued tokens in batches or asks the server for a new token.
 */
package net.drateto.tecnosisasyncpay.perfil

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.os.Bundle
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.google.gson.GsonBuilder

import org.json.JSONArray
import org.json.JSONObject

import net.drateto.tecnosisasyncpay.Dialogs.TS_Dialog_Confirmar
import net.drateto.tecnosisasyncpay.Objects.Login
import net.drateto.tecnosisasyncpay.Objects.TS_Perfil
import net.drateto.tecnosisasyncpay.Objects.TS_UsuarioVinculado
import net.drateto.tecnosisasyncpay.Objects.TS_Util
import net.drateto.tecnosisasyncpay.R
import net.drateto.tecnosisasyncpay.TS_GlobalAplication
import net.drateto.tecnosissaldo.Objects.TS_Usuarios
import net.drateto.tecnosissaldo.Objects.Titulos

class TS_Fragment_Perfil : Fragment() {
    /**
     * Last profile read from the cache or the server, and null until one is loaded. While it is
     * null, the data-edit click falls through to the debug check or the warning, and no filtering
     * by profile happens in the user list.
     */
    private var perfilUsuario: TS_Perfil? = null
    var administrador = false
    private lateinit var txtTituloUsusarios: TextView
    private lateinit var txtErrorUsu: TextView
    private lateinit var areaOtrosUsuarios: LinearLayout
    private lateinit var llUsuarios: LinearLayout

    lateinit var txtTelefono: TextView
    lateinit var txtEmail: TextView
    lateinit var txtUsuario: TextView
    lateinit var txtNombre: TextView
    lateinit var txtApellidos: TextView
    lateinit var txtDNI: TextView
    lateinit var txtSoporteTit: TextView
    lateinit var txtSoporte: TextView
    lateinit var txtFechaNac: TextView
    lateinit var txtMunicipio: TextView
    lateinit var txtPoblacion: TextView
    lateinit var txtSexo: TextView
    lateinit var btnEditPass: TextView
    lateinit var btnEditDatos: ImageButton
    lateinit var btnEditContacto: ImageButton
    lateinit var txtBonificaciones: TextView
    lateinit var txtIdentificador: TextView
    lateinit var foto: ImageView
    lateinit var firma1: ImageView
    lateinit var firma2: ImageView
    lateinit var txtEmisor: TextView
    lateinit var llEmisor: LinearLayout
    lateinit var txtNacionalidad: TextView
    lateinit var llNacionalidad: LinearLayout
    lateinit var txtValidez: TextView
    lateinit var llValidez: LinearLayout
    private lateinit var llDNISI: LinearLayout
    private lateinit var llDNINO: LinearLayout
    private lateinit var btnDNISI: TextView
    private lateinit var btnDNINO: TextView
    lateinit var txtInfoDatos: TextView
    /**
     * Login user name, copied from the stored credentials in onViewCreated.
     * VolleyListaUsuariosObtenido compares each entry's "usu" against it.
     */
    var id: String = ""
    /**
     * Linked users shown in the list. DibujarPerfil replaces it with the cached copy, and
     * VolleyListaUsuariosObtenido clears it and refills it from the server.
     */
    var arrUsuarios = ArrayList<TS_UsuarioVinculado>()
    /**
     * Scratch list of titles for the user being parsed. It is reassigned for each user, so no two
     * entries share one list object.
     */
    var arrTitulos = ArrayList<Titulos>()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.ts_fragment_perfil, container, false)
    }

    /**
     * Order matters here. InicializarVariables must bind every lateinit view before the listeners
     * and DibujarPerfil below touch them, or they throw UninitializedPropertyAccessException.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireActivity().setTitle("Mi Perfil")

        InicializarVariables(view)


        // Under the EMTUSA app model, the section titles and the email and phone icons are tinted
        // with TS_emtAzul. Any other model keeps the layout's own colors.
        if (TS_GlobalAplication.modeloApp == "EMTUSA") {

            //CAMBIAR COLORES
            requireActivity().findViewById<TextView>(R.id.TS_txtPTitUsuario).setTextColor(
                resources.getColor(
                    R.color.TS_emtAzul
                )
            )
            requireActivity().findViewById<TextView>(R.id.TS_txtPTitContacto).setTextColor(
                resources.getColor(
                    R.color.TS_emtAzul
                )
            )

            requireActivity().findViewById<ImageView>(R.id.TS_ivICEmail).setColorFilter(
                resources.getColor(
                    R.color.TS_emtAzul
                )
            )
            requireActivity().findViewById<ImageView>(R.id.TS_ivICTel).setColorFilter(
                resources.getColor(
                    R.color.TS_emtAzul
                )
            )

            requireActivity().findViewById<TextView>(R.id.TS_txtPDatPer).setTextColor(
                resources.getColor(
                    R.color.TS_emtAzul
                )
            )
            requireActivity().findViewById<TextView>(R.id.TS_txtPTitNombre).setTextColor(
                resources.getColor(
                    R.color.TS_emtAzul
                )
            )
            requireActivity().findViewById<TextView>(R.id.TS_txtPTitApellidos).setTextColor(
                resources.getColor(
                    R.color.TS_emtAzul
                )
            )
            requireActivity().findViewById<TextView>(R.id.TS_txtPTitDNI).setTextColor(
                resources.getColor(
                    R.color.TS_emtAzul
                )
            )
            requireActivity().findViewById<TextView>(R.id.TS_txtTitNumSop).setTextColor(
                resources.getColor(
                    R.color.TS_emtAzul
                )
            )
            requireActivity().findViewById<TextView>(R.id.TS_txtPTitFechaNc).setTextColor(
                resources.getColor(
                    R.color.TS_emtAzul
                )
            )
            requireActivity().findViewById<TextView>(R.id.TS_txtPTitMunicipio).setTextColor(
                resources.getColor(
                    R.color.TS_emtAzul
                )
            )
            requireActivity().findViewById<TextView>(R.id.TS_txtPTitProvincia).setTextColor(
                resources.getColor(
                    R.color.TS_emtAzul
                )
            )
            requireActivity().findViewById<TextView>(R.id.TS_txtPTitSexo).setTextColor(
                resources.getColor(
                    R.color.TS_emtAzul
                )
            )
            requireActivity().findViewById<TextView>(R.id.TS_txtPTitTitulos).setTextColor(
                resources.getColor(
                    R.color.TS_emtAzul
                )
            )

        }



        run {
            // Both globals must already be set; the !! throws NullPointerException if either is
            // null. Only the login user name is used from them here.
            val usuarioActual: TS_Usuarios = TS_GlobalAplication.usuarioActual!!
            val datosLogin: Login = TS_GlobalAplication.credencialesLogin!!

            txtUsuario.text = datosLogin.usuario
            // Saved for VolleyListaUsuariosObtenido, which drops the row for this same user.
            id = datosLogin.usuario
        }

        btnEditPass.setOnClickListener {


            // Each edit button checks connectivity first. When offline it shows an error dialog
            // instead of opening the edit screen.
            if (!TS_Util.EstaConexionActiva()) {
                TS_Util.ProcesarError(
                    "Requiere de conexión para poder editar sus datos",
                    null,
                    childFragmentManager,
                    "DialogErrorLogin"
                )
                return@setOnClickListener
            }
            // Guards against a click landing after the fragment was detached, when requireContext
            // would throw.
            if (isAdded && context != null) {
                val intent = Intent(requireContext(), TS_UsuarioNuevo::class.java)
                intent.putExtra("editar", true)
                startActivity(intent)
            }

        }


        btnEditDatos.setOnClickListener {

            // Only profiles whose fuente is "MAN" may edit personal data. Other profiles are let
            // through only for users allowed advanced debug who are also in debug mode; everyone
            // else gets a warning dialog. The usuarioActual!! in the debug check throws if the
            // global user is null.
            if (perfilUsuario?.fuente == "MAN") {
                if (!TS_Util.EstaConexionActiva()) {
                    TS_Util.ProcesarError(
                        "Requiere de conexión para poder editar sus datos",
                        null,
                        childFragmentManager,
                        "DialogErrorLogin"
                    )
                    return@setOnClickListener
                }
                if (isAdded && context != null) {
                    val intent = Intent(requireContext(), TS_DatosPersonalesActivity::class.java)
                    intent.putExtra("editar", true)
                    startActivity(intent)
                }
            } else if (TS_Util.PuedeDebugAvanzado(TS_GlobalAplication.usuarioActual!!.perfil) &&
                TS_Util.UsuarioEnDebug()
            ) {
                if (isAdded && context != null) {
                    Toast.makeText(requireContext(), "Te dejo pasar por desarrollo", Toast.LENGTH_LONG)
                        .show()
                    val intent = Intent(requireContext(), TS_DatosPersonalesActivity::class.java)
                    intent.putExtra("editar", true)
                    startActivity(intent)
                }

            } else {

                TS_Util.lanzarDialogGenerico(
                    "Advertencia",
                    "Usted no puede editar sus datos personales porque es un Usuario Verificado.",
                    childFragmentManager,
                    "DialSoloRincon"
                )
            }


        }

        btnEditContacto.setOnClickListener {
            if (!TS_Util.EstaConexionActiva()) {
                TS_Util.ProcesarError(
                    "Requiere de conexión para poder editar sus datos",
                    null,
                    childFragmentManager,
                    "DialogErrorLogin"
                )
                return@setOnClickListener
            }
            if (isAdded && context != null) {
                val intent = Intent(requireContext(), TS_DatosAdicionales::class.java)
                intent.putExtra("editar", true)
                startActivity(intent)
            }

        }


        // The profile cache key is "perf" plus the login key. When nothing is stored, getString
        // returns the given default, and drawing waits for the server response requested in
        // onResume.
        val perf = TS_GlobalAplication.encryptedSharedPref.getString(
            "perf" + TS_GlobalAplication.credencialesLogin!!.key,
            ""
        )
        if (perf != "") {
            // A stored value that Gson cannot parse as TS_Perfil makes it throw here, before
            // anything is drawn.
            perfilUsuario = Gson().fromJson(perf, TS_Perfil::class.java)
            DibujarPerfil(perfilUsuario!!)

        }
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so returning from the password, personal-data or contact screens
        // fetches and redraws the profile.
        ObtenerDatosUsuario()
    }

    /**
     * Requests the full profile ("cla" usu, "ins" lee) and hands the result to the success and
     * failure handler objects built on this fragment.
     */
    fun ObtenerDatosUsuario() {

        if (!TS_Util.EstaConexionActiva()) {
            // When offline, the cached profile stays on screen with this notice and the buttons
            // keep their current state. So the data and contact edit buttons stay disabled if no
            // request has completed yet.
            txtInfoDatos.text = "Sin Conexión: Los datos podrían no estar actualizados"
            TS_Util.ProcesarError(
                "Sin Conexión: No se pudieron obtener los datos de usuario",
                null,
                childFragmentManager,
                "DialogErrorLogin"
            )

            return
        }
        // Disables the buttons for the duration of the request. VolleyDatosUsuarioObtenido and
        // VolleyDatosUsuarioFallido both end by calling HabilitarBotones.
        DeshabilitarBotones()


        val obj = JSONObject()
        obj.put("cla", "usu")
        obj.put("ins", "lee")
        // Asks the server to include the photo and both signature images, which DibujarPerfil
        // decodes from Base64.
        obj.put("imag", "foto-firmadni-firmaman")

        // If the fragment is no longer attached, the request is skipped, and the buttons disabled
        // just above stay disabled until a later request ends.
        if (isAdded && context != null) {
            TS_Util.realizarPeticionVolley(
                requireContext(),
                obj,
                TS_Fragment_Perfil_DatosUsuarioObtenido(this),
                TS_Fragment_Perfil_DatosUsuarioFallido(this)
            )
        }

    }

    /**
     * Parses a profile response and refreshes the in-memory and cached copies of the profile and
     * of the user's titles. It then redraws and requests the linked-user list.
     */
    fun VolleyDatosUsuarioObtenido(response: String) {

        // Turns a null docid into an empty string, so the DNI field shows empty text. Only the
        // exact text "docid":null followed by a comma is replaced, so a docid that is the object's
        // last field stays null.
        val str = response.replace("\"docid\":null,", "\"docid\":\"\",")
        val jsonResponse = JSONObject(str)
        if (TS_Util.EsRespuestaOk(jsonResponse)) {
            val perf = Gson().fromJson(str, TS_Perfil::class.java)
            perfilUsuario = perf
            txtInfoDatos.text = ""
            TS_GlobalAplication.perfilActual = perf
            var modTit = false
            // Compares title names joined in order, so "Bono A, Bono B" against "Bono B, Bono A"
            // counts as different. modTit ends true when the joined names match, including when
            // both lists are null. It stays false when they differ or when exactly one list is
            // null.
            if (TS_GlobalAplication.usuarioActual!!.titulos?.map { it.nomtit }?.joinToString(", ") == perf.titulos?.map { it.nomtit }
                    ?.joinToString(
                        ", "
                    )
            ) {
                modTit = true
            }

            // The global user's titles are replaced with a copy of the server list before that
            // user is written back to the cache below.
            TS_GlobalAplication.usuarioActual!!.titulos = perf.titulos.toList()
            // The cached user record is keyed by "usr" plus TS_Util.GetHash of the user name, "%"
            // and the password. The profile below uses "perf" plus the login key, which is what
            // onViewCreated reads back.
            val usrShared = TS_Util.GetHash(
                TS_GlobalAplication.credencialesLogin!!.usuario + "%" + TS_GlobalAplication.credencialesLogin!!.pass
            )
            // commit writes synchronously, so both entries are stored before the token refresh and
            // the redraw that follow.
            TS_GlobalAplication.encryptedSharedPref.edit().putString(
                "usr" + usrShared,
                Gson().toJson(TS_GlobalAplication.usuarioActual!!)
            ).commit()

            TS_GlobalAplication.encryptedSharedPref.edit()
                .putString(
                    "perf" + TS_GlobalAplication.credencialesLogin!!.key,
                    Gson().toJson(perf)
                )
                .commit()

            // Runs only when the title names changed: ultimoTokenSaldo is cleared, and
            // RefrescarToken then sends queued tokens or requests a new one.
            if (!modTit) {
                TS_GlobalAplication.ultimoTokenSaldo = null
                RefrescarToken()
            }


            DibujarPerfil(perf)

            // Runs only after a successful profile, so the filter in VolleyListaUsuariosObtenido
            // sees the fresh perfil and adm values. DibujarPerfil has already drawn the cached
            // list, which this request then replaces.
            ObtenerListadoUsuarios()
        } else {
            // The error response and a default text go to TS_Util.ControlarDescerr, and its result
            // is shown in an error dialog.
            var msg = TS_Util.ControlarDescerr(jsonResponse, "No se pudieron obtener los datos")

            TS_Util.ProcesarError(
                msg,
                null,
                childFragmentManager,
                "DialogErrorLogin"
            )


        }

        // Runs after both branches, so the buttons come back even when the server reports an
        // error. A JSONException thrown by the parsing above would skip this call.
        HabilitarBotones()
    }

    /**
     * Chooses one message. No connection is checked first, then the global servidorSinResponder
     * flag; otherwise the exception's own message is shown, and a null message reads "Error:null".
     */
    fun VolleyDatosUsuarioFallido(errorResponse: Exception) {
        if (!TS_Util.EstaConexionActiva()) {

            TS_Util.ProcesarError(
                "Sin Conexión: No se pudieron obtener los datos de usuario",
                null,
                childFragmentManager,
                "DialogErrorLogin"
            )

        } else if (TS_GlobalAplication.servidorSinResponder) {

            TS_Util.ProcesarError(
                "No se pudieron obtener los datos de usuario. (Posible causa: Sin conexión con el servidor)",
                null,
                childFragmentManager,
                "DialogErrorLogin"
            )

        } else {

            TS_Util.ProcesarError(
                "Error:" + errorResponse.message,
                null,
                childFragmentManager,
                "DialogErrorLogin"
            )

        }

        HabilitarBotones()
    }


    /**
     * Copies the profile into the views and does nothing if the fragment is detached. It also
     * reloads arrUsuarios from the cache, which replaces any list already in memory.
     */
    fun DibujarPerfil(perf: TS_Perfil) {
        if (isAdded && context != null) {
            txtEmail.text = perf.email
            txtTelefono.text = perf.tel
            txtNombre.text = perf.nom
            txtApellidos.text = perf.ape
            txtDNI.text = perf.docid
            txtSexo.text = TS_Util.GetIndexSexo(requireContext(), perf.sexo.toString())
            // fnac is expected as yyyyMMdd, so "20010315" becomes "15/03/2001". A non-empty value
            // shorter than eight characters makes substring throw StringIndexOutOfBoundsException.
            // A null value or the text "null" leaves the previous date on screen.
            if (perf.fnac != "") {
                val str = perf.fnac
                if (str != "" && str != "null" && str != null) {
                    val dia = str.substring(6, 8)
                    val mes = str.substring(4, 6)
                    val ano = str.substring(0, 4)
                    val fnacFechaFormateada = dia + "/" + mes + "/" + ano
                    txtFechaNac.text = fnacFechaFormateada
                }
            } else {
                txtFechaNac.text = ""
            }
            if (perf.mun != null) {
                txtMunicipio.text = perf.mun
            } else {
                txtMunicipio.text = ""
            }
            if (perf.prov != null) {
                txtPoblacion.text = perf.prov
            } else {
                txtPoblacion.text = ""
            }
            // A null photo falls back to img_avatar. Bytes that are not an image make
            // decodeByteArray return null, which clears the view instead.
            if (perf.foto != null) {
                val bytes = Base64.decode(perf.foto, Base64.DEFAULT)
                val bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                foto.setImageBitmap(bm)
            } else {
                foto.setImageResource(R.drawable.img_avatar)
            }

            // The support number, both signatures and the issuer, nationality and validity rows
            // are made visible only for users in debug mode. Outside debug they keep the layout's
            // visibility.
            if (TS_Util.UsuarioEnDebug()) {


                txtSoporteTit.visibility = View.VISIBLE
                txtSoporte.visibility = View.VISIBLE
                txtSoporte.text = perf.numsop ?: ""

                // A missing signature leaves that image at its layout visibility.
                if (perf.firmadni != null) {
                    val bytes = Base64.decode(perf.firmadni, Base64.DEFAULT)
                    val bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    firma1.setImageBitmap(bm)
                    firma1.visibility = View.VISIBLE
                }

                if (perf.firmaman != null) {
                    val bytes = Base64.decode(perf.firmaman, Base64.DEFAULT)
                    val bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    firma2.setImageBitmap(bm)
                    firma2.visibility = View.VISIBLE
                }

                // Datos DNI
                txtEmisor.text = perf.emi ?: ""
                llEmisor.visibility = View.VISIBLE
                txtNacionalidad.text = perf.nacionalidad ?: ""
                llNacionalidad.visibility = View.VISIBLE
                // fval uses the same yyyyMMdd layout as fnac. Here, a null, empty or "null" value
                // clears the text.
                if (perf.fval != "" && perf.fval != "null" && perf.fval != null) {
                    val dia = perf.fval.substring(6, 8)
                    val mes = perf.fval.substring(4, 6)
                    val ano = perf.fval.substring(0, 4)
                    val fvalFormateada = dia + "/" + mes + "/" + ano
                    txtValidez.text = fvalFormateada
                } else {
                    txtValidez.text = ""
                }
                llValidez.visibility = View.VISIBLE


            }

            // Builds one HTML line per title name, for example "Bono A<br/>Bono B<br/>". A null or
            // empty list shows the fixed message instead.
            var str = "No dispone de titulos"

            if (perf.titulos != null && perf.titulos.size > 0) {
                str = ""

                for (item in perf.titulos) {
                    str += item.nomtit + "<br/>"
                }
            }
            txtBonificaciones.text = HtmlCompat.fromHtml(str, HtmlCompat.FROM_HTML_MODE_COMPACT)


            // Shows the global user's id with a role from adm, for example "42 - Administrador"
            // when adm is 1. Any other adm value reads "Secundario".
            txtIdentificador.text = TS_GlobalAplication.usuarioActual!!.id.toString() +
                    (if (perf.adm == 1) " - Administrador" else " - Secundario")


            // Loads the list saved by VolleyListaUsuariosObtenido under "arrUsuarios" plus the
            // login key; a missing or blank entry gives an empty list. The type from
            // TS_Fragment_Perfil_UsuariosVinculadosListType is passed to Gson as the target list
            // type.
            val usuArrShared = TS_GlobalAplication.encryptedSharedPref.getString(
                "arrUsuarios" + TS_GlobalAplication.credencialesLogin!!.key,
                ""
            )
            arrUsuarios = if (!usuArrShared.isNullOrBlank()) {
                val listType = TS_Fragment_Perfil_UsuariosVinculadosListType().type
                ArrayList(
                    GsonBuilder().create().fromJson<List<TS_UsuarioVinculado>>(
                        usuArrShared, listType
                    )
                )
            } else {
                ArrayList()
            }


            // An empty list leaves whatever rows are already in llUsuarios untouched.
            if (arrUsuarios.isNotEmpty()) {
                DibujarListaUsuarios(arrUsuarios)
            }


            // Reads the field rather than perf; both callers assign perfilUsuario before calling,
            // so the two match. A "MAN" profile shows the DNI verification block, and any other
            // profile shows the cancel-verification block.
            if (perfilUsuario?.fuente == "MAN") {
                llDNINO.visibility = View.VISIBLE
                llDNISI.visibility = View.GONE

            } else {
                llDNISI.visibility = View.VISIBLE
                llDNINO.visibility = View.GONE

            }
        }
    }


    /**
     * Rebuilds llUsuarios from scratch, with one inflated ts_personas_list row per user. Clearing
     * first keeps repeated calls from stacking duplicate rows.
     */
    fun DibujarListaUsuarios(arrUsuarios: ArrayList<TS_UsuarioVinculado>) {
        llUsuarios.removeAllViews()

        // For a profile with adm 0, the header text changes and every entry's titles are set to
        // null, which hides each title line. This mutates the list passed in, and both callers
        // pass arrUsuarios.
        if (perfilUsuario != null && perfilUsuario!!.adm == 0) {
            txtTituloUsusarios.text = "El Administrador de la Cuenta es:"
            for (item in arrUsuarios) {
                item.tit = null
            }
        }


        areaOtrosUsuarios.visibility = View.VISIBLE
        if (isAdded && context != null) {
            val inflater = LayoutInflater.from(requireContext())

            for (item in arrUsuarios) {
                val item_v =
                    inflater.inflate(R.layout.ts_personas_list, llUsuarios, false)

                val txtlpId: TextView = item_v.findViewById(R.id.TS_txtlpId)
                val txtlpUsu: TextView = item_v.findViewById(R.id.TS_txtlpUsu)
                val txtlpNombrePers: TextView = item_v.findViewById(R.id.TS_txtlpNombrePers)

                val txtlpTitulos: TextView = item_v.findViewById(R.id.TS_txtlpTitulos)
                var str = ""

                // A null or empty title list hides the line. Rows are freshly inflated, so no row
                // needs its visibility reset.
                if (item.tit != null) {
                    if (item.tit!!.size > 0) {


                        for (itemTit in item.tit!!) {
                            str += itemTit.nomtit + "<br/>"
                        }


                    } else {
                        txtlpTitulos.visibility = View.GONE
                    }
                } else {
                    txtlpTitulos.visibility = View.GONE
                }



                txtlpId.text = item.indusu
                txtlpUsu.text = item.usu
                // nom and ape are joined with one space.
                txtlpNombrePers.text = item.nom + " " + item.ape
                txtlpTitulos.text = HtmlCompat.fromHtml(str, HtmlCompat.FROM_HTML_MODE_COMPACT)




                llUsuarios.addView(item_v)
            }
        }
    }


    /**
     * Requests the account's user list ("ins" lis). When offline it only shows a note, prefixed
     * with "Mostrando datos almacenados." when a list is already held, for example after
     * DibujarPerfil loaded the cache.
     */
    fun ObtenerListadoUsuarios() {

        if (!TS_Util.EstaConexionActiva()) {
            val mensaje = (if (arrUsuarios.size > 0) "Mostrando datos almacenados. " else "") +
                    "Conéctese a Internet para actualizar la información."
            txtErrorUsu.visibility = View.VISIBLE
            txtErrorUsu.text = mensaje
            return
        }


        // The cache write in VolleyListaUsuariosObtenido needs the login key, so no request is
        // made without credentials.
        if (TS_GlobalAplication.credencialesLogin == null) {
            return
        }


        val obj = JSONObject()
        obj.put("cla", "usu")
        obj.put("ins", "lis")

        if (isAdded && context != null) {
            TS_Util.realizarPeticionVolley(
                requireContext(),
                obj,
                TS_Fragment_Perfil_ListaUsuariosObtenido(this),
                TS_Fragment_Perfil_ListaUsuariosFallido(this)
            )
        }
    }

    /**
     * Rebuilds arrUsuarios from the server response, then filters, caches and redraws it. The list
     * is cleared before parsing, so a body that fails to parse leaves it empty while the drawn
     * rows stay.
     */
    fun VolleyListaUsuariosObtenido(strResponse: String) {

        arrUsuarios.clear()

        val response: String = strResponse.toString()


        val jsonResponse = JSONObject(response)
        if (TS_Util.EsRespuestaOk(jsonResponse)) {


            val jsonusuarios: JSONArray = jsonResponse.getJSONArray("usu")

            // "usu" is read from each entry with throwing getters, and "perfil" is too when a
            // profile is loaded. The remaining fields use opt defaults: "" for strings, 0 for adm
            // and -1 for perfil.
            val strt: Int = jsonusuarios.length()
            for (i in 0 until strt) {
                val jsonuser = jsonusuarios.getJSONObject(i)
                val id: String = jsonuser.getString("usu")

                // Skips the entry whose "usu" equals this.id, the logged-in user.
                if (this.id == id) {
                    continue
                }
                arrTitulos = ArrayList()
                // Every entry must carry a "tit" array, and each title must carry "tit" and
                // "nomtit". getJSONArray and getString throw JSONException otherwise, which ends
                // the whole parse.
                val jsonTitulos: JSONArray = jsonuser.getJSONArray("tit")
                val str: Int = jsonTitulos.length()
                for (i2 in 0 until str) {
                    val jsontitulo = jsonTitulos.getJSONObject(i2)
                    // A title without codtit gets 0.
                    val codtit = jsontitulo.optInt("codtit", 0)
                    val tit = jsontitulo.getString("tit")
                    val nomtit = jsontitulo.getString("nomtit")

                    val titulo = Titulos(codtit = codtit, tit = tit, nomtit = nomtit)
                    arrTitulos.add(titulo)
                }


                // An entry with the same perfil as this user is skipped when this user is an
                // administrator or when the entry is not one. Example: if this user has perfil 3
                // and adm 0, an entry with perfil 3 and adm 1 is kept and one with adm 0 is
                // dropped. If this user had adm 1, both would be dropped. Entries with another
                // perfil are kept.
                if (perfilUsuario != null) {

                    if (jsonuser.getInt("perfil") == perfilUsuario!!.perfil) {
                        if ((perfilUsuario!!.adm == 1) || (jsonuser.getInt("adm") != 1)) {
                            continue
                        }
                    }


                }


                val usuIndex = jsonuser.optString("indusu", "")
                val usuario = jsonuser.optString("usu", "")
                val nombre = jsonuser.optString("nom", "")
                val apellidos = jsonuser.optString("ape", "")
                val esAdm = jsonuser.optInt("adm", 0)
                val perfil = jsonuser.optInt("perfil", -1)


                val nuevoUsuario =
                    TS_UsuarioVinculado(usuIndex, usuario, nombre, apellidos, esAdm, perfil,arrTitulos)
                arrUsuarios.add(nuevoUsuario)

            }

            // The filtered list is cached whether or not it is empty, and DibujarPerfil reads it
            // back on the next draw.
            TS_Util.putList(
                TS_GlobalAplication.encryptedSharedPref,
                "arrUsuarios" + TS_GlobalAplication.credencialesLogin!!.key,
                arrUsuarios
            )


            if (arrUsuarios.isNotEmpty()) {
                DibujarListaUsuarios(arrUsuarios)
            }


        } else {

            // A server-side error shows "ERROR" and "mjs" joined by " - ". Missing keys read as
            // empty text, so with both missing the line shows just " - ".
            txtErrorUsu.visibility = View.VISIBLE
            txtErrorUsu.text = jsonResponse.optString("ERROR") + " - " + jsonResponse.optString("mjs")

        }
    }

    /**
     * Keeps whatever list is already drawn and shows a retry note, prefixed when a list is held in
     * memory.
     */
    fun VolleyListaUsuariosFallido(error: Exception) {

        val mensaje =
            (if (arrUsuarios.size > 0) "Mostrando datos cacheados. " else "") + "Ha ocurrido un error al recibir los datos, reintentelo de nuevo."
        txtErrorUsu.visibility = View.VISIBLE
        txtErrorUsu.text = mensaje


    }


    /**
     * Binds every view field and sets the two DNI button listeners. It must run before anything
     * reads those fields.
     */
    fun InicializarVariables(rootView: View) {

        txtInfoDatos = rootView.findViewById<TextView>(R.id.TS_txtInfoDatos)
        txtUsuario = rootView.findViewById<TextView>(R.id.TS_txtPUsuario)
        txtEmail = rootView.findViewById<TextView>(R.id.TS_txtPEmail)
        txtTelefono = rootView.findViewById<TextView>(R.id.TS_txtPTelefono)
        txtNombre = rootView.findViewById<TextView>(R.id.TS_txtPNombre)

        txtApellidos = rootView.findViewById<TextView>(R.id.TS_txtPApellidos)
        txtDNI = rootView.findViewById<TextView>(R.id.TS_txtPDNI)

        txtSoporteTit = rootView.findViewById<TextView>(R.id.TS_txtTitNumSop)
        txtSoporte = rootView.findViewById<TextView>(R.id.TS_txtNumSop)

        txtFechaNac = rootView.findViewById<TextView>(R.id.TS_txtPFechaNc)
        txtMunicipio = rootView.findViewById<TextView>(R.id.TS_txtPMunicipio)
        txtPoblacion = rootView.findViewById<TextView>(R.id.TS_txtPProvincia)
        txtBonificaciones = rootView.findViewById<TextView>(R.id.TS_txtPBonificaciones)
        txtIdentificador = rootView.findViewById<TextView>(R.id.TS_txtPIdentificador)
        txtSexo = rootView.findViewById<TextView>(R.id.TS_txtPSexo)
        btnEditPass = rootView.findViewById<TextView>(R.id.TS_txtbtnCambiarPass)
        // Underlines the password link. The DNI links below copy btnEditPass's flags, which
        // already include the underline, and add it again.
        btnEditPass.paintFlags = btnEditPass.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        btnEditDatos = rootView.findViewById<ImageButton>(R.id.TS_ivBtnEditDatos)
        // The data and contact edit buttons start disabled and are enabled only by
        // HabilitarBotones after a profile request ends. The password link starts enabled.
        btnEditDatos.isEnabled = false

        btnEditContacto = rootView.findViewById<ImageButton>(R.id.TS_ivBtnEditContacto)
        btnEditContacto.isEnabled = false
        foto = rootView.findViewById<ImageView>(R.id.TS_imgPerfil)

        firma1 = rootView.findViewById<ImageView>(R.id.TS_imgFirma1)
        firma2 = rootView.findViewById<ImageView>(R.id.TS_imgFirma2)

        areaOtrosUsuarios = rootView.findViewById<LinearLayout>(R.id.TS_llCtaOTrosUsuarios)
        llUsuarios = rootView.findViewById<LinearLayout>(R.id.TS_LLUsuarios)
        txtTituloUsusarios = rootView.findViewById<TextView>(R.id.TS_txtPerfilUsusariosT)
        txtErrorUsu = rootView.findViewById<TextView>(R.id.TS_txtPerfilErrorUsuarios)
        txtEmisor = rootView.findViewById<TextView>(R.id.TS_txtPEmisor)
        llEmisor = rootView.findViewById<LinearLayout>(R.id.TS_llEmisor)
        txtNacionalidad = rootView.findViewById<TextView>(R.id.TS_txtPNacionalidad)
        llNacionalidad = rootView.findViewById<LinearLayout>(R.id.TS_llNacionalidad)
        txtValidez = rootView.findViewById<TextView>(R.id.TS_txtPvalidez)
        llValidez = rootView.findViewById<LinearLayout>(R.id.TS_llValidez)

        llDNISI = rootView.findViewById<LinearLayout>(R.id.TS_LLDNISI)
        btnDNISI = rootView.findViewById<TextView>(R.id.TS_txtDNISI)
        btnDNISI.paintFlags = btnEditPass.paintFlags or Paint.UNDERLINE_TEXT_FLAG

        llDNINO = rootView.findViewById<LinearLayout>(R.id.TS_LLDNINO)
        btnDNINO = rootView.findViewById<TextView>(R.id.TS_txtDNINO)
        btnDNINO.paintFlags = btnEditPass.paintFlags or Paint.UNDERLINE_TEXT_FLAG



        btnDNISI.setOnClickListener {


            if (!TS_Util.EstaConexionActiva()) {
                TS_Util.ProcesarError(
                    "Sin Conexión: No se pudo realizar la acción",
                    null,
                    childFragmentManager,
                    "DialogErrorLogin"
                )
                return@setOnClickListener
            }

            // Asks for confirmation before cancelling the verification. The confirm handler is
            // built on this fragment, and the cancel handler is a shared object. This dialog goes
            // through parentFragmentManager, while error dialogs use childFragmentManager.
            TS_Dialog_Confirmar(
                "Anular Verificación",
                "<b style=\"color:#FF5F15\">ADVERTENCIA:</b> Si usted anula la Verificación de este Usuario entonces <span style=\"color:#FF5F15\">perderá todos sus Títulos Personales/Bonificados</span>.<br><br>Después de anular la Verificación, usted podrá usar el mismo DNI/NIE para volver a Verificar el mismo Usuario, u otro Usuario diferente.",
                false, "Confirmar", "Cancelar",
                TS_Fragment_Perfil_ConfirmarAnularVerificacion(this),
                TS_Fragment_Perfil_CancelarAnularVerificacion
            ).show(parentFragmentManager, "ConfirmacionDialog")

        }

        btnDNINO.setOnClickListener {

            if (!TS_Util.EstaConexionActiva()) {
                TS_Util.ProcesarError(
                    "Sin Conexión: No se pudo realizar la acción",
                    null,
                    childFragmentManager,
                    "DialogErrorLogin"
                )
                return@setOnClickListener
            }


            // Same pattern for starting DNI verification: continuing hands over to the handler
            // built on this fragment.
            TS_Dialog_Confirmar(
                "Verificación con DNI",
                "La Verificación con DNI/NIE le permitirá obtener Títulos Personales/Bonificados (como por ejemplo el Bono Joven o el Bono Gratuito Infantil).<br><br>En el sistema NO puede haber 2 Usuarios diferentes Verificados con el mismo DNI/NIE. Si desea cambiar la Verificación de un Usuario a otro, antes anule la Verificación del primero.",
                false, "Continuar", "Cancelar",
                TS_Fragment_Perfil_AbrirLecturaDNIe(this),
                TS_Fragment_Perfil_CancelarVerificacionDNI
            ).show(parentFragmentManager, "ConfirmacionDialog")


        }
    }


    /**
     * Returns true when the global profile and perf hold the same codtit values in any order, so
     * [3, 1] matches [1, 3]. It returns false when they differ or when no global profile is
     * stored. Repeated codes count, so [1, 1] differs from [1].
     */
    fun TitulosModificados(perf: TS_Perfil): Boolean {
        if (TS_GlobalAplication.perfilActual == null)
            return false
        var arr1 = intArrayOf()
        var arr2 = intArrayOf()
        for (item in TS_GlobalAplication.perfilActual!!.titulos) {
            arr1 += item.codtit
        }
        for (item in perf.titulos) {
            arr2 += item.codtit
        }
        if (arr1.sortedArray().contentEquals(arr2.sortedArray())) {
            return true
        }

        return false
    }


    /**
     * Enables every button. btnEditDatos is enabled for every profile, so a click on a non-"MAN"
     * profile reaches the warning in its listener; only the 0.5 alpha marks it.
     */
    fun HabilitarBotones() {
        btnEditPass.alpha = 1.0f
        btnEditPass.isEnabled = true
        btnEditContacto.alpha = 1.0f
        btnEditContacto.isEnabled = true
        btnEditDatos.isEnabled = true

        if (perfilUsuario?.fuente == "MAN") {
            btnEditDatos.alpha = 1.0f
        } else {
            btnEditDatos.alpha = 0.5f
        }

        btnDNISI.alpha = 1.0f
        btnDNISI.isEnabled = true

        btnDNINO.isEnabled = true
        btnDNINO.alpha = 1.0f

    }

    /**
     * Dims all five buttons to 0.5 and disables them while a profile request runs.
     */
    fun DeshabilitarBotones() {


        btnEditPass.isEnabled = false
        btnEditPass.alpha = 0.5f
        btnEditDatos.isEnabled = false
        btnEditDatos.alpha = 0.5f
        btnEditContacto.isEnabled = false
        btnEditContacto.alpha = 0.5f
        btnDNISI.alpha = 0.5f
        btnDNISI.isEnabled = false

        btnDNINO.isEnabled = false
        btnDNINO.alpha = 0.5f

    }


    /**
     * Sends the "bid" instruction and passes the result to the handler objects built on this
     * fragment. This method does not check connectivity or change the buttons itself.
     */
    fun DesverificarCuenta() {

        val obj = JSONObject()
        obj.put("cla", "usu")
        obj.put("ins", "bid")

        if (isAdded && context != null) {
            TS_Util.realizarPeticionVolley(
                requireContext(),
                obj,
                TS_Fragment_Perfil_DesverificarObtenido(this),
                TS_Fragment_Perfil_DesverificarFallido(this)
            )
        }
    }


    /**
     * On success it reloads the whole profile, which redraws the screen with the new source and
     * verification block. On a server error it only shows a dialog.
     */
    fun VolleyDesverificarObtenido(response: String) {

        val jsonResponse = JSONObject(response)
        if (TS_Util.EsRespuestaOk(jsonResponse)) {
            ObtenerDatosUsuario()

        } else {

            var msg = TS_Util.ControlarDescerr(
                jsonResponse, "No se pudo realizar la acción"
            )


            TS_Util.ProcesarError(
                msg,
                null,
                childFragmentManager,
                "DialogErrorLogin"
            )


        }
    }

    /**
     * Uses the same message choice as VolleyDatosUsuarioFallido, then enables the buttons again.
     */
    fun VolleyDesverificarFallido(errorResponse: Exception) {
        if (!TS_Util.EstaConexionActiva()) {

            TS_Util.ProcesarError(
                "Sin Conexión: No se pudo realizar la acción",
                null,
                childFragmentManager,
                "DialogErrorLogin"
            )

        } else if (TS_GlobalAplication.servidorSinResponder) {

            TS_Util.ProcesarError(
                "No se pudieron obtener los datos de usuario. (Posible causa: Sin conexión con el servidor)",
                null,
                childFragmentManager,
                "DialogErrorLogin"
            )

        } else {

            TS_Util.ProcesarError(
                "Error:" + errorResponse.message,
                null,
                childFragmentManager,
                "DialogErrorLogin"
            )

        }

        HabilitarBotones()
    }


    /**
     * Does nothing when offline. If TS_Util.ObtenerTokenEnviar returns a value, queued tokens are
     * sent; otherwise a new token is requested ("cla" tok, "ins" cre) for the first title.
     */
    fun RefrescarToken() {


        if (!TS_Util.EstaConexionActiva()) {
            return
        }

        if (TS_Util.ObtenerTokenEnviar() != null) {
            if (isAdded && context != null) {
                MandarTokensMultiple(requireContext())
            }
        } else {

            // "sec" is ultimoTokenBillete's numOperacion, or 0 when that global is null.
            val tit_ = TS_Util.GetPrimerTitulo().toString()
            val sec_ =
                if (TS_GlobalAplication.ultimoTokenBillete != null) {
                    TS_GlobalAplication.ultimoTokenBillete!!.numOperacion
                } else
                    0
            if (isAdded && context != null) {
                val obj = JSONObject()
                obj.put("cla", "tok")
                obj.put("ins", "cre")
                obj.put("tit", tit_)
                obj.put("sec", sec_)

                TS_Util.realizarPeticionVolley(
                    requireContext(),
                    obj,
                    TS_Fragment_Perfil_RefrescarTokenObtenido(this),
                    TS_Fragment_Perfil_RefrescarTokenFallido(this)
                )
            }


        }
    }

    /**
     * Stores the "tkn" value through TS_Util.AlmacenarToken. A response that is not OK stores
     * nothing.
     */
    fun RespuestaGetTokenObtenida(response: String) {

        val responseStr: String = response.toString()
        val jsonResponse = JSONObject(responseStr)
        if (TS_Util.EsRespuestaOk(jsonResponse)) {


            val token = jsonResponse.getString("tkn")
            TS_Util.AlmacenarToken(token)

        }

    }

    fun RespuestaGetTokenFallida(error: Exception) {


    }


    /**
     * Sends every queued token in one request under "registros". It does nothing when offline or
     * when the queue is empty.
     */
    fun MandarTokensMultiple(context: Context) {
        if (!TS_Util.EstaConexionActiva()) {
            return
        }
        val listTokens = TS_Util.ObtenerListaTokensEnvio()
        if (listTokens.length() > 0) {
            val obj = JSONObject()
            obj.put("cla", "app")
            obj.put("ins", "bil")
            obj.put(
                "registros",
                listTokens
            )

            TS_Util.realizarPeticionVolley(
                context,
                obj,
                TS_Fragment_Perfil_MandarTokensMultipleObtenido(this),
                TS_Fragment_Perfil_MandarTokensMultipleFallido(this)
            )


        }
    }


    /**
     * After a successful batch, the server's numreg count goes to TS_Util.EliminarListaTokens and
     * MandarTokensMultiple runs again. Batches repeat until ObtenerListaTokensEnvio returns an
     * empty array, the connection drops or a response is not OK.
     */
    fun RespuestaMandarTokenMultipleObtenida(response: String) {

        val responseStr: String = response.toString()
        val jsonResponse = JSONObject(responseStr)
        if (TS_Util.EsRespuestaOk(jsonResponse)) {
            TS_Util.EliminarListaTokens(jsonResponse.getInt("numreg"))

            if (isAdded && context != null) {
                MandarTokensMultiple(requireContext())
            }
        }

    }

    fun RespuestaMandarTokenMultipleFallida(error: Exception) {


    }

}
