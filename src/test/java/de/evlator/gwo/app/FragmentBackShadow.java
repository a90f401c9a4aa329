package de.evlator.gwo.app;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * Robolectric's Activity.onBackPressed only finishes; the platform's first pops the fragment back
 * stack. This shadow does what the platform does.
 */
@Implements(Activity.class)
public class FragmentBackShadow extends ShadowActivity {
    @RealObject
    private Activity activity;

    @Implementation
    @Override
    protected void onBackPressed() {
        // Pops the newest back stack entry at once; the activity finishes only when the stack is
        // empty.
        if (!activity.getFragmentManager().popBackStackImmediate()) {
            activity.finish();
        }
    }
}
