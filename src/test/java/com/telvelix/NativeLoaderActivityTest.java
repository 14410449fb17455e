/*
 * Runs NativeLoaderActivity.DoSmth against a plain Robolectric activity and checks that it shows
 * exactly five toasts, all carrying the same non-blank text, read through reflection from each
 * toast shadow's field named text. ll() is then called and the main looper idled with nothing
 * asserted afterwards, so that part passes as long as neither call throws.
 */
package com.telvelix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativeLoaderActivityTest {

    @Test
    public void startShowsFiveToastsOfOneNoticeAndLoadsTheNativeLibrary() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NativeLoaderActivity.DoSmth(activity);
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        assertEquals(5, toasts.size());
        String notice = ReflectionHelpers.getField(shadowOf(toasts.get(0)), "text");
        assertFalse(notice.trim().isEmpty());
        for (Toast toast : toasts)
            assertEquals(notice, ReflectionHelpers.getField(shadowOf(toast), "text"));

        NativeLoaderActivity.ll();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
