/*
 * Centres the map on the organisation stored in preferences. onCreate asks for the map
 * asynchronously, with this fragment as the callback. When the map is ready, onMapReady reads the
 * stored OrganizationWithWallet through PrefUtil.getPojo. It moves the camera to zoom level 15 and
 * adds a marker titled with the name only when an organisation with both coordinates is present.
 */
package ru.lorlalor.core.fragment;

import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import ru.lorlalor.core.PrefUtil;
import ru.lorlalor.core.network.requst.pojo.OrganizationInfo;
import ru.lorlalor.core.network.requst.pojo.OrganizationWithWallet;

/**
 * Map of the organisation shown by OrganizationFragment: centred on the stored
 * OrganizationWithWallet's coordinates, with a marker named after it. Without coordinates the
 * map keeps its default view.
 */
public class MapFragment extends SupportMapFragment implements OnMapReadyCallback {

    private static final float ZOOM = 15f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // The callback may arrive after the fragment has left its host, and PrefUtil needs a
        // context to read the stored object.
        if (getContext() == null) return;
        OrganizationWithWallet organizationWithWallet = PrefUtil.getPojo(getContext(), OrganizationWithWallet.class);
        if (organizationWithWallet == null) return;
        OrganizationInfo organization = organizationWithWallet.getOrganization();
        // The coordinates are boxed, so a missing one would throw NullPointerException when
        // unboxed into LatLng.
        if (organization == null || organization.getLatitude() == null || organization.getLongitude() == null) return;
        LatLng position = new LatLng(organization.getLatitude(), organization.getLongitude());
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(position, ZOOM));
        map.addMarker(new MarkerOptions().position(position).title(organization.getName()));
    }
}
