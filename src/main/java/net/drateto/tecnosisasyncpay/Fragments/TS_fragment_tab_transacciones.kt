/*
 * Builds a four-tab screen of transaction lists that swipe sideways. onCreateView inflates the
 * layout and gives the ViewPager2 an adapter tied to this fragment. TabLayoutMediator then links
 * that pager to the TabLayout and sets each tab's title from its position. The adapter decides how
 * many pages exist, while this class only supplies the labels for positions 0 to 3.
 */
package net.drateto.tecnosisasyncpay.Fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import net.drateto.tecnosisasyncpay.Objects.ViewPagerTransaccionesAdp
import net.drateto.tecnosisasyncpay.R

class TS_fragment_tab_transacciones : Fragment() {

    lateinit var viewPager: ViewPager2
    internal lateinit var tab_layout: TabLayout
    internal lateinit var viewpageradapter: ViewPagerTransaccionesAdp

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_ts_tab_transacciones, container, false)
        // The adapter gets this fragment, so the child page fragments follow this fragment's
        // lifecycle rather than the activity's.
        viewpageradapter = ViewPagerTransaccionesAdp(this)

        viewPager = view.findViewById<ViewPager2>(R.id.viewPager)
        // This keeps up to four pages on each side of the current one alive, so switching tabs
        // does not rebuild their views.
        viewPager.offscreenPageLimit=4
        tab_layout = view.findViewById(R.id.tab_layout)
        val drawable = tab_layout.getBackground()

        viewPager.adapter = viewpageradapter
        // The pager's adapter must be set before attach(), because the mediator reads it to create
        // one tab per page. A position outside 0 to 3 gets a tab with no text.
        TabLayoutMediator(tab_layout, viewPager){ tab, position ->
            when (position) {
                0 -> tab.text = getString(R.string.TS_Todas)
                1 -> tab.text = getString(R.string.TS_Billetes)
                2 -> tab.text = getString(R.string.TS_Recargas)
                3 -> tab.text = getString(R.string.TS_Bonificaciones)
            }
        }.attach()
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }
}
