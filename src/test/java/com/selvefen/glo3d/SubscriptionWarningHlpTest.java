/*
 * Checks how SubscriptionWarningHlp judges feature access from the plan and capture counter of the
 * signed-in account. Each test writes any plan data to the database first, then runs loadAccount,
 * which copies the user and profile records into PrefManager before the helper is built. The order
 * matters because the helper reads PrefManager and not the database. When a check fails with its
 * argument set to true, a warning dialog opens, and shownWarning reads the text of the latest one.
 */
package com.selvefen.glo3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;
import com.selvefen.glo3d.datapack.ProfilePack;
import com.selvefen.glo3d.datapack.UserPack;
import com.selvefen.glo3d.firebase.db.DbRef;
import com.selvefen.glo3d.utils.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * Plan checks read the MembershipPack that the user listener stores in PrefManager from the
 * user's record, and the capture counter from the stored profile.
 */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionWarningHlpTest {
    /**
     * A bare Activity built after sign-in, which gives PrefManager and the helper a context and
     * lets the warning dialogs be shown.
     */
    private Activity activity;

    @Before
    public void signIn() {
        // Idling the main looper runs the queued account creation, so a user id exists before
        // DbRef paths are built from it.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("plan@example.com", "secret1");
        shadowOf(Looper.getMainLooper()).idle();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** What MainActivity's user and profile listeners do: the records land in PrefManager. */
    private SubscriptionWarningHlp loadAccount() {
        PrefManager pref = new PrefManager(activity);
        // Both listeners only queue their reads. Nothing reaches PrefManager until the looper is
        // idled further down.
        DbRef.getInstance().getUserRef().addListenerForSingleValueEvent(new Listener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                UserPack user = new UserPack();
                user.fillFromDataSnapshot(snapshot);
                pref.updateUser(user);
            }
        });
        DbRef.getInstance().getProfileRef().addListenerForSingleValueEvent(new Listener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                ProfilePack profile = new ProfilePack();
                profile.fillFromDataSnapshot(snapshot);
                pref.setUserProfile(profile);
            }
        });
        // The helper is built only after this idle, once both records are in PrefManager. If it
        // were built earlier, it would see an empty account.
        shadowOf(Looper.getMainLooper()).idle();
        return new SubscriptionWarningHlp(activity);
    }

    /**
     * With totalCaptures at 10, a counter of 9 leaves one credit and passes, while a counter of 10
     * has no credit left and blocks capturing.
     */
    private void writePaidPlan(int capturesCounter) {
        Map<String, Object> plan = new HashMap<>();
        plan.put("title", "Pro");
        plan.put("membershipType", "pro");
        plan.put("backgroundImage", true);
        plan.put("duplicateModel", true);
        plan.put("hotspot", true);
        plan.put("totalCaptures", 10);
        plan.put("numberOfFramesMax", 60);
        // Only the membership child is written. Any flag left out of this map, such as the Social
        // Vid one, stays off for the Pro plan.
        DbRef.getInstance().getUserRef().child("membership").setValue(plan);
        DbRef.getInstance().getProfileRef().child("capturesCounter").setValue(capturesCounter);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String shownWarning() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.tv_warning_content)).getText().toString();
    }

    @Test
    public void freePlanBlocksGatedFeaturesWithUpgradeMessage() {
        SubscriptionWarningHlp hlp = loadAccount();

        // With no membership written, the account is on the Free plan. Only the first call passes
        // true, so the shown warning is its message.
        assertFalse(hlp.isValidToBackgroundImage(true));
        assertEquals("Your Free plan does not support Image Background feature.", shownWarning());
        assertFalse(hlp.isValidToAddHotspot(false));
        assertFalse(hlp.isValidToDuplicate(false));
        assertFalse(hlp.isValidToCaptureNewModel(false));
        assertFalse(hlp.isValidFrameRate(24, false));
    }

    @Test
    public void paidPlanWrittenToTheUserRecordPasses() {
        writePaidPlan(9);
        SubscriptionWarningHlp hlp = loadAccount();

        assertTrue(hlp.isValidToBackgroundImage(true));
        assertTrue(hlp.isValidToAddHotspot(true));
        assertTrue(hlp.isValidToDuplicate(true));
        // 60 equals numberOfFramesMax and passes; 61 is one over it and fails.
        assertTrue(hlp.isValidFrameRate(60, true));
        assertFalse(hlp.isValidFrameRate(61, false));
        // Every true call above passed, and the failing 61 call passed false. No dialog exists, so
        // false keeps a failing check silent.
        assertNull(ShadowDialog.getLatestDialog());
        // A flag the paid plan leaves out stays blocked, and the message names the plan.
        assertFalse(hlp.isValidToSocialVid(true));
        assertEquals("Your Pro plan does not support Social Vid feature.", shownWarning());
    }

    @Test
    public void usedUpCapturesBlockCapturingWithTheCreditMessage() {
        writePaidPlan(10);
        SubscriptionWarningHlp hlp = loadAccount();

        // The duplicate check is refused here with the credit message, because capturesCounter 10
        // has reached totalCaptures 10.
        assertFalse(hlp.isValidToDuplicate(true));
        assertEquals("You don't have enough credits to use Capture New Model. Please buy credits to continue.", shownWarning());
    }

    /**
     * Supplies an empty onCancelled, so the anonymous listeners in loadAccount only have to handle
     * onDataChange.
     */
    private abstract static class Listener implements ValueEventListener {
        @Override
        public void onCancelled(DatabaseError error) {
        }
    }
}
