/*
 * Connects the second TextureView to player 2. When its surface texture becomes available, it is
 * wrapped in a new Surface and set on that player. Size changes and per-frame updates are ignored.
 */
package app.video.frames;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

import com.evvivik.video.MainActivity;

public class SecondSurfaceListener implements TextureView.SurfaceTextureListener
{
    public final MainActivity activity;

    public SecondSurfaceListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        MainActivity.getPlayer2(this.activity).setSurface(new Surface(surface));
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // With false, TextureView leaves releasing this SurfaceTexture to other code.
        return false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
