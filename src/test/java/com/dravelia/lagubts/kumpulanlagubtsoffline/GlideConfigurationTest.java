/*
 * Checks under Robolectric that the app's Glide module is applied: it builds the Glide singleton
 * for the test application and compares its private decode format with ARGB_8888.
 */
package com.dravelia.lagubts.kumpulanlagubtsoffline;

import static org.junit.Assert.assertEquals;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {
    @Test
    public void glideFindsTheModuleInTheManifest() {
        // Glide 3 defaults to RGB_565, so ARGB_8888 shows that GlideConfiguration was applied.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // The field is read by name through reflection, so the test breaks if Glide holds no field
        // called decodeFormat.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, ReflectionHelpers.getField(glide, "decodeFormat"));
    }
}
