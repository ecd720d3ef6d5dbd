// Stand-in for the camera device: as Android does, a capture session asked for with a null
// handler reports to the calling thread's looper (Robolectric's own shadow posts to null), and a
// session whose device closes before it is configured fails instead of being configured.
package com.bravefen.video.shadows;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraDeviceImpl;

import java.util.List;

@Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
public class ShadowNullHandlerCameraDevice extends ShadowCameraDeviceImpl {
    private boolean closedByCaller;

    @Implementation
    @Override
    protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback, Handler handler)
            throws CameraAccessException {
        CameraCaptureSession.StateCallback unlessClosed = new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) {
                if (closedByCaller) {
                    callback.onConfigureFailed(session);
                } else {
                    callback.onConfigured(session);
                }
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession session) {
                callback.onConfigureFailed(session);
            }
        };
        super.createCaptureSession(outputs, unlessClosed, handler != null ? handler : new Handler(Looper.myLooper()));
    }

    @Implementation
    @Override
    protected void close() {
        closedByCaller = true;
        super.close();
    }
}
