/*
 * Abstract base activity for the app's screens. It overrides the locale configuration when the
 * context is attached, refreshes app data on every resume, and offers a spinner dialog, toasts and
 * an obsolete-version prompt. Subclasses call configurarDrawer after setContentView, with a layout
 * holding drawer_layout and left_drawer. That call fills mDrawerOptions, which getTituloVentana
 * then reads. Drawer taps go to selectItem, which maps positions 0 to 10 onto the abrirVentana*
 * methods, following the same numbering as the OPCION_* constants.
 */
package es.talnetor.movil;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import es.talnetor.movil.adapters.CustomDrawerAdapter;
import es.talnetor.movil.data.ApplicationData;
import es.talnetor.movil.utils.DrawerItem;
import es.talnetor.movil.utils.Utils;

import java.util.List;

import net.drateto.tecnosisasyncpay.TS_SplashScreenActivity;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Default and main screen share the value 0. Each value is both a drawer position in
     * selectItem and an index into mDrawerOptions.
     */
    public static final int OPCION_DEFAULT = 0;
    public static final int OPCION_PRINCIPAL = 0;
    public static final int OPCION_MONEDERO_VIRTUAL = 1;
    public static final int OPCION_BUS = 2;
    public static final int OPCION_METRO = 3;
    public static final int OPCION_TREN = 4;
    public static final int OPCION_BICI = 5;
    public static final int OPCION_PUNTOS_VENTA = 6;
    public static final int OPCION_CONSULTA_TARJETA = 7;
    public static final int OPCION_TRANSPORTE_A_LA_DEMANDA = 8;
    public static final int OPCION_AJUSTES = 9;
    public static final int OPCION_CONTACTO = 10;

    /**
     * Both start as the activity title in configurarDrawer, and setTitle later overwrites only
     * mTituloOpcion.
     */
    protected CharSequence mTitulo;
    protected CharSequence mTituloOpcion;

    /**
     * Null until configurarDrawer runs.
     */
    protected String[] mDrawerOptions;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Only one spinner is kept at a time, because showProgress dismisses the previous one first.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Android calls this overload only for activities declared with a persistable mode, and it
     * adds nothing to the superclass.
     */
    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        // Override configurations must be applied before resources are first accessed, which is
        // why it happens here, at attach time, with an empty Configuration.
        applyOverrideConfiguration(new Configuration());
    }

    @Override
    public void applyOverrideConfiguration(Configuration overrideConfiguration) {
        // Every override, including the empty one from attachBaseContext, is routed through
        // Utils.updateConfiguration together with this activity.
        Configuration mConfig = Utils.updateConfiguration(overrideConfiguration, this);
        super.applyOverrideConfiguration(mConfig);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the activity comes back to the foreground, not only on first creation.
        Utils.actualizarDatosApp(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes any spinner left open when the activity leaves the foreground.
        dismissProgress();
        // Both fields stay null in subclasses that never call configurarDrawer, so the check
        // avoids dereferencing them.
        if (mDrawerLayout != null && mDrawerToggle != null) {
            mDrawerLayout.removeDrawerListener(mDrawerToggle);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgress();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // El DrawerToggle tiene prioridad sobre todo
        if (mDrawerToggle != null && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads app data only when ApplicationData reports none loaded. Any exception during loading
     * shows an exit dialog titled error_carga_datos instead of propagating.
     */
    protected void comprobarDatos() {
        try {
            if (!ApplicationData.getInstance().hayDatosCargados()) {
                Utils.cargarDatosApp(this);
            }
        } catch (Exception ex) {
            String titulo = getString(R.string.error_carga_datos);
            Utils.mostrarDialogSalida(this, titulo);
            return;
        }
    }

    /**
     * The dialog is built on the given context, but its message still comes from this activity's
     * resources.
     */
    public void showProgress(Context mContext) {
        dismissProgress();
        mProgressDialog = new ProgressDialog(mContext);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setMessage(getResources().getString(R.string.txt_cargando_datos));
        // Touches outside the dialog do not close it.
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.show();
    }

    /**
     * Can be called whether or not a dialog exists. The finally block clears the reference even
     * when dismiss throws, so the next showProgress starts fresh.
     */
    public void dismissProgress() {
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        } catch (Exception ex) {
            // Fallo al cerrar el cuadro de diálogo. Se ignora.
        } finally {
            mProgressDialog = null;
        }
    }

    /**
     * Returns the shown Toast so a caller can keep or cancel it.
     */
    protected Toast showToast(String mensaje) {
        Toast mToast = Toast.makeText(BaseActivity.this, mensaje, Toast.LENGTH_SHORT);
        mToast.show();
        return mToast;
    }

    protected Toast showToast(int idMensaje) {
        Toast mToast = Toast.makeText(BaseActivity.this, idMensaje, Toast.LENGTH_SHORT);
        mToast.show();
        return mToast;
    }

    /**
     * The dialog cannot be cancelled, so only its buttons close it. The store button is added only
     * when the Play Store is installed; it opens the update URL from ApplicationData and finishes
     * this activity.
     */
    public void actualizarAplicacionEnPlayStore() {
        AlertDialog.Builder mAlertBuilder = new AlertDialog.Builder(this);
        mAlertBuilder.setTitle(getResources().getString(R.string.app_name))
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setMessage(getString(R.string.error_app_obsoleta))
                .setCancelable(false)
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss());
        if (Utils.googlePlayStoreInstalled(this)) {
            mAlertBuilder.setNeutralButton(getString(R.string.txt_ir_play_store), (dialog, which) -> {
                Intent mIntent = new Intent(Intent.ACTION_VIEW);
                mIntent.setData(Uri.parse(ApplicationData.getInstance().getUrlActualizacionApp()));
                startActivity(mIntent);
                finish();
            });
        }
        AlertDialog mAlert = mAlertBuilder.create();
        mAlert.show();
    }

    /**
     * Hook for subclasses to redraw their content.
     */
    public void actualizarLayout() {
        // En la implementación base no se hace nada
    }

    /**
     * Does not call super, so getTitle keeps the original activity title. The text goes only to
     * the support action bar, and any subtitle is cleared.
     */
    @Override
    public void setTitle(CharSequence title) {
        mTituloOpcion = title;
        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setTitle(mTituloOpcion);
            mActionBar.setSubtitle("");
        }
    }

    protected void configurarDrawer() {
        mTitulo = mTituloOpcion = getTitle();
        mDrawerOptions = Utils.obtenerListaTitulosOpcionesDrawer(this);
        List<DrawerItem> mListaOpciones = Utils.obtenerListaOpcionesDrawer(this);
        // A layout without these ids makes the next line throw.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerLayout.setDrawerShadow(R.mipmap.drawer_shadow, GravityCompat.START);
        // Config del drawer
        CustomDrawerAdapter mAdapter = new CustomDrawerAdapter(this, R.layout.drawer_list_item, mListaOpciones);
        mDrawerList.setAdapter(mAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        ActionBar mActionBar = getSupportActionBar();
        if (mActionBar != null) {
            mActionBar.setHomeButtonEnabled(true);
            mActionBar.setDisplayShowHomeEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Cuando se abre o se cierra el drawer
        mDrawerToggle = new ActionBarDrawerToggle(
                this,  mDrawerLayout,
                R.string.drawer_open,  R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View view) {
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                invalidateOptionsMenu();
            }

        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Sincronizamos el estado
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        // Aligns the hamburger indicator with the drawer's current state. onPostCreate repeats
        // this after state restore.
        mDrawerToggle.syncState();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (mDrawerToggle != null) {
            // Resyncs after the activity's state has been restored, so the indicator matches a
            // drawer that was left open.
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pasar los cambios de configuración al drawer
        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }

    protected void selectItem(int position) {
        // The drawer is closed before the target screen launches. A position outside 0 to 10 only
        // closes it.
        mDrawerLayout.closeDrawer(mDrawerList);
        switch (position) {
            case 0:
                abrirVentanaPrincipal(null);
                break;
            case 1:
                abrirVentanaMonederoVirtual(null);
                break;
            case 2:
                abrirVentanaAutobus(null);
                break;
            case 3:
                abrirVentanaMetro(null);
                break;
            case 4:
                abrirVentanaTren(null);
                break;
            case 5:
                abrirVentanaBici(null);
                break;
            case 6:
                abrirVentanaPuntosDeVenta(null);
                break;
            case 7:
                abrirVentanaConsultaTarjeta(null);
                break;
            case 8:
                abrirVentanaTransporteALaDemanda(null);
                break;
            case 9:
                abrirVentanaAjustes(null);
                break;
            case 10:
                abrirVentanaContacto(null);
                break;
        }
    }

    /**
     * Indexes the titles by OPCION_* value, so OPCION_AJUSTES (9) gives the tenth drawer title.
     * Throws if configurarDrawer has not run or the index is outside the array.
     */
    protected String getTituloVentana(int indice) {
        return mDrawerOptions[indice];
    }

    /**
     * The View parameter lets these methods serve as layout click handlers, and selectItem passes
     * null. With CLEAR_TOP, an instance already in the task is brought forward and the activities
     * above it are finished.
     */
    public void abrirVentanaPrincipal(View v) {
        Intent mIntent = new Intent(BaseActivity.this, MainActivity.class);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mIntent);
    }

    /**
     * Bus, metro, train, bike, sales points and contact all open InfoActivity, told apart only by
     * the "opcion" extra.
     */
    public void abrirVentanaAutobus(View v) {
        Intent mIntent = new Intent(BaseActivity.this, InfoActivity.class);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mIntent.putExtra("opcion", OPCION_BUS);
        startActivity(mIntent);
    }

    public void abrirVentanaMetro(View v) {
        Intent mIntent = new Intent(BaseActivity.this, InfoActivity.class);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mIntent.putExtra("opcion", OPCION_METRO);
        startActivity(mIntent);
    }

    public void abrirVentanaTren(View v) {
        Intent mIntent = new Intent(BaseActivity.this, InfoActivity.class);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mIntent.putExtra("opcion", OPCION_TREN);
        startActivity(mIntent);
    }

    public void abrirVentanaBici(View v) {
        Intent mIntent = new Intent(BaseActivity.this, InfoActivity.class);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mIntent.putExtra("opcion", OPCION_BICI);
        startActivity(mIntent);
    }

    public void abrirVentanaPuntosDeVenta(View v) {
        Intent mIntent = new Intent(BaseActivity.this, InfoActivity.class);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mIntent.putExtra("opcion", OPCION_PUNTOS_VENTA);
        startActivity(mIntent);
    }

    public void abrirVentanaContacto(View v) {
        Intent mIntent = new Intent(BaseActivity.this, InfoActivity.class);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mIntent.putExtra("opcion", OPCION_CONTACTO);
        startActivity(mIntent);
    }

    /**
     * Card lookup and settings open their own activities, without an "opcion" extra.
     */
    public void abrirVentanaConsultaTarjeta(View v) {
        Intent mIntent = new Intent(BaseActivity.this, NFCActivity.class);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mIntent);
    }

    public void abrirVentanaAjustes(View v) {
        Intent mIntent = new Intent(BaseActivity.this, AjustesActivity.class);
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mIntent);
    }

    public void abrirVentanaMonederoVirtual(View v) {
        String mIdioma;
        // Only a saved "en" yields English. Any other value, including null, falls back to "es".
        String mLang = Utils.getSavedLanguage(this);
        if ("en".equals(mLang)) {
            mIdioma = "en";
        } else {
            mIdioma = "es";
        }
        Intent mIntent = new Intent(BaseActivity.this, TS_SplashScreenActivity.class);
        mIntent.putExtra("Idioma", mIdioma);
        // The return screen is passed as a fully qualified class name string, not as a Class.
        mIntent.putExtra("ActivityRetorno", "es.talnetor.movil.MainActivity");
        mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mIntent);
    }

    public void abrirVentanaTransporteALaDemanda(View v) {
        // The Spanish URL is the default, and the English one replaces it only when the saved
        // language is "en".
        String mUrlActual = ApplicationData.getInstance().getUrlTransporteALaDemandaEs();
        String mLang = Utils.getSavedLanguage(this);
        if ("en".equals(mLang)) {
            mUrlActual = ApplicationData.getInstance().getUrlTransporteALaDemandaEn();
        }
        try {
            Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrlActual));
            mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(mIntent);
        } catch (Exception ex) {
            showToast(R.string.error_carga_url);
        }
    }

    /**
     * Forwards every drawer tap to selectItem with the tapped list position.
     */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position);
        }

    }

}
