/*
 * Stand-in for androidx.core's ContextCompat, which the registries here do not serve: only the
 * member that the app calls, handing on to the framework.
 */
package androidx.core.content;

import android.content.Context;

public final class ContextCompat {

    private ContextCompat() {
    }

    public static int getColor(Context context, int id) {
        // Always calls Context.getColor, which needs API 23; the androidx class falls back to
        // Resources.getColor on older levels.
        return context.getColor(id);
    }
}
