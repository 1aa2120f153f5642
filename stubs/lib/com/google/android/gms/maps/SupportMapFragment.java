/* Stand-in for the Google Maps SDK's SupportMapFragment (map renderer stand-in, see README): its view is the
   view of a stand-in GoogleMap, handed to getMapAsync callbacks once the view exists. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final List<OnMapReadyCallback> mPendientes = new ArrayList<>();
    private GoogleMap mMapa;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mMapa = new GoogleMap(inflater.getContext());
        for (OnMapReadyCallback callback : mPendientes) {
            callback.onMapReady(mMapa);
        }
        mPendientes.clear();
        return mMapa.getVista();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mMapa = null;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mMapa != null) {
            callback.onMapReady(mMapa);
        } else {
            mPendientes.add(callback);
        }
    }
}
