/*
 * Exercises the history screen after seeding each test through saved, which writes a database
 * record plus the video, thumbnail and consent files to internal storage. Rows are driven by
 * tapping their container to open the options list and then choosing a label through the fixture.
 * Results are checked in the adapter, the database, the local files and the storage copy. Tabs are
 * read by fragment index: in these tests 0 holds general videos, 1 car-specific ones and 2
 * happy-customer ones.
 */
package com.selvefen.glo3d.socialvid;

import static com.selvefen.glo3d.socialvid.SocialVidFixture.app;
import static com.selvefen.glo3d.socialvid.SocialVidFixture.choose;
import static com.selvefen.glo3d.socialvid.SocialVidFixture.idle;
import static com.selvefen.glo3d.socialvid.SocialVidFixture.records;
import static com.selvefen.glo3d.socialvid.SocialVidFixture.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.google.android.material.tabs.TabLayout;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.datapack.SocialType;
import com.selvefen.glo3d.datapack.SocialVidPack;
import com.selvefen.glo3d.firebase.AuthRef;
import com.selvefen.glo3d.firebase.StorageRef;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.socialvid.history.SocialVidListActivity;
import com.selvefen.glo3d.utils.SaveManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** The history screen: one tab per kind, and each row's options. */
@RunWith(RobolectricTestRunner.class)
public class SocialVidHistoryTest {
    private SaveManager saveMgr;

    @Before
    public void setUp() {
        SocialVidFixture.setUp();
        // Rows of uploaded videos load thumbnails from a web address, which this blocks.
        SocialVidFixture.noRemoteImages();
        saveMgr = new SaveManager(app());
    }

    /** A saved video as the save dialog leaves it: its record, and its video, thumbnail and consent files on the device. */
    private SocialVidPack saved(SocialType type, String name, long timestamp, boolean uploaded) throws Exception {
        // The timestamp is used as the file stem and the short id: 100 gives filename "100" plus
        // the type's extension and shortId "s100". The local files are 100.mp4, thumb_100.jpg and
        // consent_100.jpg, each holding its own name's bytes.
        SocialVidPack pack = new SocialVidPack();
        pack.setId(DbInteractor.getInstance().getNewSocialVidId());
        pack.setType(type.getSocialType());
        pack.setContentType(type.getContentType());
        pack.setCreateTimestamp(timestamp);
        pack.setFilename(timestamp + type.getExt());
        pack.setName(name);
        pack.setShortId("s" + timestamp);
        pack.isUploaded = uploaded;
        DbInteractor.getInstance().saveNewSocialVid(pack);
        for (String f : new String[]{timestamp + ".mp4", "thumb_" + timestamp + ".jpg", "consent_" + timestamp + ".jpg"}) {
            Files.write(saveMgr.getFileFromInt(f).toPath(), f.getBytes());
        }
        idle();
        return pack;
    }

    private static RecyclerView tab(SocialVidListActivity history, int index) {
        // The order of fragments in the manager is taken as the tab order.
        Fragment frag = history.getSupportFragmentManager().getFragments().get(index);
        return frag.requireView().findViewById(R.id.recycler);
    }

    private static void options(RecyclerView list, int row) {
        list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.container).performClick();
    }

    @Test
    public void historyListsRenamesAndDeletes() throws Exception {
        saved(SocialType.GeneralVideo, "Lot walk", 100, false);
        saved(SocialType.GeneralVideo, "Old lot walk", 50, false);
        // Two general videos and one car-specific video give tab counts of 2, 1 and 0 below.
        saved(SocialType.CarSpecificVideo, "Red truck", 200, false);
        SocialVidListActivity history = Robolectric.buildActivity(SocialVidListActivity.class).setup().get();
        idle();
        TabLayout tabs = history.findViewById(R.id.tab_filter);
        assertEquals("Car Specific", tabs.getTabAt(1).getText());
        RecyclerView general = tab(history, 0);
        assertEquals(2, general.getAdapter().getItemCount());
        assertEquals(1, tab(history, 1).getAdapter().getItemCount());
        assertEquals(0, tab(history, 2).getAdapter().getItemCount());

        // Row 0 is the timestamp-100 video, as the later delete removing 100.mp4 while 50.mp4
        // stays shows, so the later timestamp is listed first.
        options(general, 0);
        choose("Rename");
        Fragment frag = history.getSupportFragmentManager().getFragments().get(0);
        // The rename dialog lives in the page fragment's child manager, not in the activity's.
        DialogFragment rename = SocialVidFixture.dialog(frag.getChildFragmentManager());
        ((EditText) rename.requireView().findViewById(R.id.et_title)).setText("Front lot walk");
        rename.requireView().findViewById(R.id.btn_save).performClick();
        // Two seconds are idled in 100 ms steps before the row's title is read.
        SocialVidFixture.idleFor(Duration.ofSeconds(2));
        TextView title = general.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_title);
        assertTrue(title.getText().toString().contains("Front lot walk"));

        options(general, 0);
        choose("Delete");
        SocialVidFixture.press(DialogAction.POSITIVE);
        assertEquals(1, general.getAdapter().getItemCount());
        List<?> left = records();
        // Two of the three records remain after the delete.
        assertEquals(2, left.size());
        assertFalse(saveMgr.getFileFromInt("100.mp4").exists());
        assertFalse(saveMgr.getFileFromInt("thumb_100.jpg").exists());
        assertTrue(saveMgr.getFileFromInt("50.mp4").exists());
    }

    @Test
    public void aRenameDialogOpenWhenTheScreenRotatesCloses() throws Exception {
        saved(SocialType.GeneralVideo, "Lot walk", 100, false);
        ActivityController<SocialVidListActivity> history = Robolectric.buildActivity(SocialVidListActivity.class).setup();
        idle();
        options(tab(history.get(), 0), 0);
        choose("Rename");
        // The dialog exists before rotation, so the check after recreate tests that it closed and
        // not that it never opened.
        assertNotNull(SocialVidFixture.dialog(history.get().getSupportFragmentManager().getFragments().get(0).getChildFragmentManager()));

        history.recreate();
        idle();
        // Every page is checked, because the recreated activity has new fragment instances.
        for (Fragment page : history.get().getSupportFragmentManager().getFragments()) {
            assertNull(SocialVidFixture.dialog(page.getChildFragmentManager()));
        }
    }

    @Test
    public void shareSendsTheDownloadedVideoOrItsLink() throws Exception {
        SocialVidPack pack = saved(SocialType.GeneralVideo, "Walkaround", 300, true);
        File upload = File.createTempFile("clip", ".mp4");
        Files.write(upload.toPath(), new byte[]{7, 7, 7, 7});
        // The video exists only in storage, as 4 bytes, once the local copy is deleted, so sharing
        // media has to download it first.
        StorageRef.getInstance().getSocialVidRef(AuthRef.getInstance().getUserId(), "300.mp4").putFile(Uri.fromFile(upload));
        saveMgr.getFileFromInt("300.mp4").delete();
        SocialVidListActivity history = Robolectric.buildActivity(SocialVidListActivity.class).setup().get();
        idle();

        options(tab(history, 0), 0);
        choose("Share Media");
        Intent media = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, media.getAction());
        assertNotNull(media.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        // The 4 bytes downloaded from storage are back on the device.
        assertEquals(4, saveMgr.getFileFromInt("300.mp4").length());

        options(tab(history, 0), 0);
        choose("Share Link");
        Intent link = shadowOf(history).getNextStartedActivity();
        assertEquals(pack.getFileLink(), link.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shareOfAVideoThatCannotBeDownloadedSendsNothing() throws Exception {
        // The video is not uploaded and its local file is deleted, so there is nothing to download
        // or send.
        saved(SocialType.GeneralVideo, "Walkaround", 300, false);
        saveMgr.getFileFromInt("300.mp4").delete();
        SocialVidListActivity history = Robolectric.buildActivity(SocialVidListActivity.class).setup().get();
        idle();

        options(tab(history, 0), 0);
        choose("Share Media");
        assertNull(shadowOf(history).getNextStartedActivity());
        assertFalse(saveMgr.getFileFromInt("300.mp4").exists());
    }

    @Test
    public void happyCustomerConsentIsDownloadedAndVideoReuploaded() throws Exception {
        saved(SocialType.HappyCustomerVid, "Happy Joe", 400, false);
        SocialVidListActivity history = Robolectric.buildActivity(SocialVidListActivity.class).setup().get();
        idle();
        RecyclerView happy = tab(history, 2);
        // The upload icon shows while the record is not uploaded, and it must be gone after the
        // upload below.
        assertEquals(View.VISIBLE, happy.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_upload).getVisibility());

        options(happy, 0);
        choose("Download Consent");
        File[] consents = new File(saveMgr.recreateExternalPath("CustomerConsents", false)).listFiles();
        assertEquals(1, consents.length);
        // The consent copied into CustomerConsents is named from the video's name with the space
        // turned into an underscore, so "Happy Joe" gives a file starting "Happy_Joe_".
        assertTrue(consents[0].getName().startsWith("Happy_Joe_"));

        options(happy, 0);
        choose("Upload");
        // Upload must put all three local files into storage and set isUploaded on the record.
        assertTrue(stored("400.mp4").exists());
        assertTrue(stored("consent_400.jpg").exists());
        assertTrue(stored("thumb_400.jpg").exists());
        assertEquals(true, records().get(0).child("isUploaded").getValue());
        assertEquals(View.GONE, happy.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_upload).getVisibility());
    }
}
