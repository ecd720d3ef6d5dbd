/*
 * Test fixture that plays the page host for VideoRecordingActivity. The constructor builds a
 * resumed Robolectric Activity and can grant the three permissions. It registers back camera "0"
 * and front camera "1" with the shadowed CameraManager. mount() creates the component, applies
 * attributes through its @UniComponentProp setters, builds its view and reports the surface as
 * created. Tests then call idle() to run posted work, read the statusChange details and codes that
 * the UniSDKInstance collected, and read the component's private recorder and camera fields by
 * reflection. recorder() and camera() need mount() first, because component is null until then.
 */
package io.dcloud.uniplugin.lqrecording;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.media.MediaRecorder;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.ui.component.UniComponentProp;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Does the uni-app runtime's part for the example and the tests: a page on a Robolectric Activity
 * with a back camera "0" and a front camera "1" mounts the component and receives its events.
 */
class RecordingPage {
    /**
     * Tests compare this array by position with the permissions the component requests, so the
     * order counts.
     */
    static final String[] PERMISSIONS = {
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final UniSDKInstance instance = new UniSDKInstance(activity);
    VideoRecordingActivity component;

    /** The front camera offers {@code frontSizes} when given, else the same sizes as the back one. */
    RecordingPage(boolean granted, Size... frontSizes) {
        // When false, nothing is granted, so the component's permission checks fail and tests can
        // drive the request and result flow.
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(PERMISSIONS);
        }
        CameraManager cameras = activity.getSystemService(CameraManager.class);
        // All three sizes are 16:9 and listed from smallest to largest: 640x360, 1280x720 and
        // 1920x1080.
        Size[] sizes = {new Size(640, 360), new Size(1280, 720), new Size(1920, 1080)};
        addCamera(cameras, "0", CameraCharacteristics.LENS_FACING_BACK, sizes);
        // With no frontSizes the varargs array is empty, so the front camera gets the back
        // camera's three sizes.
        addCamera(cameras, "1", CameraCharacteristics.LENS_FACING_FRONT, frontSizes.length > 0 ? frontSizes : sizes);
    }

    /**
     * Builds camera characteristics with the given facing, a sensor orientation of 90 and a stream
     * configuration map that lists the output sizes in the given order. It then registers them
     * under id with the shadowed CameraManager.
     */
    static void addCamera(CameraManager cameras, String id, int facing, Size... sizes) {
        StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : sizes) {
            map.addOutputSize(size);
        }
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
        shadowOf(cameras).addCamera(id, characteristics);
    }

    /** Makes the component, sets the given attributes, shows its view and creates its surface. */
    VideoRecordingActivity mount(Map<String, Integer> attributes) throws Exception {
        // The parent container and component data are passed as null; only the instance is used by
        // the component base.
        component = new VideoRecordingActivity(instance, null, null);
        // getMethods() returns public methods only. Every setter annotated with @UniComponentProp
        // whose name appears in attributes is called with that Integer. Attributes that name no
        // setter are ignored, and setters with no attribute keep their defaults.
        for (Method method : VideoRecordingActivity.class.getMethods()) {
            UniComponentProp prop = method.getAnnotation(UniComponentProp.class);
            if (prop != null && attributes.containsKey(prop.name())) {
                method.invoke(component, attributes.get(prop.name()));
            }
        }
        // getHostView() builds the view on its first call, so this is where the component's layout
        // is inflated.
        SurfaceView view = component.getHostView().findViewById(R.id.mSurfaceView);
        // Calls surfaceCreated on each callback registered with the holder, as the system would
        // when the surface appears; this is what starts the component's camera work.
        for (SurfaceHolder.Callback callback : holder(view).getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        // Runs the looper work posted during mount, such as camera and session callbacks, so the
        // component is ready when mount returns.
        idle();
        return component;
    }

    /**
     * The cast holds because Robolectric gives a SurfaceView a FakeSurfaceHolder, which exposes
     * its registered callbacks.
     */
    static ShadowSurfaceView.FakeSurfaceHolder holder(SurfaceView view) {
        return (ShadowSurfaceView.FakeSurfaceHolder) view.getHolder();
    }

    void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The details of the statusChange events that the page received, in order. */
    List<Map<String, Object>> details() {
        List<Map<String, Object>> details = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> event : instance.getFiredEvents()) {
            if (event.getKey().equals("statusChange")) {
                details.add((Map<String, Object>) event.getValue().get("detail"));
            }
        }
        return details;
    }

    /**
     * Codes come in the order the events were fired; each detail's "code" is cast to Integer.
     */
    List<Integer> codes() {
        List<Integer> codes = new ArrayList<>();
        for (Map<String, Object> detail : details()) {
            codes.add((Integer) detail.get("code"));
        }
        return codes;
    }

    /**
     * Returns null when the component has no recorder, before one is prepared or after it is
     * released.
     */
    ShadowMediaRecorder recorder() {
        MediaRecorder recorder = ReflectionHelpers.getField(component, "mMediaRecorder");
        return recorder == null ? null : shadowOf(recorder);
    }

    /**
     * Returns null while no camera is open.
     */
    CameraDevice camera() {
        return ReflectionHelpers.getField(component, "mCameraDevice");
    }
}
