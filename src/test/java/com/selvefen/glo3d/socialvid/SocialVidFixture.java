/*
 * Provides the static helpers that the social-video tests share, all working on the Robolectric
 * application and its main looper. setUp must run first: it grants the permissions, signs a dealer
 * up, registers back camera "0" and front camera "1" each with one 1920x1080 output size, locks
 * the keyguard and sets the network online. openCameras and record drive the recording screen.
 * dialog, choose and press work the dialogs that the screens open. records and stored read back
 * what the database and the on-disk storage hold.
 */
package com.selvefen.glo3d.socialvid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.util.Size;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.firebase.AuthRef;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.socialvid.video.fragments.CameraFragmentGlSurface;
import com.selvefen.glo3d.socialvid.video.renderutils.CameraType;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test setup for social videos: a signed-in dealer, two 1080p cameras, the network, the recording steps a user takes. */
final class SocialVidFixture {
    private SocialVidFixture() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the time pass in 100 ms steps, so repeating timers tick all the way. */
    static void idleFor(Duration d) {
        // Idles in 100 ms steps, rounding up: 250 ms runs steps at 0, 100 and 200, so 300 ms pass,
        // while zero or a negative duration idles nothing.
        for (long ms = 0; ms < d.toMillis(); ms += 100) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Idles the main looper while camera callbacks arrive on the camera thread. */
    static void idleUntil(BooleanSupplier done) {
        com.selvefen.glo3d.activity.TestUser.idleUntil(done);
    }

    /** Signs a dealer in and gives the device a back and a front camera, their permissions and an internet connection. */
    static String setUp() {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The user id is read only after idle(), so that callbacks from the sign-up have run.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("dealer@example.com", "secret1");
        idle();
        addCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        addCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
        // Robolectric's unlocked keyguard calls back the null callback the recording screen passes.
        shadowOf((KeyguardManager) app().getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        online(true);
        return AuthRef.getInstance().getUserId();
    }

    static void online(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        // When offline, the capabilities stay empty but are still set, so online(false) removes an
        // internet capability set earlier.
        if (online) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    private static void addCamera(String id, int facing) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(CameraCharacteristics.LENS_FACING, facing);
        // Each camera declares backward-compatible capability and a single 1920x1080 output size,
        // which is all the recording screen can choose from.
        shadowOf(c).set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        shadowOf(c).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(1920, 1080)).build());
        shadowOf((CameraManager) app().getSystemService(Context.CAMERA_SERVICE)).addCamera(id, c);
    }

    /**
     * Starts the recording screen with the caller's intent and hands both cameras their textures,
     * as the renderer does once its GL surface exists; returns when the record button is ready.
     */
    static SocialVidActivity2 openCameras(Intent intent) {
        return openCameras(Robolectric.buildActivity(SocialVidActivity2.class, intent));
    }

    static SocialVidActivity2 openCameras(ActivityController<SocialVidActivity2> controller) {
        SocialVidActivity2 activity = controller.setup().get();
        CameraFragmentGlSurface frag = camera(activity);
        // The message's what field is the CameraType ordinal and its obj is the texture, front
        // first, then back.
        frag.getCameraHandler().sendMessage(frag.getCameraHandler().obtainMessage(CameraType.Front.ordinal(), new SurfaceTexture(1)));
        frag.getCameraHandler().sendMessage(frag.getCameraHandler().obtainMessage(CameraType.Back.ordinal(), new SurfaceTexture(2)));
        idleUntil(() -> frag.mVideoRecordingButtons.isEnabled());
        // This fails the test when idleUntil returned before the record button became enabled.
        assertTrue(frag.mVideoRecordingButtons.isEnabled());
        return activity;
    }

    static CameraFragmentGlSurface camera(SocialVidActivity2 activity) {
        // The cast fails when the fragment in R.id.container is not a CameraFragmentGlSurface.
        return (CameraFragmentGlSurface) activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** Presses record, waits out the 3 s countdown, lets the encoder's file appear, presses stop. */
    static File record(SocialVidActivity2 activity) throws IOException {
        activity.findViewById(R.id.iv_stop_start).performClick();
        // Four seconds of idling clears the 3 s countdown that the first click starts.
        idleFor(Duration.ofSeconds(4));
        // The output file is asked for only after the countdown, and eight bytes are written to
        // it, so later size checks expect 8.
        File video = camera(activity).getOutputFile();
        try (FileOutputStream out = new FileOutputStream(video)) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        // The second click on the same button stops the recording.
        activity.findViewById(R.id.iv_stop_start).performClick();
        idle();
        return video;
    }

    static DialogFragment dialog(FragmentManager fm) {
        // Returns null when no fragment has the tag, and the cast fails when that fragment is not
        // a DialogFragment.
        return (DialogFragment) fm.findFragmentByTag("save_social_dialog");
    }

    static DialogFragment dialog(FragmentActivity activity) {
        return dialog(activity.getSupportFragmentManager());
    }

    /** Taps the row labelled {@code label} in the latest list dialog. */
    static void choose(String label) {
        idle();
        RecyclerView list = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        // RecyclerView creates rows only during layout, so the list is measured 800 px wide and at
        // most 2000 px tall and then laid out. Only rows that fit are searched.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 800, list.getMeasuredHeight());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row is matched on its first TextView in depth-first order.
            if (label.equals(text(row))) {
                row.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static String text(View view) {
        // The first TextView found wins, even when its text is empty; the method returns null when
        // the subtree has none.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String t = text(((ViewGroup) view).getChildAt(i));
            if (t != null) return t;
        }
        return null;
    }

    static void press(DialogAction action) {
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(action).performClick();
        idle();
    }

    /** Thumbnails of uploaded videos come from the storage's web address; the tests load none. */
    static void noRemoteImages() {
        // handles() claims every web URL and buildLoadData returns null for each, so this
        // replacement loader supplies no data for any of them.
        Glide.get(app()).getRegistry().replace(GlideUrl.class, InputStream.class, new ModelLoaderFactory<GlideUrl, InputStream>() {
            @Override
            public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory factory) {
                return new ModelLoader<GlideUrl, InputStream>() {
                    @Override
                    public LoadData<InputStream> buildLoadData(GlideUrl url, int width, int height, Options options) {
                        return null;
                    }

                    @Override
                    public boolean handles(GlideUrl url) {
                        return true;
                    }
                };
            }

            @Override
            public void teardown() {
            }
        });
    }

    /** The user's social video records as the database holds them. */
    static List<DataSnapshot> records() {
        List<DataSnapshot> out = new ArrayList<>();
        // The list is filled only when idle() lets the single read deliver. onCancelled leaves it
        // empty, and children keep the order the snapshot gives.
        DbRef.getInstance().getSocialVidsRef().addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot child : snapshot.getChildren()) out.add(child);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        idle();
        return out;
    }

    /** The object the storage holds for the user's social file. */
    static File stored(String filename) {
        // Maps a name to the on-disk storage copy, so "400.mp4" gives
        // firebase-storage/SocialVideos/<user id>/400.mp4 under the files dir.
        return new File(app().getFilesDir(), "firebase-storage/SocialVideos/" + AuthRef.getInstance().getUserId() + "/" + filename);
    }
}
