/*
 * Small static helpers over plain paths and content Uris, sharing no state. They give a path's
 * name and length, read media metadata through MediaMetadataRetriever, and read or write a whole
 * document's text through the ContentResolver in a charset the caller names. They also delete a
 * file Uri or a document Uri. The Uri helpers throw their failures to the caller, while
 * getMetadata swallows them and returns what it gathered.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.content.ContentResolver;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

final class AndroidFile{
    static final String getFileName(String path)
    {
        // Null or empty gives "" without building a File; otherwise the last name element is
        // returned, so "/a/b.png" gives "b.png".
        return Utils.isNullOrEmpty(path) ? "" : new File(path).getName();
    }

    /**
     * A missing file has the length 0.
     */
    static final long getFileSize(String path)
    {
        // A null path throws NullPointerException from the File constructor.
        return new File(path).length();
    }

    /**
     * Maps names[i] to the value of keys[i]; keys with no value are left out, and a file that can't
     * be opened gives an empty map.
     */
    static final Map<String, String> getMetadata(String path, String[] names, int[] keys)
    {
        Map<String, String> res = new HashMap<String, String>();
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try{
            retriever.setDataSource(path);
            // names and keys are paired by index. If keys is shorter, the
            // ArrayIndexOutOfBoundsException is caught and the entries read so far are still
            // returned.
            for (int i = 0; i < names.length; i++) {
                String value = retriever.extractMetadata(keys[i]);
                if(value != null){
                    res.put(names[i], value);
                }
            }
        }
        catch (Exception ex){
        }
        finally{
            // release sits in finally, so the retriever is freed even when setDataSource throws.
            // Its own failure is swallowed so that it cannot replace the result.
            try{
                retriever.release();
            }
            catch (Exception ex){
            }
        }
        return res;
    }

    static final String loadTextUri(Context context, Uri uri, String encoding) throws Exception
    {
        InputStream in = context.getContentResolver().openInputStream(uri);
        try{
            // All bytes are gathered before decoding, so a multi-byte character split across two
            // 8192-byte reads is still decoded whole.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            // An unknown encoding name throws UnsupportedEncodingException to the caller.
            return new String(bytes.toByteArray(), encoding);
        }
        finally{
            in.close();
        }
    }

    /**
     * "wt" truncates, so the text replaces what the document held.
     */
    static final void saveTextUri(Context context, Uri uri, String text, String encoding) throws Exception
    {
        OutputStream out = context.getContentResolver().openOutputStream(uri, "wt");
        try{
            // The whole text is encoded in one call, so "" writes zero bytes and leaves the
            // truncated document empty.
            out.write(text.getBytes(encoding));
        }
        finally{
            out.close();
        }
    }

    static final boolean deleteDocument(Context context, Uri uri) throws Exception
    {
        // A file Uri is deleted directly, since DocumentsContract.deleteDocument takes document
        // Uris. File.delete returns false when nothing is there.
        if(ContentResolver.SCHEME_FILE.equals(uri.getScheme())){
            return new File(uri.getPath()).delete();
        }
        return DocumentsContract.deleteDocument(context.getContentResolver(), uri);
    }
}
