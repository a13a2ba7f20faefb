/*
 * Robolectric tests for the app's dialogs: a model's settings menu (status, privacy), the
 * view-mode toggle and rename, the share and more menus of a user page, the colour picker, and the
 * two-factor dialog. Each test triggers a dialog, reaches the newest one through
 * TestUser.dialog(), and clicks views in its custom layout. Where the dialog writes data, the test
 * reads the database path back. The two-factor test also acts as the server by writing the answer
 * to the request node itself.
 */
package com.selvefen.glo3d.activity.main;

import static com.selvefen.glo3d.activity.TestUser.dialog;
import static com.selvefen.glo3d.activity.TestUser.laidOut;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.ProfileActivity;
import com.selvefen.glo3d.activity.TestUser;
import com.selvefen.glo3d.activity.WebPreviewActivity;
import com.selvefen.glo3d.activity.other.OtherMainActivity;
import com.selvefen.glo3d.activity.payments.CreditDefinitionActivity;
import com.selvefen.glo3d.datapack.HotspotPack;
import com.selvefen.glo3d.dialog.ColorPickerDialog;
import com.selvefen.glo3d.dialog.DialogHelper;
import com.selvefen.glo3d.utils.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/** Dialogs: a model's settings (status, privacy), the view-mode menu and rename, user page share/more, colour picker. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * Grants the media read permissions before every test, so the home screen finds them already
     * held.
     */
    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO);
    }

    /**
     * Seeds one public model for the user and opens the home screen. It then waits, for up to 15
     * s, until the list holds exactly that model, and returns the laid-out first row.
     */
    private static View homeRow(String uid) {
        PagesTest.model(uid, "m1", "Blue Civic", "public");
        MainActivity main = PagesTest.home();
        RecyclerView list = main.findViewById(R.id.recycler_model);
        // idleUntil is used instead of a single idle, because loading may need more than one pass
        // of the looper and background work.
        TestUser.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        return laidOut(list).getChildAt(0);
    }

    /**
     * Opens the row's settings dialog and clicks one of its buttons. That button opens a second
     * dialog, which then becomes the one dialog() returns.
     */
    private static void settingsButton(View row, int id) {
        row.findViewById(R.id.btn_more).performClick();
        dialog().getCustomView().findViewById(id).performClick();
    }

    @Test
    public void statusIsChangedAndCancelLeavesIt() {
        String uid = TestUser.signIn("status@example.com", "statususer");
        View row = homeRow(uid);
        settingsButton(row, R.id.btn_change_status);
        // Choosing "sold" writes "sold" to the model's status field.
        dialog().getCustomView().findViewById(R.id.tv_sold).performClick();
        assertEquals("sold", TestUser.value("gModels/" + uid + "/m1/status"));

        settingsButton(row, R.id.btn_change_status);
        dialog().getCustomView().findViewById(R.id.tv_active).performClick();
        assertEquals("active", TestUser.value("gModels/" + uid + "/m1/status"));
        settingsButton(row, R.id.btn_change_status);
        // Cancel closes the status dialog without writing, so the status stays "active".
        dialog().getCustomView().findViewById(R.id.btn_cancel).performClick();
        assertEquals("active", TestUser.value("gModels/" + uid + "/m1/status"));
    }

    @Test
    public void privacyIsChangedAndTheGridViewRenames() {
        String uid = TestUser.signIn("privacy@example.com", "privacyuser");
        View row = homeRow(uid);
        MainActivity main = (MainActivity) row.getContext();
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_view_mode, 0);
        assertEquals(1, new PrefManager(main).getMyPageViewType()); // grid
        RecyclerView list = main.findViewById(R.id.recycler_model);
        // The row is fetched again after the switch, so the clicks below reach a row of the grid
        // layout.
        row = laidOut(list).getChildAt(0);
        settingsButton(row, R.id.btn_change_privacy);
        dialog().getCustomView().findViewById(R.id.ll_private).performClick();
        // The private option writes "private" to permissionState.
        assertEquals("private", TestUser.value("gModels/" + uid + "/m1/permissionState"));

        // Tapping the model's name opens a rename dialog. The positive button saves the edited
        // text as the name.
        row.findViewById(R.id.tv_name).performClick();
        ((EditText) dialog().getCustomView().findViewById(R.id.edit_text)).setText("Red Civic");
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("Red Civic", TestUser.value("gModels/" + uid + "/m1/name"));
    }

    @Test
    public void userPageShareCopiesTheLinkAndPreviewsIt() {
        TestUser.signIn("sharer@example.com", "sharer");
        TestUser.otherUser("other1", "dealerone");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherMainActivity.class).putExtra("user_id", "other1");
        OtherMainActivity page = Robolectric.buildActivity(OtherMainActivity.class, intent).setup().get();
        TestUser.idle();
        page.findViewById(R.id.img_btn_share).performClick();
        // The address line copies the page link to the clipboard. The link contains the username,
        // not the uid.
        dialog().getCustomView().findViewById(R.id.tv_my_page_address).performClick();
        ClipboardManager clipboard = (ClipboardManager) page.getSystemService(Context.CLIPBOARD_SERVICE);
        String link = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(link, link.contains("dealerone"));

        page.findViewById(R.id.img_btn_share).performClick();
        // The preview option starts WebPreviewActivity, whose mobile-mode web view loads a URL
        // containing the username.
        dialog().getCustomView().findViewById(R.id.ll_preview).performClick();
        Intent preview = shadowOf(page).getNextStartedActivity();
        assertEquals(WebPreviewActivity.class.getName(), preview.getComponent().getClassName());
        Activity web = Robolectric.buildActivity(WebPreviewActivity.class, preview).setup().get();
        assertTrue(shadowOf((android.webkit.WebView) web.findViewById(R.id.web_view_mobile_mode)).getLastLoadedUrl().contains("dealerone"));
    }

    @Test
    public void ownPageMoreOffersEditWhichOpensTheProfile() {
        String me = TestUser.signIn("owner@example.com", "ownerpage");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OtherMainActivity.class).putExtra("user_id", me);
        OtherMainActivity page = Robolectric.buildActivity(OtherMainActivity.class, intent).setup().get();
        TestUser.idle();
        // When the page's user_id is the signed-in uid, the page is titled as one's own page.
        assertEquals(page.getString(R.string.my_page), page.getTitle().toString());
        page.findViewById(R.id.img_btn_more).performClick();
        RecyclerView items = laidOut(dialog().getRecyclerView());
        // The more menu of one's own page has three items. The third, at index 2, opens
        // ProfileActivity.
        assertEquals(3, items.getAdapter().getItemCount());
        items.getChildAt(2).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void colorPickerHandsTheChosenColourToItsListener() {
        Activity host = Robolectric.buildActivity(CreditDefinitionActivity.class).setup().get();
        int[] picked = new int[1];
        // The listener receives the hotspot, a colour int and an ARGB value; the test keeps only
        // the colour int.
        ColorPickerDialog picker = new ColorPickerDialog(host, new HotspotPack());
        picker.kSetListener((hotspot, color, argb) -> picked[0] = color);
        picker.show();
        dialog().getCustomView().findViewById(R.id.red700).performClick();
        // The red700 swatch gives the colour parsed from #d32f2f.
        assertEquals(Color.parseColor("#d32f2f"), picked[0]);
    }

    @Test
    public void twoFactorDialogAsksTheServerForACodeAndAcceptsOnlyThatCode() {
        String uid = TestUser.signIn("twofa@example.com", "twofauser");
        Activity host = Robolectric.buildActivity(CreditDefinitionActivity.class).setup().get();
        DialogAction[] answer = new DialogAction[1];
        DialogHelper.show2AF(host, 1, (d, which) -> answer[0] = which);
        TestUser.idle();
        View form = dialog().getCustomView();
        // Opening the dialog asks the server for a code by setting requested to true under the
        // user's create2FA request.
        assertEquals(true, TestUser.value("gRequests/" + uid + "/create2FA/requested"));

        // The test plays the server here, replacing the request with a success answer, a code and
        // an expiry 600_000 ms (ten minutes) ahead.
        Map<String, Object> sent = new HashMap<>(); // the server's answer: the mailed code
        sent.put("requested", false);
        sent.put("status", "success");
        sent.put("code", "4711");
        sent.put("expiresAt", System.currentTimeMillis() + 600_000);
        TestUser.db().getReference("gRequests/" + uid + "/create2FA").setValue(sent);
        TestUser.idle();
        // The answer moves the dialog to step 1.5. btn_ok then leads on to entering the code.
        assertEquals(View.VISIBLE, form.findViewById(R.id.ll_step_1_5).getVisibility());
        form.findViewById(R.id.btn_ok).performClick();
        EditText code = form.findViewById(R.id.et_code);
        code.setText("1234");
        form.findViewById(R.id.btn_verify).performClick();
        // A wrong code only sets an error on the field, and the dialog stays open.
        assertEquals("Incorrect code!", code.getError().toString());
        code.setText("4711");
        form.findViewById(R.id.btn_verify).performClick();
        TestUser.idle();
        assertEquals(DialogAction.POSITIVE, answer[0]);
        // The right code reports POSITIVE to the callback and removes the request node.
        assertNull(TestUser.value("gRequests/" + uid + "/create2FA"));
    }
}
