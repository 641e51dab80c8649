// Stand-in for MaterialShowcaseView's MaterialShowcaseSequence (library not served on Maven Central): shows its items one after
// another, once per sequence id (finished ids are kept in SharedPreferences).
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Shows each item after the previous one is dismissed. Once the last one is dismissed the
 * sequence id is stored, and a later start with the same id shows nothing.
 */
public class MaterialShowcaseSequence {
    static final String PREFS_NAME = "material_showcaseview_prefs";
    private static final String FIRED_PREFIX = "fired_";

    private final Activity activity;
    private final String sequenceId;
    private final Queue<MaterialShowcaseView> items = new LinkedList<>();
    private ShowcaseConfig config;

    public MaterialShowcaseSequence(Activity activity, String sequenceID) {
        this.activity = activity;
        this.sequenceId = sequenceID;
    }

    public void setConfig(ShowcaseConfig config) {
        this.config = config;
    }

    public MaterialShowcaseSequence addSequenceItem(MaterialShowcaseView view) {
        items.add(view);
        return this;
    }

    public void start() {
        if (prefs().getBoolean(FIRED_PREFIX + sequenceId, false)) {
            return;
        }
        showNext();
    }

    private void showNext() {
        MaterialShowcaseView next = items.poll();
        if (next == null) {
            prefs().edit().putBoolean(FIRED_PREFIX + sequenceId, true).apply();
            return;
        }
        if (config != null) {
            next.setConfig(config);
        }
        next.setDismissListener(view -> showNext());
        next.show(activity);
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
