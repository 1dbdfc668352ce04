/*
 * Robolectric tests for the AR view and the render view, with Gameplay's native calls replaced by
 * a shadow that tracks handles. The first test checks that restarting the render view frees its
 * old gameplay handle once and never pauses a freed one. The second walks ArchitectView through
 * create, resume, page load, location and JavaScript calls, URL handling, pause and destroy,
 * checking the sensors and the WebView at each step.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWebView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The AR view's lifecycle, world, URL listeners and location. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ArchitectViewTest.EngineGameplay.class)
public class ArchitectViewTest {

    /** Hands out native gameplay handles and notes each call made with a handle already freed. */
    @Implements(Gameplay.class)
    public static class EngineGameplay {
        /**
         * Last handle given out; it counts up from 1 and, being static, carries on across tests.
         */
        static long handles;
        static final Set<Long> freed = new HashSet<Long>();
        /**
         * Collects double frees and pauses of freed handles; the tests expect it to stay empty.
         */
        static final List<String> misuse = new ArrayList<String>();

        @Implementation
        protected long createNative() { return ++handles; }

        @Implementation
        protected void destroyNative(long handle) { if (!freed.add(handle)) misuse.add("freed twice " + handle); }

        @Implementation
        protected void onPause(long handle) { if (freed.contains(handle)) misuse.add("paused freed " + handle); }
    }

    @Test
    public void restartedRenderViewWorksOnAFreshGameplay() {
        EngineGameplay.freed.clear();
        Gameplay3dView view = new Gameplay3dView(Robolectric.buildActivity(Activity.class).setup().get());
        // The test expects restart to free the first handle and create a second, and
        // destroyGameplay to free that second one, which makes two freed handles.
        view.restart();
        view.onPause();
        view.destroyGameplay();
        assertEquals(List.of(), EngineGameplay.misuse);
        assertEquals(2, EngineGameplay.freed.size());
    }

    @Test
    public void loadsTheWorldHandsItTheLocationAndFollowsTheLifecycle() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        // A magnetic and an accelerometer sensor are added so the view has sensors to register
        // listeners on when it resumes.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ArchitectView view = new ArchitectView(activity, null);
        activity.setContentView(view);
        view.onCreate(new ArchitectView.ArchitectConfig("key"));
        view.onPostCreate();
        List<String> urls = new ArrayList<String>();
        view.registerUrlListener(url -> urls.add(url));
        view.onResume();
        assertFalse(sensors.getListeners().isEmpty());
        // The WebView is taken to be the view's last child.
        WebView web = (WebView) view.getChildAt(view.getChildCount() - 1);
        ShadowWebView shadowWeb = shadowOf(web);

        // Scripts wait for the page; the location goes to the world's AR.context.
        view.load("template.html");
        assertTrue(shadowWeb.getLastLoadDataWithBaseURL().data.contains("AR.context.location"));
        view.setLocation(44.0139, 20.9171, 185, 5);
        view.callJavascript("newData('{}');");
        // Until the page has finished loading, setLocation and callJavascript are held back, so
        // nothing has been evaluated yet.
        assertNull(shadowWeb.getLastEvaluatedJavascript());
        WebViewClient client = shadowWeb.getWebViewClient();
        client.onPageFinished(web, "file:///android_asset/template.html");
        // onPageFinished runs the held calls as one script in order, with the location first; 185
        // and 5 print as 185.0 and 5.0, and each statement ends with a newline.
        assertEquals("AR.context.onLocationChanged(44.0139,20.9171,185.0,5.0);\nnewData('{}');\n", shadowWeb.getLastEvaluatedJavascript());
        view.setLocation(44.0, 20.9, 190, 8);
        // Once the page is ready, a new location is evaluated at once, on its own and without the
        // newline.
        assertEquals("AR.context.onLocationChanged(44.0,20.9,190.0,8.0);", shadowWeb.getLastEvaluatedJavascript());

        // Only architectsdk:// URLs go to the listeners.
        assertTrue(client.shouldOverrideUrlLoading(web, "architectsdk://showpoidetail?id=3"));
        assertFalse(client.shouldOverrideUrlLoading(web, "https://example.org/"));
        // Only the architectsdk URL reached the listener; returning false for the other lets the
        // WebView load it itself.
        assertEquals(List.of("architectsdk://showpoidetail?id=3"), urls);

        view.onPause();
        // isPaused is static, so the paused state is read from the class.
        assertTrue(ArchitectView.isPaused());
        // Pausing unregisters every sensor listener, and resuming registers them again.
        assertTrue(sensors.getListeners().isEmpty());
        view.onResume();
        assertFalse(ArchitectView.isPaused());
        assertFalse(sensors.getListeners().isEmpty());
        view.onPause();
        view.onDestroy();
        assertTrue(shadowWeb.wasDestroyCalled());
    }
}
