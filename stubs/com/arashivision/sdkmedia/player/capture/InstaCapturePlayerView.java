// Stand-in for the Insta360 SDK's InstaCapturePlayerView: a plain view whose screen shows the camera's preview frame.
package com.arashivision.sdkmedia.player.capture;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import com.arashivision.sdkmedia.player.listener.PlayerViewListener;

/** play reports loading finished; the camera then draws into getPipeline(). destroy releases it. */
public class InstaCapturePlayerView extends FrameLayout {
    private final ImageView screen;
    private PlayerViewListener listener;
    private boolean prepared;

    public InstaCapturePlayerView(Context context) {
        this(context, null);
    }

    public InstaCapturePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        screen = new ImageView(context);
        screen.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(screen, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Released when the lifecycle is destroyed. */
    public void setLifecycle(Lifecycle lifecycle) {
        lifecycle.addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_DESTROY) destroy();
        });
    }

    public void setPlayerViewListener(PlayerViewListener listener) {
        this.listener = listener;
    }

    public ImageView getPipeline() {
        return screen;
    }

    public void prepare(CaptureParamsBuilder params) {
        // Only marks the view ready for play and destroy; this stub ignores every capture
        // parameter, while the SDK's player uses them to set up its stitched preview.
        prepared = true;
    }

    public void play() {
        PlayerViewListener l = listener;
        if (prepared && l != null) new Handler(Looper.getMainLooper()).post(l::onLoadingFinish);
    }

    public void destroy() {
        if (!prepared) return;
        prepared = false;
        screen.setImageDrawable(null);
        if (listener != null) listener.onReleaseCameraPipeline();
    }
}
