/*
 * Two-tab pager for points of sale, with the map at POSICION_MAPA (0) and the list at 1. Both
 * fragments are created once in the constructor and handed out by getItem instead of being built
 * per call. The super constructor flag keeps only the visible fragment resumed. instantiateItem
 * refreshes mMapaF with the map fragment the manager actually attached, so getFragmentMapa returns
 * the live one.
 */
package es.talnetor.movil.adapters;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import es.talnetor.movil.R;
import es.talnetor.movil.fragments.ListadoPuntosVentaFragment;
import es.talnetor.movil.fragments.MapaRedDeVentaFragment;

public class PuntosDeVentaFragmentPageAdapter extends FragmentStatePagerAdapter {

    public static final int POSICION_MAPA = 0;
    private String[] mTabTitles = new String[2];
    private ListadoPuntosVentaFragment mPVF;
    private MapaRedDeVentaFragment mMapaF;

    public PuntosDeVentaFragmentPageAdapter(FragmentManager fm, Context context) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);

        mTabTitles[POSICION_MAPA] = context.getString(R.string.tab_mapa);
        mTabTitles[1] = context.getString(R.string.tab_listado);

        mPVF = ListadoPuntosVentaFragment.newInstance();
        mMapaF = MapaRedDeVentaFragment.newInstance();
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 1 returns the map fragment.
        if(position == 1){
            return mPVF;
        }
        return mMapaF;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTabTitles[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // After state restore, the state pager adapter can reattach a saved fragment without
        // calling getItem. The map fragment created in the constructor may then not be the one on
        // screen, so the attached instance is captured here.
        Object fragment = super.instantiateItem(container, position);
        if (position == POSICION_MAPA && fragment instanceof MapaRedDeVentaFragment) {
            mMapaF = (MapaRedDeVentaFragment) fragment;
        }
        return fragment;
    }

    public MapaRedDeVentaFragment getFragmentMapa() { return mMapaF; }

    @Override
    public int getCount() {
        // The page count follows the titles array, which holds two entries.
        return mTabTitles.length;
    }
}
