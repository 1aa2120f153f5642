/*
 * Shows the current user's profile. onCreateView inflates the layout and binds its views. It fills
 * in the name from TS_GlobalAplication.usuarioActual, hides the admin marker for users who are not
 * administrators, and lists the user's titles through a TS_TitulosAdapter. usuarioActual must
 * already be set when this view is created, or the !! accesses throw.
 */
package net.drateto.tecnosisasyncpay.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.Fragment

import net.drateto.tecnosisasyncpay.Objects.TS_TitulosAdapter
import net.drateto.tecnosisasyncpay.Objects.TS_Util
import net.drateto.tecnosisasyncpay.R
import net.drateto.tecnosisasyncpay.TS_GlobalAplication
import net.drateto.tecnosissaldo.Objects.Titulos

class TS_fragment_verPerfil : Fragment() {

    private lateinit var btnAddTitulo: Button
    private lateinit var txtUsuario: TextView
    private lateinit var txtEsAdmin: TextView
    private lateinit var lvTitulos: ListView
    private lateinit var imgAdmin: ImageView
    private lateinit var btnEditar: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle? ): View? {

        val view = inflater.inflate(R.layout.fragment_ts_ver_perfil, container, false)
        btnAddTitulo = view.findViewById(R.id.TS_btnEUAnadirTitulo)
        txtUsuario = view.findViewById(R.id.TS_txtEUNombreUsu)
        txtEsAdmin = view.findViewById(R.id.TS_txtEUEsAdmin)
        lvTitulos = view.findViewById(R.id.TS_lvEUTitulos)
        imgAdmin = view.findViewById(R.id.imgAdmin)

        btnAddTitulo.visibility = View.GONE
        //btnEditar no se asigna en esta vista
        if (::btnEditar.isInitialized) btnEditar.visibility = View.GONE

        //Carga el nombre del usuario
        txtUsuario.text = TS_GlobalAplication.usuarioActual!!.nom

        // TS_Util.EsAdmin decides from the perfil value. For a non-admin, the admin icon and label
        // are hidden; for an admin they keep the visibility set in the layout.
        if(!TS_Util.EsAdmin(TS_GlobalAplication.usuarioActual!!.perfil)){
            imgAdmin.visibility = View.GONE
            txtEsAdmin.visibility = View.GONE
            btnAddTitulo.visibility = View.GONE
            if (::btnEditar.isInitialized) btnEditar.visibility = View.GONE

        }

        //Carga los títulos del usuario
        val adapter_titulos = TS_TitulosAdapter(this.requireActivity().applicationContext, TS_GlobalAplication.usuarioActual!!.titulos as ArrayList<Titulos>)
        // The adapter gets the application context, not the activity. The title list is cast to
        // ArrayList, so usuarioActual.titulos must be a non-null ArrayList at runtime, or the cast
        // throws.
        lvTitulos.adapter = adapter_titulos

        return view
    }

}
