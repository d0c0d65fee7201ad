package app.geo;

/**
 * Mutable point; the constructor takes latitude first, as its callers pass it.
 */
public class Coordinate {
    public double lng;
    public double lat;

    public Coordinate(double lat, double lng) {
        this.lng = lng;
        this.lat = lat;
    }
}
