/*
 * Tracks one progress value and forwards each report to a parent callback. Child callbacks scale a
 * sub-task's value into a slice of this progress.
 */
package net.dalsalix.mc.utils;

import com.zallevo.mobile.utils.Action1;

public class Progress {
     private final Action1<Float, RuntimeException> parent;
    private Float current = 0f;

    public Progress(Action1<Float, RuntimeException> parent) {
        this.parent = parent;
    }

    /**
     * Divides each value by maxValue, e.g. 3 with maxValue 4 reports 0.75; null passes through.
     */
    public static Progress createScaled(Action1<Float, RuntimeException> parent, final float maxValue) {
        return new Progress(new Action1<Float, RuntimeException>() {
            @Override
            public void invoke(Float value) {
                parent.invoke(value == null ? null : value / maxValue);
            }
        });
    }

    /**
     * Does nothing once current is null, e.g. after report(null).
     */
    public void add(float add) {
        if (current != null)
            report(current + add);
    }

    public Action1<Float, RuntimeException> asFunc() {
        return new Action1<Float, RuntimeException>() {
            @Override
            public void invoke(Float value) {
                report(value);
            }
        };
    }

    /**
     * The base is captured now, so later progress doesn't shift the slice: base 0.2, range 0.4 and
     * child value 0.5 report 0.4. Null child values are ignored.
     */
    public Action1<Float, RuntimeException> child(final float range) {
        final Float base = current;

        return new Action1<Float, RuntimeException>() {
            @Override
            public void invoke(Float value) {
                if (value == null)
                    return;

                report(base != null && value != null ? base + range * value : null);
            }
        };
    }

    public Float getCurrent() {
        return current;
    }

    public void report(Float value) {
        // Stored before notifying, so current is updated even if the parent callback throws.
        current = value;

        parent.invoke(value);
    }
}
