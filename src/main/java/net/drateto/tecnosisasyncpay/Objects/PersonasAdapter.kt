/*
 * Feeds a ListView with one row per Usuarios, showing the name, a line with the title count and an
 * administrator tag, and a fixed avatar image. getView reuses recycled rows through a ViewHolder
 * stored in the row's tag, so findViewById runs only when a row is first inflated.
 */
package net.drateto.tecnosisasyncpay.Objects

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

import net.drateto.tecnosisasyncpay.R
import net.drateto.tecnosissaldo.Objects.Usuarios

class PersonasAdapter (var context: Context, var usuarios: ArrayList<Usuarios>):BaseAdapter(){

    /**
     * Looks up the three row widgets once per inflated row. A null row or a missing id makes the
     * cast throw.
     */
    private class ViewHolder(row: View?){
        lateinit var txtNombrePersona: TextView
        lateinit var txtDefPers: TextView
        lateinit var imgAvatarPers: ImageView

        init {
            this.txtNombrePersona = row?.findViewById<TextView>(R.id.TS_txtlpNombrePers) as TextView
            this.txtDefPers = row?.findViewById<TextView>(R.id.TS_txtlpDefPers) as TextView
            this.imgAvatarPers = row?.findViewById<ImageView>(R.id.TS_imglpAvatarUsu) as ImageView
        }
    }//ViewHolder

    override fun getCount(): Int {
        return usuarios.count()
    }

    override fun getItem(position: Int): Any {
        return usuarios[position]
    }

    override fun getItemId(position: Int): Long {
        // The id is simply the position, so it does not follow a user if the list is reordered.
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View?
        val resultado: ViewHolder
        var titulo: String

        //Valida si la fila fue inyectada previamente o se inyecta una nueva
        if(convertView == null){
            val layout = LayoutInflater.from(context)
            view = layout.inflate(R.layout.ts_personas_list, parent, false)
            resultado = ViewHolder(view)
            view?.tag = resultado
        }else{
            //Recupera la vista ya inyectada
            view = convertView
            // A recycled row always carries the ViewHolder set on the inflate branch, so this cast
            // holds for rows this adapter created.
            resultado = view.tag as ViewHolder
        }//if

        //Guarda el usuario de la posicion actual
        val perfil: Usuarios  = getItem(position) as Usuarios

        // Example: a user with 3 titles and administrador true shows "3 Titulos - Administrador".
        // A null titulos list throws here.
        titulo = perfil.titulos!!.size.toString()+" Titulos"

        //Valida si es administrador
        if(perfil.administrador){
            titulo = "$titulo - Administrador"
        }

        resultado.txtNombrePersona.text = perfil.nombre
        resultado.txtDefPers.text = titulo
        resultado.imgAvatarPers.setImageResource(R.drawable.img_avatar)

        return view as View
    }//getView
}//PersonasAdapter
