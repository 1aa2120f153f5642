/* Stand-in for the Google Maps SDK's GoogleMap (map renderer stand-in, see README): no tiles; it keeps the
   markers and lines added to it, draws them as plain shapes around the camera target (a marker is a small
   square that can be tapped, a line a stroke) and shows a marker's info window, through the
   InfoWindowAdapter if one is set, when the marker is tapped or asked to. getMarcadores and getLineas are
   the stand-in's own: they let a test read what the map holds. */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps and draws markers and lines over a blank view; unlike the SDK map, a tap on a marker only
 * opens its info window and leaves the camera where it is.
 */
public class GoogleMap {

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    private final FrameLayout mVista;
    private final Map<Marker, View> mMarcadores = new LinkedHashMap<>();
    private final List<Polyline> mLineas = new ArrayList<>();
    private final Paint mPincel = new Paint(Paint.ANTI_ALIAS_FLAG);
    private InfoWindowAdapter mAdaptador;
    private View mInfoWindow;
    private LatLng mObjetivo = new LatLng(0, 0);
    private float mZoom = 2;

    GoogleMap(Context context) {
        mVista = new FrameLayout(context) {
            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                super.onLayout(changed, left, top, right, bottom);
                for (Map.Entry<Marker, View> marcador : mMarcadores.entrySet()) {
                    float[] xy = proyectar(marcador.getKey().getPosition());
                    View punto = marcador.getValue();
                    punto.setTranslationX(xy[0] - punto.getWidth() / 2f);
                    punto.setTranslationY(xy[1] - punto.getHeight() / 2f);
                }
            }

            @Override
            protected void dispatchDraw(Canvas canvas) {
                for (Polyline linea : mLineas) {
                    List<LatLng> puntos = linea.getPoints();
                    for (int i = 1; i < puntos.size(); i++) {
                        float[] a = proyectar(puntos.get(i - 1));
                        float[] b = proyectar(puntos.get(i));
                        canvas.drawLine(a[0], a[1], b[0], b[1], mPincel);
                    }
                }
                super.dispatchDraw(canvas);
            }
        };
        mVista.setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
        mPincel.setColor(Color.rgb(0x2E, 0x7D, 0x32));
        // Every line is drawn green and 4 dp wide, whereas the SDK's default line is black and 10
        // px wide.
        mPincel.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    View getVista() {
        return mVista;
    }

    public Marker addMarker(MarkerOptions opciones) {
        Marker marcador = new Marker(this, opciones);
        int lado = (int) (16 * mVista.getResources().getDisplayMetrics().density);
        View punto = new View(mVista.getContext());
        punto.setBackgroundColor(Color.rgb(0xC6, 0x28, 0x28));
        punto.setContentDescription(opciones.getTitle());
        punto.setOnClickListener(v -> marcador.showInfoWindow());
        mMarcadores.put(marcador, punto);
        mVista.addView(punto, new FrameLayout.LayoutParams(lado, lado));
        return marcador;
    }

    public Polyline addPolyline(PolylineOptions opciones) {
        Polyline linea = new Polyline(opciones);
        mLineas.add(linea);
        mVista.invalidate();
        return linea;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adaptador) {
        mAdaptador = adaptador;
    }

    public void moveCamera(CameraUpdate actualizacion) {
        mObjetivo = actualizacion.mObjetivo;
        mZoom = actualizacion.mZoom;
        mVista.requestLayout();
        mVista.invalidate();
    }

    /** What a tap on the marker or Marker.showInfoWindow does: one info window at a time. */
    public void mostrarInfoWindow(Marker marcador) {
        if (mInfoWindow != null) {
            mVista.removeView(mInfoWindow);
        }
        View ventana = (mAdaptador != null) ? mAdaptador.getInfoWindow(marcador) : null;
        if (ventana == null) {
            View contenido = (mAdaptador != null) ? mAdaptador.getInfoContents(marcador) : null;
            if (contenido == null) {
                LinearLayout lineas = new LinearLayout(mVista.getContext());
                lineas.setOrientation(LinearLayout.VERTICAL);
                TextView titulo = new TextView(mVista.getContext());
                titulo.setText(marcador.getTitle());
                lineas.addView(titulo);
                if (marcador.getSnippet() != null) {
                    TextView snippet = new TextView(mVista.getContext());
                    snippet.setText(marcador.getSnippet());
                    lineas.addView(snippet);
                }
                contenido = lineas;
            }
            FrameLayout marco = new FrameLayout(mVista.getContext());
            marco.setBackgroundColor(Color.WHITE);
            marco.setPadding(16, 16, 16, 16);
            marco.addView(contenido);
            ventana = marco;
        }
        mInfoWindow = ventana;
        // The window is added as a live view at the top centre of the map, not drawn as an image
        // above the marker as the SDK does.
        mVista.addView(ventana, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
    }

    public List<Marker> getMarcadores() {
        return new ArrayList<>(mMarcadores.keySet());
    }

    public List<Polyline> getLineas() {
        return mLineas;
    }

    /** Plate carrée around the camera target, 256 px per 360 degrees at zoom 0, as the map's scale. */
    private float[] proyectar(LatLng punto) {
        // Latitude is scaled linearly here, unlike the SDK's Web Mercator projection, so points
        // far from the target land elsewhere than on the SDK map.
        float escala = (float) (256 * Math.pow(2, mZoom) / 360) * mVista.getResources().getDisplayMetrics().density;
        return new float[] {
                mVista.getWidth() / 2f + (float) (punto.longitude - mObjetivo.longitude) * escala,
                mVista.getHeight() / 2f - (float) (punto.latitude - mObjetivo.latitude) * escala};
    }
}
