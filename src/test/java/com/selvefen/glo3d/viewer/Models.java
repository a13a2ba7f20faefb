package com.selvefen.glo3d.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.selvefen.glo3d.activity.ViewActivity;
import com.selvefen.glo3d.datapack.HotspotPack;
import com.selvefen.glo3d.datapack.ModelImageInfo;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.firebase.AuthRef;
import com.selvefen.glo3d.firebase.StorageRef;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.datapack.UserPack;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.SaveManager;
import com.selvefen.glo3d.utils.Utility;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;

/** Test fixture: a signed-in dealer and a model saved in the database stand-in with its frames in the storage stand-in. */
public final class Models {

    public static String signIn() {
        return signIn("dealer@example.com");
    }

    public static String signIn(String email) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret1");
        shadowOf(Looper.getMainLooper()).idle();
        return AuthRef.getInstance().getUserId();
    }

    /** Writes a paid plan with the given features into the user's record, then loads the account as MainActivity's listener does. */
    public static void payFor(Context context, String... features) {
        java.util.Map<String, Object> plan = new java.util.HashMap<>();
        plan.put("title", "Pro");
        plan.put("membershipType", "pro");
        for (String feature : features) plan.put(feature, true);
        DbRef.getInstance().getUserRef().child("membership").setValue(plan);
        UserPack user = new UserPack();
        user.fillFromDataSnapshot(read(DbRef.getInstance().getUserRef()));
        new PrefManager(context).updateUser(user);
    }

    /** Opens the model the way a home-list row does (ConnectionActivity.openGloPLayer → ViewActivity.start) on a device with free space. */
    public static ViewActivity openViewer(String ownerId, String modelId) {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1_000_000, 500_000, 500_000);
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        ViewActivity.start(home, ownerId, modelId);
        ViewActivity activity = Robolectric.buildActivity(ViewActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        return activity;
    }

    /** Reads what the database stand-in holds at ref. */
    public static DataSnapshot read(DatabaseReference ref) {
        DataSnapshot[] result = new DataSnapshot[1];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                result[0] = snapshot;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    /** Writes the model's frames into the app's internal folder under name(i), as a download or capture leaves them. */
    public static void writeLocalFrames(Context context, ModelPack model, java.util.function.IntFunction<String> name) throws Exception {
        SaveManager saves = new SaveManager(context);
        for (int i = 0; i < model.frameRate; i++) {
            try (FileOutputStream out = new FileOutputStream(saves.getFileFromInt(name.apply(i)))) {
                frame(i).compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
        }
    }

    private static Bitmap frame(int i) {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.rgb(20 * i, 20 * i, 20 * i));
        return bitmap;
    }

    /** Runs the main looper until done holds; background AsyncTasks run on real threads meanwhile. */
    public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(25);
        }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    public static ModelPack saveWithFrames(Context context, String id, int frames) throws Exception {
        return save(context, model(id, frames));
    }

    public static ModelPack model(String id, int frames) {
        ModelPack model = new ModelPack();
        model.id = id;
        model.ownerId = AuthRef.getInstance().getUserId();
        model.name = "Model " + id;
        model.type = "manualTurntable";
        model.frameRate = frames;
        model.degree = 360;
        model.isUploaded = true;
        model.permissionState = "private";
        model.width = 64;
        model.height = 48;
        ModelImageInfo rez700 = new ModelImageInfo(); // the 700p frames the upload job makes
        rez700.prefix = "rez700";
        rez700.format = "jpg";
        rez700.width = 64;
        rez700.height = 48;
        model.originalImageInfo.put("jpg700", rez700);
        return model;
    }

    /** Saves the model with its hotspots, its frames at each of its sizes (frame i filled with grey level 20*i) and its hotspots' photos as the upload job stores them. */
    public static ModelPack save(Context context, ModelPack model) throws Exception {
        DbInteractor.getInstance().saveNewModelWithHS(model);
        for (int i = 0; i < model.frameRate; i++) {
            for (ModelImageInfo size : model.originalImageInfo.values())
                upload(context, model, model.getSpecificSizeFileName(Utility.parsInt(size.prefix), i), frame(i));
        }
        for (HotspotPack hotspot : model.hotspots)
            if (!hotspot.getFilename().isEmpty()) upload(context, model, hotspot.getFilename(), frame(1));
        shadowOf(Looper.getMainLooper()).idle();
        return model;
    }

    private static void upload(Context context, ModelPack model, String name, Bitmap picture) throws Exception {
        File file = File.createTempFile("frame", ".jpg", context.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        StorageRef.getInstance().getModelFileStorage(model.ownerId, model.getFolderName(), name).putFile(Uri.fromFile(file));
    }
}
