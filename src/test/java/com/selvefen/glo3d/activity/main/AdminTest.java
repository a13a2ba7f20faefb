/*
 * Robolectric tests for the admin screens. ExploreActivity lists recent models taken from tempFeed
 * entries and can swap in the models of a user searched by username. AdminOtherMainActivity shows
 * a user's page with private models included. Models are seeded with PagesTest.model and users
 * with TestUser, and the main looper is idled after each action.
 */
package com.selvefen.glo3d.activity.main;

import static com.selvefen.glo3d.activity.TestUser.dialog;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.TestUser;
import com.selvefen.glo3d.activity.other.AdminOtherMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** The admin screens: the explore list of recent models and a user's page with all of their models. */
@RunWith(RobolectricTestRunner.class)
public class AdminTest {

    /**
     * Grants the media read permissions before every test, so the activities find them already
     * held.
     */
    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
    }

    @Test
    public void exploreListsTheRecentModelsAndSearchesByUsername() {
        TestUser.signIn("admin@example.com", "adminuser");
        PagesTest.model("other1", "m1", "Recent car", "public");
        Map<String, Object> recent = new HashMap<>();
        recent.put("id", "m1");
        recent.put("ownerId", "other1");
        recent.put("ts", 5);
        // Each tempFeed entry names a model by id and owner; this single entry should give exactly
        // one row.
        TestUser.db().getReference("tempFeed/t1").setValue(recent);

        ExploreActivity explore = Robolectric.buildActivity(ExploreActivity.class).setup().get();
        TestUser.idle();
        assertEquals(1, ((RecyclerView) explore.findViewById(R.id.recycler)).getAdapter().getItemCount());

        // An unknown username opens a dialog that names the missing user.
        explore.onQueryTextSubmit("nobody");
        TestUser.idle();
        assertEquals("User nobody Not found!", dialog().getContentView().getText().toString());

        TestUser.otherUser("other2", "dealertwo");
        PagesTest.model("other2", "m2", "First car", "public");
        PagesTest.model("other2", "m3", "Second car", "public");
        // A found user's models replace the list, so it shows dealertwo's two models rather than
        // three rows. The username resolves through the lookup entry that otherUser wrote.
        explore.onQueryTextSubmit("dealertwo");
        TestUser.idle();
        assertEquals(2, ((RecyclerView) explore.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void adminUserPageListsPrivateModelsToo() {
        TestUser.signIn("admin2@example.com", "admintwo");
        TestUser.otherUser("other1", "dealerone");
        PagesTest.model("other1", "m1", "Public car", "public");
        PagesTest.model("other1", "m2", "Private car", "private");
        // Gives the two models distinct sortAscendingTimestamp values, 1 and 2.
        TestUser.db().getReference("gModels/other1/m1/sortAscendingTimestamp").setValue(1);
        TestUser.db().getReference("gModels/other1/m2/sortAscendingTimestamp").setValue(2);

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdminOtherMainActivity.class).putExtra("user_id", "other1");
        AdminOtherMainActivity page = Robolectric.buildActivity(AdminOtherMainActivity.class, intent).setup().get();
        TestUser.idle();
        assertEquals("dealerone name", ((TextView) page.findViewById(R.id.tv_display_name)).getText().toString());
        // Both the public and the private model are counted on the admin page.
        assertEquals(2, ((RecyclerView) page.findViewById(R.id.recycler_model)).getAdapter().getItemCount());
    }
}
