package app.geo;

/**
 * Mutable point; longitude comes before latitude in both the fields and the constructor.
 */
public class Coordinate {
    public double lng;
    public double lat;

    public Coordinate(double lng, double lat) {
        this.lng = lng;
        this.lat = lat;
    }
}
