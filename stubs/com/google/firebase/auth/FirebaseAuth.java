// Stand-in for Firebase Auth: local email/password accounts kept in <filesDir>/firebase-auth.properties.
package com.google.firebase.auth;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;
import com.google.firebase.database.ServerRules;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

/**
 * One instance per Application. The store holds "current" (signed-in uid) and, per account,
 * "<uid>.email", "<uid>.password" (SHA-256 of uid and password), "<uid>.verified", "<uid>.token".
 * Tasks come back finished; their listeners and the auth state listeners run on the main looper.
 */
public class FirebaseAuth {
    private static final String NO_USER = "There is no account with this email address.";

    private static FirebaseAuth instance;

    private final Application app;
    private final File file;
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private FirebaseAuth(Application app) {
        this.app = app;
        this.file = new File(app.getFilesDir(), "firebase-auth.properties");
    }

    /**
     * The library ties its instance to the default FirebaseApp; here one instance follows the
     * running Application, found by reflection through ActivityThread, and is replaced when that
     * Application changes.
     */
    public static synchronized FirebaseAuth getInstance() {
        Application app = currentApplication();
        if (instance == null || instance.app != app) instance = new FirebaseAuth(app);
        return instance;
    }

    static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No running application", e);
        }
    }

    public synchronized FirebaseUser getCurrentUser() {
        Properties store = read();
        String uid = store.getProperty("current");
        if (uid == null || store.getProperty(uid + ".email") == null) return null;
        return new FirebaseUser(this, uid, store.getProperty(uid + ".email"),
                Boolean.parseBoolean(store.getProperty(uid + ".verified")));
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches())
            return fail("The email address is badly formatted.");
        if (password == null || password.length() < 6)
            return fail("The password must be at least 6 characters long.");
        Properties store = read();
        if (findUid(store, email) != null)
            return fail("This email address is already used by another account.");
        String uid = UUID.randomUUID().toString().replace("-", "");
        store.setProperty(uid + ".email", email);
        store.setProperty(uid + ".password", hash(uid, password));
        store.setProperty(uid + ".verified", "false");
        ServerRules.accountCreated(uid, email);  // the user record the server keeps for a new account
        return signIn(store, uid);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        Properties store = read();
        String uid = findUid(store, email);
        if (uid == null) return fail(NO_USER);
        if (password == null || !hash(uid, password).equals(store.getProperty(uid + ".password")))
            return fail("The password is invalid.");
        return signIn(store, uid);
    }

    public synchronized void signOut() {
        Properties store = read();
        if (store.remove("current") == null) return;
        write(store);
        notifyListeners();
    }

    /**
     * No mail is sent; the library emails a reset link.
     */
    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (findUid(read(), email) == null) return fail(NO_USER);
        return Tasks.forResult(null);
    }

    /**
     * This always fails here, while the library signs in with the given provider credential.
     */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return fail("No " + credential.getProvider() + " account can sign in here.");
    }

    public Task<AuthResult> getPendingAuthResult() {
        return null;
    }

    /**
     * This always fails here; the library opens the provider's sign-in page.
     */
    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        return fail("Sign-in with " + provider.getProviderId() + " is not available here.");
    }

    public synchronized void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        main.post(() -> listener.onAuthStateChanged(this));
    }

    public synchronized void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    // ---- used by FirebaseUser ----

    synchronized Task<Void> checkAccount(String uid) {
        if (read().getProperty(uid + ".email") == null) return fail("This account no longer exists.");
        return Tasks.forResult(null);
    }

    synchronized Task<GetTokenResult> getIdToken(String uid, boolean forceRefresh) {
        Properties store = read();
        if (!uid.equals(store.getProperty("current"))) return fail("This account is not signed in.");
        String token = store.getProperty(uid + ".token");
        if (forceRefresh || token == null) {
            token = UUID.randomUUID().toString();
            store.setProperty(uid + ".token", token);
            write(store);
        }
        return Tasks.forResult(new GetTokenResult(token));
    }

    synchronized Task<Void> delete(String uid) {
        Properties store = read();
        if (store.getProperty(uid + ".email") == null) return fail("This account no longer exists.");
        for (String key : store.stringPropertyNames())
            if (key.startsWith(uid + ".")) store.remove(key);
        boolean wasCurrent = uid.equals(store.getProperty("current"));
        if (wasCurrent) store.remove("current");
        write(store);
        if (wasCurrent) notifyListeners();
        return Tasks.forResult(null);
    }

    // ---- store ----

    private Task<AuthResult> signIn(Properties store, String uid) {
        store.setProperty("current", uid);
        write(store);
        notifyListeners();
        FirebaseUser user = getCurrentUser();
        AuthResult result = () -> user;
        return Tasks.forResult(result);
    }

    private void notifyListeners() {
        for (AuthStateListener listener : new ArrayList<>(listeners))
            main.post(() -> listener.onAuthStateChanged(this));
    }

    private static String findUid(Properties store, String email) {
        if (email == null) return null;
        for (String key : store.stringPropertyNames())
            if (key.endsWith(".email") && store.getProperty(key).equalsIgnoreCase(email.trim()))
                return key.substring(0, key.length() - ".email".length());
        return null;
    }

    private static String hash(String uid, String password) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((uid + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Every failure is a plain FirebaseException, while the library raises subclasses such as
     * FirebaseAuthInvalidUserException or FirebaseAuthWeakPasswordException, so instanceof checks
     * on those never match here.
     */
    private static <T> Task<T> fail(String message) {
        return Tasks.forException(new FirebaseException(message));
    }

    private Properties read() {
        Properties store = new Properties();
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                store.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return store;
    }

    private void write(Properties store) {
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
