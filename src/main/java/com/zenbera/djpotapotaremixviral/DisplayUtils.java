package com.zenbera.djpotapotaremixviral;

import android.content.Context;

public final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * True where the grids fit their column count to the width (large screens).
     */
    public static boolean isAdaptiveLayout(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_layout);
    }

    /**
     * The width, in pixels, that the requested column count is meant for.
     */
    public static int getReferenceWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.reference_width);
    }
}
