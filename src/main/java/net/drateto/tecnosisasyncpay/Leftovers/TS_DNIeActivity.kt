package net.drateto.tecnosisasyncpay.Leftovers

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

import com.gemalto.jp2.JP2Decoder
import com.google.android.material.textfield.TextInputLayout

import de.tsenger.androsmex.mrtd.DG11
import de.tsenger.androsmex.mrtd.DG13
import de.tsenger.androsmex.mrtd.DG1_Dnie

import es.gob.torlelor.dniedroid.help.Loader
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import net.drateto.tecnosisasyncpay.Objects.BarUtils
import net.drateto.tecnosisasyncpay.Objects.TS_Util
import net.drateto.tecnosisasyncpay.R
import net.drateto.tecnosisasyncpay.TS_BaseActivity
import net.drateto.tecnosisasyncpay.TS_GlobalAplication

//Esta es la actividad que lee los datos del DNIe
class TS_DNIeActivity : TS_BaseActivity() , NfcAdapter.ReaderCallback{

    //Adaptador NFC usado en modo lector (null hasta que se acepta el CAN en un dispositivo con NFC)
    var nfcAdapter : NfcAdapter? = null

    //Objetos de las variables de escaneo
    lateinit var fotoByte : ByteArray
    lateinit var firmaByte : ByteArray
    lateinit var grupo1 : DG1_Dnie
    lateinit var grupo13 : DG13
    lateinit var grupo11 : DG11

    //Variables que almacenan el HTML de los datos del DG1, DG11 y DG13
    var htmlG1=""
    var htmlG11=""
    var htmlG13=""

    //Variables para medir los milisegundos que se tarda en obtener cada DG
    var milisInit=0L
    var milisG1=0L
    var milisG2=0L
    var milisG7=0L
    var milisG11=0L
    var milisG13=0L


    //Datos
    var cans =""
    lateinit var cansArray: Array<String>

    //Botones y demás objetos de la clase
    lateinit var btnCancelar:Button
    lateinit var btnCancelar2:Button
    lateinit var btnAceptar:Button
    lateinit var btncancelar: Button
    lateinit var btnguardar: Button
    lateinit var txtBytesFoto:TextView
    lateinit var txtBytesFirma:TextView
    lateinit var txtEstadoLectura:TextView
    lateinit var txtFoto: ImageView
    lateinit var txtFirma: ImageView
    lateinit var llDniCan:LinearLayout
    lateinit var llDniLeer:LinearLayout
    lateinit var llDniDatos:LinearLayout
    lateinit var wvG1: WebView
    lateinit var wvG11: WebView
    lateinit var wvG13: WebView
    lateinit var txtMilisInit:TextView
    lateinit var txtG1:TextView
    lateinit var txtG2:TextView
    lateinit var txtG7:TextView
    lateinit var txtG11:TextView
    lateinit var txtG13:TextView
    lateinit var txtTotal:TextView

    lateinit var tlCAn: TextInputLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_ts_dialog_pedircan)

        //Ajusta el color de la barra de estado
        BarUtils.AjustarStatusBar(this,getColor(R.color.TS_CTdarkgreen),findViewById(R.id.TS_scCan))

        //obtiene del layout principal los distintos layouts que exiten
        llDniCan = findViewById(R.id.TS_llDNIeRellenar)
        llDniLeer = findViewById(R.id.TS_llDNIeLectura)
        llDniDatos = findViewById(R.id.TS_llDNIeDatos)

        //Crea las shrpreferences cifradas donde se guardan el CAN y los datos de la última lectura
        val masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
        TS_GlobalAplication.encryShPrefDNI = EncryptedSharedPreferences.create("ShrPrefTcnssDNI",masterKeyAlias,
            applicationContext,EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM)



        //obtiene todo lo que contiene la vista del llCan, y además le asigna las funciones a los botones
        CargarDatosLLCan()
        //obtiene todo lo que contiene la vista del llDatosLeer, y además le asigna las funciones a los botones
        CargarDatosLLLectura()
        //Obtiene todas las vistas dentro del layout de los datos del DNIe y los rellena al final del todo en la función DibujarDatosDNIe
        CargarDatosLLDatos()

        // The callback cancels the read, disables itself and then dispatches the back press again,
        // so that the default handling runs instead of this callback being called a second time.
        onBackPressedDispatcher.addCallback(this,object :OnBackPressedCallback(true){
            override fun handleOnBackPressed() {
                BackPressed()
                isEnabled=false
                onBackPressedDispatcher.onBackPressed()
            }
        })
    }

    //Obtiene todas las vistas dentro del layout donde se encuentran los botones y el CAN para leer el DNIe, además
    //dibuja el último dni escaneado en caso de  que exista en los ShrPref
    fun CargarDatosLLCan(){
        //Obtiene el layout para el último dni cargado
        val llEncabezado = findViewById<LinearLayout>(R.id.TS_llUltObtencion)

        //obtiene los datos de los campos y los botones
        tlCAn = findViewById(R.id.TS_TLtxtCAN)
        btnCancelar = findViewById(R.id.TS_btnAUCancelar)
        btnAceptar = findViewById(R.id.TS_btnAUNuevoRegistro)

        //Botones
        btnAceptar.setOnClickListener {
            //Si hay Nfc disponible
            if( TS_Util.checkNFC(this,supportFragmentManager)){
                //Obtiene el texto del CAN que se tiene
                val cansPre = tlCAn.editText!!.text.toString().trim()
                if(cansPre!=""){
                    //guarda el CAN en los ShrPref
                    TS_GlobalAplication.encryShPrefDNI!!.edit().putString("CAN", cansPre).commit()


                    //cierra el teclado, si ha quedado abierto
                    tlCAn.editText!!.hideKeyboard()
                    (getSystemService((Context.INPUT_METHOD_SERVICE)) as InputMethodManager).hideSoftInputFromWindow((View(this)).windowToken, 0);
                    llDniCan.visibility = View.GONE
                    llDniLeer.visibility = View.VISIBLE
                    this.EnableReaderMode(this)
                }else{
                    Toast.makeText(this, "Introduzca número CAN para continuar",Toast.LENGTH_LONG).show()
                }
            }
        }
        btnCancelar.setOnClickListener {
            CancelarLectura()
        }

        llDniCan.requestFocus()

        //Obtengo el último dato cargado de los shrpref
        val lastData = TS_GlobalAplication.encryShPrefDNI!!
        // The CAN from the last session is filled in again, so a repeat read of the same card
        // needs no typing.
        tlCAn.editText!!.setText(lastData.getString("CAN",""))

        //Si hay datos guardados dibuja los en el layout, En caso contrario se sale del metodo
        if (lastData.getString("dni","")!=""){
            //Establece visible el layout de los datos, obtiene todas las vistas que estan, y las rellena
            llEncabezado.visibility= View.VISIBLE
            val nom = findViewById<TextView>(R.id.TS_DnieUltNom)
            val ape = findViewById<TextView>(R.id.TS_DnieUltApellido)
            val sex = findViewById<TextView>(R.id.TS_DnieUltSexo)
            val fecha = findViewById<TextView>(R.id.TS_DnieUltFechaNac)
            val edad = findViewById<TextView>(R.id.TS_DnieUltEdad)
            val dni = findViewById<TextView>(R.id.TS_DnieUltDni)
            val foto = findViewById<ImageView>(R.id.TS_DnieUltFoto)
            val title = findViewById<TextView>(R.id.TS_DnieUltTitulo)
            //Dependiendo si es un DNI o Pasaporte cambia el mensaje
            if(lastData.getString("DocType","")=="P"){
                title.text= "Última Lectura (Pasaporte)"
            }else{
                title.text= "Última Lectura (DNI)"
            }
            dni.text = lastData.getString("dni","")
            nom.text = lastData.getString("nom","")
            ape.text = lastData.getString("ape","")
            sex.text = lastData.getString("sex","")
            fecha.text = lastData.getString("fecha","")
            edad.text = lastData.getString("edad","")
            val fotoInput = lastData.getString("foto","")
            //En caso de que haya foto, crea el bitmap y se lo asigna
            if (fotoInput!=""){
                val decode = Base64.decode(fotoInput,Base64.DEFAULT)
                val codec = JP2Decoder(decode)
                foto.setImageBitmap(codec.decode())
            }
        }

    }

    //Activa el modo lector y pide que se acerque el DNI al NFC
    fun CargarDatosLLLectura(){
        txtEstadoLectura = findViewById(R.id.TS_MensajeLeerDNIe)
        // Reader mode is switched on by Aceptar, once checkNFC has found the adapter and the CAN
        // is filled in.
        txtEstadoLectura.text= "Aproxime el DNI al dispositivo"
        //Este boton cancela todo el proceso del NFC, y devuelve el intent.
        btnCancelar2 = findViewById(R.id.TS_btnAUtCancelar)
        btnCancelar2.setOnClickListener{CancelarLectura()}
    }

    //Activa el modo lector del nfcAdapter
    fun EnableReaderMode(activity: Activity): NfcAdapter? {
        nfcAdapter = NfcAdapter.getDefaultAdapter(activity)
        //Retardo de la comprobación de presencia de la tarjeta
        val options  = Bundle()
        // The card is polled for presence every 1000 ms rather than at the system default
        // interval.
        options.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 1000)
        nfcAdapter?.enableReaderMode(
            activity,
            activity as NfcAdapter.ReaderCallback, NfcAdapter.FLAG_READER_NFC_A or
                    NfcAdapter.FLAG_READER_NFC_B or
                    NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
            options)
        return nfcAdapter
    }

    //Esta función se ejecuta cuando se pone el movil encima del DNIe
    override fun onTagDiscovered(tag: Tag?) {
        val can=tlCAn.editText!!.text.toString()
        try {
            updateInfo("Iniciando...")
            milisInit = System.currentTimeMillis()

            var mrtd:MrtdCard

            // Obtener información DNI/Pasaporte a través de un cifrado de canal con el CAN
            try {
                // The CAN typed by the user is the key for the secure channel; any failure here,
                // wrong CAN included, is reported as a single channel error and nothing else is
                // read.
                mrtd = Loader.init(can, tag).mrtdCardInfo
            } catch (e: Exception) {
                throw Exception("Error al establecer canal seguro.")
            }

            // milisInit becomes the duration of channel setup. The same pattern turns every
            // milisG* field from a start time into an elapsed time.
            milisInit = System.currentTimeMillis() - milisInit


            updateInfo("Obteniendo Foto...")
            try {
                milisG2 = System.currentTimeMillis()
                val dataGroup2 = mrtd.dataGroup2
                milisG2 = System.currentTimeMillis() - milisG2
                // The timing covers only the data group read, not the extraction of the image
                // bytes.
                fotoByte = dataGroup2.imageBytes
            } catch (e: Exception) {
                fotoByte = ByteArray(0)
                milisG2 = System.currentTimeMillis() - milisG2
                updateInfo("Error Obteniendo foto: ${e.message}")
                throw Exception("Error al obtener foto")
            }

            updateInfo("Obteniendo Firma...")
            try {
                milisG7 = System.currentTimeMillis()
                val dataGroup7 = mrtd.dataGroup7
                milisG7 = System.currentTimeMillis() - milisG7
                firmaByte = dataGroup7.imageBytes
            } catch (e: Exception) {
                firmaByte = ByteArray(0)
                updateInfo("Error Obteniendo Firma: ${e.message}")
                milisG7 = System.currentTimeMillis() - milisG7
                throw Exception("Error al obtener firma")
            }


            updateInfo("Obteniendo datos G1...")
            try {
                milisG1 = System.currentTimeMillis()
                val grupo = mrtd.dataGroup1
                milisG1 = System.currentTimeMillis() - milisG1
                AlmacenarDatosG1(grupo)

            } catch (e: Exception) {
                updateInfo("Error Obteniendo datos G1")
                // The error text is kept in htmlG1 like valid data, but because the step throws,
                // the data screen is not drawn.
                htmlG1 = "<p><b>Datos G1</b></p>" + "Error Obtener G1: <br><br>" + e.message
                milisG1 = System.currentTimeMillis() - milisG1
                throw Exception("Error al obtener datos G1")
            }


            updateInfo("Obteniendo datos G13...")
            try {
                milisG13 = System.currentTimeMillis()
                val grupo = mrtd.dataGroup13
                milisG13 = System.currentTimeMillis() - milisG13
                AlmacenarDatosG13(grupo)
            } catch (e: Exception) {
                updateInfo("Error Obteniendo datos G13: ${e.message}")
                htmlG13 = "<p><b>Datos G13</b></p>" + "Error Obtener G13: <br>" +e.message
                milisG13 = System.currentTimeMillis() - milisG13
                // Only a passport may continue without G13. For any other document the failure
                // ends the read. grupo1 is set by the G1 step above, which is why G1 must be read
                // before G13.
                if (grupo1.docType != "P")throw Exception("Error al obtener datos G13");
            }

            updateInfo("Obteniendo datos G11...")
            try {
                milisG11 = System.currentTimeMillis()
                val grupo = mrtd.dataGroup11
                milisG11 = System.currentTimeMillis() - milisG11
                AlmacenarDatosG11(grupo)
            } catch (e: Exception) {
                updateInfo("Error Obteniendo datos G11: ${e.message}")
                htmlG11 = "<p><b>Datos G11</b></p>" + "Error Obtener G11: <br><br>" + e.message
                milisG11 = System.currentTimeMillis() - milisG11
                throw Exception("Error al obtener datos G11")
            }
            updateInfo("Terminado")
            DibujarDatosDNIe()

        } catch (e: Exception) {
            e.message?.let { updateInfo(it) }
        }
    }

    //LOS DATOS DE LOS G1,11,13 SE GUARDAN EN VARIABLES PORQUE HAN DE SER CARGADOS AL GUARDAR EL INTENT Y DESTRUIR ESTA ACTIVIDAD
    //ASI QUE TAMBIÉN EL HTML SE RELLENA EN EL MOMENTO Y SE GUARDA EN UNA VARIABLE HTML
    private fun AlmacenarDatosG1(grupo: DG1_Dnie) {
        grupo1=grupo
        var tipoDoc = ""

        // Mapeo de tipo de documento a descripción
        when (grupo.docType) {
            "ID" -> tipoDoc = "DNI/NIE"
            "P" -> tipoDoc = "Pasaporte"
            else -> tipoDoc = grupo.docType
        }

        // Construcción del HTML
        htmlG1 = "<p><b>Datos G1</b></p>"
        htmlG1 += "<table><tr><td>Nombre</td><td>${grupo.name}</td></tr>"
        htmlG1 += "<tr><td>Apellidos</td><td>${grupo.surname}</td></tr>"
        htmlG1 += "<tr><td>Sexo</td><td>${ObtenerSexo(grupo.sex)}</td></tr>"
        htmlG1 += "<tr><td>Fecha Nac.</td><td>${FechaTraducida(grupo.dateOfBirth, true)} - ${ObtenerEdad(FechaTraducida(grupo.dateOfBirth, true))} años</td></tr>"
        htmlG1 += "<tr><td>Fecha Cad.</td><td>${FechaTraducida(grupo.dateOfExpiry)}</td></tr>"
        htmlG1 += "<tr><td>Num Sop.</td><td>${grupo.docNumber}</td></tr>"
        htmlG1 += "<tr><td>Tipo Doc.</td><td>${tipoDoc}</td></tr>"
        htmlG1 += "<tr><td>Emisor</td><td>${grupo.issuer}</td></tr>"
        htmlG1 += "<tr><td>Nacionalidad</td><td>${grupo.nationality}</td></tr>"
        htmlG1 += "<tr><td>Opt Data</td><td>${grupo.optData}</td></tr>"
        htmlG1 += "</table>"
    }

    private fun AlmacenarDatosG13(grupo: DG13) {
        grupo13=grupo
        // Construcción del HTML
        htmlG13 = "<p><b>Datos G13</b></p>"
        htmlG13 += "<table><tr><td>Nombre</td><td>${grupo.name}</td></tr>"
        htmlG13 += "<tr><td>Apellido1</td><td>${grupo.surName1}</td></tr>"
        htmlG13 += "<tr><td>Apellido2</td><td>${grupo.surName2}</td></tr>"
        htmlG13 += "<tr><td>Sexo</td><td>${ObtenerSexo(grupo.sex)}</td></tr>"
        htmlG13 += "<tr><td>Dirección</td><td>${grupo.actualAddress}</td></tr>"
        htmlG13 += "<tr><td>Provincia</td><td>${grupo.actualProvince}</td></tr>"
        htmlG13 += "<tr><td>Población</td><td>${grupo.actualPopulation}</td></tr>"
        htmlG13 += "<tr><td>Prov.Nac.</td><td>${grupo.birthProvince}</td></tr>"
        htmlG13 += "<tr><td>Pob. Nac.</td><td>${grupo.birthPopulation}</td></tr>"
        htmlG13 += "<tr><td>Padre</td><td>${grupo.fatherName}</td></tr>"
        htmlG13 += "<tr><td>Madre</td><td>${grupo.motherName}</td></tr>"
        htmlG13 += "<tr><td>Num Pers.</td><td>${grupo.personalNumber}</td></tr>"
        htmlG13 += "</table>"
    }

    private fun AlmacenarDatosG11(grupo: DG11) {
        grupo11=grupo
        // Construcción del HTML
        htmlG11 = "<p><b>Datos G11</b></p>"
        htmlG11 += "<table><tr><td>Nombre</td><td>${grupo.name}</td></tr>"
        // The "<" filler of the MRZ-style fields is replaced with "->" so the WebView does not
        // read it as the start of a tag.
        htmlG11 += "<tr><td>Dirección</td><td>${grupo.getAddress(0).replace("<", "->")}</td></tr>"
        htmlG11 += "<tr><td>Fecha Nac.</td><td>${fechaG11(grupo.dateOfBirthBytes)} - ${ObtenerEdad(fechaG11(grupo.dateOfBirthBytes))} años</td></tr>"
        htmlG11 += "<tr><td>Lugar Nac.</td><td>${grupo.birthPlace.replace("<", "->")}</td></tr>"
        htmlG11 += "<tr><td>Custody</td><td>${grupo.custodyInfo}</td></tr>"
        htmlG11 += "<tr><td>ICAO</td><td>${grupo.icaoName}</td></tr>"
        htmlG11 += "<tr><td>Otra Info</td><td>${grupo.otherInfo}</td></tr>"
        htmlG11 += "<tr><td>Num Per.</td><td>${grupo.personalNumber}</td></tr>"
        htmlG11 += "<tr><td>Teléfono</td><td>${grupo.phone}</td></tr>"
        htmlG11 += "<tr><td>Profesion</td><td>${grupo.profession}</td></tr>"
        htmlG11 += "<tr><td>Titulo</td><td>${grupo.title}</td></tr>"
        htmlG11 += "<tr><td>Resumen</td><td>${grupo.summary}</td></tr>"
        htmlG11 += "</table>"
    }

    private fun fechaG11(fecha: ByteArray?): String {
        if (fecha == null) return ""
        //pasa cada byte de la fecha (que es un byte array) a hexadecimal con dos cifras y forma dd/mm/aaaa
        val dia = Integer.toString(fecha[3].toUByte().toInt(), 16).padStart(2,'0')
        val mes = Integer.toString(fecha[2].toUByte().toInt(), 16).padStart(2, '0')
        val anyo = (Integer.toString(fecha[0].toUByte().toInt(), 16).padStart(2,'0')
                + Integer.toString(fecha[1].toUByte().toInt(), 16).padStart(2,'0'))
        return "$dia/$mes/$anyo"
    }

    private fun FechaTraducida(fecha: String, nacimiento: Boolean = false): String {
        //Da el formato que vino en el DNIe a la fecha; la de nacimiento cae en los últimos 100 años
        val formato = SimpleDateFormat("yyMMdd", Locale.ENGLISH)
        if (nacimiento) formato.set2DigitYearStart(Calendar.getInstance().apply { add(Calendar.YEAR, -100) }.time)
        val gubuGrupo = formato.parse(fecha)

        //Da el formato que se va a sacar
        val locale = SimpleDateFormat("dd/MM/yyyy").format(gubuGrupo)
        return locale
    }

    /**
     * Takes a "dd/MM/yyyy" string and returns whole years. An empty string gives 0, so a missing
     * G11 date still renders. Example: with today at 15/06/2024 and a birth date of 20/06/1990,
     * the months match and 15 comes before 20, so the result is 34 - 1 = 33; on 20/06/2024 it is 34.
     */
    fun ObtenerEdad(fecha: String): Int {
        if (fecha!="") {
            val today: Calendar = Calendar.getInstance()
            val year1: Int = today.get(Calendar.YEAR)
            val month1: Int = today.get(Calendar.MONTH)+1
            val day1: Int = today.get(Calendar.DAY_OF_MONTH)
            //Separo la fecha en día, mes y año
            val date = fecha.split("/")
            val year2=date[2].toInt()
            val month2=date[1].toInt()
            val day2=date[0].toInt()
            val diffYear= year1 - year2
            return when {
                month1 > month2 -> {
                    diffYear
                }
                month1 == month2 -> {
                    if (day1 >= day2) {
                        diffYear
                    } else {
                        diffYear - 1
                    }
                }
                else -> {
                    diffYear - 1
                }
            }
        }else{
            return 0
        }
    }

    private fun ObtenerSexo(sexo: String?): String {
        return sexo.toString()
    }

    /**
     * Safe to call from the NFC thread. The text is posted to the UI thread.
     */
    private fun updateInfo(info: String) {
        this.runOnUiThread {
            txtEstadoLectura.text=info
        }
    }



    fun CargarDatosLLDatos(){
        btncancelar=findViewById(R.id.TS_btnDatosCancelarDNIE)
        btnguardar = findViewById(R.id.TS_btnDatosAceptarDNIE)
        txtFirma=findViewById(R.id.txtFirma)
        txtFoto=findViewById(R.id.txtFoto)
        txtBytesFoto=findViewById(R.id.txtBytesFoto)
        txtBytesFirma=findViewById(R.id.txtBytesFirma)
        txtMilisInit=findViewById(R.id.txtMilisInit)
        txtG1=findViewById(R.id.txtMilisG1)
        txtG2=findViewById(R.id.txtMilisG2)
        txtG7=findViewById(R.id.txtMilisG7)
        txtG11=findViewById(R.id.txtMilisG11)
        txtG13=findViewById(R.id.txtMilisG13)
        txtTotal=findViewById(R.id.txtTotalMilis)

        wvG1= findViewById(R.id.wvG1)
        wvG11= findViewById(R.id.wvG11)
        wvG13= findViewById(R.id.wvG13)

        //Cancelar la lectura del DNI y se cierra la activity, perdiendose todos los datos leídos
        btncancelar.setOnClickListener{CancelarLectura()}
        btnguardar.setOnClickListener{
            // Reader mode is turned off before finishing so that the adapter no longer calls back
            // into this activity.
            nfcAdapter?.disableReaderMode(this)
            val intent = Intent()
            intent.putExtra("DNIEscaneado",true)
            // A passport that failed G13 never sets grupo13, so the names fall back to the MRZ
            // values in G1.
            if (this::grupo13.isInitialized) {
                intent.putExtra("Nombre", grupo13.name)
                intent.putExtra(
                    "Apellidos",
                    grupo13.surName1 + " / " + grupo13.surName2
                )
            } else {
                intent.putExtra("Nombre", grupo1.name)
                intent.putExtra("Apellidos", grupo1.surname)
            }
            // For a passport the document number is the identifier. For any other document the
            // identifier sent back is the optional data field of G1.
            if (grupo1.docType=="P") {//PASAPORTE
                intent.putExtra("DNI", grupo1.docNumber)
            } else {
                intent.putExtra("DNI",grupo1.optData)
            }
            intent.putExtra("FechaNac",grupo1.dateOfBirth)
            intent.putExtra("Sexo",ObtenerSexo(grupo1.sex))


            //Obtengo los datos a guardar en los ShrPreferences
            val edad = ObtenerEdad(FechaTraducida(grupo1.dateOfBirth, true))

            //Guardando los datos en las shrpreferences cifradas
            val lastData = TS_GlobalAplication.encryShPrefDNI!!.edit()
            lastData.putString("dni",intent.getStringExtra("DNI"))
            lastData.putString("nom",intent.getStringExtra("Nombre"))
            lastData.putString("ape",intent.getStringExtra("Apellidos"))
            lastData.putString("sex",intent.getStringExtra("Sexo"))
            // The saved date is converted to dd/MM/yyyy here, but the result intent keeps the raw
            // yyMMdd value.
            lastData.putString("fecha",FechaTraducida(intent.getStringExtra("FechaNac")!!, true))
            lastData.putString("edad","$edad años")
            // The photo is kept as Base64 JPEG2000 bytes. CargarDatosLLCan decodes it back with
            // JP2Decoder to show the last reading.
            lastData.putString("foto",Base64.encodeToString(fotoByte, Base64.DEFAULT))
            lastData.putString("DocType",grupo1.docType)
            lastData.commit()

            // Cancel also returns RESULT_OK. The caller tells the two outcomes apart by the
            // boolean "DNIEscaneado".
            setResult(Activity.RESULT_OK,intent)
            finish()
        }
    }

    fun DibujarDatosDNIe(){
        this.runOnUiThread {
            llDniLeer.visibility = View.GONE
            llDniDatos.visibility = View.VISIBLE

            // The photo and the signature both arrive as JPEG2000 and must be decoded with
            // JP2Decoder. BitmapFactory is not used.
            var codec = JP2Decoder(fotoByte)
            val res =codec.decode()
            txtFoto.setImageBitmap(res)

            codec = JP2Decoder(firmaByte)
            txtFirma.setImageBitmap(codec.decode())

            txtBytesFoto.text="${fotoByte.size} Bytes"
            txtBytesFirma.text="${firmaByte.size} Bytes"
            txtMilisInit.text="$milisInit ms"
            txtG1.text="$milisG1 ms"
            txtG2.text="$milisG2 ms"
            txtG7.text="$milisG7 ms"
            txtG11.text="$milisG11 ms"
            txtG13.text="$milisG13 ms"
            // The total is the sum of the channel setup time and the data group read times shown
            // above.
            txtTotal.text="${milisInit+milisG1+milisG2+milisG7+milisG11+milisG13} ms"
            // A null base URL with inline HTML is used because the tables are built from the card
            // fields and need no external resources.
            wvG1.loadDataWithBaseURL(null, htmlG1, "text/html", "utf-8", null)
            wvG11.loadDataWithBaseURL(null, htmlG11, "text/html", "utf-8", null)
            wvG13.loadDataWithBaseURL(null, htmlG13, "text/html", "utf-8", null)
        }
    }

    /**
     * Clears focus before hiding the keyboard so that the field does not ask for it again.
     */
    fun EditText.hideKeyboard () {
        this.clearFocus()
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(this.windowToken, 0);
    }

    fun BackPressed(){
        CancelarLectura()
    }

    fun CancelarLectura(){
        // nfcAdapter stays null when the read is cancelled before Aceptar or without NFC.
        nfcAdapter?.disableReaderMode(this)
        val intent = Intent()
        intent.putExtra("DNIEscaneado", false)

        setResult(Activity.RESULT_OK,intent)
        finish()
    }
}
