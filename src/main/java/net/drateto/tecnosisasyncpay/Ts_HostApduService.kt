/*
 * Answers an NFC reader's APDUs as an Android card-emulation service, walking a stepped exchange
 * kept in pasoEsperado: a select frame, a ticket or cancellation request, a PING, the sale or
 * cancellation itself, and a recovery step when an earlier operation may be unfinished.
 * onStartCommand loads the owner's balance, tokens and chunk size from an intent and arms the
 * sale; it ignores intents while servicioOcupado is set. processCommandApdu joins incoming chunks,
 * checks the "TS"/"TL" headers, decrypts the payload with TS_Util and splits it on '#', dispatches
 * on the expected step, then encrypts the reply and cuts long replies into fragments that the
 * reader pulls with later requests. Results go out as broadcasts to the app's own package through
 * TransmitirResultado, which also hands over and empties the shared log in TS_GlobalAplication and
 * clears servicioOcupado. onDeactivated reports the end of the link and resets the step state, so
 * each sale needs a fresh start intent.
 */
package net.drateto.tecnosisasyncpay

import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.nfc.cardemulation.HostApduService
import android.os.Bundle
import android.util.Log
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.random.Random
import net.drateto.drateto_nfc_emulator.Billete
import net.drateto.tecnosisasyncpay.Objects.TS_Util

class Ts_HostApduService : HostApduService()
{
    /**
     * Compared against the whole first APDU as rendered by printHexBinary, which yields lowercase
     * hex, so the select frame must match byte for byte, header included.
     */
    private val aidFilter="00a4040006545300000001"
    /**
     * Largest chunk of reply data per frame. onStartCommand sets it to the intent's value minus 5,
     * e.g. 245 becomes 240, so a fragment frame with its 3-byte header and 2-byte status word is
     * at most 245 bytes.
     */
    var lenTrozo=245
    /**
     * Reply chunks still to be sent, oldest first. While it is not empty, the next APDU is
     * expected to be a fragment request.
     */
    private val listaTrozosEnv= mutableListOf<ByteArray>()
    /**
     * Payload of incoming chunk frames, kept until a frame with chunk number 0 completes the
     * message.
     */
    private var trozosRec=ByteArray(0)
    var fechaLastAPDU:Long=0
    var fechainicioTrans:Long=0
    var fechafinTrans:Long=0
    /**
     * Set by the first APDU and cleared only by TransmitirResultado. While it is set,
     * onStartCommand ignores intents, so an exchange in progress keeps its data.
     */
    var servicioOcupado=false
    /**
     * Set only when onStartCommand received balance data. gestionaPaso0 offers a sale only when it
     * is set, and TransmitirResultado uses it to choose the detailed broadcast.
     */
    private var billeteSolicitado=false

    /**
     * Set by gestionaPaso0 and sent back in the PONG reply.
     */
    private var fechaInicioVenta=""

    override fun startService(service: Intent?): ComponentName? {
        return super.startService(service)
    }

    override fun bindService(
        service: Intent,
        conn: ServiceConnection,
        flags: Int
    ): Boolean {
        return super.bindService(service, conn, flags)
    }

    override fun stopService(name: Intent?): Boolean {
        return super.stopService(name)
    }

    var mensajeError=""
    private var numTrama=0
    var esmultiple=false
    /**
     * Step the next frame must carry in its third byte: 0 select, 1 to 3 the sale, 51 recovery,
     * 100 error report, 101 finished.
     */
    private var pasoEsperado=0
    private var saldo=0
    private var NumeroViajeros=0
    private var numOper=0
    /**
     * -1 means that nothing was paid. It is reset to -1 on failures and on recovery answers that
     * are not understood.
     */
    private var importePagado=-1
    private var intentoRecuperarVenta=false
    private var ventaFinalizada=false
    private var tokenServidor=""
    private var idInstalacion=0
    private var tokenPropietario=""
    private var preTokenPropietario=""
    private var billetePrevio=""
    /**
     * Set when a PING is answered and cleared when the sale completes. onDeactivated leaves it as
     * it is, so if the link drops in between, the next select leads to RECUPERAROPE and step 51.
     */
    private var posibleOperacionIncompleta=false
    /**
     * Sent in the step-0 reply as two uppercase hex digits, e.g. 10 as "0A".
     */
    private var errorToken:Byte=0
    var oBillete: Billete?=null

    /**
     * A null intent, or any intent while an exchange is busy, changes nothing. START_NOT_STICKY
     * keeps Android from recreating the service with no intent after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int
    {
        try
        {
            if (intent != null && !servicioOcupado)
            {
                val motivo= if (intent.hasExtra("motivo")) "${intent.getStringExtra("motivo")}" else "Desconocido"

                // An intent with balance data arms the sale unless its motivo is "Servicio
                // Cancelado". Any other intent disarms it and clears the previous sale's data.
                if (intent.hasExtra("saldoPropietario") && motivo!="Servicio Cancelado")
                {
                    saldo=intent.getIntExtra("saldoPropietario",0)
                    tokenPropietario=intent.getStringExtra("tokenPropietario").toString()
                    billetePrevio=intent.getStringExtra("billetePrevio").toString()
                    idInstalacion=intent.getIntExtra("idInstalacion",0)
                    errorToken=intent.getByteExtra("errorToken",0)
                    lenTrozo=intent.getIntExtra("lenTrozo",245)-5
                    // An empty previous ticket is replaced by the installation id, so the step-0
                    // reply never sends an empty field there.
                    if (billetePrevio=="") billetePrevio=idInstalacion.toString()
                    billeteSolicitado=true


                    ventaFinalizada=false
                    intentoRecuperarVenta=false
                    // Only decides which marker, "M" or "S", opens the log of each exchange.
                    esmultiple=intent.getBooleanExtra("multiple",false)
                }
                else
                {
                    pasoEsperado=0
                    billeteSolicitado=false
                    ventaFinalizada=false
                    intentoRecuperarVenta=false
                    saldo=0
                    numOper=0
                    importePagado=-1
                    tokenServidor=""
                    billetePrevio=""
                    idInstalacion=0
                    posibleOperacionIncompleta=false
                    // The marker is added only to a log already in progress, so this method never
                    // starts a log.
                    if (TS_GlobalAplication.logNfcStr.length!=0) TS_GlobalAplication.logNfcStr+=" | [ONSTARTCOMMAND]"
                }
                mensajeError=""
            }


        }
        catch (ex:Exception)
        {
            ErrorServicioApdu(ex)
        }

        return START_NOT_STICKY
    }

    /**
     * Each call handles one APDU and returns the whole response, status word included. The state
     * in the fields carries the exchange from one call to the next.
     */
    override fun processCommandApdu(apduOrig: ByteArray, extras: Bundle?): ByteArray
    {
        var apdu=apduOrig

        // The log is restarted only when it is empty, so one log accumulates every APDU up to the
        // next result sent to the screen.
        val flagogStr:Boolean=TS_GlobalAplication.logNfcStr.length==0
        if (flagogStr) TS_GlobalAplication.logNfcStr="v1"

        if (billeteSolicitado)
        {
            if (flagogStr) if (esmultiple) TS_GlobalAplication.logNfcStr+= "| M " else TS_GlobalAplication.logNfcStr+=" | S "
        }
        else
        {
            TS_GlobalAplication.logNfcStr+=" | NOSOLICITADO"
            if (flagogStr)
            {
                val d = Calendar.getInstance()
                TS_GlobalAplication.logNfcStr+=" "+SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(d.time)
            }
        }


        // Stays true until a result is transmitted, which blocks new start intents meanwhile.
        servicioOcupado=true

        // With the debug flag stored for the logged-in user, the division by zero throws before
        // the try below, so the exception leaves this method instead of producing an error reply.
        if (TS_Util.UsuarioEnDebug())
        {
            if (TS_GlobalAplication.encryptedSharedPref.getBoolean("debugCrashServ${TS_GlobalAplication.credencialesLogin!!.key}",false))
            {
                val x=123/0
            }
        }

        try
        {
            // While chunks are pending, only a 5-byte frame 0x54 0x4D 0x02 n 0x00 is served, and n
            // must equal the count still pending. Any other APDU drops the pending chunks and is
            // handled as a new frame.
            if (fragmentosPendientes())
            {
                if (apdu.size==5 && apdu[0]==0x54.toByte() && apdu[1]==0x4D.toByte() && apdu[2]==0x02.toByte()&&apdu[4]==0x00.toByte())
                {
                    var resp=siguienteFragmento(apdu[3].toInt())
                    TS_GlobalAplication.logNfcStr+=" | RespParc $numTrama-$pasoEsperado ${resp.size} b Trozos ${listaTrozosEnv.size}"

                    return resp
                }
                else listaTrozosEnv.clear()
            }
            // Incoming chunk frame: bytes 0x54 0x4D, chunk number in byte 2, byte 3 zero, payload
            // length in byte 4. For example, a 12-byte frame must carry 7. A nonzero number
            // appends the payload and acknowledges it with FF 02 n 90 00. Number 0 appends the
            // last part and sends the joined bytes on as the frame.
            if(apdu.size>=5 && apdu[0]==0x54.toByte()&&apdu[1]==0x4D.toByte()&&apdu[3]==0x00.toByte()&&apdu[4].toInt().and(0xFF)==apdu.size-5)
            {
                var numTrozo=apdu[2].toUByte()

                trozosRec=trozosRec+apdu.copyOfRange(5,apdu.size)

                if (numTrozo>0u)
                {
                    TS_GlobalAplication.logNfcStr+=" | RecParc ${trozosRec.size} $numTrozo"
                    apdu = byteArrayOf(0xFF.toByte(), 0x02.toByte(), numTrozo.toByte(), 0x90.toByte(), 0x00.toByte())
                    return apdu
                }
                else
                {
                    apdu=trozosRec
                    trozosRec=ByteArray(0)
                }
            }

            // numTrama goes up here and again after the reply is built, so it grows by two per
            // handled frame.
            numTrama++
            fechaLastAPDU=System.currentTimeMillis()

            var input:Array<String> = arrayOf()
            TS_GlobalAplication.logNfcStr+=" | Trama $numTrama-$pasoEsperado ${apduOrig.size} b"
            var tramaValida=false

            if (pasoEsperado==0)
            {
                fechainicioTrans=fechaLastAPDU
                fechafinTrans=0
                // Step 0 also marks the start of the transaction, which is used for the durations
                // logged and broadcast.
                tramaValida=printHexBinary(apdu).compareTo(aidFilter)==0
            }
            else if (apdu.size>5)
            {
                // Cabecera "TS": longitud en un byte; cabecera "TL": longitud en dos bytes
                var cabecera=-1
                // "TS" frame: byte 2 must be the expected step or at least 100 (as a signed byte,
                // so 0x80 to 0xFF never pass), byte 3 must be 0x02, and byte 4 must be the payload
                // length. For example, 5 header bytes and 20 payload bytes need byte 4 = 20.
                if (apdu[0]==0x54.toByte() && apdu[1]==0x53.toByte() && (apdu[2]==pasoEsperado.toByte() || apdu[2]>=100) && apdu[3]==0x02.toByte())
                {
                    if (apdu[4].toUByte().toInt()==apdu.size-5)
                    {
                        tramaValida=true
                        cabecera=5
                    }
                    else TS_GlobalAplication.logNfcStr+=" | TRAMA INCOMPLETA ${apdu[4].toUByte().toInt()} != ${apdu.size-5}"
                }
                else
                {
                    // "TL" frame: the payload length is little-endian in bytes 4 and 5. For
                    // example, 300 payload bytes need 0x2C, 0x01.
                    val longitud=apdu.size-6
                    val longitudBaja=(longitud and 0xFF).toUByte()
                    val longitudAlta=(longitud shr 8 and 0xFF).toUByte()
                    if (apdu[0]==0x54.toByte() && apdu[1]==0x4C.toByte() && (apdu[2]==pasoEsperado.toByte() || apdu[2]>=100) && apdu[3]==0x02.toByte()
                        && apdu[4].toUByte()==longitudBaja && apdu[5].toUByte()==longitudAlta)
                    {
                        tramaValida=true
                        cabecera=6
                    }
                }

                if (tramaValida)
                {
                    val pasoRecibido=apdu[2]
                    // A frame at step 100 or above moves a lower expected step to that value, so
                    // the reader can jump to the error or finish handling from any step.
                    if (pasoRecibido>=100 && pasoEsperado<100) pasoEsperado=pasoRecibido.toInt()
                    val cifrado=apdu.copyOfRange(cabecera,apdu.size)
                    val descifrado=TS_Util.desencriptav2(cifrado)
                    // Fields are '#'-separated. split always returns at least one element, so
                    // input[0] exists whenever the frame was valid.
                    input=descifrado.toString(Charsets.UTF_8).split("#").toTypedArray()
                }
            }

            Log.d("TAG","Paso -> $pasoEsperado")

            var mensajeEnClaro=""
            // 99 means that the step set no successor. It is handled after the reply is built.
            var siguientePaso=99
            var transmitirResultado:Int=0
            if (tramaValida)
            {
                when (pasoEsperado) {
                    0-> {
                        if (trozosRec.size>0)
                        {
                            TS_GlobalAplication.logNfcStr+=" | RecPar con datos ${trozosRec.size}"
                            trozosRec=ByteArray(0)
                        }
                        // gestionaPaso0 returns the next step through this one-element array.
                        val paso=intArrayOf(99)
                        mensajeEnClaro=gestionaPaso0(paso)
                        siguientePaso=paso[0]
                    }
                    1-> {  //Peticion Billete
                        // Step 1 expects exactly two fields. The second, split on '|', builds the
                        // Billete, which is kept for the check in step 3 and for the broadcast.
                        if ( input.size==2 &&(input[0].compareTo("BILLETE")==0|| input[0].compareTo("ANULACION")==0))
                        {
                            var esAnulacion= input[0]=="ANULACION"
                            oBillete= Billete(esAnulacion,input[1].split("|").toTypedArray())

                            val resultado= ((if(esAnulacion)"ANULAR" else "VALIDAR"))
                            TS_GlobalAplication.logNfcStr+=" | ACC $resultado"
                            // 100 random bytes, 200 hex characters, follow the answer.
                            mensajeEnClaro=resultado+"#"+printHexBinary(Random.nextBytes(100))
                            siguientePaso=2
                        }
                        else
                        {
                            mensajeError=input[0]
                            TS_GlobalAplication.logNfcStr+=" | ERR $mensajeError"
                            mensajeEnClaro="ERROR#Error no especificado"
                        }
                    }
                    2-> {
                        // A third field containing '|' is logged with middle dots in place of the
                        // bars, so it cannot be mistaken for the log's own separators.
                        if (input.size==3 && input[2].contains("|"))
                            TS_GlobalAplication.logNfcStr+=" | "+input[2].replace("|","\u00b7")
                        else
                            TS_GlobalAplication.logNfcStr+=" | Relleno"

                        if (input[0].compareTo("PING")==0)
                        {
                            preTokenPropietario= if (input.size>=3) input[2] else ""
                            val pong="PONG#"+input[1]
                            // From here until the sale completes, a lost link leads to recovery at
                            // the next select.
                            posibleOperacionIncompleta=true
                            mensajeEnClaro=pong+"#"+fechaInicioVenta
                            if (TS_Util.UsuarioEnDebug())
                            {
                                if (TS_GlobalAplication.encryptedSharedPref.getBoolean("debugChkAmarillo${TS_GlobalAplication.credencialesLogin!!.key}",false))
                                {
                                    mensajeEnClaro+="#Delay=1000"
                                }
                            }
                            siguientePaso=3
                        }
                        else
                        {
                            mensajeError=input[0]
                            mensajeEnClaro="ERROR#Error no especificado"
                        }
                    }
                    3->  //Venta o anulación
                    {
                        // Step 3 expects five fields: operation, server token, travellers, amount
                        // and balance. A non-numeric field makes toInt throw, and a null oBillete
                        // makes the !! throw; both end in the catch below with an error reply. The
                        // operation must also match the kind chosen in step 1.
                        if (input.size==5 &&(input[0].compareTo("VENDER")==0||input[0]=="ANULAR"))
                        {
                            val esAnulacion= input[0]=="ANULAR"
                            if (esAnulacion==oBillete!!.esAnulacion)
                            {
                                tokenServidor=input[1]
                                NumeroViajeros=input[2].toInt()
                                importePagado=input[3].toInt()
                                saldo=input[4].toInt()
                                numOper++
                                val resultado=if(esAnulacion)"ANULACIONOK" else "VENTAOK"

                                TS_GlobalAplication.logNfcStr+=" | RES $resultado"

                                mensajeEnClaro=resultado+"#"+printHexBinary(Random.nextBytes(100))
                                fechafinTrans=System.currentTimeMillis()
                                TS_GlobalAplication.logNfcStr+=" ${(fechafinTrans-fechainicioTrans)} ms"
                                ventaFinalizada=true
                                posibleOperacionIncompleta=false

                                val ttk=tokenPropietario.split("|").toTypedArray()
                                val ttk2=tokenServidor.split("|").toTypedArray()
                                transmitirResultado=1
                                // 101 finishes the exchange. The flag makes the result be
                                // broadcast after the reply is built.
                                siguientePaso=101
                            }
                            else
                            {
                                TS_GlobalAplication.logNfcStr+=" | Estado DESC"
                                mensajeEnClaro="ERROR#Error no especificado"
                            }
                        }
                        else
                        {
                            mensajeEnClaro="ERROR#Error no especificado"
                        }
                    }
                    // Reached only through gestionaPaso0 when an operation may be incomplete. The
                    // reader answers with the fate of the last operation.
                    51-> //Recuperar última operación
                            {
                                TS_GlobalAplication.logNfcStr+=" | RECUPERAR -> "
                                if (input.size==1) TS_GlobalAplication.logNfcStr+=input[0]
                                posibleOperacionIncompleta=false
                                intentoRecuperarVenta=true

                                if (input.size==1 && input[0].compareTo("ULTOPENOACABO")==0)
                                {
                                    // The last operation did not finish. With
                                    // posibleOperacionIncompleta now cleared, gestionaPaso0 offers
                                    // a new sale (step 1) if one was requested and tickets remain,
                                    // or else answers with no next step.
                                    val paso=intArrayOf(99)
                                    mensajeEnClaro=gestionaPaso0(paso)
                                    siguientePaso=paso[0]
                                    TS_GlobalAplication.logNfcStr+="Reintentar"
                                }

                                else if (input.size==1 && input[0].compareTo("ULTOPEDESC")==0)
                                {
                                    TS_GlobalAplication.logNfcStr+="Imposible"
                                    // This broadcast is followed by a second one, "Venta Fallida",
                                    // below, because transmitirResultado is set and
                                    // ventaFinalizada is false.
                                    TransmitirResultado("Operacion Fallida", mensajeError)
                                    mensajeEnClaro="ULTIMAOPECANCELADA"
                                    fechafinTrans=System.currentTimeMillis()
                                    ventaFinalizada=false
                                    intentoRecuperarVenta=false
                                    transmitirResultado=1
                                    siguientePaso=101
                                }
                                else if (input.size==6 && input[0].compareTo("ULTOPEACABO")==0)
                                {
                                    tokenPropietario=input[1]
                                    tokenServidor=input[2]
                                    NumeroViajeros=input[3].toInt()
                                    importePagado=input[4].toInt()
                                    saldo=input[5].toInt()
                                    numOper++
                                    mensajeEnClaro="ULTIMAOPEOK"

                                    fechafinTrans=System.currentTimeMillis()
                                    ventaFinalizada=true

                                    val ttk=tokenPropietario.split("|").toTypedArray()
                                    val ttk2=tokenServidor.split("|").toTypedArray()
                                    TS_GlobalAplication.logNfcStr+="NoNecesario | Tok ${ttk[0]} Sec ${ttk2[2]}"
                                    transmitirResultado=1
                                    siguientePaso=101
                                }
                                else
                                {
                                    importePagado=-1
                                    TS_GlobalAplication.logNfcStr+=" NoImplementado"
                                    mensajeEnClaro="ERROR#NO IMPLEMENTADO"
                                }
                            }
                    // Step 100: the reader reports an error. Its text, when given, becomes the
                    // broadcast message and the exchange finishes.
                    100 -> {
                        TS_GlobalAplication.logNfcStr+=" | Error "
                        if (input.size>=1 && input[0]=="ERROR")
                        {
                            mensajeError=input[1]
                            TS_GlobalAplication.logNfcStr+=mensajeError
                        }
                        transmitirResultado=1
                        siguientePaso=101
                    }
                    // After the end, any further frames get an empty reply and the step stays 101
                    // until onDeactivated resets it.
                    101 -> {
                        TS_GlobalAplication.logNfcStr+=" | Finalizado"
                        siguientePaso=101
                    }
                    else -> {
                        mensajeEnClaro="ERROR#Paso no esperado"
                        TS_GlobalAplication.logNfcStr+=" | ERR PasoEsperado $pasoEsperado"
                    }
                }
            }
            else
            {
                mensajeEnClaro="ERROR#Comando mal formateado"
                TS_GlobalAplication.logNfcStr+=" | ERR FORMATO TRAMA"
            }

            // Reply layout: byte 0 is the step just handled (taken before the step advances), byte
            // 1 is 0x02, then the encrypted text, then 90 00.
            val tt=mensajeEnClaro.toByteArray(Charsets.UTF_8)
            var datos=ByteArray(tt.size+4)
            datos[0]=pasoEsperado.toByte()
            datos[1]=0x02

            pasoEsperado=siguientePaso

            val salidaEncriptada= TS_Util.encriptav2(tt)
            salidaEncriptada.copyInto(datos,2)
            parseHexBinary("9000")?.copyInto(datos,salidaEncriptada.size+2)

            Log.d("TAG","SigPaso -> $pasoEsperado")
            Log.d("TAG","PosibleIncompleta -> $posibleOperacionIncompleta")

            // No successor: the reply is still sent, the next frame is expected at step 100, and
            // the result is broadcast as failed.
            if (siguientePaso==99)
            {
                importePagado=-1
                pasoEsperado=100
                TS_GlobalAplication.logNfcStr+=" | SigPaso99"
                transmitirResultado=1
            }



            numTrama++

            if (transmitirResultado!=0)  //transmitimos el resultado
            {
                // A finished sale is reported as a cancellation or a sale according to the reply
                // text. Every other case is reported as failed.
                if (ventaFinalizada)
                {
                    if (mensajeEnClaro.split("#")[0]=="ANULACIONOK")
                        TransmitirResultado("Billete Anulado", mensajeError)
                    else
                        TransmitirResultado("Venta Finalizada", mensajeError)

                }

                else
                    TransmitirResultado("Venta Fallida", mensajeError)
            }

            // A reply longer than lenTrozo comes back as its first fragment, and the rest is
            // queued in listaTrozosEnv.
            datos = this.trocea(datos)

            if (listaTrozosEnv.size>0)
            {
                TS_GlobalAplication.logNfcStr+=" | RespParc $numTrama-$pasoEsperado ${datos.size} b Trozos ${listaTrozosEnv.size}"
                return datos
            }
            else
                TS_GlobalAplication.logNfcStr+=" | Resp $numTrama-$pasoEsperado ${datos.size} b"

            return datos

        }
        catch (x:Exception)
        {
            // Error reply: byte 1 is 0x01 and the text is not encrypted. Step 101 makes later
            // frames be ignored, and no result is broadcast from here.
            var tt=  "ERROR#ERROR REALIZANDO OPERACION".toByteArray(Charsets.UTF_8)
                var datos=ByteArray(tt.size+4)
                datos[0]=pasoEsperado.toByte()
                datos[1]=0x01
                pasoEsperado=101
                tt.copyInto(datos,2)
                parseHexBinary("9000")?.copyInto(datos,tt.size+2)

            numTrama++
            TS_GlobalAplication.logNfcStr+=" | EXCEPCION ${x.message}"
            return datos
        }
    }


    /**
     * Priority: recovery of an incomplete operation (step 51), then a requested sale while tickets
     * remain (step 1), else "NADA" with the step left at 99. The reply is
     * kind#tokenPropietario#billetePrevio#errorToken#date#VAPP=version, and for "NADA" only
     * kind#date#VAPP=version.
     */
    private fun gestionaPaso0(paso: IntArray):String
    {
        var resultado="NADA"

        if (posibleOperacionIncompleta)
        {
            resultado= "RECUPERAROPE#${tokenPropietario}#${billetePrevio}#${String.format("%02X", errorToken)}"
            paso[0]=51
        }

        else if ( billeteSolicitado  and  !TS_GlobalAplication.todosVendidos )
        {
            resultado= "VIAJERO#${tokenPropietario}#${billetePrevio}#${String.format("%02X", errorToken)}"
            paso[0]=1
        }
        else
        {
            TS_GlobalAplication.logNfcStr+=" | BILLETE NO SOLICITADO"
        }

        fechaInicioVenta=TS_Util.dateToStringGTM( Date() )

        var tt=resultado+"#"+fechaInicioVenta+"#VAPP="+TS_GlobalAplication.versionApp

        return tt
    }

    /**
     * restantes must equal the number of pending chunks. Each frame is FF 01, the count still
     * pending after this one, the chunk, then 90 00. With 3 chunks the frames carry 2, 1 and 0,
     * and the reader asks for the last two with 2 and then 1.
     */
    private fun siguienteFragmento(restantes: Int): ByteArray {
        if (restantes != listaTrozosEnv.size)
            throw Exception("Fragmentos desordenados")


        val trozo=listaTrozosEnv.first()
        listaTrozosEnv.removeAt(0)


        var xx=ByteArray(3 + trozo.size + 2)

        xx[0]=0xFF.toByte()
        xx[1]=0x01
        xx[2]=listaTrozosEnv.size.toByte()
        trozo.copyInto(xx,3)
        xx[xx.size - 2]=0x90.toByte()
        xx[xx.size - 1]=0x00.toByte()


        return xx
    }

    private fun fragmentosPendientes(): Boolean {
        return listaTrozosEnv.size>0
    }

    /**
     * Replies up to lenTrozo bytes are returned unchanged. Otherwise, for example, 500 bytes with
     * lenTrozo 240 become chunks of 240, 240 and 20, and the first goes out at once as a 245-byte
     * frame. The list is always empty here because processCommandApdu clears it before handling
     * any new frame.
     */
    private fun trocea(resp: ByteArray): ByteArray {

        if (fragmentosPendientes())
            throw Exception("Fragmentos pendientes")

        if (resp.size<=lenTrozo)
            return resp

        var trozos=resp.size/lenTrozo
        if (resp.size%lenTrozo!=0) trozos++

        var ix=0
        while (trozos>0)
        {
            listaTrozosEnv.add(resp.copyOfRange(ix,if (ix+lenTrozo>resp.size) resp.size else ix+lenTrozo))
            ix+=lenTrozo
            trozos--
        }

        return siguienteFragmento(listaTrozosEnv.size)
    }


    /**
     * Broadcasts why the link ended, then resets the step and the request flag, so the next sale
     * needs a new start intent. The broadcast happens before the reset, so an armed sale still
     * gets the detailed form.
     */
    override fun onDeactivated(reason: Int)
    {
        try
        {
            when (reason)
            {
                DEACTIVATION_DESELECTED -> TransmitirResultado("Desactivado","DEACTIVATION_DESELECTED")
                DEACTIVATION_LINK_LOSS ->
                {
                    var lcv=System.currentTimeMillis()-fechainicioTrans
                    TS_GlobalAplication.logNfcStr+=" | ${lcv} ms"

                    TransmitirResultado("Link Perdido","LINK_LOSS")
                }
            }
            numTrama=0
            pasoEsperado=0
            billeteSolicitado=false

             if (TS_GlobalAplication.logNfcStr.length!=0)  TS_GlobalAplication.logNfcStr+=" | SERVICEDEACTIVATED"
        }
        catch (e:Exception)
        {
            ErrorServicioApdu(e)
        }
    }

    /**
     * Sends the message, stack trace and current log to the app's own package. It leaves the log
     * and servicioOcupado untouched.
     */
    private fun ErrorServicioApdu(ex:Exception)
    {
        var te=ex.message
        ex.printStackTrace()
        var stack=ex.stackTraceToString()

        val intent = Intent("net.drateto.tecnosisasyncpay.action.NOTIFY_HCE_DATA")
        intent.setPackage(packageName)
        intent.putExtra("error", te)
        intent.putExtra("stack", stack)
        intent.putExtra("logPasos", TS_GlobalAplication.logNfcStr)
        sendBroadcast(intent)
    }

    /**
     * Without an armed sale, and for any label other than "Venta Finalizada", only the label and
     * message are sent. Otherwise the balance, tokens, amounts, ticket and duration go too.
     * Clearing servicioOcupado at the end lets onStartCommand accept the next intent.
     */
    private fun TransmitirResultado(resultado:String,msg:String?)
    {
        Log.d("TAG","Resultado -> ${resultado}")
        val intent = Intent("net.drateto.tecnosisasyncpay.action.NOTIFY_HCE_DATA")
        intent.setPackage(packageName)
        TS_GlobalAplication.logNfcStr+=" | $resultado"
        // The screen keeps the steps of each result in its log; a new log starts with the next APDU.
        intent.putExtra("logPasos", TS_GlobalAplication.logNfcStr)
        TS_GlobalAplication.logNfcStr=""

        if (!billeteSolicitado &&  resultado!="Venta Finalizada")
        {
            intent.putExtra("datos", resultado)
            intent.putExtra("msgError", msg)
            sendBroadcast(intent)
        }
        else
        {

            intent.putExtra("datos", resultado)
            intent.putExtra("saldo", saldo)
            intent.putExtra("importe", importePagado)
            intent.putExtra("tokenPropietario", tokenPropietario)
            intent.putExtra("tokenServidor", tokenServidor)
            intent.putExtra("ventaFinalizada", ventaFinalizada)
            intent.putExtra("intentoRecuperarVenta", intentoRecuperarVenta)
            intent.putExtra("numeroViajeros", NumeroViajeros)
            intent.putExtra("billete", oBillete as Serializable?)
            intent.putExtra("msgError", msg)

            // Without a recorded end time, the duration runs until now.
            if (fechafinTrans==0L) fechafinTrans=System.currentTimeMillis()
            intent.putExtra("duracion", fechafinTrans-fechainicioTrans)
            intent.putExtra("incompleta", posibleOperacionIncompleta)

            sendBroadcast(intent)
        }

        servicioOcupado=false
    }

    /**
     * Writes two lowercase hex digits per byte. Negative bytes turn into "ffffff" plus two digits,
     * and only the last two are kept: -1 gives "ff" and 10 gives "0a".
     */
    private fun printHexBinary(byteArray: ByteArray): String {
        val sb = StringBuilder(byteArray.size * 2)
        for (b in byteArray) {
            val hex = "00" + Integer.toHexString(b.toInt())
            // remove 00 prefix from short hex values such as 0a, 0b, 01 etc
            sb.append(hex.substring(hex.length - 2))
        }
        return sb.toString()
    }

    /**
     * Null or empty input gives an empty array. After trimming, an odd last digit is ignored, and
     * "9000" gives 0x90, 0x00. A non-hex pair makes toInt throw NumberFormatException.
     */
    private fun parseHexBinary(s: String?): ByteArray? {

        if (s == null || s.isEmpty()) {
            return ByteArray(0)
        }

        val limpio = s.trim { it <= ' ' }
        val len = limpio.length / 2
        val out = ByteArray(len)
        for (i in 0 until len) {
            out[i] = limpio.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }

        return out
    }
}
