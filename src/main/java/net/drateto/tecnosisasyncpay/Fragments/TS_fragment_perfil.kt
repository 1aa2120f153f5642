/*
 * Shows the signed-in account's name and login and a list of the other users linked to it. That
 * list is first drawn from a copy stored in encrypted preferences under a key built from the
 * current credentials, then refreshed by a Volley request. On success the callback rebuilds the
 * list, stores it and redraws it; on failure, or when offline, a message is shown instead.
 * InicializarVariables must run first in onCreateView, because it binds the lateinit views and
 * sets administrador and id_2, which the later steps read.
 */
package net.drateto.tecnosisasyncpay.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.google.android.material.floatingactionbutton.FloatingActionButton

import net.drateto.tecnosisasyncpay.Objects.TS_PersonasAdapter
import net.drateto.tecnosisasyncpay.Objects.TS_UsuarioVinculado
import net.drateto.tecnosisasyncpay.Objects.TS_Util
import net.drateto.tecnosisasyncpay.R
import net.drateto.tecnosisasyncpay.TS_GlobalAplication
import net.drateto.tecnosissaldo.Objects.Titulos

import org.json.JSONObject

class TS_fragment_perfil : Fragment() {

    /**
     * Stays null until onCreateView reads the stored list; ObtenerListadoUsuarios and
     * VolleyListaUsuariosFallido dereference it with !!, so they rely on onCreateView having run
     * first.
     */
    var listaUsuarios:List<TS_UsuarioVinculado>?=null
    private lateinit var txtNombreUsuario:TextView
    private lateinit var txtAniadirTitulo:TextView
    private lateinit var txtErrorUsu:TextView
    private lateinit var lvUsuarios: ListView
    private lateinit var txtUsuario:TextView
    private lateinit var btnAnadirUsuario:FloatingActionButton
    private lateinit var txtAdmin:TextView
    private lateinit var areaOtrosUsuarios: LinearLayout
    /**
     * Replaced with a fresh list on each successful response, then drawn and stored.
     */
    var arrUsuarios= ArrayList<TS_UsuarioVinculado>()
    var arrTitulos= ArrayList<Titulos>()
    /**
     * Second dot-separated part of the current user's id, used to leave the current user out of
     * the server's list.
     */
    var id_2=""
    /**
     * Only ever set to true, in InicializarVariables, when TS_Util.EsAdmin accepts the current
     * user's perfil.
     */
    var administrador=false



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)



    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val rootView=inflater.inflate(R.layout.fragment_ts_perfil,container,false)

        requireActivity().setTitle(getText(R.string.TS_Cuenta))

        // Must come before the administrador check below, which reads the flag this call sets.
        InicializarVariables(rootView)

        // Non-administrators do not see the add-user button or the admin label.
        if(!administrador){
            btnAnadirUsuario.visibility=View.GONE
            txtAdmin.visibility=View.GONE
        }

        txtAniadirTitulo.setOnClickListener{
            Toast.makeText(requireActivity().applicationContext,"En desarrollo",Toast.LENGTH_SHORT).show()
        }


        txtErrorUsu.visibility=View.GONE

        btnAnadirUsuario.setOnClickListener {

            Toast.makeText(requireActivity().applicationContext,"En Desarrollo",Toast.LENGTH_SHORT).show()

        }

        // Lista de usuarios guardada localmente para la cuenta actual
        listaUsuarios=TS_Util.getList(TS_GlobalAplication.encryptedSharedPref,"arrUsuarios"+TS_GlobalAplication.credencialesLogin!!.key)

        if(listaUsuarios!!.isNotEmpty()){

            DibujarListaUsuarios(listaUsuarios as ArrayList<TS_UsuarioVinculado>)

        }else{

            areaOtrosUsuarios.visibility=View.GONE

        }

        // The refresh is requested even when a stored list was drawn, so the stored copy shows
        // until the response replaces it.
        ObtenerListadoUsuarios()



        return rootView
    }

    fun ObtenerListadoUsuarios(){

        if(TS_Util.EstaConexionActiva()) {

                // With no credentials, no request is sent and no message is shown.
                if (TS_GlobalAplication.credencialesLogin != null) {

                    val peticion = JSONObject()

                    peticion.put("cla", "usu")

                    peticion.put("ins", "lis")

                    // The callbacks are passed as function references: the raw response string
                    // goes to VolleyListaUsuariosObtenido and a failure's exception goes to
                    // VolleyListaUsuariosFallido.
                    TS_Util.realizarPeticionVolley(
                        requireActivity().applicationContext,
                        peticion,
                        ::VolleyListaUsuariosObtenido,
                        ::VolleyListaUsuariosFallido
                    )

                }

        }else{

            var msg="Mostrando datos almacenados. "

            // With nothing stored there is nothing to show, so the "showing stored data" prefix is
            // dropped and only the connect hint remains.
            if(listaUsuarios!!.size<=0){
                msg=""
            }

            msg+="Conéctese a Internet para actualizar la información."

            txtErrorUsu.visibility=View.VISIBLE
            txtErrorUsu.text=msg

        }

    }

    fun VolleyListaUsuariosObtenido(response:String){

        val objResponse=JSONObject(response.toString())

        var jsonObject:JSONObject
        if(TS_Util.EsRespuestaOk(objResponse)) {

            val ja = objResponse.getJSONArray("usu")
            arrUsuarios = ArrayList<TS_UsuarioVinculado>()


            for (i in 0 until ja.length()) {

                jsonObject = ja.getJSONObject(i)


                val usu = jsonObject.getString("usu")

                // Skips the signed-in user. For example, a current id of "a.42" gives id_2 "42",
                // so the entry whose usu is "42" is not added.
                if (id_2 != usu) {

                    val adm = jsonObject.getString("adm")

                    // This local shadows the field, so it only sets this entry's flag and leaves
                    // the fragment's administrador unchanged.
                    val administrador=(adm=="1")

                    // getInt and getString throw JSONException when a key is missing, while optInt
                    // and optString, used for codtit and indusu, fall back to defaults.
                    val perfil: Int = jsonObject.getInt("perfil")

                    // Each user gets a new titles list; reusing one would make every user share the
                    // same titles.
                    arrTitulos = ArrayList<Titulos>()
                    val jsonTitulos = jsonObject.getJSONArray("tit")
                    for (ii in 0 until jsonTitulos.length()) {
                        val tituloObj = jsonTitulos.getJSONObject(ii)
                        arrTitulos.add(
                            Titulos(
                                tituloObj.optInt("codtit", 0),
                                tituloObj.getString("tit"),
                                tituloObj.getString("nomtit")
                            )
                        )

                    }

                    arrUsuarios.add(
                        TS_UsuarioVinculado(
                            jsonObject.optString("indusu"),
                            jsonObject.getString("usu"),
                            jsonObject.getString("nom"),
                            jsonObject.getString("ape"),
                            if (administrador) 1 else 0,
                            perfil,
                            arrTitulos
                        )
                    )
                }

            }

            // Stored under the same key that onCreateView reads, so the next opening shows this
            // list before its own refresh.
            TS_Util.putList(TS_GlobalAplication.encryptedSharedPref,"arrUsuarios"+TS_GlobalAplication.credencialesLogin!!.key,arrUsuarios)

            DibujarListaUsuarios(arrUsuarios)

            areaOtrosUsuarios.visibility=View.VISIBLE

        }else{

            txtErrorUsu.visibility=View.VISIBLE
            // Shows the response's ERROR and mjs fields joined by " - ".
            txtErrorUsu.text=objResponse.optString("ERROR")+" - "+objResponse.optString("mjs")

            val coderr=objResponse.getString("coderr")

            // requireActivity throws once the fragment is detached, and the response can arrive
            // after the user has left, hence the isAdded guard.
            if(isAdded) TS_Util.ComprobarReinicioSesion(coderr,requireActivity().applicationContext,childFragmentManager,null,this)

        }

    }

    fun VolleyListaUsuariosFallido(ex:Exception){

        var msg="Mostrando datos cacheados. "

        // Same rule as when offline: the cached prefix only appears when a stored list exists.
        if(listaUsuarios!!.size<=0){
            msg=""
        }

        msg+="Ha ocurrido un error al recibir los datos, reintentelo de nuevo."

        txtErrorUsu.visibility=View.VISIBLE
        txtErrorUsu.text=msg


    }

    fun DibujarListaUsuarios(arrUsuarios:ArrayList<TS_UsuarioVinculado>){
        // Can be called from the network callback, so nothing is drawn once the fragment is
        // detached.
        if(isAdded) {

            // Each call installs a new adapter over the list it is given, replacing whatever was
            // shown before.
            lvUsuarios.adapter = TS_PersonasAdapter(
                requireActivity().applicationContext, arrUsuarios
            )

            lvUsuarios.setOnItemClickListener { parent, view, position, id ->

                Toast.makeText(
                    requireActivity().applicationContext, "En desarrollo",
                    Toast.LENGTH_SHORT
                ).show()

                val usuarios=arrUsuarios[position]

            }
        }
    }

    fun InicializarVariables(rootView: View){

        val usuario=TS_GlobalAplication.usuarioActual!!

        if(TS_Util.EsAdmin(TS_GlobalAplication.usuarioActual!!.perfil)) {

            administrador=true

        }

        // Requires the current user's id to contain at least one dot; the part after the first dot
        // is the value compared against each entry's usu.
        id_2=usuario.id.split(".")[1]

        lvUsuarios=rootView.findViewById(R.id.TS_lvPerfilUsuarios) as ListView

        txtErrorUsu=rootView.findViewById(R.id.TS_txtPerfilErrorUsuarios) as TextView

        txtAdmin=rootView.findViewById(R.id.TS_txtCtaAdmin) as TextView

        txtNombreUsuario=rootView.findViewById(R.id.TS_imgCtaNombre) as TextView

        txtAniadirTitulo=rootView.findViewById(R.id.ts_txtCuentaAniadirTitulo) as TextView

        btnAnadirUsuario=rootView.findViewById(R.id.TS_btnPerfilAñadirPersona) as FloatingActionButton

        txtUsuario=rootView.findViewById(R.id.TS_txtCtaUsuario) as TextView

        areaOtrosUsuarios=rootView.findViewById(R.id.TS_llCtaOTrosUsuarios) as LinearLayout


        txtNombreUsuario.text=usuario.nom

        // The login name is read directly from the encrypted preferences under the key "usuario".
        val usu=TS_GlobalAplication.encryptedSharedPref.getString("usuario","")

        txtUsuario.text=usu

    }


}
