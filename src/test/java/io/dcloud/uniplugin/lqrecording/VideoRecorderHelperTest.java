/*
 * Tests of VideoRecorderHelper's two size choosers. getBestPreviewSize picks the size with the
 * least |w−W|+|h−H|, keeping the earliest on a tie. getBestResolution reads the first camera's
 * output sizes. It returns 1280x720 when offered, else the widest 16:9 size no wider than 3000,
 * else null. Each test registers its cameras on the shadowed CameraManager.
 */
package io.dcloud.uniplugin.lqrecording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoRecorderHelperTest {
    private final CameraManager cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);

    @Test
    public void bestPreviewSizeHasTheLeastSumOfDifferencesAndATieKeepsTheEarliest() {
        Size[] sizes = {new Size(1280, 720), new Size(720, 1280), new Size(1080, 1920)};
        // For 700x1300 the sums are 580+580=1160 for 1280x720, 20+20=40 for 720x1280 and
        // 380+620=1000 for 1080x1920, so 720x1280 wins.
        assertEquals(new Size(720, 1280), VideoRecorderHelper.getBestPreviewSize(sizes, 700, 1300));

        Size[] tied = {new Size(1000, 500), new Size(500, 1000)};
        // Both sizes score 250+250=500 against 750x750, so the earlier one wins; swapping their
        // order swaps the result.
        assertEquals(new Size(1000, 500), VideoRecorderHelper.getBestPreviewSize(tied, 750, 750));
        assertEquals(new Size(500, 1000), VideoRecorderHelper.getBestPreviewSize(new Size[] {tied[1], tied[0]}, 750, 750));
    }

    @Test
    public void bestResolutionIs720pWhenTheFirstCameraOffersIt() {
        RecordingPage.addCamera(cameras, "0", CameraCharacteristics.LENS_FACING_BACK,
                new Size(1920, 1080), new Size(1280, 720), new Size(640, 360));
        // 1280x720 wins although 1920x1080 is listed first and is larger.
        assertEquals(new Size(1280, 720), VideoRecorderHelper.getBestResolution(cameras, 0, 0));
    }

    @Test
    public void bestResolutionIsElseTheWidest16By9NoWiderThan3000() {
        RecordingPage.addCamera(cameras, "0", CameraCharacteristics.LENS_FACING_BACK,
                new Size(1920, 1080), new Size(3840, 2160), new Size(2880, 2160), new Size(2560, 1440), new Size(640, 360));
        // 3840x2160 is wider than 3000 and 2880x2160 is 4:3. That leaves 1920x1080, 2560x1440 and
        // 640x360, of which 2560x1440 is widest.
        assertEquals(new Size(2560, 1440), VideoRecorderHelper.getBestResolution(cameras, 0, 0));
    }

    @Test
    public void bestResolutionIsNullWithoutCameraOrWhenTheFirstCameraHasNo16By9Size() {
        // No camera is registered yet, so there is nothing to read.
        assertNull(VideoRecorderHelper.getBestResolution(cameras, 0, 0));

        RecordingPage.addCamera(cameras, "0", CameraCharacteristics.LENS_FACING_BACK, new Size(1440, 1080), new Size(3840, 2160));
        // Camera "1" offers 720p but only camera "0" is read; its sizes are 4:3 or wider than
        // 3000, so the result is null.
        RecordingPage.addCamera(cameras, "1", CameraCharacteristics.LENS_FACING_FRONT, new Size(1280, 720));
        assertNull(VideoRecorderHelper.getBestResolution(cameras, 0, 0));
    }
}
