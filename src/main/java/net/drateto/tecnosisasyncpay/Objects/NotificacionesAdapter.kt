/*
 * Shows a list of TS_Notificacion records as rows in an adapter-backed list. getView inflates a
 * row only when no recycled view is passed in, and caches its child views in a ViewHolder kept in
 * the view's tag. Each row shows a decoded title, the date and time taken from the parsed date
 * text, a read/unread marker and an optional background colour.
 */
package net.drateto.tecnosisasyncpay.Objects

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import net.drateto.tecnosisasyncpay.R

class NotificacionesAdapter(var context: Context, var notificacion: List<TS_Notificacion>): BaseAdapter() {

    /**
     * Looks up each child view once per inflated row. The casts throw if the row is null or an id
     * is not found in the layout.
     */
    private class ViewHolder(row: View?){
        lateinit var tlFondo: ConstraintLayout
        lateinit var txtTitulo: TextView
        lateinit var txtFecha: TextView
        lateinit var txtHora: TextView
        lateinit var ivVeido: ImageView
        init {
            this.tlFondo = row?.findViewById<ConstraintLayout>(R.id.ts_nli_colofondo) as ConstraintLayout
            this.txtTitulo = row?.findViewById<TextView>(R.id.ts_nli_Titulo) as TextView
            this.txtFecha = row?.findViewById<TextView>(R.id.ts_nli_Fecha) as TextView
            this.txtHora = row?.findViewById<TextView>(R.id.ts_nli_Hora) as TextView
            this.ivVeido = row?.findViewById<ImageView>(R.id.ts_nli_Veido) as ImageView
        }
    }

    override fun getCount(): Int {
        return notificacion.size
    }

    override fun getItem(position: Int): Any {
        return notificacion.get(position)
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View?
        val viewHolder: ViewHolder
        if (convertView == null) {
            val layout = LayoutInflater.from(context)
            view = layout.inflate(R.layout.ts_notificaciones_list, parent,false)
            viewHolder = ViewHolder(view)
            // The tag is how the else branch gets the holder back when this view is recycled.
            view.tag = viewHolder
        } else {
            view = convertView
            viewHolder = view.tag as ViewHolder
        }

        val auxNoti = getItem(position) as TS_Notificacion
        // aux[0] is shown as the date and aux[1] holds the time. The text needs at least one
        // space, or aux[1] is out of range.
        var aux = TS_Util.parsearFecha(auxNoti.fec).split(" ")
        // Time part without the timezone offset; midnight is shown as empty
        var aux2 = aux[1].split("+")

        var horaResult = aux2[0]
        if (horaResult == "00:00:00") {
            horaResult = ""
        }

        viewHolder.txtTitulo.text = TS_Util.decodeHex(auxNoti.tit)
        viewHolder.txtFecha.text =  aux[0]
        viewHolder.txtHora.text =  horaResult

        // leido 0 means unread: an opaque red tint and a bold title. Read rows get the same icon
        // at alpha 10 of 255 and a normal title. Both branches set every property because recycled
        // rows carry over the old state.
        if (auxNoti.leido == 0) {
            viewHolder.ivVeido.setImageResource(R.drawable.ic_baseline_new_releases_24)
            viewHolder.ivVeido.setColorFilter(Color.argb(255, 255, 0, 0));
            viewHolder.txtTitulo.setTypeface(null, Typeface.BOLD);

        } else {
            viewHolder.ivVeido.setImageResource(R.drawable.ic_baseline_new_releases_24)
            viewHolder.ivVeido.setColorFilter(Color.argb(10, 0, 0, 0));
            viewHolder.txtTitulo.setTypeface(null, Typeface.NORMAL);
        }

        if (auxNoti.colorFondo != null) {
            // Color.parseColor throws IllegalArgumentException when it does not recognise the
            // text.
            viewHolder.tlFondo.setBackgroundColor(Color.parseColor("${auxNoti.colorFondo}"))
        }

        return view as View
    }
}
