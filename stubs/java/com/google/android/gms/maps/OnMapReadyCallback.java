// Stand-in for Google Play services maps (play-services-maps), whose only served version is AndroidX-based.
// Written from the project's calls in MapFragment/OrganizationFragment, not from the library's code.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
