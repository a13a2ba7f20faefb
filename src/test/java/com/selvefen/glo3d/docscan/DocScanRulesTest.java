/*
 * Drives the scanning screens of the com.renledor package on the camera and photos that
 * DocScanTestBase provides, and checks their limits and fallbacks. Frames and documents go into
 * each screen as JSON intent extras. Results are read from the files a frame points to, the result
 * intent, the dialog shown, or the lack of a started screen. The edit screen tests write their own
 * cropped and edited JPEGs and check the pixels or sizes that save leaves in them.
 */
package com.selvefen.glo3d.docscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.SeekBar;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.renledor.activity.CropFrameActivity;
import com.renledor.activity.EditDocFrameActivity;
import com.renledor.activity.MainDocActivity;
import com.renledor.activity.RenleDorActivity;
import com.renledor.data.BoundingRect;
import com.renledor.data.Document;
import com.renledor.data.Frame;
import com.renledor.utils.Utils;
import com.renledor.view.CropView;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.automotive.pack.AutomotivePack;
import com.selvefen.glo3d.utils.JsonUtil;

import org.junit.Test;

import java.io.File;

/** Limits and fallbacks of scanning: no page found, 25 pages, 16 documents, and the filter a save keeps. */
public class DocScanRulesTest extends DocScanTestBase {

    @Test
    public void photoWithoutPageEdgesGetsCornersInsetByATenthOfItsWidth() throws Exception {
        // No quad is passed, so the photo is a uniform grey with no page to detect.
        File blank = photo(Utils.INSTANCE.createPhotoFile(app), 800, 1000);
        Frame frame = new Frame(1, "d", 0, 0, blank.getPath(), null, null);
        CropFrameActivity crop = open(CropFrameActivity.class,
                new Intent(app, CropFrameActivity.class).putExtra("frame", JsonUtil.Companion.toJson(frame)));
        CropView view = crop.findViewById(R.id.cv_crop);
        // The view swaps in a new rect object once detection ends, so the wait checks for that
        // identity change, not for new values.
        BoundingRect initial = view.getBoundingRect();
        idleUntil(() -> view.getBoundingRect() != initial);
        // The view shows the photo scaled to the device width. Corners are inset by a tenth of the
        // width, 80 px, on all four sides, even vertically: bottom-right is (800-80, 1000-80) =
        // (720, 920). On a 480 px wide device r is 0.6 and top-left is (48, 48).
        double r = Utils.INSTANCE.getDeviceWidth() / 800.0;
        assertEquals(80 * r, view.getBoundingRect().getTopLeft().x, 0.01);
        assertEquals(80 * r, view.getBoundingRect().getTopLeft().y, 0.01);
        assertEquals(720 * r, view.getBoundingRect().getBottomRight().x, 0.01);
        assertEquals(920 * r, view.getBoundingRect().getBottomRight().y, 0.01);
    }

    @Test
    public void captureIsRefusedOnceTheDocumentHasTwentyFivePages() throws Exception {
        Document doc = new Document();
        // Exactly 25 pages, the limit the dialog names, so the next capture is the first refused.
        for (int i = 0; i < 25; i++) doc.captured(new Frame(i, doc.getId(), i, 0, "p" + i + ".jpg", null, null));
        RenleDorActivity scan = open(RenleDorActivity.class,
                new Intent(app, RenleDorActivity.class).putExtra("document", JsonUtil.Companion.toJson(doc)));
        // Waits until CameraX has a provider, so the capture button is bound to a camera when
        // tapped.
        idleUntil(() -> scan.getCameraProvider() != null);

        scan.findViewById(R.id.mbtn_capture).performClick();
        assertEquals("You reached the limit of 25 pages. Please create new document.", dialog().getContentView().getText().toString());
        // No docs folder means no photo was written for the refused page.
        assertFalse(new File(app.getFilesDir(), "docs").exists());
        assertNull(shadowOf(scan).getNextStartedActivity());
    }

    @Test
    public void noSeventeenthDocumentIsStarted() {
        AutomotivePack pack = new AutomotivePack();
        // The same sixteen documents go in both as the list and inside the pack.
        for (int i = 0; i < 16; i++) pack.getDocuments().add(new Document());
        MainDocActivity main = open(MainDocActivity.class, new Intent(app, MainDocActivity.class)
                .putExtra("docs", JsonUtil.Companion.toJson(pack.getDocuments()))
                .putExtra("automotive", JsonUtil.Companion.toJson(pack)));

        // At 16 documents the add button shows the limit instead of starting a scan.
        main.findViewById(R.id.fab_add).performClick();
        assertEquals("You reached the limit of 16 documents.", dialog().getContentView().getText().toString());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void filterDropsEarlierBarMovesAndLeavesTheBarsNeutral() throws Exception {
        // A pale blue page, already cropped (the crop step writes the cropped and the edited copy).
        android.graphics.Bitmap blue = android.graphics.Bitmap.createBitmap(300, 400, android.graphics.Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.rgb(150, 180, 240));
        // Cropped and edited copies start as the same pale blue page, so any change in the edited
        // file comes from the edit screen.
        File[] copies = {new File(app.getFilesDir(), "cropped.jpg"), new File(app.getFilesDir(), "edited.jpg")};
        for (File copy : copies) {
            try (java.io.OutputStream out = new java.io.FileOutputStream(copy)) {
                blue.compress(android.graphics.Bitmap.CompressFormat.JPEG, 95, out);
            }
        }
        // The frame's edited uri is the second copy, which save overwrites and the greyscale
        // helper reads back.
        Frame frame = new Frame(1, "d", 0, 0, copies[0].getPath(), copies[1].getPath(), copies[0].getPath());
        // Luma with the weights 0.299, 0.587 and 0.114: 44.85 + 105.66 + 27.36 = 177.87, the grey
        // the filter should turn this blue into.
        double grey = 0.299 * 150 + 0.587 * 180 + 0.114 * 240;

        // Brightness +50, then a filter: save writes the filtered page, not the brightened one.
        int pixel = greyscale(frame, 150);
        // Equal red and blue show the saved page is grey; a tolerance of 6 absorbs JPEG rounding
        // around 177.87.
        assertEquals(Color.red(pixel), Color.blue(pixel));
        assertEquals(grey, Color.red(pixel), 6);
        // After a filter, brightness +1 keeps the page's contrast (neither blacked out nor changed).
        assertEquals(grey, Color.red(greyscale(frame, -101)), 6);
    }

    @Test
    public void rotationAfterABarMoveIsSaved() throws Exception {
        // Both files are 300 wide and 400 tall, blank grey.
        File cropped = photo(new File(app.getFilesDir(), "cropped.jpg"), 300, 400);
        File edited = photo(new File(app.getFilesDir(), "edited.jpg"), 300, 400);
        Frame frame = new Frame(1, "d", 0, 0, cropped.getPath(), edited.getPath(), cropped.getPath());
        EditDocFrameActivity edit = open(EditDocFrameActivity.class,
                new Intent(app, EditDocFrameActivity.class).putExtra("frame", JsonUtil.Companion.toJson(frame)));

        ((SeekBar) edit.findViewById(R.id.sb_brightness)).setProgress(130);
        BottomNavigationView nav = edit.findViewById(R.id.bottom_navigation);
        // Rotation is chosen after the bar has moved, then save follows at once.
        nav.setSelectedItemId(R.id.action_rotate_left);
        nav.setSelectedItemId(R.id.action_save);
        idleUntil(edit::isFinishing);

        android.graphics.Bitmap saved = BitmapFactory.decodeFile(edited.getPath());
        // Width and height swapped to 400 by 300 show that the quarter turn reached the saved
        // file.
        assertEquals(400, saved.getWidth());
        assertEquals(300, saved.getHeight());
    }

    @Test
    public void aFrameWithoutAnEditedFileGetsOneWhenSaved() throws Exception {
        File cropped = photo(new File(app.getFilesDir(), "cropped.jpg"), 300, 400);
        // The edited uri is null, so save has no existing file to overwrite.
        Frame frame = new Frame(1, "d", 0, 0, cropped.getPath(), null, cropped.getPath());
        EditDocFrameActivity edit = open(EditDocFrameActivity.class,
                new Intent(app, EditDocFrameActivity.class).putExtra("frame", JsonUtil.Companion.toJson(frame)));

        ((BottomNavigationView) edit.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_save);
        idleUntil(edit::isFinishing);
        // The saved frame comes back in the result intent's "frame" extra, and its new edited file
        // holds the 300 px wide page.
        Frame saved = JsonUtil.Companion.getPack(shadowOf(edit).getResultIntent().getStringExtra("frame"), Frame.class);
        assertEquals(300, BitmapFactory.decodeFile(saved.getEditedUri()).getWidth());
    }

    /** Edits the page: the brightness bar moved to progress (before the filter, or after it when negative), grayscale, save. */
    private int greyscale(Frame frame, int progress) throws Exception {
        EditDocFrameActivity edit = open(EditDocFrameActivity.class,
                new Intent(app, EditDocFrameActivity.class).putExtra("frame", JsonUtil.Companion.toJson(frame)));
        // A positive progress moves the bar before the filter is applied.
        if (progress > 0) ((SeekBar) edit.findViewById(R.id.sb_brightness)).setProgress(progress);
        edit.findViewById(R.id.iv_grayscale).performClick();
        // The filter runs with a progress dialog up; waiting for it to close means the filtered
        // image is in place before the next step.
        idleUntil(() -> !dialog().isShowing());
        // A negative progress moves the bar to its absolute value after the filter.
        if (progress < 0) ((SeekBar) edit.findViewById(R.id.sb_brightness)).setProgress(-progress);
        ((BottomNavigationView) edit.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_save);
        idleUntil(edit::isFinishing);
        // Save must finish with RESULT_OK for the edited file to count.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // Reads the centre pixel of the 300 by 400 page from the edited file that save wrote.
        return BitmapFactory.decodeFile(frame.getEditedUri()).getPixel(150, 200);
    }
}
