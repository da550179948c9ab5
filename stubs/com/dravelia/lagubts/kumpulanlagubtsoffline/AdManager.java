// Stand-in: there is no ad network here, so no ad is ever loaded and the ad container stays
// empty. It keeps the calls the screens make.
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {

    private AdManager() {
    }

    /**
     * Would put an ad into container; here it leaves the container as it is.
     */
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    /**
     * Would forget the loaded ads so the next loadAd fetches new ones; here there are none.
     */
    public static void reset() {
    }
}
