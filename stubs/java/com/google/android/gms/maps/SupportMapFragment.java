// Stand-in for Google Play services maps (play-services-maps), whose only served version is AndroidX-based.
// Written from the project's calls in MapFragment/OrganizationFragment, not from the library's code.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/** Map fragment showing a plain area; the map calls are kept in a {@link GoogleMap}, not drawn. */
public class SupportMapFragment extends Fragment {
    private final GoogleMap mMap = new GoogleMap();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout area = new FrameLayout(inflater.getContext());
        area.setBackgroundColor(0xFFE8E4DC);
        return area;
    }

    /** Hands the map to the callback at once, on the calling (main) thread. */
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(mMap);
    }
}
