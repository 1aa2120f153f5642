/*
 * Shows Titulos items as rows of the ts_titulos_list layout, with the title name and code in two
 * text views. Inflated rows are reused through a ViewHolder kept in each row's tag, so lookups
 * happen once per row. Count and items come straight from the titulos list, and item ids are
 * positions.
 */
package net.drateto.tecnosisasyncpay.Objects

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import net.drateto.tecnosisasyncpay.R
import net.drateto.tecnosissaldo.Objects.Titulos

class TS_TitulosAdapter(var context: Context, var titulos: ArrayList<Titulos>):BaseAdapter(){

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val row: View?
        lateinit var holder:ViewHolder
        // With no row to reuse, a new one is inflated and its holder is stored in the tag, which
        // the else branch reads back.
        if(convertView == null){
            var inflater:LayoutInflater = LayoutInflater.from((context))
            row = inflater.inflate(R.layout.ts_titulos_list, parent, false)
            holder = ViewHolder(row)
            row.tag = holder
        }else{
            holder = convertView.tag as ViewHolder
            row = convertView
        }

        // This local titulos shadows the list property only inside getView.
        var titulos = (this.getItem(position) as Titulos)
        holder.txtNomTit.text = titulos.nomtit
        holder.txtCodTit.text = titulos.tit

        return row
    }

    override fun getItem(position: Int): Any {
        return titulos!![position]
    }

    override fun getItemId(position: Int): Long {
        // Ids are positions, so they change whenever the list is reordered or edited.
        return position.toLong()
    }

    override fun getCount(): Int {
        return titulos!!.size
    }

    private class ViewHolder(row: View?){
        var txtCodTit: TextView
        var txtNomTit: TextView

        init {
           this.txtCodTit = row!!.findViewById<TextView>(R.id.TS_txtTLCodTit)
           this.txtNomTit = row!!.findViewById<TextView>(R.id.TS_txtTLNomTit)
        }
    }
}
