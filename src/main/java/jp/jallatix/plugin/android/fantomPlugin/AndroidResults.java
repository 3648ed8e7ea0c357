/*
 * Delivers the results of activities launched for speech recognition, Wi-Fi and Bluetooth
 * settings, gallery and document pickers, text load and save, device credential checks and barcode
 * scans to callbacks registered under string keys. It also keeps a shared store of per-request
 * options. A UnityCallback must be registered with setListener under a key before the result
 * arrives, because setResult and invoke do nothing for a key with no listener. onActivityResult
 * maps each request code to a key, builds a plain string or a JSON string, stores it with
 * setResult and fires it with invoke. The get*Info methods build the media and file JSON by
 * merging a provider path, a MediaStore row and, for gaps, file metadata through setToResJson.
 * Both static maps are shared by every request until release disposes the callbacks and clears
 * them.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class AndroidResults{
    /**
     * Per-request options keyed by the KEY strings, such as a Boolean for the document tree
     * request, a Map for document, text and create requests, and a session id String for
     * credentials. Values may be null, and every getter treats a stored null as absent.
     */
    private static final Map<String, Object> Tag = new HashMap<String, Object>();
    /**
     * One callback per result key. Success and error outcomes usually have separate keys (for
     * example RESULTS_GALLERY and ERROR_GALLERY), so each outcome needs its own registered
     * listener.
     */
    private static final Map<String, UnityCallback> ResultListeners = new HashMap<String, UnityCallback>();

    /**
     * Overwrites any earlier value for the key. Storing null is allowed but reads back as the
     * caller's default.
     */
    static final void setTag(String key, Object value)
    {
        Tag.put(key, value);
    }

    /**
     * Returns defValue both when the key is absent and when its stored value is null. For example,
     * after setTag("k", null), getTag("k", "x") returns "x".
     */
    static final Object getTag(String key, Object defValue)
    {
        Object value = Tag.containsKey(key) ? Tag.get(key) : null;
        return (value != null) ? value : defValue;
    }

    /**
     * The cast unboxes a Boolean. A stored String such as "true" throws ClassCastException and a
     * stored null throws NullPointerException, and both are swallowed so the default is returned
     * instead.
     */
    static final boolean getBooleanTag(String key, boolean defValue)
    {
        try{
            if(Tag.containsKey(key)){
                return (boolean)Tag.get(key);
            }
        }
        catch (Exception ex){
        }
        return defValue;
    }

    /**
     * The cast is unchecked because of type erasure: any Map passes, whatever its value types, and
     * only a non-Map value throws ClassCastException, which falls back to defValue. A stored null
     * also yields defValue.
     */
    @SuppressWarnings("unchecked")
    static final Map<String, Object> getMapTag(String key, Map<String, Object> defValue)
    {
        if(Tag.containsKey(key)){
            try{
                Map<String, Object> value = (Map<String, Object>)Tag.get(key);
                return (value != null) ? value : defValue;
            }
            catch (Exception ex){
            }
        }
        return defValue;
    }

    /**
     * The default is a fresh empty HashMap, so callers such as getTagValue never receive null and
     * need no null check.
     */
    static final Map<String, Object> getMapTag(String key)
    {
        return getMapTag(key, createEmptyMapTag());
    }

    /**
     * Accepts a null map. The default is used when the key is missing or maps to null, so an entry
     * like resultIsJson=null reads as false in onActivityResult.
     */
    static final Object getTagValue(Map<String, Object> tag, String key, Object defValue)
    {
        Object value = (tag != null && tag.containsKey(key)) ? tag.get(key) : null;
        return (value != null) ? value : defValue;

    }

    /**
     * Only stores the value on the callback's returnValue field and does not fire it. If no
     * listener is registered for the key, the value is dropped silently, so setResult must be
     * followed by invoke under the same key.
     */
    static final void setResult(String key, String value)
    {
        if(ResultListeners.containsKey(key)){
            ResultListeners.get(key).returnValue = value;
        }
    }

    /**
     * Any callback already under this key is disposed before the new one replaces it, so
     * re-registering a key never leaves the old callback live.
     */
    static final void setListener(String key, String objectName, String eventName, String returnValue)
    {
        releaseListener(key);
        ResultListeners.put(key, new UnityCallback(objectName, eventName, returnValue));
    }

    /**
     * Registers with an empty initial returnValue.
     */
    static final void setListener(String key, String objectName, String eventName)
    {
        setListener(key, objectName, eventName, "");
    }

    /**
     * Fires the callback under this key. An unregistered key is a no-op, so a result with no
     * listener is lost without error.
     */
    static final void invoke(String key)
    {
        if(ResultListeners.containsKey(key)){
            ResultListeners.get(key).invoke();
        }
    }

    /**
     * Removes the entry without calling dispose, unlike releaseListener.
     */
    static final void removeListener(String key)
    {
        if(ResultListeners.containsKey(key)){
            ResultListeners.remove(key);
        }
    }

    /**
     * Disposes the callback before removing it. This is the path used when a key is re-registered.
     */
    static final void releaseListener(String key)
    {
        if(ResultListeners.containsKey(key)){
            ResultListeners.get(key).dispose();
            ResultListeners.remove(key);
        }
    }

    /**
     * Disposes every callback, then clears both the callbacks and all tags, so any option stored
     * with setTag must be set again after this call.
     */
    static final void release()
    {
        for (Map.Entry<String, UnityCallback> entry : ResultListeners.entrySet()) {
            entry.getValue().dispose();
        }
        ResultListeners.clear();
        Tag.clear();
    }

    /**
     * Request codes passed when launching activities and matched in onActivityResult. Each must be
     * unique, because they are switch case labels and duplicates do not compile.
     */
    static final int RESULTS_RECOGNITION = 1;
    static final int RESULTS_WIFI_SETTINGS = 10;
    static final int RESULTS_BLUETOOTH_ENABLE = 11;
    static final int RESULTS_GALLERY = 20;
    static final int RESULTS_GALLERY_VIDEO = 21;
    static final int RESULTS_OPEN_DOCUMENT = 30;
    static final int RESULTS_OPEN_DOCUMENT_IMAGE = 31;
    static final int RESULTS_OPEN_DOCUMENT_VIDEO = 32;
    static final int RESULTS_OPEN_DOCUMENT_AUDIO = 33;
    static final int RESULTS_LOAD_TEXT = 35;
    static final int RESULTS_CREATE_DOCUMENT = 40;
    static final int RESULTS_SAVE_TEXT = 45;
    static final int RESULTS_OPEN_DOCUMENT_TREE = 50;
    static final int RESULTS_CONFIRM_DEVICE_CREDENTIALS = 90;
    /**
     * Taken from the ZXing integration library. As a case label it must still differ from every
     * code above.
     */
    static final int RESULTS_QR_ZXING = IntentIntegrator.REQUEST_CODE;

    /**
     * Listener keys used with setListener, setResult, invoke and the tag store. The inner classes
     * hold only compile-time String constants, which is why they may be declared static inside a
     * non-static inner class.
     */
    final class KEY{
        static final String RESULTS_RECOGNITION = "RESULTS_RECOGNITION";
        static final String RESULTS_WIFI_SETTINGS = "RESULTS_WIFI_SETTINGS";
        static final String RESULTS_BLUETOOTH_ENABLE = "RESULTS_BLUETOOTH_ENABLE";
        static final String RESULTS_GALLERY = "RESULTS_GALLERY";
        static final String RESULTS_GALLERY_VIDEO = "RESULTS_GALLERY_VIDEO";
        static final String RESULTS_OPEN_DOCUMENT = "RESULTS_OPEN_DOCUMENT";
        static final String RESULTS_OPEN_DOCUMENT_IMAGE = "RESULTS_OPEN_DOCUMENT_IMAGE";
        static final String RESULTS_OPEN_DOCUMENT_VIDEO = "RESULTS_OPEN_DOCUMENT_VIDEO";
        static final String RESULTS_OPEN_DOCUMENT_AUDIO = "RESULTS_OPEN_DOCUMENT_AUDIO";
        static final String RESULTS_LOAD_TEXT = "RESULTS_LOAD_TEXT";
        static final String RESULTS_CREATE_DOCUMENT = "RESULTS_CREATE_DOCUMENT";
        static final String RESULTS_OPEN_DOCUMENT_TREE = "RESULTS_OPEN_DOCUMENT_TREE";
        static final String RESULTS_SAVE_TEXT = "RESULTS_SAVE_TEXT";
        static final String RESULTS_CONFIRM_DEVICE_CREDENTIALS = "RESULTS_CONFIRM_DEVICE_CREDENTIALS";
        static final String RESULTS_QR_ZXING = "RESULTS_QR_ZXING";
        /**
         * Error keys are separate listener slots from the matching RESULTS keys. Note that the
         * gallery, load-text and save-text error keys have values ending in UNKNOWN or UNKOWN, and
         * these happen to equal some status strings below.
         */
        static final String ERROR_GALLERY = "ERROR_GALLERY_UNKNOWN";
        static final String ERROR_GALLERY_VIDEO = "ERROR_GALLERY_VIDEO_UNKNOWN";
        static final String ERROR_OPEN_DOCUMENT = "ERROR_OPEN_DOCUMENT";
        static final String ERROR_OPEN_DOCUMENT_IMAGE = "ERROR_OPEN_DOCUMENT_IMAGE";
        static final String ERROR_OPEN_DOCUMENT_VIDEO = "ERROR_OPEN_DOCUMENT_VIDEO";
        static final String ERROR_OPEN_DOCUMENT_AUDIO = "ERROR_OPEN_DOCUMENT_AUDIO";
        static final String ERROR_LOAD_TEXT = "ERROR_LOAD_TEXT_UNKOWN";
        static final String ERROR_CREATE_DOCUMENT = "ERROR_CREATE_DOCUMENT";
        static final String ERROR_OPEN_DOCUMENT_TREE = "ERROR_OPEN_DOCUMENT_TREE";
        static final String ERROR_SAVE_TEXT = "ERROR_SAVE_TEXT_UNKOWN";
    }

    /**
     * Status values sent through the RESULTS_WIFI_SETTINGS key. Both success and failure of the
     * settings screen use this one key.
     */
    final class WIFI{
        public static final String SUCCESS_WIFI_SETTINGS = "SUCCESS_WIFI_SETTINGS";
        public static final String CLOSED_WIFI_SETTINGS = "CLOSED_WIFI_SETTINGS";
        public static final String ERROR_WIFI_SETTINGS_UNKNOWN = "ERROR_WIFI_SETTINGS_UNKNOWN";
    }

    final class BLUETOOTH{
        public static final String SUCCESS_BLUETOOTH_ENABLE = "SUCCESS_BLUETOOTH_ENABLE";
        public static final String CANCEL_BLUETOOTH_ENABLE = "CANCEL_BLUETOOTH_ENABLE";
        public static final String ERROR_BLUETOOTH_ENABLE_UNKOWN = "ERROR_BLUETOOTH_ENABLE_UNKOWN";
        public static final String ERROR_BLUETOOTH_ADAPTER_NOT_AVAILABLE = "ERROR_BLUETOOTH_ADAPTER_NOT_AVAILABLE";
    }

    final class GALLERY{
        public static final String CANCEL_GALLERY = "CANCEL_GALLERY";
        public static final String ERROR_GALLERY_UNKNOWN = "ERROR_GALLERY_UNKNOWN";
        public static final String ERROR_GALLERY_GET_PATH_FAILURE = "ERROR_GALLERY_GET_PATH_FAILURE";
    }

    final class DOCUMENT{
        public static final String CANCEL_OPEN_DOCUMENT = "CANCEL_OPEN_DOCUMENT";
        public static final String ERROR_OPEN_DOCUMENT_UNKOWN = "ERROR_OPEN_DOCUMENT_UNKOWN";
        public static final String ERROR_OPEN_DOCUMENT_GET_PATH_FAILURE = "ERROR_OPEN_DOCUMENT_GET_PATH_FAILURE";
        public static final String CANCEL_CREATE_DOCUMENT = "CANCEL_CREATE_DOCUMENT";
        public static final String ERROR_CREATE_DOCUMENT_UNKOWN = "ERROR_CREATE_DOCUMENT_UNKOWN";
        public static final String ERROR_CREATE_DOCUMENT_GET_PATH_FAILURE = "ERROR_CREATE_DOCUMENT_GET_PATH_FAILURE";
        public static final String ERROR_CREATE_DOCUMENT_WRITE_ACCESS_DENIED = "ERROR_CREATE_DOCUMENT_WRITE_ACCESS_DENIED";
        /**
         * The tree statuses use FOLDER in their values even though the constant names say
         * DOCUMENT_TREE. Receivers compare against the values.
         */
        public static final String CANCEL_OPEN_DOCUMENT_TREE = "CANCEL_OPEN_FOLDER";
        public static final String ERROR_OPEN_DOCUMENT_TREE_UNKOWN = "ERROR_OPEN_FOLDER_UNKOWN";
        public static final String ERROR_OPEN_DOCUMENT_TREE_GET_PATH_FAILURE = "ERROR_OPEN_FOLDER_GET_PATH_FAILURE";
    }

    final class TEXT{
        public static final String CANCEL_LOAD_TEXT = "CANCEL_LOAD_TEXT";
        public static final String ERROR_LOAD_TEXT_UNKOWN = "ERROR_LOAD_TEXT_UNKOWN";
        public static final String CANCEL_SAVE_TEXT = "CANCEL_SAVE_TEXT";
        public static final String ERROR_SAVE_TEXT_UNKOWN = "ERROR_SAVE_TEXT_UNKOWN";
    }

    /**
     * The status values placed under the status field of the credentials JSON, alongside the
     * session id.
     */
    final class CREDENTIALS{
        public static final String OK = "SUCCESS_CREDENTIALS";
        public static final String NG = "UNAUTHORIZED_CREDENTIALS";
        public static final String ERROR_NOT_SUPPORTED = "ERROR_NOT_SUPPORTED";
    }

    /**
     * Field names of the JSON objects built by the get*Info methods and by the tree and
     * credentials cases.
     */
    static final String INFO_PATH = "path";
    static final String INFO_URI = "uri";
    static final String INFO_DECODED_URI = "decodedUri";
    static final String INFO_FILE_URI = "fileUri";
    static final String INFO_IMAGE_URI = "imageUri";
    static final String INFO_AUDIO_URI = "audioUri";
    static final String INFO_VIDEO_URI = "videoUri";
    static final String INFO_FILENAME = "name";
    static final String INFO_SIZE = "size";
    static final String INFO_MIME_TYPE = "mimeType";
    static final String INFO_HEIGHT = "height";
    static final String INFO_WIDTH = "width";
    static final String INFO_ORIENTATION = "orientation";
    static final String INFO_DURATION = "duration";
    static final String INFO_IS_360_VIDEO = "is360video";
    static final String INFO_ARTIST = "artist";
    static final String INFO_TITLE = "title";
    static final String INFO_AUDIO_CODEC = "audioCodec";
    static final String INFO_VIDEO_CODEC = "videoCodec";
    /**
     * text and encoding are read from the option maps for load and save requests, not written into
     * result JSON.
     */
    static final String INFO_TEXT = "text";
    static final String INFO_ENCODING = "encoding";
    static final String INFO_STATUS = "status";
    static final String INFO_SESSION_ID = "sessionID";
    /**
     * Read from the option maps of the open-document and create-document requests. When true, the
     * full file JSON is delivered; otherwise only the path string is.
     */
    static final String INFO_RESULT_IS_JSON = "resultIsJson";

    /**
     * Guards credential results: a result is reported only while this is true, and
     * deviceCredentialsSessionClose resets it. It is volatile, so a write on one thread is seen by
     * the thread that handles the activity result.
     */
    static volatile boolean deviceCredentialsShowing = false;

    /**
     * Returns true when the request code belongs to this class, even if nothing was invoked, and
     * false for any other code so the caller can pass the result on. data is dereferenced in most
     * RESULT_OK cases, and a null Intent there throws NullPointerException before any try block is
     * reached, except in the branches that call data inside their own try.
     */
    static final boolean onActivityResult(int requestCode, int resultCode, Intent data, Context context)
    {
        // RESULT_OK (-1 on Android) takes the success handling; every other code, including
        // RESULT_CANCELED (0), goes to the else branch below.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RESULTS_RECOGNITION:
                    // When several recognition candidates are returned they are joined with
                    // newlines, so ["hello", "hallo"] becomes "hello\nhallo". If the extra is
                    // absent, nothing is invoked.
                    if (data.hasExtra(RecognizerIntent.EXTRA_RESULTS)) {
                        setResult(KEY.RESULTS_RECOGNITION,
                                Utils.join("\n", data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)));
                        invoke(KEY.RESULTS_RECOGNITION);
                    }
                    break;
                case RESULTS_WIFI_SETTINGS:
                    // Reaching RESULT_OK from the settings screen is reported as success.
                    setResult(KEY.RESULTS_WIFI_SETTINGS, WIFI.SUCCESS_WIFI_SETTINGS);
                    invoke(KEY.RESULTS_WIFI_SETTINGS);
                    break;
                case RESULTS_BLUETOOTH_ENABLE:
                    setResult(KEY.RESULTS_BLUETOOTH_ENABLE, BLUETOOTH.SUCCESS_BLUETOOTH_ENABLE);
                    invoke(KEY.RESULTS_BLUETOOTH_ENABLE);
                    break;
                case RESULTS_GALLERY:  //picPiker
                    try {
                        // getImageInfo can throw, for example when data.getData() returns null and
                        // uri.toString() fails. That lands in the catch block, which reports the
                        // exception message under the error key.
                        JSONObject resJson = getImageInfo(context, data.getData());

                        // A picked image is reported only when Utils.isNullOrEmpty finds a path in
                        // the JSON. Otherwise the path-failure status goes to the error key, even
                        // though the rest of the JSON was built.
                        if (!Utils.isNullOrEmpty(resJson, INFO_PATH)) {
                            setResult(KEY.RESULTS_GALLERY, resJson.toString());
                            invoke(KEY.RESULTS_GALLERY);
                        } else {
                            //error
                            setResult(KEY.ERROR_GALLERY, GALLERY.ERROR_GALLERY_GET_PATH_FAILURE);
                            invoke(KEY.ERROR_GALLERY);
                        }
                    }
                    catch (Exception ex){
                        setResult(KEY.ERROR_GALLERY, ex.getMessage());
                        invoke(KEY.ERROR_GALLERY);
                    }
                    break;
                case RESULTS_GALLERY_VIDEO:  //videoPiker
                    try {
                        JSONObject resJson = getVideoInfo(context, data.getData());

                        if (!Utils.isNullOrEmpty(resJson, INFO_PATH)) {
                            setResult(KEY.RESULTS_GALLERY_VIDEO, resJson.toString());
                            invoke(KEY.RESULTS_GALLERY_VIDEO);
                        } else {
                            //error
                            setResult(KEY.ERROR_GALLERY_VIDEO, GALLERY.ERROR_GALLERY_GET_PATH_FAILURE);
                            invoke(KEY.ERROR_GALLERY_VIDEO);
                        }
                    }
                    catch (Exception ex){
                        setResult(KEY.ERROR_GALLERY_VIDEO, ex.getMessage());
                        invoke(KEY.ERROR_GALLERY_VIDEO);
                    }
                    break;

                case RESULTS_OPEN_DOCUMENT_TREE:
                    try {
                        // data.getData() is evaluated inside the try, so a null Intent or a
                        // missing Uri is reported through ERROR_OPEN_DOCUMENT_TREE rather than
                        // escaping.
                        Uri urifolder = data.getData();
                        String path = AndroidContentProvider.getPathFromUri(context, urifolder);

                        // A Boolean tag set before launch chooses JSON output. In JSON mode the
                        // result is reported as success even when path is empty; only plain mode
                        // turns an empty path into the path-failure error.
                        if(getBooleanTag(KEY.RESULTS_OPEN_DOCUMENT_TREE, false)){
                            JSONObject json = new JSONObject();
                            json.put(INFO_PATH, path);
                            json.put(INFO_URI, urifolder.toString());
                            json.put(INFO_DECODED_URI, Uri.decode(urifolder.toString()));
                            // getContentURI is given the resolved path, which in JSON mode may be
                            // empty.
                            json.put(INFO_FILE_URI, AndroidContentProvider.getContentURI(context, path));

                            // The name falls back from the provider name to the path's file name
                            // to the URI's last segment; see getFileName at the end of this class.
                            json.put(INFO_FILENAME, getFileName(context, urifolder, path));

                            setResult(KEY.RESULTS_OPEN_DOCUMENT_TREE, json.toString());
                            invoke(KEY.RESULTS_OPEN_DOCUMENT_TREE);
                        }
                        else
                        {
                            // Plain mode delivers just the filesystem path string.
                            if (!Utils.isNullOrEmpty(path)) {
                                setResult(KEY.RESULTS_OPEN_DOCUMENT_TREE, path);
                                invoke(KEY.RESULTS_OPEN_DOCUMENT_TREE);
                            } else {
                                //error
                                setResult(KEY.ERROR_OPEN_DOCUMENT_TREE, DOCUMENT.ERROR_OPEN_DOCUMENT_TREE_GET_PATH_FAILURE);
                                invoke(KEY.ERROR_OPEN_DOCUMENT_TREE);
                            }
                        }

                    }
                    catch (Exception ex){
                        setResult(KEY.ERROR_OPEN_DOCUMENT_TREE, ex.getMessage());
                        invoke(KEY.ERROR_OPEN_DOCUMENT_TREE);
                    }
                    break;

                case RESULTS_OPEN_DOCUMENT:
                    try {
                        // getFileInfo is built before the mode check, so its exceptions are
                        // reported through ERROR_OPEN_DOCUMENT in either mode.
                        JSONObject resJson = getFileInfo(context, data.getData());
                        // A resultIsJson value that is not a Boolean throws ClassCastException
                        // here and is reported as an error with its message. A missing or null
                        // value means false, which gives the path-only mode.
                        if ((boolean) getTagValue(getMapTag(KEY.RESULTS_OPEN_DOCUMENT), INFO_RESULT_IS_JSON, false)) {
                            setResult(KEY.RESULTS_OPEN_DOCUMENT, resJson.toString());
                            invoke(KEY.RESULTS_OPEN_DOCUMENT);
                        } else {
                            if (!Utils.isNullOrEmpty(resJson, INFO_PATH)) {
                                setResult(KEY.RESULTS_OPEN_DOCUMENT, resJson.getString(INFO_PATH));
                                invoke(KEY.RESULTS_OPEN_DOCUMENT);
                            } else {
                                //error
                                setResult(KEY.ERROR_OPEN_DOCUMENT, DOCUMENT.ERROR_OPEN_DOCUMENT_GET_PATH_FAILURE);
                                invoke(KEY.ERROR_OPEN_DOCUMENT);
                            }
                        }
                    }
                    catch (Exception ex){
                        setResult(KEY.ERROR_OPEN_DOCUMENT, ex.getMessage());
                        invoke(KEY.ERROR_OPEN_DOCUMENT);
                    }
                    break;
                // Unlike the gallery cases, the three open-document media cases below do not check
                // the path, so success carries the JSON even when its path field is empty.
                case RESULTS_OPEN_DOCUMENT_IMAGE:
                    try {
                        JSONObject resJson = getImageInfo(context, data.getData());
                        setResult(KEY.RESULTS_OPEN_DOCUMENT_IMAGE, resJson.toString());
                        invoke(KEY.RESULTS_OPEN_DOCUMENT_IMAGE);
                    }
                    catch (Exception ex){
                        setResult(KEY.ERROR_OPEN_DOCUMENT_IMAGE, ex.getMessage());
                        invoke(KEY.ERROR_OPEN_DOCUMENT_IMAGE);
                    }
                    break;
                case RESULTS_OPEN_DOCUMENT_VIDEO:
                    try {
                        JSONObject resJson = getVideoInfo(context, data.getData());
                        setResult(KEY.RESULTS_OPEN_DOCUMENT_VIDEO, resJson.toString());
                        invoke(KEY.RESULTS_OPEN_DOCUMENT_VIDEO);
                    }
                    catch (Exception ex){
                        setResult(KEY.ERROR_OPEN_DOCUMENT_VIDEO, ex.getMessage());
                        invoke(KEY.ERROR_OPEN_DOCUMENT_VIDEO);
                    }
                    break;
                case RESULTS_OPEN_DOCUMENT_AUDIO:
                    try {
                        JSONObject resJson = getAudioInfo(context, data.getData());
                        setResult(KEY.RESULTS_OPEN_DOCUMENT_AUDIO, resJson.toString());
                        invoke(KEY.RESULTS_OPEN_DOCUMENT_AUDIO);
                    }
                    catch (Exception ex){
                        setResult(KEY.ERROR_OPEN_DOCUMENT_AUDIO, ex.getMessage());
                        invoke(KEY.ERROR_OPEN_DOCUMENT_AUDIO);
                    }
                    break;
                case RESULTS_LOAD_TEXT:
                    try {
                        // The encoding comes from the option map stored under RESULTS_LOAD_TEXT
                        // and defaults to "UTF-8" when the map or its entry is missing.
                        String str = AndroidFile.loadTextUri(context, data.getData(), (String)getTagValue(getMapTag(KEY.RESULTS_LOAD_TEXT), INFO_ENCODING, "UTF-8"));
                        // A null load result is delivered as an empty string, so receivers never
                        // see null on the success key.
                        if(str == null){
                            str = "";
                        }
                        setResult(KEY.RESULTS_LOAD_TEXT, str);
                        invoke(KEY.RESULTS_LOAD_TEXT);
                    }
                    catch (Exception ex){
                        // ex.toString() includes the exception class name as well as its message,
                        // unlike the getMessage() calls in the other cases.
                        setResult(KEY.ERROR_LOAD_TEXT, ex.toString());
                        invoke(KEY.ERROR_LOAD_TEXT);
                    }
                    break;
                case RESULTS_CREATE_DOCUMENT:
                    // uri is declared here, outside the try, so the catch block can still clean up
                    // the created document. Because switch cases share one scope, the save-text
                    // case below reuses this variable by plain assignment.
                    Uri uri = data.getData();
                    try {
                        // Takes a persistable permission on the returned URI before it is queried.
                        AndroidContentProvider.addPersistablePermission(context, data, uri);

                        JSONObject resJson = getFileInfo(context, uri);
                        // Collapses a missing path to "" so that the single check below covers
                        // both a missing and an empty path.
                        String path = Utils.isNullOrEmpty(resJson, INFO_PATH) ? "" : resJson.getString(INFO_PATH);
                        boolean resultIsJson = (boolean) getTagValue(getMapTag(KEY.RESULTS_CREATE_DOCUMENT), INFO_RESULT_IS_JSON, false);

                        // Two cases are rejected. An empty path gives a get-path failure, and a
                        // path outside "/storage/emulated/" gives write-access-denied; for example
                        // "/storage/1234-ABCD/x.txt" fails while "/storage/emulated/0/x.txt"
                        // passes. Each rejection also deletes the new document if it is still zero
                        // bytes.
                        if (Utils.isNullOrEmpty(path)) {
                            //error
                            setResult(KEY.ERROR_CREATE_DOCUMENT, DOCUMENT.ERROR_CREATE_DOCUMENT_GET_PATH_FAILURE);
                            invoke(KEY.ERROR_CREATE_DOCUMENT);

                            // The cleanup runs after the error is invoked; its own failures are
                            // swallowed inside deleteFile.
                            checkSizeZeroAndDeleteFile(context, uri);
                        } else if (!path.startsWith("/storage/emulated/")) {
                            //error
                            setResult(KEY.ERROR_CREATE_DOCUMENT, DOCUMENT.ERROR_CREATE_DOCUMENT_WRITE_ACCESS_DENIED);
                            invoke(KEY.ERROR_CREATE_DOCUMENT);

                            checkSizeZeroAndDeleteFile(context, uri);
                        } else {
                            // resultIsJson picks the full file JSON or just the path string for
                            // the success key.
                            if (resultIsJson) {
                                setResult(KEY.RESULTS_CREATE_DOCUMENT, resJson.toString());
                            } else {
                                setResult(KEY.RESULTS_CREATE_DOCUMENT, resJson.getString(INFO_PATH));
                            }
                            invoke(KEY.RESULTS_CREATE_DOCUMENT);
                        }
                    }
                    catch (Exception ex){
                        setResult(KEY.ERROR_CREATE_DOCUMENT, ex.getMessage());
                        invoke(KEY.ERROR_CREATE_DOCUMENT);

                        // The exception path also removes an empty document left by the picker, so
                        // a failed request does not leave a zero-byte file behind.
                        checkSizeZeroAndDeleteFile(context, uri);
                    }
                    break;
                case RESULTS_SAVE_TEXT:
                    uri = data.getData();
                    try {
                        AndroidContentProvider.addPersistablePermission(context, data, uri);

                        // Falls back to a default map with empty text and UTF-8. getTagValue still
                        // guards each entry separately, in case a stored map lacks one of them.
                        Map<String, Object> tag = getMapTag(KEY.RESULTS_SAVE_TEXT, createDefaultTagSaveText());
                        AndroidFile.saveTextUri(context, uri,
                            (String) getTagValue(tag, INFO_TEXT, ""),
                            (String) getTagValue(tag, INFO_ENCODING, "UTF-8")
                        );
                        // On KitKat (API 19) and later, a file still at exactly zero bytes after
                        // the save is treated as a write that did not succeed. It is deleted and
                        // reported as write-access-denied under the save error key. Empty text
                        // also produces zero bytes and takes this path.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && AndroidContentProvider.getFileSizeOrNegative(context, uri) == 0){
                            deleteFile(context, uri);

                            //error
                            setResult(KEY.ERROR_SAVE_TEXT, DOCUMENT.ERROR_CREATE_DOCUMENT_WRITE_ACCESS_DENIED);
                            invoke(KEY.ERROR_SAVE_TEXT);
                        }
                        else{
                            // Success carries the document's display name, not a path.
                            setResult(KEY.RESULTS_SAVE_TEXT, AndroidContentProvider.getFileName(context, uri));
                            invoke(KEY.RESULTS_SAVE_TEXT);
                        }
                    }
                    catch (Exception ex){
                        setResult(KEY.ERROR_SAVE_TEXT, ex.toString());
                        invoke(KEY.ERROR_SAVE_TEXT);

                        // If the save threw, an empty file created by the picker is removed after
                        // the error is reported.
                        checkSizeZeroAndDeleteFile(context, uri);
                    }
                    break;
                case RESULTS_CONFIRM_DEVICE_CREDENTIALS:
                    // A result is sent only while a credentials session is marked showing and
                    // holds a non-empty session id in the tag. Otherwise nothing is invoked.
                    if(deviceCredentialsShowing){
                        try {
                            String s = (String) getTag(KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS, "");
                            if (!Utils.isNullOrEmpty(s)) {
                                JSONObject json = new JSONObject();
                                json.put(INFO_STATUS, CREDENTIALS.OK);
                                json.put(INFO_SESSION_ID, s);

                                setResult(KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS, json.toString());
                                invoke(KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS);
                            }
                        }
                        catch (Exception ex){
                        }
                    }
                    // The session is closed whether or not anything was reported, so a later
                    // result for this code is ignored until a new session sets the flag and the
                    // tag again.
                    deviceCredentialsSessionClose();
                    break;
                case RESULTS_QR_ZXING:
                    try{
                        // ZXing parses the same request code, result code and Intent to extract
                        // the scanned contents.
                        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                        if (scanResult != null && scanResult.getContents() != null)
                        {
                            setResult(KEY.RESULTS_QR_ZXING, scanResult.getContents());
                            invoke(KEY.RESULTS_QR_ZXING);
                            // Returns early so that the empty-string fallback below runs only when
                            // there was no content or parsing threw.
                            return true;
                        }
                    }
                    catch (Exception ex)
                    {
                    }
                    // With no content or on an exception, the same key receives "", so the
                    // receiver must treat an empty result as no scan.
                    setResult(KEY.RESULTS_QR_ZXING, "");
                    invoke(KEY.RESULTS_QR_ZXING);
                    break;
                default:
                    // Unknown request codes return false without touching any listener.
                    return false;
            }
        }
        else {
            // Non-OK results. Most cases tell apart RESULT_CANCELED from any other code and append
            // the code to the unknown status; for example, resultCode 5 gives
            // "ERROR_WIFI_SETTINGS_UNKNOWN, resultCode = 5".
            switch (requestCode) {
                // A cancelled recognition invokes nothing but still returns true.
                case RESULTS_RECOGNITION:
                    //cancel
                    break;
                case RESULTS_WIFI_SETTINGS:
                    // For Wi-Fi and Bluetooth, closing and failing go to the same RESULTS key as
                    // success, so receivers tell them apart by the status string.
                    if(resultCode == Activity.RESULT_CANCELED){
                        //cancel
                        setResult(KEY.RESULTS_WIFI_SETTINGS, WIFI.CLOSED_WIFI_SETTINGS);
                    }
                    else {
                        //error
                        setResult(KEY.RESULTS_WIFI_SETTINGS, WIFI.ERROR_WIFI_SETTINGS_UNKNOWN + ", resultCode = " + resultCode);
                    }
                    invoke(KEY.RESULTS_WIFI_SETTINGS);
                    break;
                case RESULTS_BLUETOOTH_ENABLE:
                    if(resultCode == Activity.RESULT_CANCELED){
                        //cancel
                        setResult(KEY.RESULTS_BLUETOOTH_ENABLE, BLUETOOTH.CANCEL_BLUETOOTH_ENABLE);
                    }
                    else {
                        //error
                        setResult(KEY.RESULTS_BLUETOOTH_ENABLE, BLUETOOTH.ERROR_BLUETOOTH_ENABLE_UNKOWN + ", resultCode = " + resultCode);
                    }
                    invoke(KEY.RESULTS_BLUETOOTH_ENABLE);
                    break;
                // From here on, cancellation and failure go to the error key of each request, not
                // its success key.
                case RESULTS_GALLERY:
                    if(resultCode == Activity.RESULT_CANCELED){
                        //cancel
                        setResult(KEY.ERROR_GALLERY, GALLERY.CANCEL_GALLERY);
                    }
                    else {
                        //error
                        setResult(KEY.ERROR_GALLERY, GALLERY.ERROR_GALLERY_UNKNOWN + ", resultCode = " + resultCode);
                    }
                    invoke(KEY.ERROR_GALLERY);
                    break;
                case RESULTS_GALLERY_VIDEO:
                    if(resultCode == Activity.RESULT_CANCELED){
                        //cancel
                        setResult(KEY.ERROR_GALLERY_VIDEO, GALLERY.CANCEL_GALLERY);
                    }
                    else {
                        //error
                        setResult(KEY.ERROR_GALLERY_VIDEO, GALLERY.ERROR_GALLERY_UNKNOWN + ", resultCode = " + resultCode);
                    }
                    invoke(KEY.ERROR_GALLERY_VIDEO);
                    break;
                case RESULTS_OPEN_DOCUMENT_TREE:
                    if(resultCode == Activity.RESULT_CANCELED){
                        //cancel
                        setResult(KEY.ERROR_OPEN_DOCUMENT_TREE, DOCUMENT.CANCEL_OPEN_DOCUMENT_TREE);
                    }
                    else {
                        //error
                        setResult(KEY.ERROR_OPEN_DOCUMENT_TREE, DOCUMENT.ERROR_OPEN_DOCUMENT_TREE_UNKOWN + ", resultCode = " + resultCode);
                    }
                    invoke(KEY.ERROR_OPEN_DOCUMENT_TREE);
                    break;
                case RESULTS_OPEN_DOCUMENT:
                    if(resultCode == Activity.RESULT_CANCELED){
                        //cancel
                        setResult(KEY.ERROR_OPEN_DOCUMENT, DOCUMENT.CANCEL_OPEN_DOCUMENT);
                    }
                    else {
                        //error
                        setResult(KEY.ERROR_OPEN_DOCUMENT, DOCUMENT.ERROR_OPEN_DOCUMENT_UNKOWN + ", resultCode = " + resultCode);
                    }
                    invoke(KEY.ERROR_OPEN_DOCUMENT);
                    break;
                case RESULTS_OPEN_DOCUMENT_IMAGE:
                    if(resultCode == Activity.RESULT_CANCELED){
                        setResult(KEY.ERROR_OPEN_DOCUMENT_IMAGE, DOCUMENT.CANCEL_OPEN_DOCUMENT);
                    }
                    else {
                        setResult(KEY.ERROR_OPEN_DOCUMENT_IMAGE, DOCUMENT.ERROR_OPEN_DOCUMENT_UNKOWN + ", resultCode = " + resultCode);
                    }
                    invoke(KEY.ERROR_OPEN_DOCUMENT_IMAGE);
                    break;
                case RESULTS_OPEN_DOCUMENT_VIDEO:
                    if(resultCode == Activity.RESULT_CANCELED){
                        setResult(KEY.ERROR_OPEN_DOCUMENT_VIDEO, DOCUMENT.CANCEL_OPEN_DOCUMENT);
                    }
                    else {
                        setResult(KEY.ERROR_OPEN_DOCUMENT_VIDEO, DOCUMENT.ERROR_OPEN_DOCUMENT_UNKOWN + ", resultCode = " + resultCode);
                    }
                    invoke(KEY.ERROR_OPEN_DOCUMENT_VIDEO);
                    break;
                case RESULTS_OPEN_DOCUMENT_AUDIO:
                    if(resultCode == Activity.RESULT_CANCELED){
                        setResult(KEY.ERROR_OPEN_DOCUMENT_AUDIO, DOCUMENT.CANCEL_OPEN_DOCUMENT);
                    }
                    else {
                        setResult(KEY.ERROR_OPEN_DOCUMENT_AUDIO, DOCUMENT.ERROR_OPEN_DOCUMENT_UNKOWN + ", resultCode = " + resultCode);
                    }
                    invoke(KEY.ERROR_OPEN_DOCUMENT_AUDIO);
                    break;
                case RESULTS_LOAD_TEXT:
                    if(resultCode == Activity.RESULT_CANCELED){
                        //cancel
                        setResult(KEY.ERROR_LOAD_TEXT, TEXT.CANCEL_LOAD_TEXT);
                    }
                    else {
                        //error
                        setResult(KEY.ERROR_LOAD_TEXT, TEXT.ERROR_LOAD_TEXT_UNKOWN + ", resultCode = " + resultCode);
                    }
                    invoke(KEY.ERROR_LOAD_TEXT);
                    break;
                case RESULTS_CREATE_DOCUMENT:
                    if(resultCode == Activity.RESULT_CANCELED){
                        //cancel
                        setResult(KEY.ERROR_CREATE_DOCUMENT, DOCUMENT.CANCEL_CREATE_DOCUMENT);
                    }
                    else {
                        //error
                        setResult(KEY.ERROR_CREATE_DOCUMENT, DOCUMENT.ERROR_CREATE_DOCUMENT_UNKOWN + ", resultCode = " + resultCode);
                    }
                    invoke(KEY.ERROR_CREATE_DOCUMENT);
                    break;
                case RESULTS_SAVE_TEXT:
                    if(resultCode == Activity.RESULT_CANCELED){
                        //cancel
                        setResult(KEY.ERROR_SAVE_TEXT, TEXT.CANCEL_SAVE_TEXT);
                    }
                    else {
                        //error
                        setResult(KEY.ERROR_SAVE_TEXT, TEXT.ERROR_SAVE_TEXT_UNKOWN + ", resultCode = " + resultCode);
                    }
                    invoke(KEY.ERROR_SAVE_TEXT);
                    break;
                // Same session rules as the RESULT_OK case, but with the NG status; the session is
                // always closed afterwards.
                case RESULTS_CONFIRM_DEVICE_CREDENTIALS:
                    if(deviceCredentialsShowing){
                        try {
                            String s = (String) getTag(KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS, "");
                            if(!Utils.isNullOrEmpty(s)){
                                JSONObject json = new JSONObject();
                                json.put(INFO_STATUS, CREDENTIALS.NG);
                                json.put(INFO_SESSION_ID, s);

                                setResult(KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS, json.toString());
                                invoke(KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS);
                            }
                        }
                        catch (Exception ex){
                        }
                    }
                    deviceCredentialsSessionClose();
                    break;
                // Any non-OK scan result is delivered as an empty string, the same as a scan
                // without content.
                case RESULTS_QR_ZXING:
                    setResult(KEY.RESULTS_QR_ZXING, "");
                    invoke(KEY.RESULTS_QR_ZXING);
                    break;
                default:
                    return false;
            }
        }
        // Reached by every handled case in both branches that does not return early.
        return true;
    }

    /**
     * Clears the session id and drops the listener without disposing it, then lowers the flag. A
     * new credentials request must register its listener again.
     */
    static final void deviceCredentialsSessionClose()
    {
        setTag(KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS, "");
        removeListener(KEY.RESULTS_CONFIRM_DEVICE_CREDENTIALS);
        deviceCredentialsShowing = false;
    }

    /**
     * Starts with the raw and decoded URI, then the provider path. If a media URI of kind file is
     * found for that path, the MediaStore row is read from it; otherwise the row is read from the
     * picked URI, and its _data column may supply the path. Fields still missing are filled from
     * the file itself. Exceptions from the URI or JSON calls propagate to the caller.
     */
    static final JSONObject getImageInfo(Context context, Uri uri) throws Exception
    {
        JSONObject json = new JSONObject();
        json.put(INFO_URI, uri.toString());
        json.put(INFO_DECODED_URI, Uri.decode(uri.toString()));

        // path may be null or empty here, for example for a provider that gives no filesystem
        // path; the later steps allow for that.
        String path = AndroidContentProvider.getPathFromUri(context, uri);
        json.put(INFO_PATH, path);

        // The row from the file URI overrides keys already set, including path, because
        // setToResJson writes every non-empty column.
        Uri fileUri = AndroidContentProvider.getMediaURIFromPath(context, path, "file");
        if(fileUri != null){
            json.put(INFO_FILE_URI, fileUri.toString());
            setToResJson(getDataFromDBForGallery(context, fileUri), json);
        }
        else{
            // The row read from the original URI may carry _data. When the provider gave no path
            // but the row did, that value becomes the working path for the file-based fallbacks
            // below.
            setToResJson(getDataFromDBForGallery(context, uri), json);
            if((Utils.isNullOrEmpty(path) && !Utils.isNullOrEmpty(json, INFO_PATH))){
                path = json.getString(INFO_PATH);
            }
        }

        // Everything below needs a filesystem path and is skipped when none was found, so the JSON
        // then holds only URI and row fields.
        if(!Utils.isNullOrEmpty(path)){
            if(Utils.isNullOrEmpty(json, INFO_FILENAME)){
                json.put(INFO_FILENAME, AndroidFile.getFileName(path));
            }
            Uri imageUri = AndroidContentProvider.getMediaURIFromPath(context, path, "image");
            if(imageUri != null){
                json.put(INFO_IMAGE_URI, imageUri.toString());
            }
            // Reads the image size from the file only when the row gave no positive width; width
            // and height are written together, and only when getSize reports no error.
            if(Utils.isNullOrZeroOrNegative(json, INFO_WIDTH)){
                AndroidImage.Info info = AndroidImage.getSize(path);
                if(Utils.isNullOrEmpty(info.error)){
                    json.put(INFO_WIDTH, info.width);
                    json.put(INFO_HEIGHT, info.height);
                }
            }
            // A missing or non-positive size from the row is replaced by the file size on disk.
            if(Utils.isNullOrZeroOrNegativeLong(json, INFO_SIZE)){
                json.put(INFO_SIZE, AndroidFile.getFileSize(path));
            }
        }
        return json;
    }

    /**
     * Follows the same lookup order as getImageInfo, but with the video column set. Missing width,
     * height, duration, MIME type, title or artist are then read from the file's metadata.
     */
    static final JSONObject getVideoInfo(Context context, Uri uri) throws Exception
    {
        JSONObject json = new JSONObject();
        json.put(INFO_URI, uri.toString());
        json.put(INFO_DECODED_URI, Uri.decode(uri.toString()));

        String path = AndroidContentProvider.getPathFromUri(context, uri);
        json.put(INFO_PATH, path);

        Uri fileUri = AndroidContentProvider.getMediaURIFromPath(context, path, "file");
        if(fileUri != null){
            json.put(INFO_FILE_URI, fileUri.toString());
            setToResJson(getDataFromDBForGalleryVideo(context, fileUri), json);
        }
        else{
            setToResJson(getDataFromDBForGalleryVideo(context, uri), json);
            if((Utils.isNullOrEmpty(path) && !Utils.isNullOrEmpty(json, INFO_PATH))){
                path = json.getString(INFO_PATH);
            }
        }

        if(!Utils.isNullOrEmpty(path)){
            if(Utils.isNullOrEmpty(json, INFO_FILENAME)){
                json.put(INFO_FILENAME, AndroidFile.getFileName(path));
            }
            // The video URI is added only when the lookup finds one.
            Uri videoUri = AndroidContentProvider.getMediaURIFromPath(context, path, "video");
            if(videoUri != null){
                json.put(INFO_VIDEO_URI, videoUri.toString());
            }
            // Runs after the row merge, so it asks the metadata reader only for fields the row
            // left empty.
            addMetadataToResJsonVideo(path, json);
            if(Utils.isNullOrZeroOrNegativeLong(json, INFO_SIZE)){
                json.put(INFO_SIZE, AndroidFile.getFileSize(path));
            }
        }
        return json;
    }

    /**
     * Builds two parallel lists, a name and a MediaMetadataRetriever key at the same index. The
     * names are the MediaStore column strings that setToResJson maps to JSON fields. For example,
     * with width missing and duration present, the lists become ["width", "height"] and the
     * matching width and height keys.
     */
    static final void addMetadataToResJsonVideo(String path, JSONObject json)
    {
        List<String> tags_str = new ArrayList<>();
        List<Integer> tags_int = new ArrayList<>();
        // Width and height are requested as a pair when the width is missing or not positive, even
        // if a height is already present.
        if(Utils.isNullOrZeroOrNegative(json, INFO_WIDTH)){
            tags_str.add("width"); tags_int.add(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            tags_str.add("height"); tags_int.add(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        }
        if(Utils.isNullOrZeroOrNegativeLong(json, INFO_DURATION)){
            tags_str.add("duration"); tags_int.add(MediaMetadataRetriever.METADATA_KEY_DURATION);
        }
        if(Utils.isNullOrEmpty(json, INFO_MIME_TYPE)){
            tags_str.add("mime_type"); tags_int.add(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        }
        if(Utils.isNullOrEmpty(json, INFO_TITLE)){
            tags_str.add("title"); tags_int.add(MediaMetadataRetriever.METADATA_KEY_TITLE);
        }
        if(Utils.isNullOrEmpty(json, INFO_ARTIST)){
            tags_str.add("artist"); tags_int.add(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        }
        // The metadata reader is called only when at least one field is needed, so the file is not
        // opened when the row already supplied everything.
        if(tags_str.size() > 0){
            Map<String, String> res = AndroidFile.getMetadata(path, tags_str.toArray(new String[0]), Utils.toIntArray(tags_int));
            setToResJson(res, json);
        }
    }

    /**
     * Follows the same lookup order as getImageInfo, but the audio row has no _data or dimension
     * columns. Missing duration, MIME type, title or artist come from file metadata.
     */
    static final JSONObject getAudioInfo(Context context, Uri uri) throws Exception
    {
        JSONObject json = new JSONObject();
        json.put(INFO_URI, uri.toString());
        json.put(INFO_DECODED_URI, Uri.decode(uri.toString()));

        String path = AndroidContentProvider.getPathFromUri(context, uri);
        json.put(INFO_PATH, path);

        Uri fileUri = AndroidContentProvider.getMediaURIFromPath(context, path, "file");
        if(fileUri != null){
            json.put(INFO_FILE_URI, fileUri.toString());
            setToResJson(getDataFromDBForAudio(context, fileUri), json);
        }
        else{
            setToResJson(getDataFromDBForAudio(context, uri), json);
            if((Utils.isNullOrEmpty(path) && !Utils.isNullOrEmpty(json, INFO_PATH))){
                path = json.getString(INFO_PATH);
            }
        }

        if(!Utils.isNullOrEmpty(path)){
            if(Utils.isNullOrEmpty(json, INFO_FILENAME)){
                json.put(INFO_FILENAME, AndroidFile.getFileName(path));
            }
            Uri audioUri = AndroidContentProvider.getMediaURIFromPath(context, path, "audio");
            if(audioUri != null){
                json.put(INFO_AUDIO_URI, audioUri.toString());
            }
            // Fills only the fields the audio row left empty.
            addMetadataToResJsonAudio(path, json);
            if(Utils.isNullOrZeroOrNegativeLong(json, INFO_SIZE)){
                json.put(INFO_SIZE, AndroidFile.getFileSize(path));
            }
        }
        return json;
    }

    /**
     * Like the video version, but without width and height; the names line up with the keys
     * setToResJson understands.
     */
    static final void addMetadataToResJsonAudio(String path, JSONObject json)
    {
        List<String> tags_str = new ArrayList<>();
        List<Integer> tags_int = new ArrayList<>();
        if(Utils.isNullOrZeroOrNegativeLong(json, INFO_DURATION)){
            tags_str.add("duration"); tags_int.add(MediaMetadataRetriever.METADATA_KEY_DURATION);
        }
        if(Utils.isNullOrEmpty(json, INFO_MIME_TYPE)){
            tags_str.add("mime_type"); tags_int.add(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        }
        if(Utils.isNullOrEmpty(json, INFO_TITLE)){
            tags_str.add("title"); tags_int.add(MediaMetadataRetriever.METADATA_KEY_TITLE);
        }
        if(Utils.isNullOrEmpty(json, INFO_ARTIST)){
            tags_str.add("artist"); tags_int.add(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        }
        if(tags_str.size() > 0){
            Map<String, String> res = AndroidFile.getMetadata(path, tags_str.toArray(new String[0]), Utils.toIntArray(tags_int));
            setToResJson(res, json);
        }
    }

    /**
     * The generic document version: the row supplies only name, size and MIME type. MIME type may
     * also come from file metadata, and size from the file itself.
     */
    static final JSONObject getFileInfo(Context context, Uri uri) throws Exception
    {
        JSONObject json = new JSONObject();
        json.put(INFO_URI, uri.toString());
        json.put(INFO_DECODED_URI, Uri.decode(uri.toString()));

        String path = AndroidContentProvider.getPathFromUri(context, uri);
        json.put(INFO_PATH, path);

        Uri fileUri = AndroidContentProvider.getMediaURIFromPath(context, path, "file");
        if(fileUri != null){
            json.put(INFO_FILE_URI, fileUri.toString());
            setToResJson(getDataFromDBForFile(context, fileUri), json);
        }
        else{
            setToResJson(getDataFromDBForFile(context, uri), json);
            // The generic row has no _data column, so this fallback finds a path only if getRow
            // returns one anyway.
            if(Utils.isNullOrEmpty(path) && !Utils.isNullOrEmpty(json, INFO_PATH)){
                path = json.getString(INFO_PATH);
            }
        }

        if(!Utils.isNullOrEmpty(path)){
            if(Utils.isNullOrEmpty(json, INFO_FILENAME)){
                json.put(INFO_FILENAME, AndroidFile.getFileName(path));
            }
            addMetadataToResJsonFile(path, json);
            if(Utils.isNullOrZeroOrNegativeLong(json, INFO_SIZE)){
                json.put(INFO_SIZE, AndroidFile.getFileSize(path));
            }
        }
        return json;
    }

    /**
     * Only the MIME type is looked up from metadata, and only when the row did not give one.
     */
    static final void addMetadataToResJsonFile(String path, JSONObject json)
    {
        List<String> tags_str = new ArrayList<>();
        List<Integer> tags_int = new ArrayList<>();
        if(Utils.isNullOrEmpty(json, INFO_MIME_TYPE)){
            tags_str.add("mime_type"); tags_int.add(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
        }
        if(tags_str.size() > 0){
            Map<String, String> res = AndroidFile.getMetadata(path, tags_str.toArray(new String[0]), Utils.toIntArray(tags_int));
            setToResJson(res, json);
        }
    }

    /**
     * Columns read for images. "orientation" is a plain string key, and setToResJson handles both
     * its empty and non-empty cases.
     */
    static final Map<String, String> getDataFromDBForGallery(Context context, Uri uri)
    {
        return AndroidContentProvider.getRow(context, uri, new String[]{
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.MIME_TYPE,
            "orientation"
        });
    }

    /**
     * Adds duration, title, artist and the "is_360_video" column to the image columns;
     * setToResJson turns the last into a boolean.
     */
    static final Map<String, String> getDataFromDBForGalleryVideo(Context context, Uri uri)
    {
        return AndroidContentProvider.getRow(context, uri, new String[]{
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.Video.VideoColumns.DURATION,
            MediaStore.Video.VideoColumns.TITLE,
            MediaStore.Video.VideoColumns.ARTIST,
            "is_360_video"
        });
    }

    /**
     * Has no _data column, so an audio row cannot supply a missing path.
     */
    static final Map<String, String> getDataFromDBForAudio(Context context, Uri uri)
    {
        return AndroidContentProvider.getRow(context, uri, new String[]{
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.Audio.AudioColumns.DURATION,
            MediaStore.Audio.AudioColumns.TITLE,
            MediaStore.Audio.AudioColumns.ARTIST
        });
    }

    /**
     * Only name, size and MIME type are read for generic documents.
     */
    static final Map<String, String> getDataFromDBForFile(Context context, Uri uri)
    {
        return AndroidContentProvider.getRow(context, uri, new String[]{
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.MIME_TYPE
        });
    }

    /**
     * Copies the known keys from a row or metadata map into the JSON. Unknown keys are ignored,
     * and each entry is handled independently, so one failure does not stop the rest. A null map
     * or JSON makes this a no-op.
     */
    static final void setToResJson(Map<String, String> res, JSONObject json)
    {
        if(res != null && json != null){
            for (Map.Entry<String, String> entry : res.entrySet()) {
                // A parse error on one entry, such as a non-numeric width, is swallowed. That
                // field stays unset, so later fallbacks like the file size or image size can still
                // fill it.
                try {
                    // Empty or null values never overwrite anything. Only orientation and
                    // is_360_video get defaults, 0 and false, and only when the JSON lacks them.
                    if(Utils.isNullOrEmpty(entry.getValue())){
                        // empty values only fill in defaults for keys that are still missing
                        switch (entry.getKey()){
                            case "orientation": if(!json.has(INFO_ORIENTATION) || json.get(INFO_ORIENTATION) == null) {json.put(INFO_ORIENTATION, 0); } break;
                            case "is_360_video": if(!json.has(INFO_IS_360_VIDEO) || json.get(INFO_IS_360_VIDEO) == null) {json.put(INFO_IS_360_VIDEO, false); } break;
                        }
                        continue;
                    }
                    // The cases match the MediaStore column strings, which are also the names used
                    // by the metadata methods, so both sources are merged by this single switch.
                    switch (entry.getKey()){
                        case MediaStore.MediaColumns.DATA: json.put(INFO_PATH, entry.getValue()); break;
                        case MediaStore.MediaColumns.DISPLAY_NAME: json.put(INFO_FILENAME, entry.getValue()); break;
                        // Numeric columns are parsed, so width "1920" becomes the integer 1920 and
                        // size "2048" becomes the long 2048.
                        case MediaStore.MediaColumns.WIDTH: json.put(INFO_WIDTH, Integer.parseInt(entry.getValue())); break;
                        case MediaStore.MediaColumns.HEIGHT: json.put(INFO_HEIGHT, Integer.parseInt(entry.getValue())); break;
                        case MediaStore.MediaColumns.SIZE: json.put(INFO_SIZE, Long.parseLong(entry.getValue())); break;
                        case MediaStore.MediaColumns.MIME_TYPE: json.put(INFO_MIME_TYPE, entry.getValue()); break;
                        case "orientation": json.put(INFO_ORIENTATION, Integer.parseInt(entry.getValue())); break;
                        // The audio DURATION constant has the same string as the video one, so
                        // video rows and video metadata are also handled here.
                        case MediaStore.Audio.AudioColumns.DURATION: json.put(INFO_DURATION, Long.parseLong(entry.getValue())); break;
                        case MediaStore.Audio.AudioColumns.TITLE: json.put(INFO_TITLE, entry.getValue()); break;
                        case MediaStore.Audio.AudioColumns.ARTIST: {
                            String s = entry.getValue();
                            // An artist of "<unknown>", in any letter case, is left out, so
                            // metadata can still supply the real artist later.
                            if(!s.toLowerCase().equals("<unknown>")){
                                json.put(INFO_ARTIST, s);
                            }
                            break;
                        }
                        // Only the exact string "1" maps to true; "0", "true" or anything else
                        // gives false.
                        case "is_360_video": json.put(INFO_IS_360_VIDEO, entry.getValue().equals("1")); break;
                        // These codec keys are not requested by any column list or metadata list
                        // in this class; they are handled if a row or metadata map contains them.
                        case "video_codec_info": json.put(INFO_VIDEO_CODEC, entry.getValue()); break;
                        case "audio_codec_info": json.put(INFO_AUDIO_CODEC, entry.getValue()); break;
                    }
                }
                catch (Exception ex){
                }
            }
        }
    }

    /**
     * Returns a new map on every call, so the default never shares state with the tag store.
     */
    static Map<String, Object> createEmptyMapTag()
    {
        return new HashMap<String, Object>();
    }

    /**
     * Uses an anonymous HashMap subclass with an instance initializer; each call builds a new map
     * holding empty text and UTF-8.
     */
    static Map<String, Object> createDefaultTagSaveText()
    {
        return new HashMap<String, Object>(){{
            put(INFO_TEXT, "");
            put(INFO_ENCODING, "UTF-8");
        }};
    }

    /**
     * Failures are swallowed, so callers continue with their error reporting whether or not the
     * delete worked.
     */
    static void deleteFile(Context context, Uri uri)
    {
        try {
            AndroidFile.deleteDocument(context, uri);
        }
        catch (Exception ex){
        }
    }

    /**
     * Returns true only when a zero-byte document was found and its delete was attempted.
     */
    static boolean checkSizeZeroAndDeleteFile(Context context, Uri uri)
    {
        // Below KitKat (API 19) nothing is checked or deleted.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
            return false;
        }
        // Only an exact size of 0 deletes the file. A negative result, which signals an
        // unavailable size, leaves the file in place.
        if(AndroidContentProvider.getFileSizeOrNegative(context, uri) == 0){
            deleteFile(context, uri);
            return true;
        }
        return false;
    }

    /**
     * Tries three sources in order and stops at the first non-empty one: the provider's display
     * name, the last part of the filesystem path, and the URI's path segment. The result may still
     * be empty if all three fail.
     */
    static String getFileName(Context context, Uri uri, String path){
        String val = AndroidContentProvider.getFileName(context, uri);
        if(Utils.isNullOrEmpty(val)){
            val = AndroidFile.getFileName(path);
            if(Utils.isNullOrEmpty(val)){
                val = AndroidContentProvider.getFileNameFromPathSegment(uri);
            }
        }
        return val;
    }
}
