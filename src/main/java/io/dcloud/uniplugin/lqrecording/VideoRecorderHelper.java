/*
 * Chooses camera output sizes with two stateless static methods that share no data. One returns
 * the candidate nearest a target width and height. The other queries the first listed camera's
 * SurfaceTexture sizes, prefers exactly 1280x720, then the widest 16:9 size no wider than 3000,
 * and otherwise returns null.
 */
package io.dcloud.uniplugin.lqrecording;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Log;
import android.util.Size;

public class VideoRecorderHelper {

    /**
     * 返回宽高与给定值之差的绝对值之和最小的尺寸
     */
    public static Size getBestPreviewSize(Size[] sizes, int screenWidth, int screenHeight) {
        // 将得到所有的尺寸中，最接近的一个返回
        Size bestSize = sizes[0]; // 初始化，使用第一个
        // Seeding from the first entry means an empty array throws. The strict comparison keeps
        // the earlier size on ties: for 1920x1080, both 1280x720 and 2560x1440 score 1000.
        int diff = Math.abs(screenHeight - sizes[0].getHeight()) + Math.abs(screenWidth - sizes[0].getWidth());
        for (Size size : sizes) {
            int offset = Math.abs(screenHeight - size.getHeight()) + Math.abs(screenWidth - size.getWidth());
            if (offset < diff) {
                bestSize = size;
                diff = offset;
            }
        }
        return bestSize;
    }

    /**
     * 得到第一个摄像头的最佳输出尺寸
     */
    public static Size getBestResolution(CameraManager manager, int minRatio, int maxRatio) {

        try {
            // Only the first reported ID is examined; with no IDs the method returns null.
            String[] cameraIds = manager.getCameraIdList();
            if (cameraIds.length > 0) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraIds[0]);
                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                Size[] output = map.getOutputSizes(SurfaceTexture.class);

                for (Size size : output) {
                    if (size.getWidth() == 1280 && size.getHeight() == 720) {
                        Log.d("Camera", "Found size: 1280x720");
                        return size; // 720P
                    }
                }

                // 不存在720P，选择宽度不超过3000、比例为16:9且宽度最大的分辨率
                double targetRatio = 16.0 / 9.0;
                Size bestSize = null;
                for(Size size : output) {
                    // Widths above 3000 are skipped, so 3840x2160 is never chosen.
                    if (size.getWidth() <= 3000) {
                        double ratio = (double) size.getWidth() / size.getHeight();
                        // 1920x1080 gives 1.7778 and matches; 1440x1080 gives 1.3333 and does not.
                        if (Math.abs(ratio - targetRatio) < 0.01) { // 16:9
                            if (bestSize == null || bestSize.getWidth() < size.getWidth()) {
                                bestSize = size;
                            }
                        }
                    }
                }
                if (bestSize != null) {
                    Log.d("Camera", "Best size: " + bestSize.getWidth() + "x" + bestSize.getHeight());
                    return bestSize;
                } else {
                    Log.d("Camera", "No suitable size found");
                }
            }
        } catch (CameraAccessException e) {
            // The failure is only logged, and the caller gets the same null as when nothing
            // matched.
            e.printStackTrace();
        }
        return null;

    }
}
