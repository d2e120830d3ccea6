/*
 * Receiver of Home key presses and long presses reported by HelperTask.
 */
package unnamed;

public interface HelperCallback {
    void onHomePressed();

    void onHomeLongPressed();
}
