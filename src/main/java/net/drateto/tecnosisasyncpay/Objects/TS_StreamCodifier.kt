/*
 * Writes and reads a binary record field by field over a ByteBuffer. Shorts and ints use the
 * buffer's byte order, big-endian by default. Strings carry a one-byte length prefix, and dates
 * take seven bytes. The stream holds no type markers, so the reader must call the typed get
 * methods in the same order the writer called the set methods. The constructor rewinds to position
 * 0, and write mode also clears the buffer. GetByteArray copies out the bytes written so far.
 */
package net.drateto.tecnosisasyncpay.Objects

import java.nio.ByteBuffer
import java.util.Date

/**
 * In read mode (lectura true) the limit is kept, so getEOF reports the end of the data; write mode
 * resets the limit to capacity.
 */
class TS_StreamCodifier(stream: ByteBuffer, lectura: Boolean) {
    protected lateinit var st:ByteBuffer
    protected var modolectura = false

    private var EOF = false

    init{
        st = stream
        st.position(0)
        modolectura = lectura
        if (modolectura == false){
            st.clear()
        }
    }

    /**
     * Round trip: encodes a sample record into 8000 bytes, copies out the written part, then
     * decodes it with a read-mode instance in the same order.
     */
    fun Test(){
        // Prueba de funcionamiento
        var b = ByteBuffer.allocate(8000)

        // codificar
        var cb = TS_StreamCodifier(b,false)
        cb.setNextShort(5)
        cb.setNextString("Las Tres Mar\u00edas - Cortijo Blanco")
        cb.setNextDateCompatible(java.util.Date(121,7,6,8,16,0))
        cb.setNextByte(1)
        cb.setNextShort(1041)
        cb.setNextString("Riosol")
        cb.setNextString("Gasolinera")
        cb.setNextByte('B'.code.toByte())
        cb.setNextByte('B'.code.toByte())
        cb.setNextByte(10)
        cb.setNextString("Monedero 0 saltos")
        cb.setNextByte(0)
        cb.setNextShort(60)

        var stordb =  cb.GetByteArray()
        cb.close()

        // decodificar
        var db = ByteBuffer.wrap(stordb)
        var cb2 =  TS_StreamCodifier(db,true)

        var i1 = cb2.getNextShort()
        var s1 = cb2.getNextString()
        var d = cb2.getNextDateCompatible()
        var i2 = cb2.getNextByte()
        var i3 = cb2.getNextShort()
        var s4 = cb2.getNextString()
        cb2.close()
    }

    fun close(){
        // clear only resets position to 0 and limit to capacity; it does not erase the bytes.
        st.clear()
    }

    // Base
    fun getPosition():Int {
        return st.position()
    }

    fun setPosition(value:Int) {
        st.position(value)
    }

    // Binario
    // Byte
    fun getNextByte():Byte {
        return st.get()
    }

    fun setNextByte(value:Byte) {
        st.put(value)
    }

    // Short
    fun getNextShort():Short {
        return st.getShort()
    }

    fun setNextShort(value:Short) {
        st.putShort(value)
    }

    // Int
    fun getNextInteger():Int {
        return st.getInt()
    }

    fun setNextInteger(value:Int) {
        st.putInt(value)
    }

    // String
    fun getNextString():String {
        // The prefix is read as an unsigned byte; a prefix of 0 gives largo -1 and an empty
        // string, and a prefix of 6 gives largo 5, so indexes 0..5 read six bytes.
        var largo = (st.get().toInt() and 0xFF) - 1
        var str = ""
        if (largo >= 0) {
            var bytes = ByteArray(largo + 1)
            for ( i in 0..largo) {
                bytes[i] = st.get()
            }
            str = String(bytes, charset("UTF-8"))
        }
        return str
    }

    fun setNextString(value:String) {
        var stArry = value.toByteArray(charset("UTF-8"))
        // The prefix is the UTF-8 byte count, not the character count: "Riosol" writes 6 and then
        // six bytes.
        st.put(stArry.size.toByte())
        st.put(stArry)
    }

    // DateTime
    fun getNextDateCompatible():Date {
        // The order must match setNextDateCompatible: a short year (the Date year offset from
        // 1900), then single bytes for the 0-based month, day, hour, minute and second.
        var year = st.getShort()
        var month = st.get()
        var day = st.get()
        var hour = st.get()
        var min = st.get()
        var sec = st.get()

        return Date(year.toInt(),month.toInt(),day.toInt(),hour.toInt(),min.toInt(),sec.toInt())
    }

    fun setNextDateCompatible(value:Date) {
        st.putShort(value.year.toShort())
        st.put(value.month.toByte())
        st.put(value.date.toByte())
        st.put(value.hours.toByte())
        st.put(value.minutes.toByte())
        st.put(value.seconds.toByte())
    }

    //eof
    fun setEOF(eof:Boolean){
        EOF = eof
    }
    fun getEOF():Boolean{
        // The end is reached when position equals limit; for a buffer from wrap() the limit is the
        // array length.
        return (st.position() == st.limit())
    }

    fun GetByteArray():ByteArray {
        // array() needs a backing array, which allocate and wrap provide; only bytes 0 up to the
        // current position are copied.
        var res = st.array().copyOf(st.position())
        return res
    }
}
