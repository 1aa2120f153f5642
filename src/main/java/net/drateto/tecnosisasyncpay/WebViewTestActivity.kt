/*
 * Runs a repeated timing test of a payment flow: each cycle posts a payment-start request with an
 * amount, loads the returned payment URL in a WebView and logs how long each page load takes.
 * Start reads the interval, minimum, maximum and step from the text fields, then runs
 * runnableResume. runnableResume starts a countdown, picks the next amount through setearSaldo and
 * reposts itself every tiempoReintento ms on the shared handler. From the second cycle on,
 * EnviarLogAda first uploads the collected log, and its callback then calls RealizarPeticionServer
 * if the test is still running. pruebaDetenida decides whether page finishes are timed and whether
 * an upload leads into a new request.
 */
package net.drateto.tecnosisasyncpay

import android.graphics.Bitmap
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.text.HtmlCompat

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit

import net.drateto.tecnosisasyncpay.Objects.TS_Util

import org.apache.commons.codec.binary.Hex
import org.json.JSONException
import org.json.JSONObject

class WebViewTestActivity : AppCompatActivity() {
    /**
     * Delay between cycles in milliseconds, taken from the seconds field times 1000; it is also
     * the length of each countdown.
     */
    var tiempoReintento: Long =0
    private var url=""
    private lateinit var webView: WebView
    private lateinit var btnAbrirlog:Button
    private lateinit var btnIniciarTest:Button
    private lateinit var btnDetenerTest: Button
    private lateinit var btnNextTest: Button
    private lateinit var txtMensajesTest: TextView
    private lateinit var txtMinutosTest:TextView
    private lateinit var txtMinimoTest:TextView
    private lateinit var txtMaximoTest:TextView
    private lateinit var txtSaltoTest:TextView
    private lateinit var ventanaLog:CardView
    private lateinit var layoutLog:LinearLayout
    private lateinit var scrollLog:ScrollView
    private lateinit var switchDes:Switch
    private lateinit var repUrlAda:Button
    private lateinit var lltop:LinearLayout
    private lateinit var llbottom:LinearLayout
    /**
     * Amount range and step read from the fields on Start, all set back to 0 on Stop.
     */
    var max:Int=0
    var min:Int=0
    var incremento:Int=0
    /**
     * Amount sent as importe in the next request.
     */
    var saldo:Int=0
    var saldoPedido:Int=0
    /**
     * Time of the last measured step; each measurement subtracts it and then sets it to now, so
     * every logged time runs from the previous event.
     */
    var timemilis:Long=0
    /**
     * Running total for one cycle; RealizarPeticionServer sets it back to 0.
     */
    var totalMilis:Long=0
    /**
     * Cycle counter: setearSaldo makes it 1 on the first cycle, and Stop sets it back to 0.
     */
    var numeroReintentos=0
    /**
     * Last payment URL returned by the server; while it is empty the repeat button only shows a
     * toast.
     */
    var urlAda=""
    /**
     * Plain-text copy of the log for upload; it is cleared only after a successful upload, so text
     * from a failed upload is sent again next time.
     */
    var listaLog=""
    /**
     * Starts as true, so page finishes before Start are not timed.
     */
    var pruebaDetenida:Boolean=true
    /**
     * Assigned anew on each cycle; Stop and onDestroy check isInitialized before cancelling it.
     */
    lateinit var countdowner: CountDownTimer

    /**
     * Picks the amount for the next cycle, e.g. min=100, incremento=50, max=200 gives 100, 150,
     * 200, then 250 is over max so it wraps to 100. On the wrap it also clears the on-screen log,
     * but not listaLog.
     */
    fun setearSaldo(){
        numeroReintentos=numeroReintentos+1
        if (numeroReintentos==1){
            saldo=min
        }else{
            saldo=saldo+incremento
        }
        if (saldo>max){
            saldo=min
            layoutLog.removeAllViews()
        }
    }
    /**
     * Views must be bound before the WebView and the listeners are set up, because both use the
     * lateinit view fields. Stop and Next stay disabled until a test starts.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view_test)
        title="Test rendimiento ADA"
        inicializarControles()
        inicializarWebview()
        inicializarEventos()
        btnDetenerTest.isEnabled=false
        btnNextTest.isEnabled=false



    }

    /**
     * Removes the pending repost and the countdown so neither fires after the activity is gone.
     */
    override fun onDestroy() {
        handler.removeCallbacks(runnableResume)
        if (::countdowner.isInitialized) countdowner.cancel()
        super.onDestroy()
    }

    /**
     * Enables JavaScript and DOM storage and exposes TestJavascriptInterface to page scripts under
     * the name "Android".
     */
    fun inicializarWebview(){
        webView.settings.setJavaScriptEnabled(true)
        webView.settings.domStorageEnabled = true
        webView.addJavascriptInterface(TestJavascriptInterface(this), "Android")
        webView.webViewClient = object : WebViewClient() {
            val handler = Handler()
            // Loads every non-null navigation in this same WebView and returns true, so each
            // redirect step ends in its own onPageFinished and gets timed.
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                if (url != null) {
                    view.loadUrl(url)
                }
                return true
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)

            }

            override fun onLoadResource(view: WebView, url: String) {
                super.onLoadResource(view, url)

            }

            // While running, timefinal is now minus timemilis. For example, a response at t=1000
            // and a page finish at t=1800 logs 800 ms, adds that to totalMilis and moves timemilis
            // to 1800 for the next page.
            override fun onPageFinished(view: WebView, url: String) {
                handler.removeCallbacksAndMessages(null)
                super.onPageFinished(view, url)
                if (pruebaDetenida==false){
                    val timefinal=Calendar.getInstance().timeInMillis-timemilis
                    totalMilis=totalMilis+timefinal
                    timemilis=Calendar.getInstance().timeInMillis
                    AgregarPasosLog("<b>Finalizando: "+timefinal+"ms</b> -> "+totalMilis+"ms <br>--"+SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss''").format(timemilis)+"-- <br><br><b>Redirigiendo:</b><br>"+url,"")

                    // A finished URL containing this marker text is logged as the end of the cycle
                    // and enables Next, so the user can skip the rest of the wait.
                    if (url!!.contains("worldline-solutions")){
                        AgregarPasosLog("<b>Terminado: "+timefinal+"ms</b> -> "+totalMilis+"ms <br>--"+SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss''").format(timemilis)+"-- <br>","")
                    btnNextTest.isEnabled=true
                    }
                }else{
                    // After Stop, any later page finish stops loading and is logged as a cancelled
                    // redirect.
                    webView.stopLoading()
                    AgregarPasosLog("Redirección cancelada","")
                }

            }


        }

    }

    /**
     * Shared by the cycle repost, Stop, Next and onDestroy, which all remove runnableResume from
     * it.
     */
    val handler = Handler()
    /**
     * One test cycle, started directly by Start and Next and then reposted by itself.
     */
    var runnableResume: Runnable = object : Runnable{
        override fun run() {

            try {
                // Ticks once a second, showing the seconds left until the next repost.
                countdowner= object : CountDownTimer(tiempoReintento, 1000) {
                    override fun onTick(millisUntilFinished: Long) {

                        txtMensajesTest.text="Siguiente reintento: "+millisUntilFinished/1000
                    }

                    override fun onFinish() {

                        txtMensajesTest.text="Preparando siguiente!"

                    }

                }.start()

                setearSaldo()
                // From the second cycle on, the request is not sent from here: the upload callback
                // sends it after the previous cycle's log has been sent or has failed.
                if (numeroReintentos>1){
                    EnviarLogAda()

                }else{
                    RealizarPeticionServer()
                }

                // Reschedules itself, so cycles start every tiempoReintento ms no matter how long
                // the request or the page loads take.
                handler.postDelayed(this, tiempoReintento)
            }catch (e:Exception){

            }

        }
    }

    /**
     * Wires the log toggle, Start, Stop, Next and repeat buttons.
     */
    fun inicializarEventos(){

        btnAbrirlog.setOnClickListener {
            // The button's own text serves as the open/closed state of the log panel.
            if (btnAbrirlog.text=="Abrir Log") {
                btnAbrirlog.text = "Cerrar Log"
                ventanaLog.visibility = View.VISIBLE
            }else{
                btnAbrirlog.text = "Abrir Log"
                ventanaLog.visibility = View.GONE




            }
        }
        // Buttons are toggled first; a non-numeric or empty field makes toLong or toInt throw, and
        // the catch below shows a toast.
        btnIniciarTest.setOnClickListener {
            btnIniciarTest.isEnabled=false
            btnDetenerTest.isEnabled=true
            btnNextTest.isEnabled=false
            try {

                pruebaDetenida=false
                txtMensajesTest.text="iniciado"
                val cadenaEspera:String=txtMinutosTest.text.toString()
                val segundos:Long=cadenaEspera.toLong()
                // For example, "30" in the field gives 30000 ms.
                val milisegundos:Long= segundos*1000
                min=txtMinimoTest.text.toString().toInt()
                max=txtMaximoTest.text.toString().toInt()
                incremento=txtSaltoTest.text.toString().toInt()
                tiempoReintento=milisegundos
                AgregarPasosLog("---------------------------<br><b>Iniciando Prueba</b><br>---------------------------<br>Tiempo de reintento cada "+txtMinutosTest.text+" segundos","")
                // Runs the first cycle right away on the UI thread; that run schedules the cycles
                // after it.
                runnableResume.run()
            }catch (e:Exception){

                Toast.makeText(applicationContext,"Ha ocurrido un error al iniciar",Toast.LENGTH_LONG).show()
            }


        }
        // pruebaDetenida is set before EnviarLogAda, so the upload callback does not start a new
        // request. The counters are reset so the next Start begins again at min.
        btnDetenerTest.setOnClickListener {
            btnIniciarTest.isEnabled=true
            btnDetenerTest.isEnabled=false
            btnNextTest.isEnabled=false
            try {

                AgregarPasosLog("<b>DETENIENDO PRUEBA....</b><br>","")
                pruebaDetenida=true
                numeroReintentos=0
                saldo=0

                min=0
                max=0
                incremento=0
                if (::countdowner.isInitialized) countdowner.cancel()
                txtMensajesTest.text="detenido"
                handler.removeCallbacks(runnableResume)
                EnviarLogAda()

            }catch (e:Exception){
                if (::countdowner.isInitialized) countdowner.cancel()
                handler.removeCallbacks(runnableResume)
                txtMensajesTest.text="Error al detener"
            }
        }
        // Cancels the current countdown and pending repost, then runs a cycle now, which restarts
        // the interval from this moment.
        btnNextTest.setOnClickListener {
            btnNextTest.isEnabled=false
            AgregarPasosLog("<b>SALTO EJECUTADO</b><br>","")
            countdowner.cancel()
            handler.removeCallbacks(runnableResume)
            runnableResume.run()
        }
        // Reloads the last payment URL; its page finishes are timed from the current timemilis.
        repUrlAda.setOnClickListener {
            if (urlAda==""){
                Toast.makeText(applicationContext,"No hay aun url de ADA",Toast.LENGTH_LONG).show()
            }else{
                AgregarPasosLog("<br><b>_____________________________","")
                AgregarPasosLog("<b>Se ha pulsado la repeticion de la última url de ADA</b>","")
                AgregarPasosLog("<b>________________________________","")
                AgregarPasosLog("<u>Reemplazando url actual por :</u><br>"+urlAda,"")
                webView.loadUrl(urlAda)
            }
        }
    }

    /**
     * Binds every lateinit view; anything that touches those fields must run after this.
     */
    fun inicializarControles(){
        webView=findViewById(R.id.TS_webviewTest)
        btnAbrirlog=findViewById(R.id.TS_btnLog)
        btnIniciarTest=findViewById(R.id.TS_btnIniciar)
        btnDetenerTest=findViewById(R.id.TS_btnParar)
        btnNextTest=findViewById(R.id.TS_btnNext)
        txtMinutosTest=findViewById(R.id.TS_txtTimeTest)
        ventanaLog=findViewById(R.id.TS_ventanaLog)
        layoutLog=findViewById(R.id.TS_llLog)
        scrollLog=findViewById(R.id.TS_scLog)
        txtMensajesTest=findViewById(R.id.TS_txtTiempoSig)
        txtMinimoTest=findViewById(R.id.TS_txtMinimoTest)
        txtMaximoTest=findViewById(R.id.TS_txtMaximoTest)
        txtSaltoTest=findViewById(R.id.TS_txtIncrementoTest)
        switchDes=findViewById(R.id.TS_swDesarrollo)
        repUrlAda=findViewById(R.id.TS_btnRepUrl)
        lltop=findViewById(R.id.TS_TopLog)
        llbottom=findViewById(R.id.TS_BotomLog)
    }

    /**
     * Sets the timing base, logs the request header, sends a form POST and, on success, loads the
     * returned payment URL in the WebView.
     */
    fun RealizarPeticionServer() {


        timemilis = Calendar.getInstance().timeInMillis
        totalMilis=0
        AgregarPasosLog("---------------------------<br><b>Peticion nº "+numeroReintentos+"</b><br>---------------------------<br>","")
        AgregarPasosLog("--"+SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss''").format(timemilis)+"--","")
        AgregarPasosLog("Realizando peticion al servidor...","")
        saldoPedido=saldo

        var url="https://pago.example/api/iniciarPago"
            // The switch picks the development endpoint instead of the production one.
            if (switchDes.isChecked){
                AgregarPasosLog("LLAMANDO A URL DE <b>DESARROLLO</b>","")
                url="https://pruebas.pago.example/api/iniciarPago"
            }else{
                AgregarPasosLog("LLAMANDO A URL DE <b>PRODUCCIÓN</b>","")
            }


        val queue = TS_Util.ObtenerCola(applicationContext)
        val responseListener: Response.Listener<String> =
            object : Response.Listener<String> {
                override fun onResponse(response: String) {
                    try {

                        val calen: Calendar=Calendar.getInstance()
                        // Because totalMilis was just set to 0, after this line it equals the
                        // request's round-trip time shown in the log.
                        val timefinal=calen.timeInMillis-timemilis
                        totalMilis=totalMilis+timefinal
                        timemilis=Calendar.getInstance().timeInMillis
                        val obj=JSONObject(response)
                        val resultado:Int
                        resultado=obj.getInt("estado")

                        // Only estado 100 counts as success; any other value reads the "errores"
                        // array. A missing key makes getString or getJSONArray throw
                        // JSONException, which is handled below.
                        if (resultado==100){
                            val urlPagoAda:String=obj.getString("urlDePago")
                            val doc095:String=obj.getString("numeroDocumento095")
                            val doc909:String=obj.getString("numeroDocumento909")
                            AgregarPasosLog("¡¡Peticion Correcta!!<br>saldo a recargar (centimos):"+saldo+"<br><b>Tiempo de la peticion: "+totalMilis+"ms </b><br>"+doc095+"---"+doc909+"<br><br><u>Inicializando webview con la url:</u><br>"+urlPagoAda,"")
                            urlAda=urlPagoAda
                            webView.loadUrl(urlPagoAda)
                        }else{
                            val errores= obj.getJSONArray("errores")
                            val erroresTexto=errores.toString()
                            Toast.makeText(this@WebViewTestActivity.applicationContext,erroresTexto,Toast.LENGTH_LONG).show()
                            AgregarPasosLog(">>>>>PETICION FALLIDA<<<<<<br>"+erroresTexto+"<br>--"+SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss''").format(timemilis) ,"")
                            // Next is enabled on every failure path so the user can retry without
                            // waiting for the countdown.
                            btnNextTest.isEnabled=true

                        }

                    } catch (e: JSONException) {
                        AgregarPasosLog(">>>>>PETICION FALLIDA<<<<<<br>"+e.message+"<br>--"+SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss''").format(Calendar.getInstance().timeInMillis),"")
                        btnNextTest.isEnabled=true
                    }
                }
            }
        val responseError: Response.ErrorListener =
            object : Response.ErrorListener {
                override fun onErrorResponse(error: VolleyError) {
                    var mensaje:String
                    // Sorts the error by the class name that appears in its toString text.
                    if (error.toString().contains("com.android.volley.NoConnectionError")) {
                        mensaje = "Sin conexión a internet."

                    } else if (error.toString().contains("com.android.volley.TimeoutError")) {
                        mensaje = "Se agotó el tiempo de espera para conexión con el servidor."

                    }else{
                        // For other errors it tries the "errores" field of the server body, which
                        // optString turns into an empty string if absent; a body that is not JSON
                        // falls back to the error text.
                        val datosError = error.networkResponse?.data
                        mensaje = try {
                            if (datosError != null) JSONObject(datosError.toString(Charsets.UTF_8)).optString("errores") else error.toString() //Solo para los errores devueltos por el servidor
                        } catch (e: JSONException) {
                            error.toString()
                        }
                    }
                    AgregarPasosLog("<ul><b>Error al realizar peticion. ERROR:"+mensaje+"</b></ul><br>--"+ SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss''").format(Calendar.getInstance().timeInMillis) ,"")
                    btnNextTest.isEnabled=true
                }
            }

        // Volley calls getParams when it builds the body, so the amount and credentials are read
        // at send time.
        val postRequest: StringRequest = object : StringRequest(Method.POST, url, responseListener, responseError) {
            override fun getParams(): Map<String, String> {
                val params: MutableMap<String, String> = HashMap()
                val calendar = Calendar.getInstance()
                val date = calendar.getTime()
                val dateFormat: SimpleDateFormat = SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss'Z'"
                )
                // Current time formatted in the pattern above.
                val fechaHora = dateFormat.format(date)



                // Each !! below throws NullPointerException if the global login or user data is
                // null.
                params["importe"]=saldo.toString()
                params["usuarioToken"]= TS_GlobalAplication.credencialesLogin!!.idSesion.toString()
                params["idInstalacion"]=TS_GlobalAplication.idInstalacionApp.toString()
                params["idSesion"]= TS_GlobalAplication.credencialesLogin!!.idSesion.toString()
                params["idUsuario"]=TS_GlobalAplication.usuarioActual!!.id.toString()
                params["fechaHora"]=fechaHora!!
                params["usuario"]= TS_GlobalAplication.credencialesLogin!!.usuario
                params["clv"]=TS_GlobalAplication.credencialesLogin!!.pass
                


                return params
            }

            // Matches the form encoding Volley uses for getParams.
            override fun getBodyContentType(): String {
                return "application/x-www-form-urlencoded"
            }
        }

        // add it to the RequestQueue
        queue.add(postRequest)


    }


    /**
     * Adds one or more entries to the log: pieces separated by "·#·" each become a selectable
     * TextView rendered from HTML and are also appended to listaLog.
     */
    fun AgregarPasosLog(cadena:String,tipo:String){

        // An empty string adds no entry, but the scroll below still runs.
        if (cadena!="") {


        // The appended space makes a trailing separator leave a lone " " piece, which is skipped.
        // For example, "a·#·b·#·" adds only "a" and "b ".
        val lineas:List<String> =(cadena+" ").split("·#·")
            for (linea in lineas){
                if (linea==" ")continue
                val txtEvento= TextView(applicationContext)
                txtEvento.text= HtmlCompat.fromHtml(linea, HtmlCompat.FROM_HTML_MODE_COMPACT)
                txtEvento.setTextIsSelectable(true)

                layoutLog.addView(txtEvento)

                // Plain-text form: <br> becomes a newline and <b> tags become asterisks; other
                // tags are kept as they are.
                listaLog=listaLog+linea.replace("<br>","\n").replace("<b>","*").replace("</b>","*")+"\n"


            }


        }
        // Posted so the scroll runs after the new views have been laid out.
        layoutLog.post(Runnable { scrollLog.fullScroll(View.FOCUS_DOWN) })


        }

    /**
     * Uploads listaLog as hex-encoded UTF-8, e.g. "Hi" is sent as "4869", then chains into the
     * next request while the test is running.
     */
    fun EnviarLogAda(){
        try {

            // Sender id is the login user name, an underscore and the install id.
            val usuario=TS_GlobalAplication.credencialesLogin!!.usuario+"_"+TS_GlobalAplication.idInstalacionApp
            val datos= listaLog.encodeToByteArray()
            val txt=Hex.encodeHex(datos)


            val mQueue= TS_Util.ObtenerCola(applicationContext)
            val jsonRequest: StringRequest =
                object : StringRequest(Method.POST, TS_Util.getUrlLog(), Response.Listener { response ->
                    listaLog=""
                    Toast.makeText(applicationContext,"Log enviado",Toast.LENGTH_LONG).show()
                    // Both the success and the error callback start the request while running, so
                    // a failed upload does not skip the cycle.
                    if(!pruebaDetenida){
                        RealizarPeticionServer()
                    }

                },
                    Response.ErrorListener { error ->

                        Toast.makeText(applicationContext,"Error enviando Log,se reintentará cuando acabe el tiempo",Toast.LENGTH_LONG).show()
                        if(!pruebaDetenida){
                            RealizarPeticionServer()
                        }

                    }){
                    override fun getBodyContentType(): String {
                        return "application/json; charset=utf-8"
                    }

                    // JSON body with the program tag, the sender id and the hex text.
                    override fun getBody(): ByteArray {
                        val json = JSONObject()

                        json.put("prg", "ADA_TESTS")
                        json.put("usr", usuario)
                        json.put("txt", String(txt))
                        return json.toString().toByteArray(charset("utf-8"))
                    }
                }

            // 20 second timeout with 0 retries, so a slow upload is not sent twice.
            jsonRequest.retryPolicy = DefaultRetryPolicy(
                    TimeUnit.SECONDS.toMillis(20).toInt(),
                    0,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
            mQueue.add(jsonRequest)
        }catch (e:Exception){
            // Reached if building the request throws, for example when credencialesLogin is null;
            // no request is started for this cycle then.
            Toast.makeText(applicationContext,"Error",Toast.LENGTH_LONG).show()
        }
    }


    }
