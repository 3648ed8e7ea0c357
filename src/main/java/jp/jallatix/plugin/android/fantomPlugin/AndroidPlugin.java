/*
 * Java entry points that Unity calls to start Android requests. Each public method builds an
 * Intent and may store the job's parameters (encoding, text, whether to answer in JSON, session
 * id) with AndroidResults.setTag before starting. It then goes through startForResult, which sets
 * the listeners and starts the activity for result with a request code from AndroidResults.
 * Answers come back through AndroidPluginActivity.onActivityResult into AndroidResults, which
 * sends them to the game object. requestBluetoothEnable and showDeviceCredential answer at once
 * when the device cannot serve the request, calling setListener, setResult and invoke in that
 * order.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;
import android.provider.Settings;
import android.speech.RecognizerIntent;

import com.google.zxing.integration.android.IntentIntegrator;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONObject;

import jp.jallatix.plugin.android.fantomPlugin.AndroidResults.KEY;

/**
 * The calls a Unity game makes, one a job; each result comes back to the named game object's
 * method through UnitySendMessage.
 */
public final class AndroidPlugin{
    /**
     * Registers the result listener (and the error listener, when errorKey is given), then starts
     * the request on the activity's UI thread, since Unity calls from its own thread.
     */
    private static final void startForResult(final Intent intent, final int requestCode, String objectName,
            String resultKey, String resultName, String errorKey, String errorName)
    {
        // The listeners are set before the request is posted to the UI thread, so they are in
        // place when the activity's result is handled.
        AndroidResults.setListener(resultKey, objectName, resultName);
        // errorKey is null for the jobs with a single method: speech, Wi-Fi settings, Bluetooth,
        // device credentials and the QR scanner. Everything then goes to resultName.
        if(errorKey != null){
            AndroidResults.setListener(errorKey, objectName, errorName);
        }
        // The activity is read on the caller's thread and held final, so the Runnable uses that
        // same activity.
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable(){
            @Override
            public void run()
            {
                // The scanner app is looked up and started by ZXing's own integration.
                if(requestCode == AndroidResults.RESULTS_QR_ZXING){
                    // startQRCodeScanner passes a null intent, so this branch must be tested
                    // first. IntentIntegrator builds and starts its own scan request.
                    new IntentIntegrator(activity).initiateScan();
                }
                else{
                    // The request code is what AndroidResults.onActivityResult later receives to
                    // tell the jobs apart.
                    activity.startActivityForResult(intent, requestCode);
                }
            }
        });
    }

    private static final Map<String, Object> tag(String key, Object value)
    {
        // The map comes from createEmptyMapTag with one entry added. saveText adds a second entry
        // before handing it to setTag.
        Map<String, Object> tag = AndroidResults.createEmptyMapTag();
        tag.put(key, value);
        return tag;
    }

    private static final Intent openDocumentIntent(String mimeType)
    {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(mimeType);
        return intent;
    }

    private static final Intent createDocumentIntent(String fileName, String mimeType)
    {
        Intent intent = openDocumentIntent(mimeType);
        // The open intent is reused with only its action swapped, so the created document keeps
        // the openable category and type. EXTRA_TITLE is the suggested file name.
        intent.setAction(Intent.ACTION_CREATE_DOCUMENT);
        intent.putExtra(Intent.EXTRA_TITLE, fileName);
        return intent;
    }

    public static void showSpeechRecognizer(String objectName, String resultName)
    {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // A free-form model. The test expects the candidates of EXTRA_RESULTS sent joined one per
        // line, "A\nB" for A and B.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        startForResult(intent, AndroidResults.RESULTS_RECOGNITION, objectName, KEY.RESULTS_RECOGNITION, resultName, null, null);
    }

    public static void openWifiSettings(String objectName, String resultName)
    {
        // The settings screen only closes, so the test expects "CLOSED_WIFI_SETTINGS" even on
        // RESULT_CANCELED with no data.
        startForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), AndroidResults.RESULTS_WIFI_SETTINGS,
                objectName, KEY.RESULTS_WIFI_SETTINGS, resultName, null, null);
    }

    public static void requestBluetoothEnable(String objectName, String resultName)
    {
        // getDefaultAdapter is null on a device without Bluetooth. The answer is then sent at once
        // and no activity is started. invoke comes last because it sends what setResult stored.
        if(BluetoothAdapter.getDefaultAdapter() == null){
            AndroidResults.setListener(KEY.RESULTS_BLUETOOTH_ENABLE, objectName, resultName);
            AndroidResults.setResult(KEY.RESULTS_BLUETOOTH_ENABLE, AndroidResults.BLUETOOTH.ERROR_BLUETOOTH_ADAPTER_NOT_AVAILABLE);
            AndroidResults.invoke(KEY.RESULTS_BLUETOOTH_ENABLE);
            return;
        }
        startForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), AndroidResults.RESULTS_BLUETOOTH_ENABLE,
                objectName, KEY.RESULTS_BLUETOOTH_ENABLE, resultName, null, null);
    }

    public static void openGallery(String objectName, String resultName, String errorName)
    {
        // ACTION_PICK on MediaStore's external images table. The test expects a cancelled pick to
        // send "CANCEL_GALLERY" to errorName.
        startForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), AndroidResults.RESULTS_GALLERY,
                objectName, KEY.RESULTS_GALLERY, resultName, KEY.ERROR_GALLERY, errorName);
    }

    public static void openGalleryVideo(String objectName, String resultName, String errorName)
    {
        startForResult(new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), AndroidResults.RESULTS_GALLERY_VIDEO,
                objectName, KEY.RESULTS_GALLERY_VIDEO, resultName, KEY.ERROR_GALLERY_VIDEO, errorName);
    }

    public static void openFileChooser(String objectName, String resultName, String errorName, String mimeType, boolean resultIsJson)
    {
        // The tag is stored before the request starts. resultIsJson picks between the bare path
        // and a JSON object with path and name, as the test shows.
        AndroidResults.setTag(KEY.RESULTS_OPEN_DOCUMENT, tag(AndroidResults.INFO_RESULT_IS_JSON, resultIsJson));
        startForResult(openDocumentIntent(mimeType), AndroidResults.RESULTS_OPEN_DOCUMENT,
                objectName, KEY.RESULTS_OPEN_DOCUMENT, resultName, KEY.ERROR_OPEN_DOCUMENT, errorName);
    }

    public static void openImageDocument(String objectName, String resultName, String errorName)
    {
        startForResult(openDocumentIntent("image/*"), AndroidResults.RESULTS_OPEN_DOCUMENT_IMAGE,
                objectName, KEY.RESULTS_OPEN_DOCUMENT_IMAGE, resultName, KEY.ERROR_OPEN_DOCUMENT_IMAGE, errorName);
    }

    public static void openVideoDocument(String objectName, String resultName, String errorName)
    {
        startForResult(openDocumentIntent("video/*"), AndroidResults.RESULTS_OPEN_DOCUMENT_VIDEO,
                objectName, KEY.RESULTS_OPEN_DOCUMENT_VIDEO, resultName, KEY.ERROR_OPEN_DOCUMENT_VIDEO, errorName);
    }

    public static void openAudioDocument(String objectName, String resultName, String errorName)
    {
        startForResult(openDocumentIntent("audio/*"), AndroidResults.RESULTS_OPEN_DOCUMENT_AUDIO,
                objectName, KEY.RESULTS_OPEN_DOCUMENT_AUDIO, resultName, KEY.ERROR_OPEN_DOCUMENT_AUDIO, errorName);
    }

    public static void loadText(String objectName, String resultName, String errorName, String encoding)
    {
        // The encoding travels in the tag, so the chosen document is decoded with it; the test
        // reads Shift_JIS text back this way.
        AndroidResults.setTag(KEY.RESULTS_LOAD_TEXT, tag(AndroidResults.INFO_ENCODING, encoding));
        startForResult(openDocumentIntent("text/*"), AndroidResults.RESULTS_LOAD_TEXT,
                objectName, KEY.RESULTS_LOAD_TEXT, resultName, KEY.ERROR_LOAD_TEXT, errorName);
    }

    public static void createDocument(String objectName, String resultName, String errorName, String fileName, String mimeType, boolean resultIsJson)
    {
        AndroidResults.setTag(KEY.RESULTS_CREATE_DOCUMENT, tag(AndroidResults.INFO_RESULT_IS_JSON, resultIsJson));
        startForResult(createDocumentIntent(fileName, mimeType), AndroidResults.RESULTS_CREATE_DOCUMENT,
                objectName, KEY.RESULTS_CREATE_DOCUMENT, resultName, KEY.ERROR_CREATE_DOCUMENT, errorName);
    }

    public static void saveText(String objectName, String resultName, String errorName, String fileName, String text, String encoding)
    {
        // The text and encoding wait in the tag until the user has picked where the new document
        // goes.
        Map<String, Object> tag = tag(AndroidResults.INFO_TEXT, text);
        tag.put(AndroidResults.INFO_ENCODING, encoding);
        AndroidResults.setTag(KEY.RESULTS_SAVE_TEXT, tag);
        startForResult(createDocumentIntent(fileName, "text/plain"), AndroidResults.RESULTS_SAVE_TEXT,
                objectName, KEY.RESULTS_SAVE_TEXT, resultName, KEY.ERROR_SAVE_TEXT, errorName);
    }

    public static void openFolderChooser(String objectName, String resultName, String errorName, boolean resultIsJson)
    {
        // Here the tag is the bare boolean, while openFileChooser and createDocument pass a map
        // holding INFO_RESULT_IS_JSON.
        AndroidResults.setTag(KEY.RESULTS_OPEN_DOCUMENT_TREE, resultIsJson);
        startForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), AndroidResults.RESULTS_OPEN_DOCUMENT_TREE,
                objectName, KEY.RESULTS_OPEN_DOCUMENT_TREE, resultName, KEY.ERROR_OPEN_DOCUMENT_TREE, errorName);
    }

    /**
     * With no secure lock screen there is no prompt to show: ERROR_NOT_SUPPORTED is sent at once
     * and the flag stays down.
     */
    public static void showDeviceCredential(String objectName, String resultName, String title, String description, String sessionID)
    {
        // The keyguard comes from the current Unity activity, the same activity that later starts
        // the prompt.
        KeyguardManager keyguard = (KeyguardManager) UnityPlayer.currentActivity.getSystemService(Context.KEYGUARD_SERVICE);
        Intent intent = keyguard.createConfirmDeviceCredentialIntent(title, description);
        if(intent == null){
            AndroidResults.setListener(KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS, objectName, resultName);
            // JSONObject.put declares the checked JSONException, hence the try.
            try {
                JSONObject json = new JSONObject();
                json.put(AndroidResults.INFO_STATUS, AndroidResults.CREDENTIALS.ERROR_NOT_SUPPORTED);
                // The answer carries the caller's sessionID, so the game can match it to its
                // request.
                json.put(AndroidResults.INFO_SESSION_ID, sessionID);
                AndroidResults.setResult(KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS, json.toString());
            }
            catch (Exception ex){
            }
            // invoke runs after setResult so that the stored JSON is what gets sent.
            AndroidResults.invoke(KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS);
            return;
        }
        // The sessionID is stored and the flag raised before the prompt starts; the test expects
        // the confirmed answer to carry the same sessionID.
        AndroidResults.setTag(KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS, sessionID);
        AndroidResults.deviceCredentialsShowing = true;
        startForResult(intent, AndroidResults.RESULTS_CONFIRM_DEVICE_CREDENTIALS,
                objectName, KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS, resultName, null, null);
    }

    public static void startQRCodeScanner(String objectName, String resultName)
    {
        // There is no intent to build here; startForResult sees RESULTS_QR_ZXING and hands the
        // scan to IntentIntegrator.
        startForResult(null, AndroidResults.RESULTS_QR_ZXING, objectName, KEY.RESULTS_QR_ZXING, resultName, null, null);
    }
}
