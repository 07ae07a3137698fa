/*
 * Stand-in for android.app.NativeActivity under Robolectric. The real onCreate loads the native CAD
 * library (libmain) through a BaseDexClassLoader, which no machine here has; this shadow does only
 * Activity's part, so PlasmaActivity launches without native code. Tests play the native caller.
 */
package com.jalnerex.alpha;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject private NativeActivity real;

    @Implementation protected void onCreate(Bundle saved) { reflector(ActivityOnCreate.class, real).onCreate(saved); }

    @ForType(Activity.class)
    interface ActivityOnCreate {
        @Direct void onCreate(Bundle saved);
    }
}
