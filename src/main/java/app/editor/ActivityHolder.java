/*
 * Holds one MainActivity reference in a public final field, set once by the constructor.
 */
package app.editor;

import com.brirorio.movora.MainActivity;

public final class ActivityHolder {
    public final MainActivity activity;

    public ActivityHolder(MainActivity activity) {
        this.activity = activity;
    }
}
