// Stand-in for Firebase Instance ID: a push token made once per app install, kept in <filesDir>/firebase-iid-token.
package com.google.firebase.iid;

import android.app.Application;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Returns an already-finished Task holding a random UUID saved in the app's files, where the
     * real client gets its token from the FCM servers.
     */
    public synchronized Task<InstanceIdResult> getInstanceId() {
        try {
            Application app = (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            File file = new File(app.getFilesDir(), "firebase-iid-token");
            if (!file.isFile())
                Files.write(file.toPath(), UUID.randomUUID().toString().getBytes(StandardCharsets.UTF_8));
            String token = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
            InstanceIdResult result = () -> token;
            return Tasks.forResult(result);
        } catch (IOException | ReflectiveOperationException e) {
            return Tasks.forException(e);
        }
    }
}
