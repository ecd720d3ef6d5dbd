// Stand-in for the camera device's stream: a repeating request gives each ImageReader among its
// targets a frame, as a streaming camera does (Robolectric's own shadow delivers none).
package com.bravefen.video.shadows;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

@Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
public class ShadowStreamingCaptureSession extends ShadowCameraCaptureSessionImpl {
    @Implementation
    @Override
    protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler)
            throws CameraAccessException {
        for (Surface target : request.getTargets()) {
            // An ImageReader's surface is Robolectric's own subclass of Surface; a posted canvas
            // is a frame that fires the reader's onImageAvailable.
            if (target != null && target.getClass() != Surface.class) {
                target.unlockCanvasAndPost(target.lockCanvas(null));
            }
        }
        return super.setRepeatingRequest(request, callback, handler);
    }
}
