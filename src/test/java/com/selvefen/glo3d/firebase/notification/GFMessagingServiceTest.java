/*
 * Robolectric tests of the app's Firebase messaging service, created with buildService after a
 * user has signed in. A push whose data holds userId, modelId and action posts notification id 0,
 * whose content intent opens ViewActivity for that model, with the signed-in user as owner. A
 * second push before a tap reuses id 0, so the notification opens the newer model. A token that
 * arrives twice is stored once under the user's notificationIds.
 */
package com.selvefen.glo3d.firebase.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.messaging.RemoteMessage;
import com.selvefen.glo3d.activity.ViewActivity;
import com.selvefen.glo3d.firebase.AuthRef;
import com.selvefen.glo3d.firebase.db.DbRef;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Pushes reach the app through GFMessagingService, the messaging service the manifest registers. */
@RunWith(RobolectricTestRunner.class)
public class GFMessagingServiceTest {
    /**
     * A new service per test, created after sign-in so that it sees the signed-in user.
     */
    private GFMessagingService service;

    @Before
    public void signIn() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("push@example.com", "secret1");
        // Idling completes the sign-in before the service is created.
        shadowOf(Looper.getMainLooper()).idle();
        service = Robolectric.buildService(GFMessagingService.class).create().get();
    }

    @Test
    public void commentPushPostsNotificationThatOpensTheModel() {
        Map<String, String> data = new HashMap<>();
        data.put("userId", "fan1");
        data.put("modelId", "m42");
        data.put("action", "comment");
        // The push carries both data and a notification part; the title comes from the
        // notification part.
        service.onMessageReceived(new RemoteMessage(data, new RemoteMessage.Notification("New comment", "Nice car", null)));

        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted with id 0.
        Notification posted = shadowOf(nm).getNotification(0);
        assertEquals("New comment", shadowOf(posted).getContentTitle().toString());
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(ViewActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("m42", opens.getStringExtra("model_id"));
        assertEquals("fan1", opens.getStringExtra("user_id"));
        // owner_id is the signed-in user, while user_id is the sender from the push data.
        assertEquals(AuthRef.getInstance().getUserId(), opens.getStringExtra("owner_id"));
    }

    @Test
    public void secondPushBeforeATapOpensTheNewestModel() {
        Map<String, String> data = new HashMap<>();
        data.put("userId", "fan1");
        data.put("modelId", "m1");
        data.put("action", "like");
        service.onMessageReceived(new RemoteMessage(data, new RemoteMessage.Notification("New like", "Liked", null)));
        // The same map is changed in place, so the second push differs only in its sender and
        // model.
        data.put("userId", "fan2");
        data.put("modelId", "m2");
        service.onMessageReceived(new RemoteMessage(data, new RemoteMessage.Notification("New like", "Liked", null)));

        NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reading id 0 again finds the second push, because it replaced the first.
        Intent opens = shadowOf(shadowOf(nm).getNotification(0).contentIntent).getSavedIntent();
        assertEquals("m2", opens.getStringExtra("model_id"));
        assertEquals("fan2", opens.getStringExtra("user_id"));
    }

    @Test
    public void newTokenIsWrittenOnceForTheSignedInUser() {
        service.onNewToken("token-1");
        // The same token is sent twice.
        service.onNewToken("token-1");
        // Runs the database writes before the read below.
        shadowOf(Looper.getMainLooper()).idle();

        List<Object> tokens = new ArrayList<>();
        DbRef.getInstance().getUserRef().child("notificationIds").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot child : snapshot.getChildren()) tokens.add(child.getValue());
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one entry: the repeated token was not stored again.
        assertEquals(List.of("token-1"), tokens);
    }
}
