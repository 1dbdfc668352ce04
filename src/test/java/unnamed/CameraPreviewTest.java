/*
 * Drives CameraPreview and CameraPreview2 against Robolectric's shadow camera. It checks when each
 * preview opens, previews, releases and reopens the camera, which preview size it picks, and what
 * it passes to PlatformCamera. The EngineCamera shadow replaces three PlatformCamera methods, and
 * each one only appends a line to a static list that setUp clears. setUp also gives the shared
 * Camera.Parameters three preview sizes, which every test hands over with setCameraParameters.
 * Expected call lists are compared whole, so the order of the calls is checked too.
 */
package unnamed;

import android.app.Activity;
import android.hardware.Camera;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.MeasureSpec;

import com.evvivo.architect.PlatformCamera;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The camera preview services start the camera and hand sizes and frames to PlatformCamera. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraPreviewTest.EngineCamera.class)
public class CameraPreviewTest {

    /** Records what reaches the engine's native camera input (a no-op here). */
    @Implements(PlatformCamera.class)
    public static class EngineCamera {
        /**
         * Static so the tests can read it without reaching a shadow instance; it outlives each
         * test, which is why setUp clears it first.
         */
        static final List<String> calls = new ArrayList<String>();

        @Implementation
        protected void setFrameSize(long pointer, int width, int height) { calls.add("size " + width + "x" + height); }

        @Implementation
        protected void setOrientation(long pointer, int degrees, float scale) { calls.add("orientation " + degrees); }

        @Implementation
        protected void processFrame(long pointer, byte[] frame, int length) { calls.add("frame " + length); }
    }

    /**
     * JUnit makes a new test instance per test method, so every test gets its own activity, camera
     * and parameters.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final Camera camera = Camera.open();
    private final Camera.Parameters parameters = camera.getParameters();

    @Before
    public void setUp() {
        EngineCamera.calls.clear();
        // initSupportedPreviewSizes starts the shadow's list afresh, so only 320x240, 640x480 and
        // 1280x720 are offered.
        shadowOf(parameters).initSupportedPreviewSizes();
        for (int[] size : new int[][] { { 320, 240 }, { 640, 480 }, { 1280, 720 } })
            shadowOf(parameters).addSupportedPreviewSize(size[0], size[1]);
    }

    @Test
    public void previewStartsWithTheClosestSizeAndFeedsFrames() throws Exception {
        CameraPreview preview = new CameraPreview(activity, camera);
        preview.setCameraParameters(parameters);
        preview.setPlatformCamera(new PlatformCamera(7));
        // CameraPreview accepts prepare(null); the CameraPreview2 test below expects false from
        // the same call.
        assertTrue(preview.prepare(null));
        assertTrue(preview.start());
        ShadowCamera shadowCamera = shadowOf(camera);
        // start alone does not preview; the camera waits for a surface.
        assertFalse(shadowCamera.isPreviewing());
        // Once the host reports the surface, the camera previews at 640x480 into two NV21 buffers.
        preview.surfaceCreated(preview.surfaceView.getHolder());
        assertTrue(shadowCamera.isPreviewing());
        assertEquals(640, camera.getParameters().getPreviewSize().width);
        assertEquals(2, shadowCamera.getAddedCallbackBuffers().size());
        shadowCamera.invokePreviewCallback(shadowCamera.getAddedCallbackBuffers().get(0));
        // One NV21 frame is 12 bits per pixel: 640 × 480 × 3 / 2 = 460,800 bytes. The size call
        // must reach the engine before the first frame.
        assertEquals(List.of("size 640x480", "frame " + 640 * 480 * 3 / 2), EngineCamera.calls);
        // ShadowCamera counts every addCallbackBuffer call, so a third buffer shows the used one
        // was given back after the frame was handed on.
        assertEquals(3, shadowCamera.getAddedCallbackBuffers().size());
        preview.stop();
        // stop releases the camera, not just the preview.
        assertTrue(shadowCamera.isReleased());
    }

    @Test
    public void cameraIsGivenBackOnPauseAndErrorAndPreviewsAgain() {
        CameraPreview preview = new CameraPreview(activity, camera);
        preview.setCameraParameters(parameters);
        // No PlatformCamera is set here, so only the camera's own lifecycle is checked.
        assertTrue(preview.start());
        preview.surfaceCreated(preview.surfaceView.getHolder());
        // A pause that does not finish the activity frees the camera; the resume opens one again.
        preview.onPause();
        assertTrue(shadowOf(camera).isReleased());
        preview.onResume();
        // onPause released the original Camera, so the private camera field is read to get the one
        // onResume opened.
        Camera reopened = ReflectionHelpers.getField(preview, "camera");
        assertTrue(shadowOf(reopened).isPreviewing());
        // After the camera reports an error, the next start previews again.
        ((Camera.ErrorCallback) ReflectionHelpers.getField(reopened, "mErrorCallback")).onError(Camera.CAMERA_ERROR_SERVER_DIED, reopened);
        assertTrue(preview.start());
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(preview, "camera")).isPreviewing());
        // Once stopped, a new surface opens no camera.
        preview.stop();
        preview.surfaceCreated(preview.surfaceView.getHolder());
        // After stop, a new surface must leave the camera field null, so a surface that comes back
        // later does not reopen the camera.
        assertNull(ReflectionHelpers.getField(preview, "camera"));
    }

    @Test
    public void previewKeepsItsSizeThroughLaterLayouts() {
        CameraPreview preview = new CameraPreview(activity, camera);
        preview.setCameraParameters(parameters);
        View child = new View(activity);
        preview.addViewToLayout(child);
        // A 640x480 preview fills an 800x480 layout's width: 800x600.
        for (int pass = 0; pass < 2; pass++) {
            // 800 / 640 = 1.25 and 480 × 1.25 = 600, so the child keeps the preview's 4:3 shape at
            // full width, taller than the 480 px layout; the second pass checks that the size
            // holds.
            preview.measure(MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY));
            preview.layout(0, 0, 800, 480);
            assertEquals(600, child.getHeight());
        }
    }

    @Test
    public void preview2ChoosesTheSizeOnMeasureAndTurnsFramesWithTheDisplay() {
        CameraPreview2 preview = new CameraPreview2(activity, camera);
        preview.setCameraParameters(parameters);
        preview.setPlatformCamera(new PlatformCamera(7));
        // Unlike CameraPreview, CameraPreview2 returns false from prepare(null).
        assertFalse(preview.prepare(null));
        // The smallest width at least as wide as the view's longer side.
        preview.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        preview.surfaceCreated(preview.surfaceView.getHolder());
        assertTrue(preview.start());
        assertTrue(shadowOf(camera).isPreviewing());
        // Of the widths 320, 640 and 1280, only 1280 reaches the 800 px longer side of the 480x800
        // view, so 1280x720 is used.
        assertEquals(1280, camera.getParameters().getPreviewSize().width);
        preview.setOrientation(Surface.ROTATION_270);
        // The engine gets the frame size and an orientation of 90 when the preview starts, then
        // 180 once the display rotation is set to ROTATION_270.
        assertEquals(List.of("size 1280x720", "orientation 90", "orientation 180"), EngineCamera.calls);
        preview.stop();
        assertTrue(shadowOf(camera).isReleased());
    }

    @Test
    public void preview2OpensTheCameraOnlyWhileStartedAndFollowsANewSurface() {
        CameraPreview2 preview = new CameraPreview2(activity, camera);
        preview.setCameraParameters(parameters);
        preview.setPlatformCamera(new PlatformCamera(7));
        preview.measure(MeasureSpec.makeMeasureSpec(480, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY));
        SurfaceHolder surface = preview.surfaceView.getHolder();
        // A surface made before start opens no camera.
        preview.surfaceCreated(surface);
        // surfaceCreated before start must neither open the camera nor start a preview.
        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(preview.start());
        preview.surfaceChanged(surface, 0, 480, 800);
        // Back from the background, the preview goes to the new surface.
        SurfaceHolder newSurface = new SurfaceView(activity).getHolder();
        preview.surfaceDestroyed(surface);
        preview.surfaceCreated(newSurface);
        preview.surfaceChanged(newSurface, 0, 480, 800);
        // After the destroy, create and change calls, the camera's preview display must be the
        // holder of the other SurfaceView.
        assertSame(newSurface, shadowOf(camera).getPreviewDisplay());
        // A pause frees the camera; the resume opens one again.
        preview.onPause();
        assertTrue(shadowOf(camera).isReleased());
        preview.onResume();
        // onPause released the camera the preview held, so the reopened one is read from the
        // private camera field.
        assertTrue(shadowOf((Camera) ReflectionHelpers.getField(preview, "camera")).isPreviewing());
    }
}
