/*
 * Fills the contact screen. Two image buttons open URLs from string resources, the offices card
 * opens a map location in one specific maps app, and two text views show the app version and the
 * data date from the shared ApplicationData configuration. Phone numbers become tappable only on
 * devices that report telephony. All wiring happens in onCreateView, and no state is kept between
 * calls.
 */
package es.talnetor.movil.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import es.talnetor.movil.R;
import es.talnetor.movil.data.ApplicationData;

/**
 * Muestra informacion de contacto con operador
 */
public class ContactoFragment extends Fragment {

    public static ContactoFragment newInstance() {
        return new ContactoFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_contacto, container, false);

        //Listeners botones
        ImageView botonFacebook = v.findViewById(R.id.contacto_facebook);
        botonFacebook.setOnClickListener(v12 -> {
            // The URL comes from a string resource, and any installed app that can view it may
            // receive the intent.
            Intent intentFB = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.URL_facebook)));
            startActivity(intentFB);
        });

        ImageView botonTwitter = v.findViewById(R.id.contacto_twitter);
        botonTwitter.setOnClickListener(v1 -> {
            Intent intentTwitter = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.URL_twitter)));
            startActivity(intentTwitter);
        });

        CardView mLayoutCuadroOficinas = v.findViewById(R.id.cardview_oficinas);
        mLayoutCuadroOficinas.setOnClickListener(v13 -> {
            Uri gmmIntentUri = Uri.parse("geo:36.717515,-4.421922?z=13&q=Oficinas+Centrales+Ejemplo");
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // Binding the intent to one package means only that app can handle it; resolveActivity
            // below returns null when the app is missing, and the tap then does nothing.
            mapIntent.setPackage("com.google.android.apps.maps");
            Activity activity = getActivity();
            if (activity!=null && mapIntent.resolveActivity(activity.getPackageManager()) != null) {
                startActivity(mapIntent);
            }
        });

        //Codigo de la versión
        TextView version = v.findViewById(R.id.contacto_version);
        // ApplicationData is a process-wide singleton, so the version and date shown are whatever
        // its configuration holds when the view is created.
        String app_version = ApplicationData.getInstance().getConfiguracion().getVersion();
        version.setText(getString(R.string.version,app_version, 470));

        //Fecha actualizacion de datos
        TextView fecha = v.findViewById(R.id.contacto_fecha_datos);
        String app_fecha = ApplicationData.getInstance().getConfiguracion().getFecha();
        fecha.setText(getString(R.string.fecha_datos, app_fecha));

        //Hacer clickables los telefonos
        Context context = getContext();
        if(context!=null) {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                // Without telephony there is nothing to dial, so the number stays plain text; with
                // it, Linkify turns phone-number patterns in the view into links that open the
                // dialer.
                if (packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
                    TextView tfnoATT = v.findViewById(R.id.contacto_tfno_att_usuario);
                    Linkify.addLinks(tfnoATT, Linkify.PHONE_NUMBERS);
                    tfnoATT.setLinksClickable(true);
                }
            }
        }
        return v;
    }

}
