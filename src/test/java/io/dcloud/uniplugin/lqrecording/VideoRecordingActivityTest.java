/*
 * Robolectric tests of VideoRecordingActivity as a page drives it. Each test mounts a fresh
 * RecordingPage, calls the component's page methods and runs the main looper. It then checks the
 * statusChange codes and details, the shadowed MediaRecorder's state and settings, the open
 * camera's id, and the files written under the app's external files and Pictures folders. The
 * helpers below isolate the codes one call adds, so a test can assert exactly what that call
 * fired.
 */
package io.dcloud.uniplugin.lqrecording;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.os.Environment;
import android.util.Size;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class VideoRecordingActivityTest {
    /**
     * Set by mount() or by tests that need a page built with other permissions or front-camera
     * sizes.
     */
    private RecordingPage page;

    private VideoRecordingActivity mount(Map<String, Integer> attributes) throws Exception {
        page = new RecordingPage(true);
        return page.mount(attributes);
    }

    /**
     * Videos are expected in the root of the app's external files folder.
     */
    private File files(String name) {
        return new File(page.activity.getExternalFilesDir(null), name);
    }

    /**
     * Photos are expected in the external Pictures folder.
     */
    private File pictures(String name) {
        return new File(page.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
    }

    /**
     * The most recent statusChange detail; throws IndexOutOfBoundsException if none has been
     * fired.
     */
    private Map<String, Object> last() {
        List<Map<String, Object>> details = page.details();
        return details.get(details.size() - 1);
    }

    /**
     * Counts the details before the call, runs it and the looper, and returns only the codes
     * added. Example: with 2 codes before, a stop that fires 1003 and 1004 returns [1003, 1004].
     */
    private List<Integer> codesAfter(Runnable call) {
        int before = page.details().size();
        call.run();
        page.idle();
        List<Integer> codes = page.codes();
        return codes.subList(before, codes.size());
    }

    @Test
    public void mountChecksPermissionsAndSizesTheSurfaceFromTheDisplay() throws Exception {
        VideoRecordingActivity component = mount(Map.of());
        // Mounting with permissions granted fires 1010 and then 2000, and the second detail
        // carries the default video path my_video.mp4.
        assertEquals(List.of(1010, 2000), page.codes().subList(0, 2));
        assertEquals(files("my_video.mp4").getAbsolutePath(), page.details().get(1).get("videoPath"));
        // Each event is fired twice, first as statusChange and then as status-change, with the
        // very same map object.
        assertEquals("statusChange", page.instance.getFiredEvents().get(0).getKey());
        assertEquals("status-change", page.instance.getFiredEvents().get(1).getKey());
        assertSame(page.instance.getFiredEvents().get(0).getValue(), page.instance.getFiredEvents().get(1).getValue());

        SurfaceView view = component.getHostView().findViewById(R.id.mSurfaceView);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // The expected size is 470 wide by 320 high.
        assertEquals(470, params.width);
        assertEquals(320, params.height);
        // The component registers itself as the holder's callback, which is how mount's
        // surfaceCreated reaches it.
        assertTrue(RecordingPage.holder(view).getCallbacks().contains(component));
    }

    @Test
    public void previewOpensTheBackCameraAndPreparesTheRecorder() throws Exception {
        mount(Map.of());
        // With no isFrontDevice attribute the back camera "0" is opened.
        assertEquals("0", page.camera().getId());
        assertTrue(ReflectionHelpers.getField(page.component, "mCaptureSession") instanceof CameraCaptureSession);
        ShadowMediaRecorder recorder = page.recorder();
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, recorder.getState());
        // With no attributes the recorder gets 1280x720, a bit rate of 1280*720 = 921600, 25
        // frames per second and the default file.
        assertEquals(1280, recorder.getVideoWidth());
        assertEquals(720, recorder.getVideoHeight());
        assertEquals(1280 * 720, recorder.getVideoEncodingBitRate());
        assertEquals(25, recorder.getVideoFrameRate());
        assertEquals(files("my_video.mp4").getAbsolutePath(), recorder.getOutputPath());
    }

    @Test
    public void attributesChooseTheCameraAndSetTheRecorder() throws Exception {
        // isFrontDevice 1 opens camera "1" and sizeLevel 4 chooses 1920x1080. bitRate 2 gives
        // 2*1920*1080 = 4147200 bits per second.
        mount(Map.of("isFrontDevice", 1, "frameRate", 30, "bitRate", 2, "sizeLevel", 4));
        assertEquals("1", page.camera().getId());
        ShadowMediaRecorder recorder = page.recorder();
        assertEquals(1920, recorder.getVideoWidth());
        assertEquals(1080, recorder.getVideoHeight());
        assertEquals(2 * 1920 * 1080, recorder.getVideoEncodingBitRate());
        assertEquals(30, recorder.getVideoFrameRate());
    }

    @Test
    public void sizeLevelTakesAnExactSizeElseTheSmallestLargerOneElseTheClosest() throws Exception {
        // The front camera offers only 640x360 and 1280x720, while the back camera keeps all three
        // sizes.
        page = new RecordingPage(true, new Size(640, 360), new Size(1280, 720));
        VideoRecordingActivity component = page.mount(Map.of("sizeLevel", 1));
        assertEquals(640, page.recorder().getVideoWidth());

        // A setter called after mounting takes effect when start() prepares the recorder again;
        // level 2 matches 1280x720 exactly.
        component.sizeLevel(2);
        component.start("clip");
        assertEquals(1280, page.recorder().getVideoWidth());
        assertEquals(720, page.recorder().getVideoHeight());

        // Level 4 chose 1920x1080 above, but the front camera has neither that nor a larger size,
        // so the closest, 1280x720, is used, with the bit rate at factor 1.
        component.sizeLevel(4);
        component.openFront();
        assertEquals(1280, page.recorder().getVideoWidth());
        assertEquals(720, page.recorder().getVideoHeight());
        assertEquals(1280 * 720, page.recorder().getVideoEncodingBitRate());
    }

    @Test
    public void landscapeSwapsTheVideoSizeAndTheSurfaceSize() throws Exception {
        // isLandscape 1 swaps the recorder's size to 720 wide by 1280 high.
        VideoRecordingActivity component = mount(Map.of("isLandscape", 1));
        assertEquals(720, page.recorder().getVideoWidth());
        assertEquals(1280, page.recorder().getVideoHeight());

        int[] fixedSize = new int[2];
        // Replaces the component's holder with one that records setFixedSize, so the test can see
        // the surface size that start() sets.
        ReflectionHelpers.setField(component, "mSurfaceHolder", new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public void setFixedSize(int width, int height) {
                fixedSize[0] = width;
                fixedSize[1] = height;
            }
        });
        component.start("wide");
        assertArrayEquals(new int[] {720, 1280}, fixedSize);
        // switchScreen(0) takes effect at the next start, which sets 1280x720 on both the surface
        // and the recorder.
        component.switchScreen(0);
        component.stop();
        component.start("tall");
        assertArrayEquals(new int[] {1280, 720}, fixedSize);
        assertEquals(1280, page.recorder().getVideoWidth());
    }

    @Test
    public void startRecordsToTheNamedFileAndStopRestartsThePreview() throws Exception {
        VideoRecordingActivity component = mount(Map.of());
        // start() ends with code 1000 and records to clip.mp4 in the files folder.
        List<Integer> codes = codesAfter(() -> component.start("clip"));
        assertEquals(Integer.valueOf(1000), codes.get(codes.size() - 1));
        String path = files("clip.mp4").getAbsolutePath();
        assertEquals(path, page.recorder().getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, page.recorder().getState());
        assertEquals(path, last().get("videoPath"));
        // Kept to show that stop() builds a new capture session for the preview while the recorder
        // is reset to its initial state.
        Object session = ReflectionHelpers.getField(component, "mCaptureSession");

        assertEquals(List.of(1003, 1004), codesAfter(component::stop));
        assertEquals(ShadowMediaRecorder.STATE_INITIAL, page.recorder().getState());
        assertNotSame(session, ReflectionHelpers.getField(component, "mCaptureSession"));
    }

    @Test
    public void startIsRefusedOutsideTheFilesFolderAndWhileRecording() throws Exception {
        VideoRecordingActivity component = mount(Map.of());
        // A name that leaves the files folder is refused with 2000; the path stays the default and
        // the prepared recorder is untouched.
        assertEquals(List.of(2000), codesAfter(() -> component.start("../x")));
        assertEquals(files("my_video.mp4").getAbsolutePath(), last().get("videoPath"));
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, page.recorder().getState());

        component.start("clip");
        // A second start while recording is refused with 2000 and reports the running clip's path.
        assertEquals(List.of(2000), codesAfter(() -> component.start("again")));
        assertEquals("已经在录制中", last().get("message"));
        assertEquals(files("clip.mp4").getAbsolutePath(), last().get("videoPath"));
    }

    @Test
    public void stopPauseAndResumeWhenIdleAndResumeWhileRecordingAreRefused() throws Exception {
        VideoRecordingActivity component = mount(Map.of());
        // With nothing recording, stop, pause and resume are each refused with 2000; resume is
        // also refused while recording, which continues.
        assertEquals(List.of(2000), codesAfter(component::stop));
        assertEquals(List.of(2000), codesAfter(component::pause));
        assertEquals(List.of(2000), codesAfter(component::resume));
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, page.recorder().getState());
        component.start("clip");
        assertEquals(List.of(2000), codesAfter(component::resume));
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, page.recorder().getState());
    }

    @Test
    public void pauseAndResumeARecording() throws Exception {
        VideoRecordingActivity component = mount(Map.of());
        component.start("clip");
        // Pause fires 1001 and resume fires 1002, and start is refused while paused. Stopping from
        // paused, by stop() or by destroyPlugin(), fires 1003 and 1004.
        assertEquals(List.of(1001), codesAfter(component::pause));
        assertEquals(List.of(2000), codesAfter(() -> component.start("again")));
        assertEquals(List.of(1002), codesAfter(component::resume));
        component.pause();
        assertEquals(List.of(1003, 1004), codesAfter(component::stop));

        component.start("clip2");
        component.pause();
        assertEquals(List.of(1003, 1004), codesAfter(component::destroyPlugin));
    }

    @Test
    public void takePhotoSavesTheFirstFrameAsAJpegOfTheChosenSize() throws Exception {
        VideoRecordingActivity component = mount(Map.of());
        component.takePhoto("shot");
        CaptureRequest.Builder request = ReflectionHelpers.getField(component, "mPreviewRequestBuilder");
        // Read before the looper runs, so the orientation is set on the request during the
        // takePhoto call itself.
        assertEquals(Integer.valueOf(90), request.get(CaptureRequest.JPEG_ORIENTATION));
        page.idle();
        List<Integer> codes = page.codes();
        // The photo ends with codes 1100, 1101 and 1103. It is saved as shot.jpg with the 1280x720
        // size the recorder uses, and its path is reported as imagePath.
        assertEquals(List.of(1100, 1101, 1103), codes.subList(codes.size() - 3, codes.size()));
        File photo = pictures("shot.jpg");
        assertEquals(photo.getAbsolutePath(), last().get("imagePath"));
        BufferedImage picture = ImageIO.read(photo);
        assertEquals(1280, picture.getWidth());
        assertEquals(720, picture.getHeight());

        assertTrue(photo.delete());
        // After the file is deleted, a blank name gives the same codes and writes shot.jpg again.
        assertEquals(List.of(1100, 1101, 1103), codesAfter(() -> component.takePhoto(" ")));
        assertTrue(photo.isFile());
    }

    @Test
    public void takePhotoOutsideThePicturesFolderFailsAndWritesNothing() throws Exception {
        VideoRecordingActivity component = mount(Map.of());
        // A name that leaves the Pictures folder ends with 1104, writes no file and reports an
        // empty imagePath.
        assertEquals(List.of(1100, 1101, 1104), codesAfter(() -> component.takePhoto("../../x")));
        assertFalse(pictures("../../x.jpg").exists());
        assertEquals("", last().get("imagePath"));
    }

    @Test
    public void openFrontAndOpenBackReopenTheCameraOfThatFacing() throws Exception {
        VideoRecordingActivity component = mount(Map.of());
        component.start("clip");
        // Kept before switching, because openFront() stops the recording (1003, 1004) and releases
        // this recorder.
        ShadowMediaRecorder recording = page.recorder();
        component.openFront();
        page.idle();
        assertEquals("1", page.camera().getId());
        assertTrue(page.codes().containsAll(List.of(1003, 1004)));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recording.getState());
        component.openBack();
        page.idle();
        CameraDevice back = page.camera();
        assertEquals("0", back.getId());

        // openBack() with the back camera already open keeps the same CameraDevice and fires no
        // event.
        int events = page.details().size();
        component.openBack();
        page.idle();
        assertSame(back, page.camera());
        assertEquals(events, page.details().size());
    }

    @Test
    public void getFilePathHandsTheVideoPathToTheCallback() throws Exception {
        VideoRecordingActivity component = mount(Map.of());
        component.start("clip");
        Object[] given = new Object[1];
        // invoke() does nothing here, so a filled result shows the path arrives through
        // invokeAndKeepAlive.
        component.getFilePath(new UniJSCallback() {
            @Override
            public void invoke(Object data) {
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                given[0] = data;
            }
        });
        assertEquals(files("clip.mp4").getAbsolutePath(), given[0]);
    }

    @Test
    public void surfaceDestroyedStopsTheRecordingAndReleasesEverything() throws Exception {
        VideoRecordingActivity component = mount(Map.of());
        component.start("clip");
        page.idle();
        ShadowMediaRecorder recorder = page.recorder();
        SurfaceView view = component.getHostView().findViewById(R.id.mSurfaceView);
        // Calls surfaceDestroyed on every registered callback, as the system would. This stops the
        // recording (1003), releases the recorder and clears the recorder, camera and session
        // fields.
        for (SurfaceHolder.Callback callback : RecordingPage.holder(view).getCallbacks()) {
            callback.surfaceDestroyed(view.getHolder());
        }
        page.idle();
        assertTrue(page.codes().contains(1003));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertNull(page.recorder());
        assertNull(page.camera());
        assertNull(ReflectionHelpers.getField(component, "mCaptureSession"));
    }

    @Test
    public void missingPermissionAsksForAllThreeAndOpensTheCameraOnceGranted() throws Exception {
        // Without permissions, mounting requests all three with request code 100, fires no 1010
        // and opens no camera. takePhoto then fails with 1100 and 1104.
        page = new RecordingPage(false);
        VideoRecordingActivity component = page.mount(Map.of());
        ShadowActivity.PermissionsRequest request = shadowOf(page.activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(RecordingPage.PERMISSIONS, request.requestedPermissions);
        assertFalse(page.codes().contains(1010));
        assertNull(page.camera());
        assertEquals(List.of(1100, 1104), codesAfter(() -> component.takePhoto("shot")));

        int[] refused = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // A result with every permission denied fires nothing and opens no camera.
        assertEquals(List.of(), codesAfter(() -> component.onRequestPermissionsResult(100, RecordingPage.PERMISSIONS, refused)));
        assertNull(page.camera());

        // With only the camera granted, the result again fires nothing, and no new request is
        // made, since the last request is the same object.
        shadowOf(page.activity.getApplication()).grantPermissions(RecordingPage.PERMISSIONS[0]);
        int[] cameraOnly = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        assertEquals(List.of(), codesAfter(() -> component.onRequestPermissionsResult(100, RecordingPage.PERMISSIONS, cameraOnly)));
        assertSame(request, shadowOf(page.activity).getLastRequestedPermission());

        // Once all three are granted, the result fires 1009 and then 1010 and opens back camera
        // "0".
        shadowOf(page.activity.getApplication()).grantPermissions(RecordingPage.PERMISSIONS);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        List<Integer> codes = codesAfter(() -> component.onRequestPermissionsResult(100, RecordingPage.PERMISSIONS, granted));
        assertEquals(List.of(1009, 1010), codes.subList(0, 2));
        assertEquals("0", page.camera().getId());
    }
}
