/*
 * Shows a list of TS_CrashData entries, one row each, with its titulo and its fecha converted to
 * text by TS_Util.MilisAFecha. Rows are inflated from ts_crashreport_list and recycled, with a
 * ViewHolder kept in the row tag so view lookups happen only once per row.
 */
package net.drateto.tecnosisasyncpay.Objects

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import net.drateto.tecnosisasyncpay.R

class CrashReportAdapter(var context: Context, var datos: List<TS_CrashData>) : BaseAdapter() {
    private class ViewHolder (row: View?) {
        lateinit var txtTitulo: TextView
        lateinit var txtFecha: TextView
        init {
            txtTitulo=row?.findViewById<View>(R.id.ts_crli_Titulo) as TextView
            txtFecha=row?.findViewById<View>(R.id.ts_crli_Fecha) as TextView
        }
    }

    override fun getCount(): Int {
        return  datos.size
    }

    override fun getItem(position: Int): Any {
        return datos.get(position)
    }

    /**
     * The position doubles as the id, so an id points to a different entry once datos changes.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var convertView = convertView
        val viewHolder: ViewHolder
        // Only new rows are inflated and tagged. A recycled row must already carry its ViewHolder
        // in the tag, or the cast in the else branch fails.
        if (convertView == null) {
            val inflater = LayoutInflater.from(context)
            convertView = inflater.inflate(R.layout.ts_crashreport_list, parent, false)
            viewHolder = ViewHolder(convertView)
            convertView.tag = viewHolder
        } else {
            viewHolder = convertView.tag as ViewHolder
        }
        var item = getItem(position) as TS_CrashData
        viewHolder.txtTitulo.text = item.titulo

        viewHolder.txtFecha.text = TS_Util.MilisAFecha(item.fecha)

        return convertView!!
    }
}
