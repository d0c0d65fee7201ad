/*
 * Writes map points to the file addresses.kml in the export folder as a KML document. open()
 * creates or truncates the file and writes the XML header and the opening kml and Document tags.
 * Each writePlacemark() call then adds one Placemark at the midpoint of two coordinates.
 * closeDocument() writes the closing tags and closes the file, while close() only releases the
 * writer. All methods share the writer field, so open() must succeed before any placemark is
 * written, and I/O errors are reported through AppUtils.showError.
 */
package app.report.export;

import android.content.Context;

import app.export.FileExporter;
import app.geo.Coordinate;
import app.share.AppUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class KmlWriter {

    /**
     * Null until open() succeeds, and set back to null by closeDocument() or close().
     */
    public FileWriter writer = null;
    public File file;
    public Context context;

    public boolean open(Context context) {
        try {
            this.context = context;
            file = new File(FileExporter.getExportFolder(context), "addresses.kml");
            if (!file.exists()) {
                file.createNewFile();
            }
            // FileWriter without the append flag truncates the file, so each open() starts a fresh
            // export that replaces the previous one.
            writer = new FileWriter(file);
            writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>").append("\n");
            writer.append("<kml xmlns=\"http://www.opengis.net/kml/2.2\">").append("\n");
            writer.append("<Document>");
            return true;
        } catch (IOException e) {
            AppUtils.showError(e, context);
            return false;
        }
    }

    /**
     * streetAddress must be non-null because concat is called on it; the name and description are
     * XML-escaped before they are written.
     */
    public void writePlacemark(String placeName, String streetAddress, String locality,
                                      Coordinate address, Coordinate site) {
        String description = streetAddress.concat("\n").concat(locality);
        double pointLat, pointLng;
        // Latitude is a plain average, for example 10.0 and 20.0 give 15.0.
        pointLat = (address.lat + site.lat) / 2.0;
        // Midpoint across the 360 degree wrap when the first value is the larger one
        pointLng = (!(address.lng <= site.lng) ? site.lng + 360.0 : site.lng) + address.lng;
        // Worked example: address.lng 170 and site.lng -170 give -170 + 360 + 170 = 360, halved to
        // 180. With address.lng -10 and site.lng 20 the first branch is skipped, giving (20 + -10)
        // / 2 = 5.
        pointLng = pointLng / 2.0;
        try {
            writer.append("   <Placemark>").append("\n");
            writer.append("      <name>").append(escapeXml(placeName)).append("</name>").append("\n");
            writer.append("      <description>").append(escapeXml(description)).append("</description>").append("\n");
            writer.append("      <Point>").append("\n");
            // KML orders coordinates as longitude, latitude, altitude, so longitude goes first and
            // the altitude is fixed at 0.
            writer.append("         <coordinates>").append(String.valueOf(pointLng)).append(",").append(String.valueOf(pointLat)).append(",").append("0");
            writer.append("         </coordinates>").append("\n");
            writer.append("      </Point>").append("\n");
            writer.append("   </Placemark>").append("\n");
            writer.append("\n");
        } catch (IOException e) {
            AppUtils.showError(e, context);
        }
    }

    public final String escapeXml(String input){
        // "&" is replaced first. Otherwise the "&" inside the entities added afterwards would be
        // escaped a second time. For example, "<" becomes "&#60;", not "&#38;#60;".
        return input.replace("&", "&#38;").replace("<", "&#60;")
                .replace(">", "&#62;").replace("'", "&#39;").replace("\"", "&#34;");
    }

    /**
     * Writes the closing tags, then flushes and closes. On failure the writer is not nulled, so
     * close() can still release it.
     */
    public boolean closeDocument() {
        try {
            writer.append("</Document>");
            writer.append("</kml>");
            writer.flush();
            writer.close();
            writer = null;
            return true;
        } catch (IOException e) {
            AppUtils.showError(e, context);
            return false;
        }
    }

    /**
     * Releases the writer without writing the closing tags, so a document that was only opened
     * stays without its closing Document and kml tags.
     */
    public void close() {
        FileExporter.closeQuietly(writer);
        writer = null;
    }
}
