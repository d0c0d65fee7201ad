package app.dialogs.geo;

/**
 * An address split by GeocodeUtils.parseAddress: the street line, and the postal code and city
 * that follow it.
 */
public class AddressParts {
    public String street;
    public String city;
}
