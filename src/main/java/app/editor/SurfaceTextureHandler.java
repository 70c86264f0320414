/*
 * Connects the editor's TextureViews to its two players. When a texture becomes available it wraps
 * it in a new Surface, frees the previous one and hands the new one to the matching player if that
 * player exists; when the texture is destroyed it detaches the player first and then frees the
 * Surface. The slot picks which pair of fields is used. Each change ends in updateTransform so the
 * view is placed and sized again.
 */
package app.editor;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.TextureView;

/**
 * Keeps the view's player surfaces in step with its TextureViews: slot 0 is the main player's
 * previewSurface, any other slot the picture-in-picture player's secondarySurface.
 */
public final class SurfaceTextureHandler implements TextureView.SurfaceTextureListener {
    public final TimelineView view;
    public final int slot;

    public SurfaceTextureHandler(TimelineView view, int slot) {
        this.view = view;
        this.slot = slot;
    }

    @Override
    public final void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        TimelineView view = this.view;
        // The old Surface is released before a new one replaces it, so a repeated callback does
        // not leave a Surface unreleased.
        if (slot == 0) {
            view.releasePreviewSurface();
            view.previewSurface = new Surface(texture);
            // A player made later picks up previewSurface itself (setPlaybackActive passes it), so
            // only an existing player needs it set here.
            if (view.mainPlayer != null) view.mainPlayer.setVideoSurface(view.previewSurface);
        } else {
            view.releaseSecondarySurface();
            view.secondarySurface = new Surface(texture);
            if (view.pipPlayer != null) view.pipPlayer.setVideoSurface(view.secondarySurface);
        }
        // A new texture may arrive with a stale size or position, so the view is laid out again
        // from the current video and layer state.
        view.updateTransform();
    }

    @Override
    public final void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
        view.updateTransform();
    }

    @Override
    public final boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        // The player is detached before the Surface is released so it never renders into a
        // released Surface.
        if (slot == 0) {
            if (view.mainPlayer != null) view.mainPlayer.setVideoSurface(null);
            view.releasePreviewSurface();
        } else {
            if (view.pipPlayer != null) view.pipPlayer.setVideoSurface(null);
            view.releaseSecondarySurface();
        }
        // Returning true tells the TextureView to release the SurfaceTexture itself once this
        // callback returns.
        return true;
    }

    @Override
    public final void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
