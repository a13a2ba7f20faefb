/*
 * Robolectric tests for the social screens, run against the database that TestUser fills:
 * following and unfollowing from a user page, the followers list opened from the followers count,
 * the discover-people list, and posting, selecting and soft-deleting comments. Each test signs in
 * a fresh account and writes other users and records straight into the database. It then builds
 * the activity and runs the main looper with TestUser.idle, so that listeners deliver their data
 * before any assertion. Results are checked in the views and also by reading database paths back
 * through TestUser.value.
 */
package com.selvefen.glo3d.activity;

import static com.selvefen.glo3d.activity.TestUser.dialog;
import static com.selvefen.glo3d.activity.TestUser.laidOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.comment.CommentActivity;
import com.selvefen.glo3d.activity.discoverpeople.DiscoverPeopleActivity;
import com.selvefen.glo3d.activity.follow.FollowActivity;
import com.selvefen.glo3d.activity.other.OtherMainActivity;
import com.selvefen.glo3d.firebase.db.DbInteractor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/** Social jobs: follow/unfollow on a user page, the followers tab, discover people, comments. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {

    /**
     * Opens another user's page the same way the app does, with the uid in the "user_id" extra.
     */
    private static OtherMainActivity userPage(String uid) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherMainActivity.class).putExtra("user_id", uid);
        OtherMainActivity page = Robolectric.buildActivity(OtherMainActivity.class, intent).setup().get();
        // Without this idle the page's listeners have not delivered yet, and callers would read
        // empty views.
        TestUser.idle();
        return page;
    }

    @Test
    public void followThenUnfollowFromTheUserPage() {
        String me = TestUser.signIn("fan@example.com", "fanuser");
        TestUser.otherUser("other1", "dealerone");
        OtherMainActivity page = userPage("other1");
        Button action = page.findViewById(R.id.btn_action);
        // With no follow record yet, the action button shows the follow label.
        assertEquals(page.getString(R.string.follow), action.getText().toString());

        // The first click follows at once, with no confirmation, and writes the relation on both
        // sides: under the follower's followings and under the followed user's followers.
        action.performClick();
        assertNotNull(TestUser.value("gFollowings/" + me + "/other1"));
        assertNotNull(TestUser.value("gFollowers/other1/" + me));

        // Unfollowing is confirmed first. The second click opens a dialog, and only its positive
        // button removes both records and restores the label.
        action.performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertNull(TestUser.value("gFollowings/" + me + "/other1"));
        assertNull(TestUser.value("gFollowers/other1/" + me));
        assertEquals(page.getString(R.string.follow), action.getText().toString());
    }

    /** Signs in as the given user, who follows other1, and taps the followers count on other1's page. */
    private static Intent followersTabOfOther1(String email, String username) {
        TestUser.signIn(email, username);
        TestUser.otherUser("other1", "dealerone");
        // Sets the counter to one, to match the single follow that the next line creates.
        TestUser.db().getReference("gProfiles/other1/followersCounter").setValue(1);
        // Follows through DbInteractor directly, so that the page opens already in the followed
        // state.
        DbInteractor.getInstance().follow("other1");
        OtherMainActivity page = userPage("other1");
        page.findViewById(R.id.tv_followers_count).performClick();
        // Returns the intent the tap would start without launching it, so each test can build
        // FollowActivity from it.
        return shadowOf(page).getNextStartedActivity();
    }

    @Test
    public void followersTabListsTheFollowers() {
        Intent tabs = followersTabOfOther1("fan2@example.com", "fantwo");
        assertEquals(FollowActivity.class.getName(), tabs.getComponent().getClassName());

        FollowActivity follow = Robolectric.buildActivity(FollowActivity.class, tabs).setup().get();
        TestUser.idle();
        // The list is laid out so that the RecyclerView binds its rows. Without it, getChildAt(0)
        // has nothing to return.
        RecyclerView followers = laidOut(follow.findViewById(R.id.recycler));
        assertEquals(1, followers.getAdapter().getItemCount());
        TextView name = followers.getChildAt(0).findViewById(R.id.tv_title);
        // TestUser.signIn stores the display name as the username plus " name", so the one
        // follower shows as "fantwo name".
        assertEquals("fantwo name", name.getText().toString());
    }

    @Test
    public void followersTabIsRebuiltAfterTheScreenRotates() {
        Intent tabs = followersTabOfOther1("fan3@example.com", "fanthree");
        ActivityController<FollowActivity> follow = Robolectric.buildActivity(FollowActivity.class, tabs).setup();
        TestUser.idle();

        // recreate destroys and rebuilds the activity with the same intent, as a rotation does.
        // The second idle lets the rebuilt list load again.
        follow.recreate();
        TestUser.idle();
        RecyclerView followers = laidOut(follow.get().findViewById(R.id.recycler));
        assertEquals(1, followers.getAdapter().getItemCount());
    }

    @Test
    public void discoverPeopleListsByModelsAndFollows() {
        String me = TestUser.signIn("finder@example.com", "finder");
        TestUser.otherUser("other1", "fewmodels");
        TestUser.otherUser("other2", "manymodels");
        // Only other2 gets a model count, so it should sort above other1.
        TestUser.db().getReference("gProfiles/other2/publicModelsCounter").setValue(9);
        DiscoverPeopleActivity people = Robolectric.buildActivity(DiscoverPeopleActivity.class).setup().get();
        TestUser.idle();
        RecyclerView list = laidOut(people.findViewById(R.id.recycler));
        // Three rows: the signed-in account and both other users are all listed.
        assertEquals(3, list.getAdapter().getItemCount());
        View first = list.getChildAt(0);
        // The user with the most public models comes first, and the subtitle shows the username
        // after an "@".
        assertEquals("@manymodels", ((TextView) first.findViewById(R.id.tv_sub_title)).getText().toString());
        first.findViewById(R.id.btn_action).performClick();
        assertNotNull(TestUser.value("gFollowings/" + me + "/other2"));
    }

    @Test
    public void commentIsPostedThenSelectedAndDeletedButOthersCannotBeSelected() {
        String me = TestUser.signIn("talker@example.com", "talker");
        TestUser.otherUser("other1", "dealerone");
        Map<String, Object> theirs = new HashMap<>();
        // Gives the other user's comment an old key, so the comment posted below is the newer one.
        theirs.put("id", "-0old"); // an older push id
        theirs.put("ownerId", "other1");
        theirs.put("content", "For sale");
        theirs.put("isDeleted", false);
        TestUser.db().getReference("gComments/other1/m1/-0old").setValue(theirs);

        // The two extras point the screen at the comments stored under gComments/other1/m1.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CommentActivity.class)
                .putExtra("model_id", "m1").putExtra("owner_id", "other1");
        CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        TestUser.idle();
        ((EditText) comments.findViewById(R.id.et_add_comment)).setText("Nice car");
        comments.findViewById(R.id.tv_post_comment).performClick();
        @SuppressWarnings("unchecked")
        Map<String, Object> stored = (Map<String, Object>) TestUser.value("gComments/other1/m1");
        assertEquals(2, stored.size());
        // The new comment's key is generated on posting, so the test finds it as the one key that
        // is not "-0old".
        String id = stored.keySet().stream().filter(k -> !k.equals("-0old")).findFirst().get();
        assertEquals("Nice car", TestUser.value("gComments/other1/m1/" + id + "/content"));
        assertEquals(me, TestUser.value("gComments/other1/m1/" + id + "/ownerId"));

        RecyclerView list = laidOut(comments.findViewById(R.id.recycler));
        TestUser.idle();
        assertEquals(2, list.getAdapter().getItemCount());
        // Row 0 is the new comment and row 1 is other1's older one. A long click on a comment by
        // someone else only shows a toast.
        list.getChildAt(1).performLongClick();
        assertEquals("You can only select your own comments.", ShadowToast.getTextOfLatestToast());
        // A long click on one's own comment selects it and brings up the delete action.
        list.getChildAt(0).performLongClick();
        TestUser.idle();
        View delete = comments.findViewById(R.id.action_delete);
        assertNotNull(delete);
        delete.performClick();
        // Advances the main looper clock by 700 ms instead of just idling, so that delayed work
        // posted by the delete also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // The delete only sets isDeleted: the record stays in the database, the other comment is
        // untouched, and the row leaves the list.
        assertEquals(true, TestUser.value("gComments/other1/m1/" + id + "/isDeleted"));
        assertEquals(false, TestUser.value("gComments/other1/m1/-0old/isDeleted"));
        assertEquals(1, list.getAdapter().getItemCount());
        comments.onBackPressed();
        // On back, the result carries the deleted ids, each followed by a semicolon; with one
        // deletion that is "<id>;".
        assertEquals(id + ";", shadowOf(comments).getResultIntent().getStringExtra("deleted_comment_ids"));
    }
}
