/*
 * Robolectric tests of the app module's wiring. They check that the two callback activities close
 * as soon as they start. They check that the manifest exports both activities with the translucent
 * theme and sets the application theme and icon. They also check that the app name, icon and the
 * plugin's main layout resolve through both the app's R class and the plugin library's R class.
 */
package com.bravefen.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import com.bravefen.video.wxapi.WXEntryActivity;
import com.bravefen.video.wxapi.WXPayEntryActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * The Robolectric application, so its package manager and resources reflect the merged
     * manifest and resources of the build under test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void weChatCallbackActivitiesCloseWhenCalledBack() {
        // Each activity is started with an intent carrying an int extra, and setup() drives it
        // through create, start and resume; isFinishing() is true only if the activity called
        // finish() during those steps, and the simple name labels a failure.
        for (Class<? extends Activity> callback : List.of(WXEntryActivity.class, WXPayEntryActivity.class)) {
            Intent intent = new Intent(context, callback).putExtra("_wxapi_command_type", 1);
            assertTrue(callback.getSimpleName(), Robolectric.buildActivity(callback, intent).setup().get().isFinishing());
        }
    }

    @Test
    public void manifestDeclaresTheCallbacksExportedAndTranslucent() throws Exception {
        PackageManager packages = context.getPackageManager();
        // Compares resource ids, so the application element must name exactly this style and this
        // drawable, not an equal copy of them.
        assertEquals(R.style.DCloudActivityTheme, context.getApplicationInfo().theme);
        assertEquals(R.drawable.icon, context.getApplicationInfo().icon);
        for (Class<?> callback : List.of(WXEntryActivity.class, WXPayEntryActivity.class)) {
            // getActivityInfo throws NameNotFoundException when the activity is not declared,
            // which is why the test declares throws Exception.
            ActivityInfo info = packages.getActivityInfo(new ComponentName(context, callback), 0);
            assertTrue(info.exported);
            assertEquals(R.style.DCloudTranslucentTheme, info.theme);
        }
        // Reads windowIsTranslucent from the style itself, inherited values included; the default
        // of false makes an absent attribute fail the check.
        TypedArray translucent = context.obtainStyledAttributes(R.style.DCloudTranslucentTheme,
                new int[] {android.R.attr.windowIsTranslucent});
        assertTrue(translucent.getBoolean(0, false));
    }

    @Test
    public void resourcesResolveAtTheIdsOfBothRFiles() {
        assertEquals("Video", context.getString(R.string.app_name));
        // The library's R field must resolve to the same text as the app's field, so both classes
        // point at one merged string.
        assertEquals(context.getString(R.string.app_name),
                context.getString(io.dcloud.uniplugin.lqrecording.R.string.app_name));
        assertNotNull(context.getDrawable(R.drawable.icon));

        // Inflated with no parent, so the root gets no layout params, but the surface's params
        // come from its parent and must be RelativeLayout.LayoutParams.
        View main = LayoutInflater.from(context).inflate(io.dcloud.uniplugin.lqrecording.R.layout.main, null);
        assertTrue(main instanceof RelativeLayout);
        assertEquals(io.dcloud.uniplugin.lqrecording.R.id.mFrameLayout, main.getId());
        View surface = main.findViewById(io.dcloud.uniplugin.lqrecording.R.id.mSurfaceView);
        assertTrue(surface instanceof SurfaceView);
        assertTrue(surface.getLayoutParams() instanceof RelativeLayout.LayoutParams);
    }
}
