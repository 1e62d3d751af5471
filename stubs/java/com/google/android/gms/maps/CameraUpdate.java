// Stand-in for Google Play services maps (play-services-maps), whose only served version is AndroidX-based.
// Written from the project's calls in MapFragment/OrganizationFragment, not from the library's code.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera move: target and zoom. Made by {@link CameraUpdateFactory}. */
public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
