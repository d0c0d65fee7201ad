package app.dialogs.geo;

/**
 * An address split by GeocodeUtils.parseAddress: area is the street line, street the postal code
 * and city that follow it.
 */
public class AddressParts {
    public String area;
    public String street;
}
