/*
 * Binds a list of TS_Movimiento records to list rows, using either a detailed layout or a compact
 * one depending on modoMini. getView hands each position to getAdapter or getAdapterMini. Each of
 * these inflates its layout only when no recycled view is supplied; otherwise it reuses the holder
 * stored in the view's tag. The detailed path picks the icon, background image, tint, amount sign
 * and text colour from the movimiento's tipo code, then applies an optional background colour and
 * the record id. The compact path fills in only the concept, amount and date.
 */
package net.drateto.tecnosissaldo.Objects

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import net.drateto.tecnosisasyncpay.Objects.TS_Movimiento
import net.drateto.tecnosisasyncpay.Objects.TS_Util
import net.drateto.tecnosisasyncpay.R

/**
 * The list is read on every getCount, getItem and getView call. Replacing movimientos only shows
 * up on screen once the host list asks the adapter for views again.
 */
class TransaccionesAdapter : BaseAdapter {
    var context: Context
    var movimientos: List<TS_Movimiento>
    /**
     * Chosen once at construction. Both view paths cast the recycled view's tag to their own
     * holder type, so rows built in one mode cannot be reused in the other.
     */
    var modoMini: Boolean

    constructor(context: Context, movimientos: List<TS_Movimiento>, modoMini: Boolean = false) {
        this.context = context
        this.movimientos = movimientos
        this.modoMini = modoMini
    }

    override fun getCount(): Int {
        return movimientos.size
    }

    override fun getItem(position: Int): Any {
        return movimientos[position]
    }

    /**
     * The position doubles as the id, so ids follow the list order rather than the records
     * themselves.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var vista: View

        if (modoMini)
            vista = getAdapterMini(position, convertView, parent)
        else
            vista = getAdapter(position, convertView, parent)

        return vista
    }

    /**
     * Rows are recycled, so any view property that a tipo branch below leaves unset keeps the
     * value from the row's previous item. For example, the MID/BTI/ATI/AUT/USU branch clears the
     * amount text but not its colour.
     */
    fun getAdapter(position: Int, convertView: View?, parent: ViewGroup?): View {
        lateinit var holder: ViewHolder
        var view: View
        // The holder is built once per inflated row and stored in the tag, so later bindings skip
        // the findViewById lookups.
        if (convertView == null) {
            var layoutInflade = LayoutInflater.from(context)
            view = layoutInflade.inflate(R.layout.ts_transacciones_list_alt, parent, false)
            holder = ViewHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        // Every branch compares tipo against fixed three-letter codes. An unmatched code falls
        // through to the final else.
        var currentMovimiento: TS_Movimiento = getItem(position) as TS_Movimiento
        holder.txtConcepto.setText(currentMovimiento.concepto)

        // The overlay shows only when tipoanu is exactly 1 and the tipo is neither ANU nor PEN.
        // For example, a BIL with tipoanu 1 shows it, while an ANU row with tipoanu 1 hides it.
        if (currentMovimiento.tipoanu != null && currentMovimiento.tipoanu!! == 1 && currentMovimiento.tipo != "ANU" && currentMovimiento.tipo  != "PEN")
            holder.txtSemiOpaco.visibility = View.VISIBLE
        else
            holder.txtSemiOpaco.visibility = View.GONE

        holder.txtFecha.setText(TS_Util.parsearFecha(currentMovimiento.fecha.toString()))
        holder.txtSaldo.setText(TS_Util.SaldoDecimal(currentMovimiento.saldo, true))
        if (currentMovimiento.tipo == "CAR") {

            var conceptoNew: String = ""
            // When this returns true, the mode of operation is appended to the concept text below.
            var verAdmin: Boolean = TS_Util.UsuarioEnDebug()
            // Zero counts as a top-up. An importe of 0 gets the neutral image, the blue tint and a
            // leading "+".
            if (currentMovimiento.importe >= 0) {
                conceptoNew = "Recarga Saldo"

                holder.imgTransacciones.setImageResource(R.drawable.img_neutro)

                // Colores
                holder.imgTransaccionesIcon.setColorFilter(Color.argb(255, 88, 119, 188));
                holder.txtImporte.setTextColor(Color.parseColor("#5877bc"))
                holder.txtImporte.text = "+" +TS_Util.SaldoDecimal(currentMovimiento.importe, true)
            } else {
                conceptoNew = "Retirada Saldo"

                holder.imgTransacciones.setImageResource(R.drawable.img_bad)

                holder.imgTransaccionesIcon.setColorFilter(Color.argb(255, 244, 137, 149));
                holder.txtImporte.setTextColor(Color.parseColor("#cd5c5c"))
                holder.txtImporte.setText(TS_Util.SaldoDecimal(currentMovimiento.importe, true))
            }

            // For example, a top-up in debug mode reads "Recarga Saldo (" followed by modoope and
            // ")". Outside debug mode it stays "Recarga Saldo".
            conceptoNew = if (verAdmin) conceptoNew + " (" + currentMovimiento.modoope + ")" else conceptoNew
            holder.txtConcepto.text = conceptoNew

            holder.imgTransaccionesIcon.setImageResource(R.drawable.ic_baseline_savings_24)
        }else if (currentMovimiento.tipo == "BIL") {

            holder.txtConcepto.setText(currentMovimiento.concepto)

            holder.imgTransaccionesIcon.setImageResource(R.drawable.ic_baseline_bus_24)
            // The cancel variants are chosen whenever tipoanu is non-null, whatever its value.
            // With numbonif 0 and a null tipoanu, the plain bus icon set just above remains.
            if (currentMovimiento.numbonif > 0) {
                if (currentMovimiento.tipoanu?.toInt() != null)
                    holder.imgTransaccionesIcon.setImageResource(R.drawable.ic_ts_logobuseuro_cancel)
                else
                    holder.imgTransaccionesIcon.setImageResource(R.drawable.ic_logobuseuro)
            } else {
               if (currentMovimiento.tipoanu?.toInt() != null)
                    holder.imgTransaccionesIcon.setImageResource(R.drawable.ic_ts_bus_cancel)
            }

            // Colores
            holder.imgTransaccionesIcon.setColorFilter(Color.argb(255, 1, 179, 75));
            holder.imgTransacciones.setImageResource(R.drawable.img_good)
            holder.txtImporte.setText(TS_Util.SaldoDecimal(currentMovimiento.importe, true))
            holder.txtImporte.setTextColor(Color.parseColor("#01B34B"))

        }else if (currentMovimiento.tipo == "BON") {
            // Unlike the BIL branch, only tipoanu equal to 1 selects the cancelled euro icon. A
            // null tipoanu or any other value keeps the normal one.
            if (currentMovimiento.tipoanu == null || currentMovimiento.tipoanu!! != 1)
                holder.imgTransaccionesIcon.setImageResource(R.drawable.ic_euromas)
            else
                holder.imgTransaccionesIcon.setImageResource(R.drawable.ic_ts_euro_cancel)

            // Positive and negative bonuses differ in image, tint, text colour and the prefix
            // placed before the formatted amount.
            if (currentMovimiento.importe >= 0) {
                holder.imgTransacciones.setImageResource(R.drawable.img_neutro)

                holder.imgTransaccionesIcon.setColorFilter(Color.argb(255, 88, 119, 188));
                holder.txtImporte.setTextColor(Color.parseColor("#5877bc"))
                holder.txtImporte.text = "+" +TS_Util.SaldoDecimal(currentMovimiento.importe, true)
            } else {
                holder.imgTransaccionesIcon.setColorFilter(Color.argb(255, 244, 137, 149));
                holder.imgTransacciones.setImageResource(R.drawable.img_bad)
                holder.txtImporte.setTextColor(Color.parseColor("#cd5c5c"))
                holder.txtImporte.text = "-" +TS_Util.SaldoDecimal(currentMovimiento.importe, true)
            }

        }else if (currentMovimiento.tipo == "CRE") {
            // Credits always use the same rocket icon and black colours, whatever the sign.
            holder.imgTransaccionesIcon.setImageResource(R.drawable.ic_ts_cohete)
            holder.imgTransacciones.setImageResource(R.drawable.img_unknow)
            holder.imgTransaccionesIcon.setColorFilter(Color.argb(255, 0, 0, 0));
            holder.txtImporte.setTextColor(Color.parseColor("#000000"))
            holder.txtImporte.setText(TS_Util.SaldoDecimal(currentMovimiento.importe, true))

        }else if (currentMovimiento.tipo == "ANU") {
            // Cancellations always get a "+" prefix and the cancelled-bus icon, regardless of the
            // importe's sign.
            holder.imgTransacciones.setImageResource(R.drawable.img_orange)
            holder.imgTransaccionesIcon.setColorFilter(Color.argb(1, 255, 95, 21))
            holder.txtImporte.setTextColor(Color.parseColor("#FF5F15"))
            holder.txtImporte.text = "+" + TS_Util.SaldoDecimal(currentMovimiento.importe, true)
            holder.imgTransaccionesIcon.setImageResource(R.drawable.ic_ts_bus_cancel)

        }else if (currentMovimiento.tipo == "PEN") {
            // Pending movements share the ANU colours but show the cancelled euro icon and no
            // added prefix.
            holder.imgTransacciones.setImageResource(R.drawable.img_orange)
            holder.imgTransaccionesIcon.setColorFilter(Color.argb(1, 255, 95, 21))
            holder.txtImporte.setTextColor(Color.parseColor("#FF5F15"))
            holder.txtImporte.setText(TS_Util.SaldoDecimal(currentMovimiento.importe, true))
            holder.imgTransaccionesIcon.setImageResource(R.drawable.ic_ts_euro_cancel)

        }else if (currentMovimiento.tipo == "MSD") {

            // The positive icon and "+" text are set first and then overwritten when the importe
            // is negative. For example, -3 ends with the minus-piggy icon and no "+", while the
            // blue colours apply in both cases.
            holder.imgTransacciones.setImageResource(R.drawable.img_neutro)

            holder.imgTransaccionesIcon.setImageResource(R.drawable.ic_hucha_mas_arr)
            holder.txtImporte.text = "+" +TS_Util.SaldoDecimal(currentMovimiento.importe, true)
            if (currentMovimiento.importe < 0){
                holder.imgTransaccionesIcon.setImageResource(R.drawable.ic_hucha_menos_arr)
                holder.txtImporte.setText(TS_Util.SaldoDecimal(currentMovimiento.importe, true))
            }
            holder.imgTransaccionesIcon.setColorFilter(Color.argb(255, 88, 119, 188));
            holder.txtImporte.setTextColor(Color.parseColor("#5877bc"))
        }
        else if (currentMovimiento.tipo == "MID" || currentMovimiento.tipo == "BTI" || currentMovimiento.tipo == "ATI"
            || currentMovimiento.tipo == "AUT" || currentMovimiento.tipo == "USU"){

            // These tipos carry no money, so both the amount and the running balance are blanked,
            // and the icon's tint is removed so the avatar shows in its own colours.
            holder.imgTransacciones.setImageResource(R.drawable.img_unknow)
            holder.imgTransaccionesIcon.setImageResource(R.drawable.img_avatar)
            holder.txtImporte.setText("")

            holder.imgTransaccionesIcon.setColorFilter(null)

            holder.txtSaldo.setText("")

        } else {
            //En construccion
            holder.imgTransaccionesIcon.setImageResource(R.drawable.ic_baseline_tag_24)
            // Any tipo not listed above gets a generic tag icon with black colours and the
            // unprefixed amount.
            holder.imgTransacciones.setImageResource(R.drawable.img_unknow)

            holder.imgTransaccionesIcon.setColorFilter(Color.argb(255, 0, 0, 0));
            holder.txtImporte.setTextColor(Color.parseColor("#000000"))
            holder.txtImporte.setText(TS_Util.SaldoDecimal(currentMovimiento.importe, true))
        }

        // colorFondo must be a string that Color.parseColor accepts. When it is null, the
        // background is not touched.
        if (currentMovimiento.colorFondo != null)
            holder.tlFondo.setBackgroundColor(Color.parseColor(currentMovimiento.colorFondo))

        // Visibility is forced on every bind, so the record id always shows in the detailed
        // layout.
        holder.txtCodOpe.visibility = View.VISIBLE
        holder.txtCodOpe.text = currentMovimiento.id.toString()
        return view
    }

    /**
     * Compact rows ignore tipo and branch on the concept text instead, compared
     * case-insensitively. For example, "CARGA" with importe -2 shows "Retirada Saldo".
     */
    fun getAdapterMini(position: Int, convertView: View?, parent: ViewGroup?): View {
        lateinit var holder: ViewHolderMini
        var view: View
        if (convertView == null) {
            var layoutInflade = LayoutInflater.from(context)
            view = layoutInflade.inflate(R.layout.ts_transacciones_list, parent, false)
            holder = ViewHolderMini(view)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolderMini
        }

        var currentMovimiento: TS_Movimiento = getItem(position) as TS_Movimiento
        if (currentMovimiento.concepto.lowercase() == "carga") {
            if (currentMovimiento.importe >= 0)
                holder.txtConcepto.setText("Recarga Saldo")
            else
                holder.txtConcepto.setText("Retirada Saldo")

            holder.txtImporte.setText(TS_Util.SaldoDecimal(currentMovimiento.importe, true))
        } else {
            // Only "venta billete" is rewritten to a fixed capitalisation. Every other concept is
            // shown as stored.
            if (currentMovimiento.concepto.lowercase() == "venta billete")
                holder.txtConcepto.setText("Venta Billete")
            else
                holder.txtConcepto.setText(currentMovimiento.concepto)
        holder.txtImporte.setText(TS_Util.SaldoDecimal(currentMovimiento.importe, true))
        }

        // Both layouts format the date by passing fecha's toString to TS_Util.parsearFecha.
        holder.txtFecha.setText(TS_Util.parsearFecha(currentMovimiento.fecha.toString()))
        return view
    }

    /**
     * Holds the views of one detailed row so that binding does not search the layout again.
     */
    private class ViewHolder(row: View?) {
        var txtConcepto: TextView
        var txtFecha: TextView
        var txtImporte: TextView
        var txtSaldo: TextView
        var txtCodOpe: TextView
        var txtSemiOpaco: TextView
        var tlFondo: ConstraintLayout
        var imgTransacciones: ImageView
        var imgTransaccionesIcon: ImageView

        init {
            // Each lookup is cast to a non-null type, so a null row or a missing id in the layout
            // throws during construction.
            this.tlFondo = row?.findViewById(R.id.TS_tl_clFondo) as ConstraintLayout
            this.txtConcepto = row?.findViewById(R.id.TS_tl_txtTransConcepto) as TextView
            this.txtFecha = row?.findViewById(R.id.TS_tl_txtTransFecha) as TextView
            this.txtImporte = row?.findViewById(R.id.TS_tl_txtTransImporte) as TextView
            this.txtSaldo = row?.findViewById(R.id.TS_tl_txtTransSaldo) as TextView
            this.txtCodOpe = row?.findViewById(R.id.TS_tl_txtTransCodOpe) as TextView
            this.imgTransacciones = row?.findViewById(R.id.TS_tl_imgTransList) as ImageView
            this.imgTransaccionesIcon = row?.findViewById(R.id.TS_tl_imgTransListIco) as ImageView
            this.txtSemiOpaco = row?.findViewById(R.id.TS_tl_txtopacity) as TextView
        }
    }

    /**
     * Holds only the three text views that the compact layout binds, looked up with the same ids
     * as the detailed holder.
     */
    private class ViewHolderMini(row: View?) {
        var txtConcepto: TextView
        var txtFecha: TextView
        var txtImporte: TextView

        init {
            this.txtConcepto = row?.findViewById(R.id.TS_tl_txtTransConcepto) as TextView
            this.txtFecha = row?.findViewById(R.id.TS_tl_txtTransFecha) as TextView
            this.txtImporte = row?.findViewById(R.id.TS_tl_txtTransImporte) as TextView
        }
    }

}
