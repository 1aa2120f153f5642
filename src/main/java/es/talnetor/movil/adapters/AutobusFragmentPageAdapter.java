/*
 * Supplies the bus section's ViewPager with three fixed tabs: the line and timetable list, the
 * zonal map and the fares. The constructor reads the tab titles from string resources once.
 * getItem creates a new fragment each time the pager asks for one.
 * BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps every page but the visible one below the resumed
 * state.
 */
package es.talnetor.movil.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import es.talnetor.movil.R;
import es.talnetor.movil.fragments.ListadoLineasFragment;
import es.talnetor.movil.fragments.MapaZonalFragment;
import es.talnetor.movil.fragments.TarifasBusFragment;

public class AutobusFragmentPageAdapter extends FragmentPagerAdapter {

    final int PAGE_COUNT = 3;
    /**
     * Sized by PAGE_COUNT and indexed by page position, so getPageTitle throws
     * ArrayIndexOutOfBoundsException for any position outside 0 to 2.
     */
    private final String[] tabTitles = new String[PAGE_COUNT];

    public AutobusFragmentPageAdapter(FragmentManager fm, Context context) {
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        tabTitles[0] = context.getString(R.string.tab_lineas_y_horarios);
        tabTitles[1] = context.getString(R.string.tab_mapa_zonal);
        tabTitles[2] = context.getString(R.string.tab_tarifas);
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    @Override
    public Fragment getItem(int posicion) {
        Fragment result;

        switch(posicion) {
            case 0:
                // The "bus" argument selects which lines the shared list fragment shows.
                result = ListadoLineasFragment.newInstance("bus");
                break;
            case 1:
                result =  MapaZonalFragment.newInstance();
                break;
            case 2:
                result = TarifasBusFragment.newInstance();
                break;
            // Never reached while getCount returns 3, but it falls back to the line list so the
            // result is never null.
            default:
                result =  ListadoLineasFragment.newInstance("bus");
        }

        return result;
    }

    @Override
    public CharSequence getPageTitle(int posicion) {
        return tabTitles[posicion];
    }
}
