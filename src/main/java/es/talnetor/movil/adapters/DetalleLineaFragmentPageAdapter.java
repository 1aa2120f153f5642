/*
 * Builds the tab pages for one line's detail screen from the line held by DetalleLineaActivity.
 * Metro lines get route and map tabs. Other modes get timetable, route and map tabs. An alerts tab
 * is appended when the line has alerts. The constructor also sets the activity's tab mode.
 * setPrimaryItem tracks the visible fragment and asks it to reload its data whenever the primary
 * page changes.
 */
package es.talnetor.movil.adapters;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import es.talnetor.movil.DetalleLineaActivity;
import es.talnetor.movil.R;
import es.talnetor.movil.data.Linea;
import es.talnetor.movil.fragments.AvisosLineaFragment;
import es.talnetor.movil.fragments.HorariosFragment;
import es.talnetor.movil.fragments.MapaLineaFragment;
import es.talnetor.movil.fragments.TermometroFragment;
import es.talnetor.movil.utils.Utils;

import java.util.ArrayList;

public class DetalleLineaFragmentPageAdapter extends FragmentPagerAdapter {

    /**
     * Fragment the pager last made primary; null until setPrimaryItem first runs.
     */
    private Fragment mFragmentoActual;

    private int mPosicionFragmentoActual;

    private ArrayList<Fragment> mFragList = new ArrayList<>();
    private ArrayList<String> mTitleList = new ArrayList<>();

    /**
     * Static, so it holds the value set by the most recent adapter built with a non-null line and
     * is shared by every instance; 0 before any such adapter exists.
     */
    private static int mPosicionMapa;

    private MapaLineaFragment mMapaLineaFragment;


    public DetalleLineaFragmentPageAdapter(FragmentManager fm, DetalleLineaActivity activity) {
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        Linea linea = activity.getLinea();

        // With a null line both lists stay empty, getCount returns 0, no pages are shown and
        // getFragmentMapa returns null.
        if (linea != null) {

            mFragList = new ArrayList<>();
            mTitleList = new ArrayList<>();
            Fragment fragmentTermometro = TermometroFragment.newInstance();
            mMapaLineaFragment = MapaLineaFragment.newInstance();

            // Titles and fragments are inserted at matching indices so getPageTitle and getItem
            // agree; the same route and map fragments shift by one place when the timetable tab
            // comes first.
            if (linea.getModo().equals("metro")) {
                mTitleList.add(0, activity.getResources().getString(R.string.txt_Ruta));
                mFragList.add(0, fragmentTermometro);
                mTitleList.add(1, activity.getResources().getString(R.string.txt_Mapa));
                mFragList.add(1, mMapaLineaFragment);
                mPosicionMapa = 1;
            } else {
                mTitleList.add(0, activity.getResources().getString(R.string.txt_Horarios));
                mFragList.add(0, HorariosFragment.newInstance());
                mTitleList.add(1, activity.getResources().getString(R.string.txt_Ruta));
                mFragList.add(1, fragmentTermometro);
                mTitleList.add(2, activity.getResources().getString(R.string.txt_Mapa));
                mFragList.add(2, mMapaLineaFragment);
                mPosicionMapa = 2;
            }

            // Mode 0 is the default. It changes to 1 only when an alerts tab is added, the system
            // language is not Spanish and the screen is in portrait.
            activity.setTabMode(0);

            if (linea.getAvisos() != null && !linea.getAvisos().isEmpty()) {
                // Appended after the map, so the alerts tab is always the last page.
                mTitleList.add(activity.getResources().getString(R.string.txt_Avisos));
                mFragList.add(AvisosLineaFragment.newInstance());

                if (!Utils.esIdiomaDelSistemaEspanol(activity)
                        && activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    activity.setTabMode(1);
                }
            }
        }
    }

    public static int getPosicionMapa() {
        return mPosicionMapa;
    }

    public MapaLineaFragment getFragmentMapa() {
        return mMapaLineaFragment;
    }

    @Override
    public int getCount() {
        return mTitleList.size();
    }

    @Override
    public Fragment getItem(int position) {
        return mFragList.get(position);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);

        // Reloads only when the primary position differs from the one already tracked, since the
        // pager may report the same page many times. The first call always reloads because no
        // fragment is tracked yet.
        if (!(mFragmentoActual != null && mPosicionFragmentoActual == position)) {
            mPosicionFragmentoActual = position;
            mFragmentoActual = (Fragment) object;

            recargarFragmento();
        }

    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitleList.get(position);
    }

    public void recargarFragmento() {

        // Only the map, route and timetable fragments have a reload; selecting the alerts tab
        // reloads nothing.
        if (mFragmentoActual instanceof MapaLineaFragment) {
            ((MapaLineaFragment) mFragmentoActual).cargarDatos();
        } else if (mFragmentoActual instanceof TermometroFragment) {
            ((TermometroFragment) mFragmentoActual).cargarDatos();
        } else if (mFragmentoActual instanceof HorariosFragment) {
            ((HorariosFragment) mFragmentoActual).cargarDatos();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page belongs to a fragment when that fragment's root view is the given view.
        return ((Fragment) object).getView() == view;
    }

    public Fragment getFragmentoActual() {
        return mFragmentoActual;
    }
}
