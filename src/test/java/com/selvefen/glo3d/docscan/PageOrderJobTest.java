/*
 * Builds a three-page document from photos on disk and opens the page list with it, passed as JSON
 * under "doc". It then performs the two adapter swaps of a drag that brings the last page to the
 * front, deletes the page that ends up second, and reads back the document the activity returns on
 * back. The checks cover the ids of the two remaining frames at index 0 and 1, and which photo
 * files are still on disk.
 */
package com.selvefen.glo3d.docscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import com.renledor.activity.FramesDocActivity;
import com.renledor.adapter.DocFramesAdapter;
import com.renledor.data.Document;
import com.renledor.data.Frame;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.utils.JsonUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/** The pages of a document: dragged into a new order, then one deleted. */
public class PageOrderJobTest extends DocScanTestBase {

    @Test
    public void reorderThenDeleteRemovesThePageTheUserChose() throws Exception {
        Document doc = new Document();
        doc.setName("Invoice");
        File dir = new File(app.getFilesDir(), "docs");
        dir.mkdirs();
        for (int i = 0; i < 3; i++) {
            String page = photo(new File(dir, "p" + i + ".jpg"), 200, 260).getPath();
            // Frames get ids 100, 101 and 102 at indexes 0, 1 and 2. Each frame passes its own
            // photo path for all three path arguments, so the file checks below hold whichever
            // path the delete step removes.
            doc.captured(new Frame(100 + i, doc.getId(), i, 0, page, page, page));
        }
        FramesDocActivity pages = open(FramesDocActivity.class,
                new Intent(app, FramesDocActivity.class).putExtra("doc", JsonUtil.Companion.toJson(doc)));
        RecyclerView list = pages.findViewById(R.id.recycler);
        DocFramesAdapter adapter = (DocFramesAdapter) list.getAdapter();

        // The third page is dragged to the front (ItemTouchHelper moves it one place at a time), then the finger lifts.
        adapter.swap(2, 1);
        // Traced by id, the order starts as 100, 101, 102. The first swap gives 100, 102, 101 and
        // the second gives 102, 100, 101.
        adapter.swap(1, 0);
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        idle();

        // The page now second is the one first scanned.
        row(list, 1).findViewById(R.id.iv_delete).performClick();
        idle();
        // Confirms the delete through the positive button of the most recent alert dialog, which
        // the delete click is expected to have opened.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        pages.onBackPressed();

        // The result comes back under the same "doc" key the document was sent in with.
        Document result = JsonUtil.Companion.getPack(shadowOf(pages).getResultIntent().getStringExtra("doc"), Document.class);
        assertEquals(2, result.getFrames().size());
        // Frames are looked up by their index field rather than by list position, so the order of
        // the returned list does not matter.
        Frame first = result.getFrames().stream().filter(f -> f.getIndex() == 0).findFirst().get();
        Frame second = result.getFrames().stream().filter(f -> f.getIndex() == 1).findFirst().get();
        // Frame 100 (the first scanned) is deleted, so 102 holds index 0 and 101 holds index 1.
        assertEquals(102, first.getId());
        assertEquals(101, second.getId());
        assertFalse(new File(dir, "p0.jpg").exists());
        assertTrue(new File(dir, "p1.jpg").exists() && new File(dir, "p2.jpg").exists());
    }
}
