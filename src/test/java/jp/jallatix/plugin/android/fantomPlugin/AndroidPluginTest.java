/*
 * Runs each AndroidPlugin job end to end under Robolectric. A test builds AndroidPluginActivity,
 * calls a public plugin method, and answers the started request through the activity's shadow so
 * that onActivityResult runs. It then reads the message that was sent. Sends are read as
 * "UnitySendMessage(" lines printed to System.out, so setUp redirects that stream into a buffer
 * and tearDown puts it back. The static AndroidResults state is released through onDestroy when
 * the controller is destroyed.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static jp.jallatix.plugin.android.fantomPlugin.AndroidContentProvider.DOWNLOADS_DOCUMENTS;
import static jp.jallatix.plugin.android.fantomPlugin.AndroidContentProvider.EXTERNAL_STORAGE_DOCUMENTS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.speech.RecognizerIntent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Each job as a game runs it: an AndroidPlugin call from the running AndroidPluginActivity, the
 * started request answered through the activity, and the UnitySendMessage line read back.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidPluginTest{
    /**
     * Each test gets fresh files in a folder deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream stdout;
    private ActivityController<AndroidPluginActivity> controller;
    private AndroidPluginActivity activity;

    @Before
    public void setUp() throws Exception
    {
        // setup() takes the activity through create, start and resume before any plugin call.
        controller = Robolectric.buildActivity(AndroidPluginActivity.class).setup();
        activity = controller.get();
        stdout = System.out;
        // Autoflush and UTF-8 keep every printed line in the buffer and let sent() decode Japanese
        // text intact.
        System.setOut(new PrintStream(out, true, "UTF-8"));
    }

    @After
    public void tearDown()
    {
        // The stream is put back before destroy, so anything printed during teardown goes to the
        // real output.
        System.setOut(stdout);
        controller.destroy();
    }

    /**
     * Answers the request that the activity started, as Android would, and returns that request.
     */
    private Intent answer(int resultCode, Intent data)
    {
        // getNextStartedActivity takes the intent that startActivityForResult recorded.
        // receiveResult delivers the answer with that request's code to onActivityResult.
        Intent request = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(request, resultCode, data);
        return request;
    }

    private Intent answer(Uri uri)
    {
        // Wraps the Uri as the data of an RESULT_OK intent, the way a picker answers.
        return answer(RESULT_OK, new Intent().setData(uri));
    }

    /**
     * The message of the last UnitySendMessage line, which must have gone to Game's method.
     */
    private String sent(String method) throws Exception
    {
        // The whole buffer is read, and lastIndexOf picks the most recent send, so a test that
        // runs two jobs checks the second.
        String s = out.toString("UTF-8");
        assertTrue("nothing sent", s.contains("UnitySendMessage("));
        s = s.substring(s.lastIndexOf("UnitySendMessage(")).trim();
        // For method OnText, "UnitySendMessage(Game, OnText, 日本語)" gives "日本語". Only the head and
        // the final ")" are cut, so the message may contain commas.
        String head = "UnitySendMessage(Game, " + method + ", ";
        assertTrue(s, s.startsWith(head) && s.endsWith(")"));
        return s.substring(head.length(), s.length() - 1);
    }

    private File png(File file) throws Exception
    {
        file.getParentFile().mkdirs();
        // A 7 by 5 image, so the image tests expect width 7 and height 5.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    private File media(String name) throws Exception
    {
        File file = folder.newFile(name);
        // Three bytes, so the expected size is 3.
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // The shadow retriever returns these values for this path, so the media jobs see duration
        // 1500, title Song and 640 by 360.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1500");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "360");
        return file;
    }

    private static Uri document(String id)
    {
        // A document on the primary external volume, for example "primary:Pictures/b.png".
        return DocumentsContract.buildDocumentUri(EXTERNAL_STORAGE_DOCUMENTS, id);
    }

    @Test
    public void speechSendsTheCandidatesOnePerLine() throws Exception
    {
        AndroidPlugin.showSpeechRecognizer("Game", "OnSpeech");
        // The test expects the two candidates sent as "A\nB".
        Intent request = answer(RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<String>(Arrays.asList("A", "B"))));
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
        assertEquals("A\nB", sent("OnSpeech"));
    }

    @Test
    public void wifiSettingsClosed() throws Exception
    {
        AndroidPlugin.openWifiSettings("Game", "OnWifi");
        answer(RESULT_CANCELED, null);
        assertEquals("CLOSED_WIFI_SETTINGS", sent("OnWifi"));
    }

    @Test
    public void bluetoothEnabled() throws Exception
    {
        AndroidPlugin.requestBluetoothEnable("Game", "OnBluetooth");
        answer(RESULT_OK, null);
        assertEquals("SUCCESS_BLUETOOTH_ENABLE", sent("OnBluetooth"));
    }

    @Test
    public void galleryPictureSendsItsSizeReadFromTheFile() throws Exception
    {
        File file = png(folder.newFile("a.png"));
        AndroidPlugin.openGallery("Game", "OnPicked", "OnError");
        answer(Uri.fromFile(file));
        // A file Uri resolves to its own path, and size must equal the file's length.
        JSONObject json = new JSONObject(sent("OnPicked"));
        assertEquals(file.getPath(), json.getString("path"));
        assertEquals("a.png", json.getString("name"));
        assertEquals(7, json.getInt("width"));
        assertEquals(5, json.getInt("height"));
        assertEquals(file.length(), json.getLong("size"));
    }

    @Test
    public void galleryVideoSendsItsMetadata() throws Exception
    {
        File file = media("v.mp4");
        AndroidPlugin.openGalleryVideo("Game", "OnPicked", "OnError");
        answer(Uri.fromFile(file));
        JSONObject json = new JSONObject(sent("OnPicked"));
        assertEquals(file.getPath(), json.getString("path"));
        assertEquals(640, json.getInt("width"));
        assertEquals(360, json.getInt("height"));
        assertEquals(1500, json.getLong("duration"));
        assertEquals(3, json.getLong("size"));
    }

    @Test
    public void openFileSendsThePathOrTheJsonWhenAsked() throws Exception
    {
        File file = folder.newFile("f.bin");
        AndroidPlugin.openFileChooser("Game", "OnOpened", "OnError", "*/*", false);
        answer(Uri.fromFile(file));
        // With resultIsJson false the bare path is sent; the second run with true sends JSON
        // carrying path and name.
        assertEquals(file.getPath(), sent("OnOpened"));

        AndroidPlugin.openFileChooser("Game", "OnOpened", "OnError", "*/*", true);
        answer(Uri.fromFile(file));
        JSONObject json = new JSONObject(sent("OnOpened"));
        assertEquals(file.getPath(), json.getString("path"));
        assertEquals("f.bin", json.getString("name"));
    }

    @Test
    public void pictureDocumentInExternalStorage() throws Exception
    {
        // The file is written under the external storage directory, so the document id
        // "primary:Pictures/b.png" resolves to it.
        File file = png(new File(Environment.getExternalStorageDirectory(), "Pictures/b.png"));
        AndroidPlugin.openImageDocument("Game", "OnImage", "OnError");
        answer(document("primary:Pictures/b.png"));
        JSONObject json = new JSONObject(sent("OnImage"));
        assertEquals(file.getPath(), json.getString("path"));
        assertEquals(7, json.getInt("width"));
    }

    @Test
    public void videoDocument() throws Exception
    {
        File file = media("c.mp4");
        AndroidPlugin.openVideoDocument("Game", "OnVideo", "OnError");
        answer(Uri.fromFile(file));
        JSONObject json = new JSONObject(sent("OnVideo"));
        assertEquals("Song", json.getString("title"));
        assertEquals(640, json.getInt("width"));
    }

    @Test
    public void audioDocument() throws Exception
    {
        File file = media("d.mp3");
        AndroidPlugin.openAudioDocument("Game", "OnAudio", "OnError");
        answer(Uri.fromFile(file));
        JSONObject json = new JSONObject(sent("OnAudio"));
        assertEquals("Song", json.getString("title"));
        assertEquals(1500, json.getLong("duration"));
        // The width metadata is registered for this file, yet the audio answer must leave it out.
        assertFalse(json.has("width"));
    }

    @Test
    public void loadTextDecodesTheGivenEncoding() throws Exception
    {
        File file = folder.newFile("t.txt");
        // The bytes are Shift_JIS, so "日本語" only reads back if the tag's encoding reaches the
        // decoder.
        Files.write(file.toPath(), "日本語".getBytes("Shift_JIS"));
        AndroidPlugin.loadText("Game", "OnText", "OnError", "Shift_JIS");
        answer(Uri.fromFile(file));
        assertEquals("日本語", sent("OnText"));
    }

    @Test
    public void createDocumentInEmulatedStorage() throws Exception
    {
        AndroidPlugin.createDocument("Game", "OnCreated", "OnError", "new.txt", "text/plain", false);
        // The "raw:" downloads document resolves to the path after the prefix, and the request
        // must carry the name in EXTRA_TITLE.
        Intent request = answer(DocumentsContract.buildDocumentUri(DOWNLOADS_DOCUMENTS, "raw:/storage/emulated/0/Download/new.txt"));
        assertEquals("new.txt", request.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("/storage/emulated/0/Download/new.txt", sent("OnCreated"));
    }

    @Test
    public void saveTextWritesTheGivenEncoding() throws Exception
    {
        File file = folder.newFile("s.txt");
        // The old content is longer than the new, so equal bytes after saving show that the write
        // truncated rather than overwrote in place.
        Files.write(file.toPath(), "older and longer".getBytes("UTF-8"));
        AndroidPlugin.saveText("Game", "OnSaved", "OnError", "s.txt", "日本語", "UTF-16LE");
        answer(Uri.fromFile(file));
        // The save answer is the file name, "s.txt".
        assertEquals("s.txt", sent("OnSaved"));
        assertArrayEquals("日本語".getBytes("UTF-16LE"), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void openFolderSendsThePath() throws Exception
    {
        AndroidPlugin.openFolderChooser("Game", "OnFolder", "OnError", false);
        // The tree "primary:Music" resolves under the external storage directory.
        answer(DocumentsContract.buildTreeDocumentUri(EXTERNAL_STORAGE_DOCUMENTS, "primary:Music"));
        assertEquals(Environment.getExternalStorageDirectory() + "/Music", sent("OnFolder"));
    }

    @Test
    public void deviceCredentialsConfirmed() throws Exception
    {
        // Marking the device secure makes createConfirmDeviceCredentialIntent return an intent, so
        // the prompt is actually started.
        shadowOf((KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        AndroidPlugin.showDeviceCredential("Game", "OnCredentials", "Title", "Description", "s1");
        answer(RESULT_OK, null);
        JSONObject json = new JSONObject(sent("OnCredentials"));
        assertEquals("SUCCESS_CREDENTIALS", json.getString("status"));
        assertEquals("s1", json.getString("sessionID"));
    }

    @Test
    public void qrScanSendsTheContents() throws Exception
    {
        // A resolver is registered for the ZXing scan intent, so IntentIntegrator finds an app to
        // start and the request can be answered.
        Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(scan, scanner);
        AndroidPlugin.startQRCodeScanner("Game", "OnScanned");
        // The SCAN_RESULT extra "hello" is what the game receives.
        answer(RESULT_OK, new Intent().putExtra("SCAN_RESULT", "hello").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        assertEquals("hello", sent("OnScanned"));
    }

    @Test
    public void cancelledPickAndUnresolvedPathGoToTheErrorMethod() throws Exception
    {
        AndroidPlugin.openGallery("Game", "OnPicked", "OnError");
        // A cancelled gallery pick goes to the error method as "CANCEL_GALLERY".
        answer(RESULT_CANCELED, null);
        assertEquals("CANCEL_GALLERY", sent("OnError"));

        AndroidPlugin.openFileChooser("Game", "OnOpened", "OnError", "*/*", false);
        // No provider serves "nobody", so no path is found and
        // "ERROR_OPEN_DOCUMENT_GET_PATH_FAILURE" is sent.
        answer(Uri.parse("content://nobody/document/1"));
        assertEquals("ERROR_OPEN_DOCUMENT_GET_PATH_FAILURE", sent("OnError"));
    }

    @Test
    public void writesThatCannotLandDeleteTheEmptyFileAndSendAnError() throws Exception
    {
        // The file lies in the temporary folder, outside external storage. The test expects the
        // write-access error and the file gone.
        File outside = folder.newFile("outside.txt");
        AndroidPlugin.createDocument("Game", "OnCreated", "OnError", "outside.txt", "text/plain", false);
        answer(Uri.fromFile(outside));
        assertEquals("ERROR_CREATE_DOCUMENT_WRITE_ACCESS_DENIED", sent("OnError"));
        assertFalse(outside.exists());

        File empty = folder.newFile("empty.txt");
        // Saving empty text also ends in the write-access error, with the created file deleted.
        AndroidPlugin.saveText("Game", "OnSaved", "OnError", "empty.txt", "", "UTF-8");
        answer(Uri.fromFile(empty));
        assertEquals("ERROR_CREATE_DOCUMENT_WRITE_ACCESS_DENIED", sent("OnError"));
        assertFalse(empty.exists());
    }

    @Test
    public void requestsTheDeviceCannotServeAnswerAtOnce() throws Exception
    {
        // The device is not marked secure, so the answer comes at once with status
        // ERROR_NOT_SUPPORTED, the same sessionID, and the flag left false.
        AndroidPlugin.showDeviceCredential("Game", "OnCredentials", "Title", "Description", "s2");
        JSONObject json = new JSONObject(sent("OnCredentials"));
        assertEquals("ERROR_NOT_SUPPORTED", json.getString("status"));
        assertEquals("s2", json.getString("sessionID"));
        assertFalse(AndroidResults.deviceCredentialsShowing);

        // Without Bluetooth support getDefaultAdapter is null, so the error is sent at once and no
        // activity is started.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        AndroidPlugin.requestBluetoothEnable("Game", "OnBluetooth");
        assertEquals("ERROR_BLUETOOTH_ADAPTER_NOT_AVAILABLE", sent("OnBluetooth"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
