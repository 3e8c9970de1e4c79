package zone.lookup;

import com.google.android.gms.maps.model.LatLng;

public class ZoneItem {

    private String zoneId;
    private String zoneName;
    private int distance;
    private LatLng position;

    public ZoneItem(String zoneId, String zoneName, int distance, LatLng position) {
        this.zoneId = zoneId;
        this.zoneName = zoneName;
        this.distance = distance;
        this.position = position;
    }

    public String getZoneName() {
        return zoneName;
    }

    public LatLng getPosition() {
        return position;
    }
}
