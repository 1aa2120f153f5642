package net.drateto.tecnosisasyncpay.Objects

import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import net.drateto.tecnosisasyncpay.Fragments.TS_fragment_transacciones

class ViewPagerTransaccionesAdp(fm :Fragment) : FragmentStateAdapter(fm) {

    override fun createFragment(position: Int): Fragment {
        var navElegido: Fragment = TS_fragment_transacciones()
        val misBundle : Bundle = Bundle()
        // This is the default for position 0 and any unmatched position; the cases below overwrite
        // this key.
        misBundle.putString("modo","todo")
        when(position) {
            1 -> {
                    navElegido = TS_fragment_transacciones()
                    misBundle.putString("modo","viaje")
            }
            2 -> {
                    navElegido = TS_fragment_transacciones()
                    misBundle.putString("modo","recarga")
            }
            3 -> {
                    navElegido = TS_fragment_transacciones()
                    misBundle.putString("modo","bonos")
            }
        }
        navElegido.arguments = misBundle
        return navElegido
    }

    override fun getItemCount(): Int {
        // This must match the positions that createFragment distinguishes, 0 to 3.
        return 4
    }

}
