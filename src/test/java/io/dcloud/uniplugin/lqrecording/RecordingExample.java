/*
 * Runnable example that mounts VideoRecordingActivity on a RecordingPage with all permissions
 * granted and calls it the way a page would. The calls are start, pause, resume, stop, takePhoto,
 * openFront, getFilePath and destroyPlugin, in that order, running the main looper after each. It
 * then prints every event the page received with its code and message, the value handed to the
 * getFilePath callback, and the size of the saved JPEG. The file names and any integer attributes
 * come from system properties.
 */
package io.dcloud.uniplugin.lqrecording;

import android.os.Environment;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Mounts the recording component as a uni-app page would and calls it as a page would:
 * mvn -B -ntp test -Dtest=RecordingExample -Dvideo=clip1 -Dphoto=shot1 [-DsizeLevel=1 ...]
 */
@RunWith(RobolectricTestRunner.class)
public class RecordingExample {
    @Test
    public void run() throws Exception {
        // Without -Dvideo or -Dphoto the names default to clip1 and shot1.
        String video = System.getProperty("video", "clip1");
        String photo = System.getProperty("photo", "shot1");
        Map<String, Integer> attributes = new HashMap<>();
        // Only properties that are set become attributes; Integer.valueOf throws
        // NumberFormatException on non-integer text, which fails the run before mounting.
        for (String name : new String[] {"frameRate", "bitRate", "sizeLevel", "isFrontDevice", "isLandscape"}) {
            if (System.getProperty(name) != null) {
                attributes.put(name, Integer.valueOf(System.getProperty(name)));
            }
        }
        RecordingPage page = new RecordingPage(true);
        VideoRecordingActivity component = page.mount(attributes);
        // A one-element array lets the anonymous callback write the result; "none" is printed if
        // neither callback method is called.
        String[] filePath = {"none"};
        // Both methods record the value, so the result is captured whichever one the component
        // uses.
        UniJSCallback callback = new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                filePath[0] = String.valueOf(data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                filePath[0] = String.valueOf(data);
            }
        };
        // The order matters: pause and resume act on the recording that start began, and
        // destroyPlugin comes last because it releases what the earlier calls use.
        Runnable[] calls = {
                () -> component.start(video), component::pause, component::resume, component::stop,
                () -> component.takePhoto(photo), component::openFront,
                () -> component.getFilePath(callback), component::destroyPlugin};
        for (Runnable call : calls) {
            call.run();
            // Runs the work each call posted to the main looper, so its events are recorded before
            // the next call.
            page.idle();
        }

        for (Map.Entry<String, Map<String, Object>> event : page.instance.getFiredEvents()) {
            // Casts each event's "detail" entry to a map; an event without one would make the
            // println throw.
            Map<?, ?> detail = (Map<?, ?>) event.getValue().get("detail");
            System.out.println(event.getKey() + " " + detail.get("code") + " " + detail.get("message"));
        }
        System.out.println("getFilePath: " + filePath[0]);
        // The photo is looked for as <photo>.jpg in the app's external Pictures folder;
        // ImageIO.read returns null for a file it can't decode, which also prints "photo: none".
        File file = new File(page.activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo + ".jpg");
        BufferedImage picture = file.isFile() ? ImageIO.read(file) : null;
        System.out.println(picture == null ? "photo: none"
                : "photo: " + file + " " + file.length() + " bytes, JPEG " + picture.getWidth() + "x" + picture.getHeight());
    }
}
