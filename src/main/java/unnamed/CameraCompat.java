package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Display;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Camera compatibility layer
 */
public class CameraCompat {

    /**
     * Built once at class load; methods without an entry here are treated as available on every
     * version.
     */
    private static final Map<String, Integer> apiLevels = createApiLevelTable();

    /**
     * Builds the table of "Class::method" names and the API level they require
     */
    private static Map<String, Integer> createApiLevelTable() {
        Map<String, Integer> apiLevels = new HashMap<String, Integer>();
        apiLevels.put("WebSettings::setMediaPlaybackRequiresUserGesture", Build.VERSION_CODES.JELLY_BEAN_MR1);
        apiLevels.put("MediaPlayer::getAudioSessionId", Build.VERSION_CODES.GINGERBREAD);
        return apiLevels;
    }

    /**
     * Returns true if the device runs Eclair 2.1 or Froyo 2.2
     *
     * @return true if the device runs Eclair 2.1 or Froyo 2.2
     */
    public static boolean isEclair21To22() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO;
    }

    /**
     * Returns true if the device runs exactly Eclair 2.1
     *
     * @return true if the device runs Eclair 2.1
     */
    public static boolean isEclair21() {
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.ECLAIR_MR1;
    }

    /**
     * Returns true if the device supports Eclair or later
     *
     * @return true if the device supports Eclair or later
     */
    public static boolean isEclairOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR;
    }

    /**
     * Returns true if the device supports Gingerbread or later
     *
     * @return true if the device supports Gingerbread or later
     */
    public static boolean isGingerbreadOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
    }

    /**
     * Returns true if the device supports Froyo Version 2.2 or later
     *
     * @return true if the device supports Froyo Version 2.2 or later
     */
    public static boolean isFroyoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
    }

    /**
     * Returns true if the device supports Honeycomb or later
     *
     * @return true if the device supports Honeycomb or later
     */
    @SuppressLint("NewApi")
	public static boolean isHoneycombOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    @SuppressLint("NewApi")
    public static boolean isIceCreamSandwichOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    /**
     * Returns the camera display orientation
     *
     * @param degrees
     * @param camera
     * @return display orientation as int value, 0 below Gingerbread
     */
    public static int getCameraDisplayOrientation(int degrees, Camera camera) {
        int orientation = 0;
        // Below Gingerbread the default of 0 is returned without touching the camera.
        if (isGingerbreadOrLater()) {
            orientation = CameraApi9.getInstance().getCameraDisplayOrientation(degrees, camera);
        }
        return orientation;
    }

    /**
     * Sets the orientation for camera based on the API level
     *
     * @param currentActivity the current activity
     * @param degrees         the CW rotation in degrees of current screen orientation
     * @param camera          the current camera object
     */
    public static void setCameraDisplayOrientation(Activity currentActivity, int degrees, Camera camera) {
        // Eclair 2.1 and Froyo 2.2 use a helper that takes no degrees argument; the given degrees
        // are used only from Gingerbread on, and earlier versions make no change.
        if (isEclair21To22()) {
            CameraOrientationHelper.getInstance().setCameraDisplayOrientation(currentActivity, camera);
        } else if (isGingerbreadOrLater()) {
            CameraApi9.getInstance().setCameraDisplayOrientation(currentActivity, degrees, camera);
        }
    }

    /**
     * Configures the camera parameters
     *
     * @param cameraParams
     */
    public static void configureParameters(Camera.Parameters cameraParams) {
        if (isGingerbreadOrLater()) {
            CameraApi9.getInstance().configureParameters(cameraParams);
        }
    }

    /**
     * Sets the preview target to the given surface
     *
     * @param camera instance of the {@link Camera}
     * @param target as {@link Object}
     * @throws IOException
     */
    public static void setPreviewTarget(Camera camera, Object target) throws IOException {
        // Below Ice Cream Sandwich no preview target is set and no IOException is thrown.
        if (isIceCreamSandwichOrLater()) {
            CameraTextureHelper.getInstance().setPreviewTexture(camera, target);
        }
    }

    /**
     * Executes the asynchronous task on the thread pool executor (Honeycomb or later), otherwise with plain execute()
     *
     * @param asyncTask
     * @param param
     */
    public static void executeTask(AsyncTask<Object, ?, ?> asyncTask, Void param) {
        // From Honeycomb on the task goes to the shared thread pool; on older versions param is
        // not passed to execute().
        if (isHoneycombOrLater()) {
            TaskExecutor.getInstance().executeOnPool(asyncTask, param);
        } else {
            asyncTask.execute();
        }
    }

    /**
     * Creates a surface texture object on Ice Cream Sandwich or later, returns null otherwise
     */
    public static Object createSurfaceTexture() {
        Object result = null;
        // Below Ice Cream Sandwich null is returned, and the other texture methods here do nothing
        // for any surface.
        if (isIceCreamSandwichOrLater()) {
            result = CameraTextureHelper.getInstance().createSurfaceTexture();
        }
        return result;
    }

    /**
     * Updates the image of the given surface texture on Ice Cream Sandwich or later
     */
    public static void updateTexImage(Object surface) {
        if (isIceCreamSandwichOrLater()) {
            CameraTextureHelper.getInstance().updateTexImage(surface);
        }
    }

    /**
     * Passes the given surface and transformation matrix to the texture helper on Ice Cream Sandwich or later
     */
    public static void getTransformMatrix(Object surface, float[] transformMatrix) {
        if (isIceCreamSandwichOrLater()) {
            CameraTextureHelper.getInstance().getTransformMatrix(surface, transformMatrix);
        }
    }

    /**
     * Sets the recording hint on the given camera parameters
     *
     * @param cameraParams the camera parameters
     */
    public static void enableRecordingHint(Camera.Parameters cameraParams) {
        if (isIceCreamSandwichOrLater()) {
            CameraTextureHelper.getInstance().enableRecordingHint(cameraParams);
        }
    }

    /**
     * Returns a compatible list of video preview resolutions based on the API level
     *
     * @param cameraParams the camera parameters
     */
    public static List<Camera.Size> getSupportedPreviewSizes(Camera.Parameters cameraParams) {
        List<Camera.Size> result = null;
        // Below Eclair null is returned, so callers must handle a missing list.
        if (isEclairOrLater()) {
            result = CameraSizeHelper.getInstance().getSupportedPreviewSizes(cameraParams);
        }
        return result;
    }

    /**
     * Gets the display rotation based on the API level
     *
     * @param display the display object
     * @return the display rotation as Surface.ROTATION_* value
     */
    public static int getDisplayOrientation(Display display) {
        // Below Froyo the Display orientation value is returned, which this branch treats as
        // equivalent to the rotation.
        return (isFroyoOrLater()) ? CameraOrientationHelper.getInstance().getDisplayRotation(display) : display.getOrientation();
    }

    /**
     * Invokes a compatible method on the object
     *
     * @param object     the object to which the method belongs
     * @param methodName the name of the method
     * @param params     the parameters of the method
     * @return the return value of the method, or null if it could not be invoked
     */
    public static <T> T invokeMethod(Object object, String methodName, Object... params) {
        T result = null;
        String[] prefixes = buildMethodCandidates(object, methodName);
        if (isApiAvailable(prefixes)) {
            List<Class<?>> paramTypes = new ArrayList<Class<?>>();
            for (Object param : params) {
                // Parameter types come from the runtime classes of the arguments, so a null
                // argument throws here, outside the try block, and a method declared with a
                // supertype or primitive parameter is not matched.
                paramTypes.add(param.getClass());
            }
            try {
                Method method = object.getClass().getMethod(methodName, paramTypes.toArray(new Class[paramTypes.size()]));
                // Unchecked cast; a return type that does not match T fails only where the caller
                // uses the result.
                result = (T) method.invoke(object, params);
            } catch (Exception e) {
                Log.w("CapsuleAPI", "could not invoke method " + methodName + " of class " + object.getClass().getCanonicalName());
            }
        } else {
            // The first candidate is always the concrete class key, so it is the one named in the
            // log.
            Log.i("CapsuleAPI", "Method " + prefixes[0] + " not available in this android version");
        }
        return result;
    }

    /**
     * @see #invokeMethod(Object, String, Object...), but boxed parameter types are looked up as primitive types
     * and nothing is returned
     */
    public static void invokeVoidMethod(Object object, String methodName, Object... params) {
        String[] prefixes = buildMethodCandidates(object, methodName);
        if (isApiAvailable(prefixes)) {
            List<Class<?>> paramTypes = new ArrayList<Class<?>>();
            for (Object param : params) {
                // Boxed arguments are looked up as primitive parameter types, so a method taking
                // boolean is found when a Boolean is passed; a method declared with a boxed
                // parameter is then not found.
                paramTypes.add(toPrimitiveType(param.getClass()));
            }
                try {
                    Method method = object.getClass().getMethod(methodName, paramTypes.toArray(new Class[paramTypes.size()]));
                    method.invoke(object, params);
                } catch (Exception e) {
                    Log.w("CapsuleAPI", "could not invoke method " + methodName + " of class " + object.getClass().getCanonicalName());
                }
            } else {
                Log.i("CapsuleAPI", "Method " + prefixes[0] + " not available in this android version");
            }
    }

    /**
     * Converts a boxed type class to its primitive type
     *
     * @param probablyPrimitiveType the class to convert
     * @return the primitive type, or the given class if it is no boxed type
     */
    private static Class<?> toPrimitiveType(Class<? extends Object> probablyPrimitiveType) {
        Class<?> result = probablyPrimitiveType;
        if (probablyPrimitiveType == Boolean.class) {
            result = Boolean.TYPE;
        } else if (probablyPrimitiveType == Byte.class) {
            result = Byte.TYPE;
        } else if (probablyPrimitiveType == Character.class) {
            result = Character.TYPE;
        } else if (probablyPrimitiveType == Double.class) {
            result = Double.TYPE;
        } else if (probablyPrimitiveType == Float.class) {
            result = Float.TYPE;
        } else if (probablyPrimitiveType == Integer.class) {
            result = Integer.TYPE;
        } else if (probablyPrimitiveType == Long.class) {
            result = Long.TYPE;
        } else if (probablyPrimitiveType == Short.class) {
            result = Short.TYPE;
        }
        return result;
    }

    /**
     * Returns true if the API method is available
     *
     * @param prefixes array of compatible method names
     * @return true if api is available, false otherwise
     */
    private static boolean isApiAvailable(String[] prefixes) {
        for (String prefix : prefixes) {
            if (apiLevels.containsKey(prefix)) {
                // The first matching key decides: the concrete class is checked before its
                // interfaces and superclasses, so a subclass entry overrides an entry for a
                // parent.
                return Build.VERSION.SDK_INT >= apiLevels.get(prefix);
            }
        }
        // fallback... if no method is known return true
        Log.w("CapsuleAPI", "Method " + Arrays.toString(prefixes) + " not found, return TRUE, please check the API level table.");
        // Unknown methods are assumed available, so the reflective call is still attempted and any
        // failure is only logged by the caller.
        return true;
    }

    /**
     * Returns an array of compatible API method names
     *
     * @param object     the object we call the method on
     * @param methodName the method name we call
     * @return an array holding all compatible API method candidates
     */
    private static String[] buildMethodCandidates(Object object, String methodName) {
        List<String> methodCandidates = new ArrayList<String>();
        // Keys are built from simple names, so they must match the "Class::method" format of the
        // API level table, for example "MediaPlayer::getAudioSessionId".
        methodCandidates.add(object.getClass().getSimpleName() + "::" + methodName);
        Class<?>[] interfaces = object.getClass().getInterfaces();
        for (Class<?> theInterface : interfaces) {
            methodCandidates.add(theInterface.getSimpleName() + "::" + methodName);
        }
        Class<?> superClass = object.getClass().getSuperclass();
        // Stops before Object, so methods declared only on Object never get a candidate key; only
        // interfaces declared directly on the concrete class are included.
        while (superClass != null && !superClass.equals(Object.class)) {
            methodCandidates.add(superClass.getSimpleName() + "::" + methodName);
            superClass = superClass.getSuperclass();
        }
        return methodCandidates.toArray(new String[methodCandidates.size()]);
    }
}
