package app.geo;

public class Bounds {
    public Coordinate start;
    public Coordinate end;

    public Bounds(Coordinate start, Coordinate end) {
        this.start = start;
        this.end = end;
    }

    /**
     * The same corners, as the form compares a stored place with the one it shows.
     */
    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Bounds)) return false;
        Bounds b = (Bounds) other;
        return start.lat == b.start.lat && start.lng == b.start.lng && end.lat == b.end.lat && end.lng == b.end.lng;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new double[]{start.lat, start.lng, end.lat, end.lng});
    }

    /**
     * Latitude is a plain mean. A longitude end below the start gets 360 added and the mean is not
     * reduced, so start 350 and end 10 give 360.
     */
    public final Coordinate center() {
        Coordinate start = this.start;
        double startLat = start.lat;
        Coordinate end = this.end;
        double centerLat = (startLat + end.lat) / 2D;
        double endLng = end.lng;
        double startLng = start.lng;
        // Wrap the end value past 360 when it lies before the start
        double wrappedEndLng;
        if (startLng <= endLng) {
            wrappedEndLng = endLng;
        } else {
            wrappedEndLng = endLng + 360.0;
        }
        return new Coordinate(centerLat, (wrappedEndLng + startLng) / 2D);
    }
}
