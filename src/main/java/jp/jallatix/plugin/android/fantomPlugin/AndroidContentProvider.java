package jp.jallatix.plugin.android.fantomPlugin;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Maps file and content Uris to file paths, names and sizes. Every method that queries a provider
 * swallows its exceptions and answers null, -1 or an empty map instead.
 */
final class AndroidContentProvider{
    static final String EXTERNAL_STORAGE_DOCUMENTS = "com.android.externalstorage.documents";
    static final String MEDIA_DOCUMENTS = "com.android.providers.media.documents";
    static final String DOWNLOADS_DOCUMENTS = "com.android.providers.downloads.documents";

    /**
     * The file path behind a Uri, or null; document and tree Uris of the storage providers are
     * resolved by their document id, any other content Uri by its DATA column.
     */
    static final String getPathFromUri(Context context, Uri uri)
    {
        // A file Uri already holds the path, so no provider is asked.
        if(ContentResolver.SCHEME_FILE.equals(uri.getScheme())){
            return uri.getPath();
        }
        try{
            String authority = uri.getAuthority();
            if(EXTERNAL_STORAGE_DOCUMENTS.equals(authority) || MEDIA_DOCUMENTS.equals(authority) || DOWNLOADS_DOCUMENTS.equals(authority)){
                // ACTION_OPEN_DOCUMENT_TREE answers with a tree Uri, which has no document id.
                List<String> segments = uri.getPathSegments();
                String id = (segments.size() == 2 && "tree".equals(segments.get(0)))
                        ? DocumentsContract.getTreeDocumentId(uri) : DocumentsContract.getDocumentId(uri);
                // The limit of 2 keeps later colons in the path, so "primary:a:b" splits into
                // "primary" and "a:b". An external id with no colon has no split[1]; the exception
                // is caught and null is returned.
                String[] split = id.split(":", 2);
                if(EXTERNAL_STORAGE_DOCUMENTS.equals(authority)){
                    // "primary" is the device's own shared storage. Any other volume id, such as
                    // "1234-ABCD", is taken as mounted under /storage/<id>.
                    if("primary".equalsIgnoreCase(split[0])){
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                    return "/storage/" + split[0] + "/" + split[1];
                }
                if(MEDIA_DOCUMENTS.equals(authority)){
                    // "image:5" reads row 5 of the images table. An unknown type gives a null
                    // table and a non-numeric id fails to parse; both throw and end in null.
                    return getData(context, ContentUris.withAppendedId(getMediaTable(split[0]), Long.parseLong(split[1])));
                }
                // A "raw:" id already carries the whole path, so "raw:/sdcard/x.bin" gives
                // "/sdcard/x.bin" without a query.
                if(id.startsWith("raw:")){
                    return id.substring("raw:".length());
                }
                // Any other download id must be a numeric row of public_downloads. A non-numeric
                // id throws and ends in null.
                return getData(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id)));
            }
            // Schemes other than file and content give null.
            if(ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())){
                return getData(context, uri);
            }
        }
        catch (Exception ex){
        }
        return null;
    }

    /**
     * Null when there is no row, no DATA column, or an empty value; getRow stores a null value as
     * "".
     */
    static final String getData(Context context, Uri uri)
    {
        String path = getRow(context, uri, new String[]{MediaStore.MediaColumns.DATA}).get(MediaStore.MediaColumns.DATA);
        return Utils.isNullOrEmpty(path) ? null : path;
    }

    /**
     * MediaStore's external table for "file", "image", "video" or "audio"; null for any other type.
     */
    static final Uri getMediaTable(String type)
    {
        switch (type){
            case "file": return MediaStore.Files.getContentUri("external");
            case "image": return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            case "video": return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            case "audio": return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        }
        return null;
    }

    /**
     * The content Uri of the MediaStore row whose DATA is the path, or null.
     */
    static final Uri getMediaURIFromPath(Context context, String path, String type)
    {
        Uri table = getMediaTable(type);
        if(Utils.isNullOrEmpty(path) || table == null){
            return null;
        }
        try (Cursor cursor = context.getContentResolver().query(table, new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{path}, null)) {
            if(cursor != null && cursor.moveToFirst()){
                return ContentUris.withAppendedId(table, cursor.getLong(0));
            }
        }
        catch (Exception ex){
        }
        return null;
    }

    /**
     * The files-table content Uri of the path, as a string, or null.
     */
    static final String getContentURI(Context context, String path)
    {
        Uri uri = getMediaURIFromPath(context, path, "file");
        return (uri != null) ? uri.toString() : null;
    }

    /**
     * The first row, from each given column that the provider has to its text ("" for null); all
     * columns are asked for, since a provider refuses a projection with a column it lacks.
     */
    static final Map<String, String> getRow(Context context, Uri uri, String[] columns)
    {
        Map<String, String> row = new HashMap<String, String>();
        // Only the first row is read; a null cursor or an empty result gives an empty map.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if(cursor != null && cursor.moveToFirst()){
                for (String column : columns) {
                    int index = cursor.getColumnIndex(column);
                    if(index >= 0){
                        String value = cursor.getString(index);
                        row.put(column, (value != null) ? value : "");
                    }
                }
            }
        }
        catch (Exception ex){
        }
        return row;
    }

    /**
     * Keeps the picked document usable after a restart; a provider that refuses is ignored.
     */
    static final void addPersistablePermission(Context context, Intent intent, Uri uri)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            try{
                // Only the read and write grant bits can be persisted, so every other flag of the
                // result intent is masked out.
                context.getContentResolver().takePersistableUriPermission(uri,
                        intent.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
            }
            catch (Exception ex){
            }
        }
    }

    /**
     * -1 when the size can't be read.
     */
    static final long getFileSizeOrNegative(Context context, Uri uri)
    {
        if(ContentResolver.SCHEME_FILE.equals(uri.getScheme())){
            File file = new File(uri.getPath());
            // File.length() would give 0 for a missing file; the exists check makes that case -1
            // instead.
            return file.exists() ? file.length() : -1;
        }
        try{
            // A missing SIZE column gives parseLong(null), and an empty one gives parseLong("").
            // Both throw and return -1.
            return Long.parseLong(getRow(context, uri, new String[]{OpenableColumns.SIZE}).get(OpenableColumns.SIZE));
        }
        catch (Exception ex){
            return -1;
        }
    }

    /**
     * A file Uri gives the last name of its path. Any other Uri gives DISPLAY_NAME, or null when
     * that is missing or empty.
     */
    static final String getFileName(Context context, Uri uri)
    {
        if(ContentResolver.SCHEME_FILE.equals(uri.getScheme())){
            return AndroidFile.getFileName(uri.getPath());
        }
        String name = getRow(context, uri, new String[]{OpenableColumns.DISPLAY_NAME}).get(OpenableColumns.DISPLAY_NAME);
        return Utils.isNullOrEmpty(name) ? null : name;
    }

    /**
     * What follows the last '/' or ':' of the last path segment: "primary:Download/a.txt" gives
     * "a.txt".
     */
    static final String getFileNameFromPathSegment(Uri uri)
    {
        String segment = uri.getLastPathSegment();
        if(segment == null){
            return null;
        }
        // With neither '/' nor ':' the maximum is -1, so the whole segment is returned.
        return segment.substring(Math.max(segment.lastIndexOf('/'), segment.lastIndexOf(':')) + 1);
    }
}
