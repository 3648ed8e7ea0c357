/*
 * Game activity that offers every activity result to AndroidResults and falls back to Unity's own
 * handling only when that returns false. It releases AndroidResults before the activity itself is
 * destroyed.
 */
package jp.jallatix.plugin.android.fantomPlugin;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

/**
 * The game's main activity: hands every activity result to AndroidResults first.
 */
public class AndroidPluginActivity extends UnityPlayerActivity{
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(!AndroidResults.onActivityResult(requestCode, resultCode, data, this)){
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy()
    {
        AndroidResults.release();
        super.onDestroy();
    }
}
