/*
 * Three-tab pager for the metro section: a lines list created with the "metro" argument, a
 * timetable page and a fares page. Tab titles are read from resources once in the constructor.
 * getItem builds a new fragment each time the pager asks for one, and the state pager adapter
 * decides when pages are kept or destroyed.
 */
package es.talnetor.movil.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import es.talnetor.movil.R;
import es.talnetor.movil.fragments.HorariosMetroFragment;
import es.talnetor.movil.fragments.ListadoLineasFragment;
import es.talnetor.movil.fragments.TarifasMetroFragment;

public class MetroFragmentPageAdapter extends FragmentStatePagerAdapter {

    /**
     * Sizes both the titles array and the page count. Adding a tab means raising this value,
     * filling its title and adding a case to getItem.
     */
    final int PAGE_COUNT = 3;
    private Context context;

    private String tabTitles[] = new String[PAGE_COUNT];

    public MetroFragmentPageAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;

        tabTitles[0] = context.getString(R.string.tab_lineas);
        tabTitles[1] = context.getString(R.string.tab_horarios);
        tabTitles[2] = context.getString(R.string.tab_tarifas);
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position){
            case 0:
                return ListadoLineasFragment.newInstance("metro");

            case 1:
                return HorariosMetroFragment.newInstance();

            case 2:
                return TarifasMetroFragment.newInstance();

            // Unreachable for positions 0 to 2, the only ones getCount allows. It falls back to
            // the lines list.
            default:
                return ListadoLineasFragment.newInstance("metro");
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Indexes the array directly, so a position outside 0 to 2 would throw.
        return tabTitles[position];
    }
}
