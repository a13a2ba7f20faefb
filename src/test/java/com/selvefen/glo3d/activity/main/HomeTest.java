/*
 * Drives the signed-in home list under Robolectric. Each test writes models under
 * gModels/<uid>/<id> before the screen opens, so the first load already holds them. The home
 * activity is then built through PagesTest.home. The tests select tabs or click the more menu and
 * read back either the list's visible names or its item count. The second test also queues an
 * upload record in PrefManager, then checks both the database flag and UploadManager's queue after
 * the delete.
 */
package com.selvefen.glo3d.activity.main;

import static com.selvefen.glo3d.activity.TestUser.dialog;
import static com.selvefen.glo3d.activity.TestUser.laidOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.google.android.material.tabs.TabLayout;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.TestUser;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.dto.UploadModelDTO;
import com.selvefen.glo3d.service.UploadManager;
import com.selvefen.glo3d.utils.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** The home list: its filter and sort tabs, and the more menu of a model still queued for upload. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Runs before each test, so screens that read media find both read permissions already granted
     * on the application's shadow.
     */
    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
    }

    /**
     * Writes one uploaded model owned by uid. The name equals the id, so the names() output
     * compares directly with ids. The creation and update timestamps are set apart so that the
     * sort tabs can order them differently.
     */
    private static void model(String uid, String id, long created, long updated, String device) {
        Map<String, Object> model = new HashMap<>();
        model.put("id", id);
        model.put("ownerId", uid);
        model.put("name", id);
        model.put("isUploaded", true);
        model.put("createTimestamp", created);
        model.put("updateTimestamp", updated);
        model.put("deviceId", device);
        TestUser.db().getReference("gModels/" + uid + "/" + id).setValue(model);
    }

    /**
     * Joins the tv_name text of every child row the list has laid out, with one space between
     * names and the trailing space trimmed. For example, rows "newer" then "older" give "newer
     * older". Only rows attached as children count, so an item scrolled off screen would not
     * appear.
     */
    private static String names(RecyclerView list) {
        laidOut(list);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText()).append(' ');
        }
        return out.toString().trim();
    }

    @Test
    public void sortAndFilterTabsReorderAndNarrowTheList() {
        String uid = TestUser.signIn("tabs@example.com", "tabsuser");
        // "older" is created first (1,000,000) but updated last (3,000,000), and "newer" is the
        // reverse, so sorting by creation and by modification give opposite orders.
        model(uid, "older", 1_000_000, 3_000_000, "phone");
        model(uid, "newer", 2_000_000, 1_000_000, "inbound");
        new PrefManager(RuntimeEnvironment.getApplication()).setMyPageViewType(1); // grid rows show the name
        MainActivity main = PagesTest.home();
        RecyclerView list = main.findViewById(R.id.recycler_model);
        // The list fills after the database read, so names are only read once both models have
        // arrived.
        TestUser.idleUntil(() -> list.getAdapter().getItemCount() == 2);
        assertEquals("newer older", names(list)); // newest created first

        TabLayout sort = main.findViewById(R.id.tab_sort);
        sort.getTabAt(1).select(); // modified on
        TestUser.idleUntil(() -> names(list).equals("older newer"));
        assertEquals("older newer", names(list));
        // Selecting the sort tab is also expected to persist the choice in preferences as
        // "update".
        assertEquals("update", new PrefManager(main).getDashSortBy());

        TabLayout filter = main.findViewById(R.id.tab_filter);
        // Only "newer" has deviceId "inbound"; "older" has "phone". This tab is expected to keep
        // just the former, and tab 1 just the latter.
        filter.getTabAt(2).select(); // not captured with the app
        TestUser.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        assertEquals("newer", names(list));
        filter.getTabAt(1).select(); // captured with the app
        TestUser.idleUntil(() -> names(list).equals("older"));
        assertEquals("older", names(list));
    }

    @Test
    public void queuedModelsMoreMenuDeletesItAndStopsItsUpload() {
        String uid = TestUser.signIn("queue@example.com", "queueuser");
        model(uid, "m1", 1_000_000, 1_000_000, "phone");
        ModelPack pack = new ModelPack();
        pack.id = "m1";
        new PrefManager(RuntimeEnvironment.getApplication()).insert(new UploadModelDTO(pack, 0, 0, false));
        MainActivity main = PagesTest.home();
        RecyclerView list = main.findViewById(R.id.recycler_model);
        TestUser.idleUntil(() -> list.getAdapter().getItemCount() == 1);

        // laidOut makes the row exist as a child before its more button is clicked.
        laidOut(list).getChildAt(0).findViewById(R.id.btn_more).performClick();
        assertEquals("Delete", dialog().getItems().get(0).toString());
        // Clicks the first menu row, "Delete", then confirms through the positive button of the
        // dialog that follows.
        laidOut(dialog().getRecyclerView()).getChildAt(0).performClick();
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        TestUser.idle();
        // The delete is expected to set an isDeleted flag on the model node rather than remove it.
        assertEquals(true, TestUser.value("gModels/" + uid + "/m1/isDeleted"));
        assertFalse(UploadManager.INSTANCE.inQueue(main, "m1"));
    }
}
