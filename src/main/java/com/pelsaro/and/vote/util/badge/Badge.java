/*
 * Lets callers attach a badge to a view and set its shadow, position and number through chained
 * calls.
 */
package com.pelsaro.and.vote.util.badge;

import android.view.View;

/**
 * A badge drawn over a target view. The setters return the badge so calls chain.
 */
public interface Badge {

    /**
     * bindTarget returns the badge too, so a chain can start with binding.
     */
    Badge bindTarget(View target);

    Badge setShowShadow(boolean showShadow);

    /** Where the badge sits on the target, as Gravity flags, e.g. Gravity.END | Gravity.TOP. */
    Badge setBadgeGravity(int gravity);

    /** A negative number shows a dot, 0 hides the badge, above 99 shows "99+". */
    Badge setBadgeNumber(int number);
}
