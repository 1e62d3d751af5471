package ru.lorlalor.core.network.requst.pojo;

import java.util.List;

/**
 * A device position sent nested in CampaignParam ("location") and Heartbeat
 * ("locationParam"). beacons stays null until set.
 */
public class LocationParam {
    private double latitude;
    private double longitude;
    private List<Beacon> beacons;

    public LocationParam(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public void setBeacons(List<Beacon> beacons) {
        this.beacons = beacons;
    }
}
