/*
 * Supplies the three pages of the train section's tabbed pager: line list with timetables, map,
 * and fares. The constructor resolves the tab titles once from string resources. getCount fixes
 * the page count at three, and getItem builds a new fragment for whichever position the pager asks
 * for.
 */
package es.talnetor.movil.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import es.talnetor.movil.R;
import es.talnetor.movil.fragments.ListadoLineasFragment;
import es.talnetor.movil.fragments.PlanoFragment;
import es.talnetor.movil.fragments.TarifasTrenFragment;

public class TrenFragmentPageAdapter extends FragmentStatePagerAdapter {
    private String tabTitles[] = new String[3];

    public TrenFragmentPageAdapter(FragmentManager fm, Context c) {
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT lets only the visible page reach the resumed
        // state, while neighbouring pages stay merely started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        tabTitles[0] = c.getString(R.string.tab_lineas_y_horarios);
        tabTitles[1] = c.getString(R.string.tab_plano);
        tabTitles[2] = c.getString(R.string.tab_tarifas);
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return ListadoLineasFragment.newInstance("tren");
            case 1:
                return PlanoFragment.newInstance();

            case 2:
                return TarifasTrenFragment.newInstance();
        }
        // Any position outside 0..2 falls back to the line list page.
        return ListadoLineasFragment.newInstance("tren");
    }

    // devolverá el título de la pestaña con la página indicada por parametro (position)
    @Override
    public CharSequence getPageTitle(int position) {
        // Positions outside 0..2 throw ArrayIndexOutOfBoundsException, since the array holds
        // exactly three titles.
        return tabTitles[position];
    }
}
