package com.selvefen.glo3d.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.selvefen.glo3d.datapack.ProfilePack;
import com.selvefen.glo3d.datapack.UserPack;
import com.selvefen.glo3d.firebase.AuthRef;
import com.selvefen.glo3d.utils.PrefManager;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** Test setup: a signed-in account with the user and profile records the server keeps, cached in prefs as the app does. */
public final class TestUser {
    public static final String DB = "https://default-db.example/";

    private TestUser() {
    }

    public static FirebaseDatabase db() {
        return FirebaseDatabase.getInstance(DB);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper (and lets background tasks finish) until the condition holds, for at most 15 s. */
    public static void idleUntil(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 15000;
        idle();
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    /** The dialog shown last. */
    public static com.afollestad.materialdialogs.MaterialDialog dialog() {
        return (com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** Measures and lays the view out on a 1080x1920 screen, so lists bind their rows. */
    public static <V extends android.view.View> V laidOut(V view) {
        view.measure(android.view.View.MeasureSpec.makeMeasureSpec(1080, android.view.View.MeasureSpec.EXACTLY),
                android.view.View.MeasureSpec.makeMeasureSpec(1920, android.view.View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    /** Creates and signs in an account (the server writes its records); gives it the username (valid) and a display name. */
    public static String signIn(String email, String username) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, "secret123");
        idle();
        String uid = AuthRef.getInstance().getUserId();
        db().getReference("gUsers").child(uid).child("username").setValue(username);
        Map<String, Object> profile = new HashMap<>();
        profile.put("id", uid);
        profile.put("username", username);
        profile.put("displayName", username + " name");
        db().getReference("gProfiles").child(uid).setValue(profile);
        idle();
        cache(uid);
        return uid;
    }

    /** Writes another user's profile (and username lookup) as the server holds it. */
    public static void otherUser(String uid, String username) {
        Map<String, Object> profile = new HashMap<>();
        profile.put("id", uid);
        profile.put("username", username);
        profile.put("displayName", username + " name");
        db().getReference("gProfiles").child(uid).setValue(profile);
        db().getReference("gLookups").child("username2uid").child(username).child("ownerId").setValue(uid);
        idle();
    }

    /** Reads the user and profile records into PrefManager, as MainActivity does after sign-in. */
    public static void cache(String uid) {
        PrefManager pref = new PrefManager(RuntimeEnvironment.getApplication());
        db().getReference("gUsers").child(uid).addListenerForSingleValueEvent(new Listener(s -> {
            UserPack user = new UserPack();
            user.fillFromDataSnapshot(s);
            pref.updateUser(user);
        }));
        db().getReference("gProfiles").child(uid).addListenerForSingleValueEvent(new Listener(s -> {
            ProfilePack profile = new ProfilePack();
            profile.fillFromDataSnapshot(s);
            pref.setUserProfile(profile);
        }));
        idle();
    }

    /** The value at a path of the main database, read through a single-value listener. */
    public static Object value(String path) {
        Object[] out = new Object[1];
        db().getReference(path).addListenerForSingleValueEvent(new Listener(s -> out[0] = s.getValue()));
        idle();
        return out[0];
    }

    static final class Listener implements com.google.firebase.database.ValueEventListener {
        private final java.util.function.Consumer<com.google.firebase.database.DataSnapshot> onData;

        Listener(java.util.function.Consumer<com.google.firebase.database.DataSnapshot> onData) {
            this.onData = onData;
        }

        @Override
        public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
            onData.accept(snapshot);
        }

        @Override
        public void onCancelled(com.google.firebase.database.DatabaseError error) {
        }
    }
}
