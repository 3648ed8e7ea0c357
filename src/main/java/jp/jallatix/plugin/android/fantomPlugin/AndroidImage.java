package jp.jallatix.plugin.android.fantomPlugin;

import android.graphics.BitmapFactory;

/**
 * Image dimensions read from a file path.
 */
final class AndroidImage{
    /**
     * error stays null when both sizes were read.
     */
    static final class Info{
        int width;
        int height;
        String error;
    }

    /**
     * Reads only the image header, so no pixels are decoded; a file that is no image leaves the
     * sizes 0 and sets error.
     */
    static final Info getSize(String path)
    {
        Info info = new Info();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Both sizes must be positive; decodeFile leaves them at -1 when it cannot read the
        // header.
        if(options.outWidth > 0 && options.outHeight > 0){
            info.width = options.outWidth;
            info.height = options.outHeight;
        }
        else{
            info.error = "cannot decode image: " + path;
        }
        return info;
    }
}
