// Stand-in for Google Play services maps (play-services-maps), whose only served version is AndroidX-based.
// Written from the project's calls in MapFragment/OrganizationFragment, not from the library's code.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
