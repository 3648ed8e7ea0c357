package jp.jallatix.plugin.android.fantomPlugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An example, not a test (the plain test run skips it): does the host's part for the gallery job
 * and prints what the game object receives.
 *
 *     mvn -B test -Dtest=GalleryExample -Dpicture=src/test/resources/picture.png
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryExample{
    @Test
    public void pickPicture()
    {
        // Android starts the game's main activity.
        AndroidPluginActivity activity = Robolectric.buildActivity(AndroidPluginActivity.class).setup().get();
        // A Unity script calls the plug-in.
        AndroidPlugin.openGallery("Game", "OnPicked", "OnError");
        // The picker answers with the picture named on the command line.
        Intent request = shadowOf(activity).getNextStartedActivity();
        // Without -Dpicture the property is null and new File throws NullPointerException; the
        // absolute file makes a relative path resolve against the working directory.
        Uri picture = Uri.fromFile(new File(System.getProperty("picture")).getAbsoluteFile());
        // Handing back the started intent lets Robolectric match its request code, so
        // onActivityResult receives RESULT_OK with the picture's URI.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(picture));
    }
}
