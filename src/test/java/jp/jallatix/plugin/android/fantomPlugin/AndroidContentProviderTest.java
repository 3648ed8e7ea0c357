/*
 * Checks AndroidContentProvider.getPathFromUri under Robolectric for each kind of Uri. The cases
 * are file Uris, and external-storage document and tree Uris on primary and other volumes. Media
 * and downloads documents are resolved through a provider registered for the "media" and
 * "downloads" authorities, alongside a raw download id and a plain content Uri. An authority with
 * no provider gives null.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import static jp.jallatix.plugin.android.fantomPlugin.AndroidContentProvider.DOWNLOADS_DOCUMENTS;
import static jp.jallatix.plugin.android.fantomPlugin.AndroidContentProvider.EXTERNAL_STORAGE_DOCUMENTS;
import static jp.jallatix.plugin.android.fantomPlugin.AndroidContentProvider.MEDIA_DOCUMENTS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidContentProviderTest{
    /**
     * A provider whose one row has, as its DATA, the Uri's path under /storage/emulated/0, so a
     * test sees which table and row were read.
     */
    public static class DataProvider extends ContentProvider{
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
        {
            // The single column is "_data", the name of MediaStore's DATA column, so getRow finds
            // it. The projection is ignored, as getRow asks with a null projection anyway.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data"});
            cursor.addRow(new Object[]{"/storage/emulated/0" + uri.getPath()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    private static String path(Uri uri)
    {
        return AndroidContentProvider.getPathFromUri(RuntimeEnvironment.getApplication(), uri);
    }

    @Test
    public void getPathFromUriResolvesEachKindOfUri()
    {
        Robolectric.setupContentProvider(DataProvider.class, "media");
        Robolectric.setupContentProvider(DataProvider.class, "downloads");
        // The primary volume resolves through Environment.getExternalStorageDirectory, so the
        // expectations are built from the same directory.
        String storage = Environment.getExternalStorageDirectory().getPath();

        assertEquals("/tmp/a.txt", path(Uri.parse("file:///tmp/a.txt")));
        assertEquals(storage + "/Download/a.txt", path(DocumentsContract.buildDocumentUri(EXTERNAL_STORAGE_DOCUMENTS, "primary:Download/a.txt")));
        // A bare tree Uri has the two segments "tree" and the id, so getTreeDocumentId is used.
        // The volume "1234-ABCD" is not "primary" and lands under /storage.
        assertEquals("/storage/1234-ABCD/Music", path(DocumentsContract.buildTreeDocumentUri(EXTERNAL_STORAGE_DOCUMENTS, "1234-ABCD:Music")));
        // A document built under a tree has four segments, so getDocumentId is used and gives the
        // file's id "primary:Music/b.mp3", not the tree's.
        assertEquals(storage + "/Music/b.mp3", path(DocumentsContract.buildDocumentUriUsingTree(
                DocumentsContract.buildTreeDocumentUri(EXTERNAL_STORAGE_DOCUMENTS, "primary:Music"), "primary:Music/b.mp3")));
        // "image:5" splits into "image" and 5; getMediaTable picks the images table and the id is
        // appended to it.
        assertEquals("/storage/emulated/0/external/images/media/5", path(DocumentsContract.buildDocumentUri(MEDIA_DOCUMENTS, "image:5")));
        assertEquals("/storage/emulated/0/external/video/media/6", path(DocumentsContract.buildDocumentUri(MEDIA_DOCUMENTS, "video:6")));
        assertEquals("/storage/emulated/0/external/audio/media/7", path(DocumentsContract.buildDocumentUri(MEDIA_DOCUMENTS, "audio:7")));
        // The "raw:" prefix is cut off and the rest is returned without any query.
        assertEquals("/sdcard/x.bin", path(DocumentsContract.buildDocumentUri(DOWNLOADS_DOCUMENTS, "raw:/sdcard/x.bin")));
        // A bare id "12" is parsed as a long and appended to public_downloads.
        assertEquals("/storage/emulated/0/public_downloads/12", path(DocumentsContract.buildDocumentUri(DOWNLOADS_DOCUMENTS, "12")));
        assertEquals("/storage/emulated/0/external/file/3", path(Uri.parse("content://media/external/file/3")));
        // With no provider for "nobody" the query yields no row, getRow returns an empty map, and
        // getData gives null.
        assertNull(path(Uri.parse("content://nobody/x")));
    }
}
