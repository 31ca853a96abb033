/*
 * Exercises Bridge's media features through Robolectric shadows: album and camera images copied
 * into assets, audio recording, sharing a note as a PNG through ShareProvider, and the three font
 * modes. The page's replies are read from the WebView's last evaluated script after the main
 * looper runs its posted work, and started activities are answered with receiveResult the way the
 * system would answer them.
 */
package cn.draleno.note;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Images, recording, sharing a note as one long image, and fonts. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    MainActivity act;
    Bridge app;

    @Before public void start() { act = StartTest.start(); app = act.bridge; }
    /**
     * Turns escaped slashes back into plain ones so asset paths in the script can be matched as
     * plain text.
     */
    String js() { ShadowLooper.shadowMainLooper().idle(); return String.valueOf(shadowOf(act.web).getLastEvaluatedJavascript()).replace("\\/", "/"); }
    ShadowActivity.IntentForResult started() { ShadowLooper.shadowMainLooper().idle(); return shadowOf(act).getNextStartedActivityForResult(); }
    /**
     * Each file is made in the per-test temporary folder with the given text.
     */
    File file(String name, String text) throws Exception { File f = tmp.newFile(name); Store.write(f, text); return f; }

    @Test public void albumImageCopiedIntoAssetsAndCancelTold() throws Exception {
        app.pickImage(7);
        ShadowActivity.IntentForResult r = started();
        assertEquals(MainActivity.REQ_PICK, r.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, r.intent.getAction());
        shadowOf(act).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("p.jpg", "jpeg-bytes"))));
        String js = js();
        // The relative path is cut from just after the quote before "assets/" up to the last quote
        // in the script.
        String rel = js.substring(js.indexOf("\"assets/") + 1, js.lastIndexOf('"'));
        assertTrue(js, js.contains("onImage(7,"));
        assertEquals("jpeg-bytes", Store.read(new File(app.store.root, rel)));

        app.pickImage(8);
        // Cancelling the picker still answers the page, with a null path.
        shadowOf(act).receiveResult(started().intent, Activity.RESULT_CANCELED, null);
        assertTrue(js().contains("onImage(8,null)"));
    }

    @Test public void cameraAsksPermissionDenialToldGrantTakesPhoto() throws Exception {
        app.takePhoto(3);
        ShadowLooper.shadowMainLooper().idle();
        assertEquals(Manifest.permission.CAMERA, shadowOf(act).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is passed back by hand, and the page is told which permission was refused.
        act.onRequestPermissionsResult(MainActivity.REQ_PERM_CAM, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(js().contains("onPermDenied(\"camera\")"));

        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        app.takePhoto(4);
        ShadowActivity.IntentForResult r = started();
        assertEquals(MainActivity.REQ_CAM, r.requestCode);
        assertEquals(act.photoUri, r.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT));
        // The bytes registered at photoUri are what the activity reads as the photo. Afterwards
        // exactly one file is expected in assets.
        shadowOf(act.getContentResolver()).registerInputStream(act.photoUri, new ByteArrayInputStream("photo".getBytes()));
        shadowOf(act).receiveResult(r.intent, Activity.RESULT_OK, null);
        String js = js();
        assertTrue(js, js.contains("onImage(4,\"assets/img_"));
        assertEquals(1, app.store.assetsRoot().list().length);
    }

    @Test public void recordingIntoAssetsLinkOnStopReleasedOnDestroy() throws Exception {
        shadowOf(act.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        app.recordStart(5);
        ShadowLooper.shadowMainLooper().idle();
        assertTrue(js().contains("onRecord(5,'started')"));
        assertEquals(app.store.assetsRoot(), app.recFile.getParentFile());
        // The test writes bytes into recFile itself before stopping, and the path reported on stop
        // points into assets with an .m4a name.
        Store.write(app.recFile, "audio");
        app.recordStop();
        String js = js();
        assertTrue(js, js.contains("onRecord(5,\"assets/rec_") && js.contains(".m4a\")"));

        app.recordStart(6);
        ShadowLooper.shadowMainLooper().idle();
        assertNotNull(app.recorder);
        // Destroying the activity during a recording must release the recorder and leave the field
        // null.
        act.onDestroy();
        assertNull(app.recorder);
    }

    @Test public void shareNoteAsLongImage() throws Exception {
        app.shareImage(2000);
        ShadowLooper.shadowMainLooper().idle();
        Intent chooser = shadowOf(act).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Uri u = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI uses the share authority and a lowercase .png name, and the send intent
        // grants read access to it.
        assertTrue(u.toString().matches("content://cn\\.draleno\\.note\\.share/[a-z0-9_]+\\.png"));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File png = new File(act.getFilesDir(), "share/" + u.getLastPathSegment());
        assertTrue(png.length() > 0);
        assertTrue(js().contains("onShare(true)"));
        // A path carrying an encoded ../ must be rejected with a SecurityException.
        try { new ShareProvider().openFile(Uri.parse("content://cn.draleno.note.share/..%2Fx.png"), "r"); fail(); }
        catch (SecurityException expected) {}
    }

    @Test public void fontsFollowSystemPickFileAndDefault() throws Exception {
        File ttf = file("Body.ttf", "fake-font-bytes");
        // The font file stays open and memory-mapped through the system-font checks. mapped.get(0)
        // at the end keeps the mapping in use until then.
        try (RandomAccessFile raf = new RandomAccessFile(ttf, "r"); FileChannel ch = raf.getChannel()) {
            MappedByteBuffer mapped = ch.map(FileChannel.MapMode.READ_ONLY, 0, ttf.length());
            app.setFontMode("sys");
            // applyFont arrives asynchronously, so the test waits for it instead of idling once.
            StartTest.await(() -> String.valueOf(shadowOf(act.web).getLastEvaluatedJavascript()).contains("applyFont({"));
            JSONObject f = new JSONObject(js().replaceAll("(?s).*applyFont\\((.*)\\)$", "$1"));
            // The signature is the file name and its size of 15 bytes.
            assertEquals("Body.ttf:15", f.getString("sig"));
            assertTrue(f.getString("path").startsWith(new File(act.getFilesDir(), "fonts/sysfont-").getPath()));
            // Blanking the last script first means an empty result afterwards shows that
            // checkSysFont sent nothing while the font was unchanged.
            act.web.evaluateJavascript("", null);
            app.checkSysFont();
            Thread.sleep(500);
            assertEquals("", js());
            mapped.get(0);
        }

        app.pickFont();
        ShadowActivity.IntentForResult r = started();
        assertEquals(MainActivity.REQ_FONT, r.requestCode);
        shadowOf(act).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("Pick.otf", "otf"))));
        ShadowLooper.shadowMainLooper().idle();
        assertEquals("file", new JSONObject(app.fontMode()).getString("data"));
        // Picking a font switches the mode to file and copies the font into fonts under a user-
        // name.
        assertEquals(1, new File(act.getFilesDir(), "fonts").list((d, n) -> n.startsWith("user-") && n.endsWith(".otf")).length);
        assertTrue(js().contains("onFontPicked(true)"));

        app.setFontMode("default");
        // The default mode sends applyFont with null.
        assertTrue(js().contains("applyFont(null)"));
    }
}
