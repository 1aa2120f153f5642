/*
 * Supplies the contact section's single-page pager: a contact fragment under a title read from
 * resources at construction. getItem ignores its index because getCount is always 1.
 */
package es.talnetor.movil.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import es.talnetor.movil.R;
import es.talnetor.movil.fragments.ContactoFragment;

public class ContactoFragmentPageAdapter extends FragmentStatePagerAdapter {

    private final CharSequence mTitulo;

    public ContactoFragmentPageAdapter(FragmentManager fm, Context context) {
        super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        mTitulo = context.getString(R.string.tab_contacto);
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Fragment getItem(int i) {
        return ContactoFragment.newInstance();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitulo;
    }
}
