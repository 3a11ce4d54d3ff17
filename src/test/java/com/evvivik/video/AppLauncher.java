/*
 * Copies a folder into Robolectric's external storage and exposes it both as the mounted external
 * directory and as a StorageManager volume, with read and write permission. It then registers
 * ffprobe and ffmpeg facts for each video, runs the chosen activity for a wall-clock time, and
 * saves a PNG of its window plus the texts it shows. The order matters: registerMedia must follow
 * the copy because the shadows key metadata by the copy's absolute path. Everything must be in
 * place before buildActivity, since the screen reads storage as it starts.
 */
package com.evvivik.video;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app in Robolectric, its host here, on a folder of the user's (not a test: surefire
 * runs it only when named, see README). Options, as -D properties:
 * launch.folder (copied into external storage, a mounted volume), launch.activity
 * (default com.evvivik.v2015.RootScanActivity), launch.seconds (default 8), launch.locale
 * (resource qualifiers, e.g. "zh"), launch.screenshot (default target/screenshot.png).
 * The host's media framework is ffprobe and ffmpeg: each video's facts and first frame are read
 * from the file and registered on Robolectric's media shadows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // An empty value keeps the default qualifiers; setQualifiers must run before the activity
        // is built to affect its resources.
        String locale = System.getProperty("launch.locale", "");
        if (!locale.isEmpty()) {
            RuntimeEnvironment.setQualifiers(locale);
        }
        Context app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File storage = Environment.getExternalStorageDirectory();
        File source = new File(System.getProperty("launch.folder", "src/test/resources/samples"));
        // The copy keeps the source folder's name as one subfolder of storage; the default samples
        // folder ends up at storage/samples.
        File copy = new File(storage, source.getName());
        copyTree(source, copy);
        // The same directory is also added as a volume, for code that lists StorageManager volumes
        // instead of asking Environment.
        shadowOf(app.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "launch", storage, "Internal storage", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED).build());
        registerMedia(copy);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Class<? extends Activity> start = Class.forName(
                System.getProperty("launch.activity", "com.evvivik.v2015.RootScanActivity")).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(start).setup().get();
        // The run time is wall clock. The default 8 seconds gives about 80 rounds of a 100 ms
        // sleep plus 100 ms of looper time, so background threads get real time while the main
        // looper keeps advancing.
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("launch.seconds", "8"));
        while (System.currentTimeMillis() < end) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        View window = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this relies on the decor view having
        // been laid out by setup().
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        File png = new File(System.getProperty("launch.screenshot", "target/screenshot.png"));
        // The screenshot's folder must already exist, because FileOutputStream does not create it.
        try (FileOutputStream out = new FileOutputStream(png)) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
        System.out.println("Texts on screen:");
        printTexts(window);
    }

    /**
     * Files.copy is called without REPLACE_EXISTING, so an existing target file makes it throw
     * FileAlreadyExistsException; directories are created with mkdirs first.
     */
    private static void copyTree(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File child : from.listFiles()) {
                copyTree(child, new File(to, child.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath());
        }
    }

    /** What a device's media framework reports for each video under dir, read by ffprobe and ffmpeg. */
    private static void registerMedia(File dir) throws Exception {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                registerMedia(file);
                continue;
            }
            Map<String, String> facts = new HashMap<>();
            // ffprobe prints one key=value line per entry, such as width=320 and
            // duration=3.000000, and splitting at the first = keeps each value whole.
            for (String line : run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                    "stream=width,height:format=duration", "-of", "default=nw=1", file.getPath()).split("\n")) {
                int eq = line.indexOf('=');
                if (eq > 0) {
                    facts.put(line.substring(0, eq), line.substring(eq + 1).trim());
                }
            }
            // Files without a video width or a duration, such as images or unreadable data, get no
            // metadata and so remain non-videos to the app.
            if (!facts.containsKey("width") || !facts.containsKey("duration")) {
                continue;
            }
            String path = file.getAbsolutePath();
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, facts.get("width"));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, facts.get("height"));
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                    String.valueOf(Math.round(Double.parseDouble(facts.get("duration")) * 1000)));
            File frame = File.createTempFile("frame", ".png");
            // -y lets ffmpeg overwrite the empty temp file just created; only the first frame is
            // written, and the .png extension sets its format.
            run("ffmpeg", "-v", "error", "-y", "-i", file.getPath(), "-frames:v", "1", frame.getPath());
            Bitmap bitmap = BitmapFactory.decodeFile(frame.getPath());
            frame.delete();
            // If ffmpeg wrote nothing, decodeFile gives null and the video simply has no frame.
            if (bitmap != null) {
                // getFrameAtTime() asks the shadow for the frame at time 1.
                ShadowMediaMetadataRetriever.addFrame(path, 1, bitmap);
            }
        }
    }

    private static String run(String... command) throws Exception {
        // stderr is merged into stdout and read to the end before waitFor, so neither pipe can
        // fill and stall the tool; the exit code is not checked, so a failure shows only as
        // missing output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor();
        return output;
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, so hidden subtrees print
        // nothing.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
