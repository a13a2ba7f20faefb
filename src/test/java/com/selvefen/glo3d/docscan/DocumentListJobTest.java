/*
 * Covers the document list in two places. In the workflow's ScanDocument step, the documents live
 * in the AutomotivePack that PrefManager keeps for the current step, with page JPEGs on disk. In
 * the model viewer, they are entries under the model in the database, each naming a PDF file. Both
 * tests rename through an Edit Name dialog, open a document and delete one after an alert
 * confirmation, checking the list, the stored state and the files.
 */
package com.selvefen.glo3d.docscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.auth.FirebaseAuth;

import com.renledor.activity.FramesDocActivity;
import com.renledor.activity.MainDocActivity;
import com.renledor.data.Document;
import com.renledor.data.Frame;
import com.selvefen.glo3d.R;
import com.selvefen.glo3d.activity.TestUser;
import com.selvefen.glo3d.activity.modeldoc.ModelDocActivity;
import com.selvefen.glo3d.automotive.pack.AutomotivePack;
import com.selvefen.glo3d.automotive.workflow.WorkFlowState;
import com.selvefen.glo3d.automotive.workflow.WorkFlowUtils;
import com.selvefen.glo3d.datapack.DocumentPack;
import com.selvefen.glo3d.datapack.ModelPack;
import com.selvefen.glo3d.firebase.AuthRef;
import com.selvefen.glo3d.firebase.db.DbInteractor;
import com.selvefen.glo3d.utils.JsonUtil;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.SaveManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/** The documents of a car model: listed, renamed, opened and deleted, in the workflow and in the viewer. */
public class DocumentListJobTest extends DocScanTestBase {

    @Test
    public void workflowScanDocumentStepListsRenamesOpensAndDeletesDocuments() throws Exception {
        AutomotivePack pack = new AutomotivePack();
        pack.setVerticalType("cars");
        pack.getDocuments().add(document("Invoice"));
        pack.getDocuments().add(document("Title"));
        // Kept so the test can check that deleting the document removes its page file.
        File invoicePage = new File(pack.getDocuments().get(0).getFrames().get(0).getUri());
        // A bare activity stands in for the workflow so next() can read the intent startStep
        // starts from it.
        AppCompatActivity workflow = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        new WorkFlowUtils(workflow, "cars").startStep(pack, WorkFlowState.ScanDocument, false);
        MainDocActivity main = open(MainDocActivity.class, next(workflow, MainDocActivity.class));
        RecyclerView list = main.findViewById(R.id.recycler);
        // Row 1 shows the name and the page count, and the Title document has one page.
        assertEquals("Title\n1 pages", ((TextView) row(list, 1).findViewById(R.id.tv_title)).getText().toString());

        row(list, 1).findViewById(R.id.iv_edit).performClick();
        choose("Edit Name");
        rename("Registration");
        // The new name is written to the step kept in PrefManager, not only shown in the list.
        assertEquals("Registration", new PrefManager(app).getAutoStep().getDocuments().get(1).getName());

        row(list, 0).performClick();
        // Tapping a row opens its pages, with the document as JSON in the "doc" extra.
        Intent pages = next(main, FramesDocActivity.class);
        assertEquals("Invoice", JsonUtil.Companion.getPack(pages.getStringExtra("doc"), Document.class).getName());

        row(list, 0).findViewById(R.id.iv_delete).performClick();
        confirm();
        // After row 0 is deleted only the renamed document remains, now at index 0.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Registration", new PrefManager(app).getAutoStep().getDocuments().get(0).getName());
        assertFalse(invoicePage.exists());
    }

    @Test
    public void viewerListsOpensRenamesAndDeletesTheModelsPdfs() throws Exception {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("dealer@example.com", "secret1");
        // Runs the sign-up task so AuthRef has a user id to set as the model's owner.
        idle();
        ModelPack model = new ModelPack();
        model.id = "m1";
        model.ownerId = AuthRef.getInstance().getUserId();
        DocumentPack invoice = new DocumentPack();
        invoice.id = "d1";
        invoice.filename = "1.pdf";
        invoice.textContent = "Invoice";
        model.documents.put("d1", invoice);
        // Writes the document entry under the model in the database, where the viewer lists it
        // from.
        DbInteractor.getInstance().addModelDoc(model, invoice);
        // The file named by the entry's filename, holding only a PDF header.
        File pdf = new SaveManager(app).getFileFromInt("1.pdf");
        Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
        ModelDocActivity docs = open(ModelDocActivity.class,
                new Intent(app, ModelDocActivity.class).putExtra("model", JsonUtil.Companion.toJson(model)));
        RecyclerView list = docs.findViewById(R.id.recycler);
        assertEquals("Invoice", ((TextView) row(list, 0).findViewById(R.id.tv_title)).getText().toString());

        row(list, 0).performClick();
        choose("View & Share Document");
        // Viewing hands the PDF on through an ACTION_VIEW intent with the PDF type.
        Intent view = shadowOf(docs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());

        row(list, 0).performClick();
        choose("Edit Name");
        rename("Bill of sale");
        // The new name goes to the entry's textContent in the database.
        assertEquals("Bill of sale", stored("gModels/" + model.ownerId + "/m1/documents/d1/textContent"));

        row(list, 0).performClick();
        choose("Delete Document");
        confirm();
        assertNull(stored("gModels/" + model.ownerId + "/m1/documents/d1"));
        assertEquals(0, list.getAdapter().getItemCount());
        // Deleting removes the database entry, the row and the file together.
        assertFalse(pdf.exists());
    }

    /** A document of one scanned page whose files exist. */
    private Document document(String name) throws Exception {
        Document doc = new Document();
        doc.setName(name);
        File dir = new File(app.getFilesDir(), "docs");
        dir.mkdirs();
        File page = photo(new File(dir, name + ".jpg"), 200, 260);
        // System.nanoTime() gives each frame its own id, and the same page file is passed for all
        // three paths.
        doc.captured(new Frame(System.nanoTime(), doc.getId(), 0, 0, page.getPath(), page.getPath(), page.getPath()));
        return doc;
    }

    private static void rename(String name) {
        // Sets the name in the dialog's edit_text, then confirms it.
        MaterialDialog named = dialog();
        ((EditText) named.getCustomView().findViewById(R.id.edit_text)).setText(name);
        named.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    private static void confirm() {
        // Idles first so the delete alert has been shown before its positive button is taken.
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static Object stored(String path) {
        // Reads the value at a database path through TestUser.
        return TestUser.value(path);
    }
}
