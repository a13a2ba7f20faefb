/*
 * Drives a document scan end to end from a signed-in user's model. The fab and its dialog start
 * the scanner; for each of two pages, a synthetic photo is saved into a frame, cropped and checked
 * for detected corners and warped size, then grayscaled and saved. Each result is fed back into
 * the scanner. Finally the scanner's result goes to the model's document list, and the test
 * listens on the model's documents node until a document appears, then checks its name and that
 * its stored file is a two-page PDF.
 */
package com.selvefen.glo3d.docscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.renledor.activity.CropFrameActivity;
import com.renledor.activity.EditDocFrameActivity;
import com.renledor.activity.RenleDorActivity;
import com.renledor.data.BoundingRect;
import com.renledor.data.Frame;
import com.renledor.utils.Utils;
import com.renledor.view.CropView;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.modeldoc.ModelDocActivity;
import com.selvefen.glo3d.datapack.DocumentPack;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.firebase.AuthRef;
import com.selvefen.glo3d.utils.JsonUtil;
import com.selvefen.glo3d.utils.SaveManager;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Scan pages → crop → edit → PDF attached to the model, started from the viewer's document list. */
public class ScanDocumentJobTest extends DocScanTestBase {

    @Test
    public void twoScannedPagesAreCroppedFilteredAndAttachedToTheModelAsOnePdf() throws Exception {
        // Signing up first gives AuthRef a user id, which becomes the model's owner and later the
        // database path.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("dealer@example.com", "secret1");
        idle();
        ModelPack model = new ModelPack();
        model.id = "m1";
        model.ownerId = AuthRef.getInstance().getUserId();
        ModelDocActivity docs = open(ModelDocActivity.class,
                new Intent(app, ModelDocActivity.class).putExtra("model", JsonUtil.Companion.toJson(model)));
        docs.findViewById(R.id.fab).performClick();
        // Confirming the dialog is what starts the scanner; its intent is captured so the result
        // can be returned to it at the end.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        Intent scanIntent = next(docs, RenleDorActivity.class);
        RenleDorActivity scan = open(RenleDorActivity.class, scanIntent);
        // The camera provider must be ready before the scanner's frame and angle calls are used.
        idleUntil(() -> scan.getCameraProvider() != null);

        for (int page = 0; page < 2; page++) {
            // The camera wrote its photo; the app hands the file on to the crop step as onImageSaved does
            // (101: RenleDorActivity.REQUEST_CROP_FRAME).
            File shot = photo(Utils.INSTANCE.createPhotoFile(scan), 800, 1000, 150, 120, 650, 160, 700, 880, 100, 850);
            // Runs the save-and-rotate task directly on the test thread. The index assertion shows
            // frames are numbered 0 and 1 in capture order.
            Frame frame = scan.new SavingAndRotateTask(shot, scan.getAngle()).call();
            assertEquals(page, frame.getIndex());
            CropFrameActivity.Companion.start(scan, frame, 101);
            Intent cropIntent = next(scan, CropFrameActivity.class);
            CropFrameActivity crop = open(CropFrameActivity.class, cropIntent);
            BoundingRect corners = ((CropView) crop.findViewById(R.id.cv_crop)).getBoundingRect();
            // Detection is finished when the CropView holds a different BoundingRect object than
            // before; the check compares references, not values.
            idleUntil(() -> corners != ((CropView) crop.findViewById(R.id.cv_crop)).getBoundingRect());
            BoundingRect found = ((CropView) crop.findViewById(R.id.cv_crop)).getBoundingRect();
            // Corners are expected in view coordinates, scaled from the 800 px image width to the
            // device width. At 1080 px, r is 1.35 and top-left is expected near (202.5, 162).
            double r = Utils.INSTANCE.getDeviceWidth() / 800.0;
            near(150 * r, 120 * r, found.getTopLeft());
            near(650 * r, 160 * r, found.getTopRight());
            near(700 * r, 880 * r, found.getBottomRight());
            near(100 * r, 850 * r, found.getBottomLeft());

            crop.findViewById(R.id.btn_confirm).performClick();
            idleUntil(crop::isFinishing);
            Frame cropped = JsonUtil.Companion.getPack(shadowOf(crop).getResultIntent().getStringExtra("frame"), Frame.class);
            // The page alone, warped upright: edges averaged to about 551 x 727, dark up to its corners.
            Bitmap warped = BitmapFactory.decodeFile(cropped.getCroppedUri());
            // Worked from the corners: the top edge is about 501.6 and the bottom about 600.8,
            // averaging 551.2. The left edge is about 731.7 and the right about 721.7, averaging
            // 726.7, with 8 px tolerance either way.
            assertEquals(551, warped.getWidth(), 8);
            assertEquals(727, warped.getHeight(), 8);
            // Samples 10 px in from each corner. At 540 and 716 the points stay inside the bitmap
            // even if it comes out 8 px smaller than expected.
            for (int[] p : new int[][]{{10, 10}, {540, 10}, {10, 716}, {540, 716}}) {
                assertTrue(Color.blue(warped.getPixel(p[0], p[1])) < 150);
            }

            // Returns the crop result to the scanner as its activity result; the scanner then
            // starts the edit screen, which is captured next.
            shadowOf(scan).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
            Intent editIntent = next(scan, EditDocFrameActivity.class);
            EditDocFrameActivity edit = open(EditDocFrameActivity.class, editIntent);
            edit.findViewById(R.id.iv_grayscale).performClick();
            // The grayscale step shows a dialog while it works; waiting for it to close ensures
            // the filter is applied before saving.
            idleUntil(() -> !dialog().isShowing());
            ((BottomNavigationView) edit.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.action_save);
            idleUntil(edit::isFinishing);
            // Samples near the page centre; a gray pixel has equal red, green and blue.
            int pixel = BitmapFactory.decodeFile(cropped.getEditedUri()).getPixel(275, 360);
            assertEquals(Color.red(pixel), Color.blue(pixel));
            assertEquals(Color.green(pixel), Color.blue(pixel));
            shadowOf(scan).receiveResult(editIntent, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        }
        assertEquals("2", ((TextView) scan.findViewById(R.id.page_count)).getText().toString());

        scan.findViewById(R.id.btn_done).performClick();
        // Handing the scanner's result to the document list is what stores the document under the
        // model.
        shadowOf(docs).receiveResult(scanIntent, Activity.RESULT_OK, shadowOf(scan).getResultIntent());
        List<DocumentPack> stored = new ArrayList<>();
        FirebaseDatabase.getInstance("https://default-db.example/").getReference("gModels").child(model.ownerId)
                .child("m1").child("documents").addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        // The listener rebuilds the list on every change, so it always mirrors the
                        // current children.
                        stored.clear();
                        for (DataSnapshot child : snapshot.getChildren()) {
                            DocumentPack pack = new DocumentPack();
                            pack.fillFromDataSnapshot(child);
                            stored.add(pack);
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                    }
                });
        idleUntil(() -> !stored.isEmpty());
        assertEquals("Document-1", stored.get(0).textContent);
        // Reading as ISO-8859-1 maps every byte to one character, so the embedded JPEG data cannot
        // break the text checks. "/Count 2 " matches the page-tree form PdfPages.writeTo writes
        // for two pages.
        String pdf = new String(Files.readAllBytes(new SaveManager(app).getFileFromInt(stored.get(0).filename).toPath()),
                StandardCharsets.ISO_8859_1);
        assertTrue(pdf.startsWith("%PDF") && pdf.contains("/Count 2 "));
    }

    /**
     * Allows 4 px on each axis.
     */
    private static void near(double x, double y, org.opencv.core.Point p) {
        assertEquals(x, p.x, 4);
        assertEquals(y, p.y, 4);
    }
}
