/*
 * A screen for reporting an app problem: the user ticks any of six checkboxes and may add free
 * text, and pressing the send button joins them into one log text. The log is prefixed with the
 * user name and id, hex-encoded into a JSON object and handed to TS_Util.EnviarLogVolley along
 * with two callbacks. The success callback and the failure callback each open TS_MensajesActivity
 * to show the outcome. Views are looked up in onViewCreated, so the click handler relies on that
 * having run first.
 */
package net.drateto.tecnosisasyncpay.Fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import net.drateto.tecnosisasyncpay.Objects.TS_Util
import net.drateto.tecnosisasyncpay.R
import net.drateto.tecnosisasyncpay.TS_GlobalAplication
import net.drateto.tecnosisasyncpay.TS_MensajesActivity

import org.apache.commons.codec.binary.Hex
import org.json.JSONObject

class TS_FragmentReportarError :Fragment()
{
    private lateinit var btnEnviar:Button

    /**
     * These lateinit fields are assigned only in InicializarVariables, and reading them earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var chk1:CheckBox
    private lateinit var chk2:CheckBox
    private lateinit var chk3:CheckBox
    private lateinit var chk4:CheckBox
    private lateinit var chk5:CheckBox
    private lateinit var chk6:CheckBox
    private lateinit var txtOtros:TextView

    override fun onCreate(savedInstanceState : Bundle?)
    {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater,container: ViewGroup?,savedInstanceState: Bundle?):View?
    {
        return inflater.inflate(R.layout.ts_fragment_reportar_error, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        // The server-error text view is added to this layout every time, but it is only shown
        // while TS_GlobalAplication.servidorSinResponder is set.
        TS_Util.AgregarTxtViewErrorServidor(requireContext(),requireView().findViewById(R.id.TS_CLReportar))
        if(TS_GlobalAplication.servidorSinResponder)
        {
            TS_Util.MostrarErrorServidor()
        }
        requireActivity().setTitle(getText(R.string.TS_ReportarError))
        InicializarVariables(view)
    }

    fun InicializarVariables(rootView: View)
    {
        btnEnviar=rootView.findViewById(R.id.TS_btnREEnviar)
        chk1=rootView.findViewById(R.id.TS_chkRE1)
        chk2=rootView.findViewById(R.id.TS_chkRE2)
        chk3=rootView.findViewById(R.id.TS_chkRE3)
        chk4=rootView.findViewById(R.id.TS_chkRE4)
        chk5=rootView.findViewById(R.id.TS_chkRE5)
        chk6=rootView.findViewById(R.id.TS_chkRE6)
        txtOtros=rootView.findViewById(R.id.TS_txtREOtro)

        btnEnviar.setOnClickListener(){
            // The limit is checked on the trimmed text, so 1000 characters pass and 1001 show the
            // limit toast without sending.
            if(txtOtros.text.toString().trim().length <1001)
            {
               // Each checked box appends its label as "-label | ", so checking boxes labelled A
               // and C gives "-A | -C | ".
               var log = ""
               if(chk1.isChecked)
               {
                   log += "-"+chk1.text + " | "
               }
                if(chk2.isChecked)
                {
                    log += "-" + chk2.text + " | "
                }
                if(chk3.isChecked)
                {
                    log += "-" +chk3.text + " | "
                }
                if(chk4.isChecked)
                {
                    log += "-" + chk4.text + " | "
                }
                if(chk5.isChecked)
                {
                    log += "-" +chk5.text+ " | "
                }
                if(chk6.isChecked)
                {
                    log += "-" + chk6.text + " | "
                }
                if(txtOtros.text.toString().trim()!="")
                {
                    log += "\n-Más información/Otras Incidencias:\n"+txtOtros.text+ " | "
                }

                // The log is empty only when no box is checked and the text is blank, and then
                // nothing is sent.
                if(log!="")
                {
                    // The name stays empty without login credentials, but the !! on usuarioActual
                    // throws if no current user is set.
                    var TS_NombreUsrEnviaInfo="";
                    if(TS_GlobalAplication.credencialesLogin!= null)
                    {
                        TS_NombreUsrEnviaInfo=TS_GlobalAplication.credencialesLogin!!.usuario!!
                    }
                    // This prepends a "#####name|id#####" header line, for example
                    // "#####u1|7#####\n-A | ". The UTF-8 encode and decode round trip gives back
                    // the same string.
                    log=String(("#####"+TS_NombreUsrEnviaInfo+"|"+TS_GlobalAplication.usuarioActual!!.id+"#####\n"+log).toByteArray(Charsets.UTF_8), Charsets.UTF_8)
                    // El texto se envía codificado en hexadecimal
                    var bt=Hex.encodeHex(log.encodeToByteArray())
                    // The field "txt" carries two lowercase hex characters per UTF-8 byte, so "-"
                    // becomes "2d". "usr" repeats the plain user name.
                    var json = JSONObject()
                    json.put("prg","IncidenciasAPP")
                    json.put("usr","$TS_NombreUsrEnviaInfo")
                    json.put("txt",String(bt ))

                    // The two functions are passed as references: one receives the response text,
                    // the other receives the exception.
                    TS_Util.EnviarLogVolley(
                        requireContext(), json,
                        ::EnviarLogReporteObtenido,::EnviarLogReporteFallido,false)
                }
                else
                {
                    Toast.makeText(requireActivity().applicationContext, "Seleccione alguna opción o escriba su incidencia.",Toast.LENGTH_SHORT).show()
                }

            }//FIN SI
            else
            {
                Toast.makeText(requireActivity().applicationContext, "Se ha excedido el límite de 1000 caracteres",Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun  EnviarLogReporteObtenido(json: String)
    {
        // The response text must parse as JSON, or this constructor throws JSONException.
        // TS_Util.EsRespuestaOk picks which message is shown.
        val jObject = JSONObject(json.toString())
        if(TS_Util.EsRespuestaOk(jObject))
        {
            var tsMensaje = Intent(requireActivity().applicationContext, TS_MensajesActivity::class.java)
            tsMensaje.putExtra("titulo", "Mensaje")
            tsMensaje.putExtra("mensaje", "Se ha enviado su incidencia correctamente. \nGracias por su colaboración")
            startActivity(tsMensaje)
        }
        else
        {
            var tsMensaje = Intent(requireActivity().applicationContext, TS_MensajesActivity::class.java)
            tsMensaje.putExtra("titulo", "Error")
            // getInt throws if the error response has no numeric "coderr".
            tsMensaje.putExtra("mensaje", "Error al enviar su incidencia: \n"+"CodError:"+jObject.getInt("coderr").toString())
            startActivity(tsMensaje)
        }
    }

    /**
     * Network or request failures arrive here instead of the response handler, with the error's
     * message.
     */
    fun EnviarLogReporteFallido(ex:Exception)
    {
        // requireActivity throws IllegalStateException if the fragment is no longer attached when
        // this callback runs. The same holds in the response handler.
        var tsMensaje:Intent = Intent(requireActivity().applicationContext, TS_MensajesActivity::class.java);
            tsMensaje.putExtra("titulo", "Mensaje")
            ex.printStackTrace()
            // A null exception message is replaced with an empty string, so only the fixed prefix
            // is shown.
            tsMensaje.putExtra("mensaje", "Error al enviar su incidencia: \n${ex.message ?: ""}")
            startActivity(tsMensaje)
    }

}
