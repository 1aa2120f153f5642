/*
 * Supplies the bicycle section's single-page pager: the cycling-network map under a title read
 * from resources at construction. getItem ignores its index because getCount is 1.
 * FragmentStatePagerAdapter saves and drops that fragment's state when it leaves the pager.
 */
package es.talnetor.movil.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import es.talnetor.movil.R;
import es.talnetor.movil.fragments.MapaRedCiclistaFragment;

public class BiciFragmentPageAdapter extends FragmentStatePagerAdapter {

    /* Cadena con el título del menú de bicis */
    private final CharSequence mTitulo;

    public BiciFragmentPageAdapter(FragmentManager fm, Context context) {
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mTitulo = context.getString(R.string.tab_red_ciclista);
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Fragment getItem(int i) {
        return MapaRedCiclistaFragment.newInstance();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitulo;
    }
}
