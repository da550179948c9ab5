/*
 * Replaces Robolectric's handling of showDialog, removeDialog and dismissDialog on every Activity
 * with calls into Activity's own code, through a reflector. Managed dialogs are then created,
 * prepared and removed as on a device.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Part of the host: Robolectric's activity keeps managed dialogs its own way (removeDialog leaves
 * them open, onPrepareDialog runs once, none is saved across recreation), so the activity's own
 * code runs instead, as on Android. Registered for every run in robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogs extends ShadowActivity {
    /**
     * Set by Robolectric to the activity this shadow belongs to.
     */
    @RealObject Activity real;

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(Real.class, real).showDialog(id, args);
    }

    @Implementation
    protected void removeDialog(int id) {
        reflector(Real.class, real).removeDialog(id);
    }

    @Implementation
    protected void dismissDialog(int id) {
        reflector(Real.class, real).dismissDialog(id);
    }

    @ForType(Activity.class)
    interface Real {
        @Direct boolean showDialog(int id, Bundle args);

        @Direct void removeDialog(int id);

        @Direct void dismissDialog(int id);
    }
}
