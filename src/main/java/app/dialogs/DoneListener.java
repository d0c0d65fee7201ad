/*
 * Lets an activity learn that work finished; ImportResultHandler calls onDone after reporting
 * import results.
 */
package app.dialogs;

public interface DoneListener {

	void onDone();

}
