/*
 * Shows linked users as list rows through the Android BaseAdapter contract. getView reuses rows
 * when it can, with a ViewHolder stored in each row's tag. It fills in the id, the user, the full
 * name, and the user's title names as HTML with one name per line. The titles view is hidden when
 * the list is null or empty. Count and items come straight from usuarios, and item ids are
 * positions.
 */
package net.drateto.tecnosisasyncpay.Objects

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import androidx.core.text.HtmlCompat
import net.drateto.tecnosisasyncpay.R

class TS_PersonasAdapter(var context: Context, var usuarios:ArrayList<TS_UsuarioVinculado>):BaseAdapter(){
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val row: View?
        lateinit var holder:TS_PersonasAdapter.ViewHolder
        // A null convertView means no row can be reused, so a new one is inflated and its
        // ViewHolder is stored in the tag to skip findViewById on later reuse.
        if(convertView == null){
            var inflater: LayoutInflater = LayoutInflater.from((context))
            row = inflater.inflate(R.layout.ts_personas_list, parent, false)
            holder = TS_PersonasAdapter.ViewHolder(row)
            row.tag = holder
        }else{
            // Rows made by this adapter always carry the ViewHolder set in the branch above, so
            // this cast holds for them.
            holder = convertView.tag as TS_PersonasAdapter.ViewHolder
            row = convertView
        }
        var pers = (this.getItem(position) as TS_UsuarioVinculado)
        // str joins title names with "<br/>" tags; for titles "A" and "B" it becomes
        // "A<br/>B<br/>", which shows as two lines.
        var str = ""
        pers.tit?.run {
            if(pers.tit!!.size > 0){
                holder.txtTitulos.visibility = View.VISIBLE
                for (titulo in pers.tit!!){
                    str = str + titulo.nomtit + "<br/>"
                }
            }else{
                holder.txtTitulos.visibility = View.GONE
            }
        } ?: run {
            holder.txtTitulos.visibility = View.GONE
        }

        holder.txtId.text = pers.indusu
        holder.txtUsuario.text = pers.usu
        holder.txtNombrePersona.text = pers.nom + " " + pers.ape
        // The text is set even when the view is hidden, and an empty str gives empty text.
        holder.txtTitulos.text = HtmlCompat.fromHtml(str,HtmlCompat.FROM_HTML_MODE_COMPACT)

        return row
    }
    override fun getItem(position: Int): Any {
        return usuarios!![position]
    }
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }
    override fun getCount(): Int {
        return usuarios!!.size
    }
    private class ViewHolder(row: View?){
        var txtId: TextView
        var txtUsuario: TextView
        var txtNombrePersona: TextView
        var txtTitulos: TextView

        init {
            this.txtId = row!!.findViewById<TextView>(R.id.TS_txtlpId)
            this.txtUsuario = row!!.findViewById<TextView>(R.id.TS_txtlpUsu)
            this.txtNombrePersona = row!!.findViewById<TextView>(R.id.TS_txtlpNombrePers)
            this.txtTitulos = row!!.findViewById<TextView>(R.id.TS_txtlpTitulos)
        }
    }
}
