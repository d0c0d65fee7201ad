/*
 * Receives a single string result through one callback method.
 */
package app.image;

public interface Callback {
    void onResult(String result);
}
