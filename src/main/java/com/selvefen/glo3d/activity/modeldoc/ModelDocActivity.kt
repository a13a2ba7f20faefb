/*
 * Lists the documents attached to a model and lets the user open, rename, delete or add them. The
 * model arrives as JSON in the launching intent, and onCreate rebuilds it before the toolbar and
 * list are set up. A new document is named here, then edited in RenleDorActivity, and comes back
 * through onActivityResult. uploadDoc then turns it into a PDF, checks the total size, uploads it,
 * and only after that records it in the database and the list. A single waiting dialog in
 * mWaitingDlg is shared by downloads and uploads.
 */
package com.selvefen.glo3d.activity.modeldoc

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import com.afollestad.materialdialogs.MaterialDialog
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.datapack.DocumentPack
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.dialog.ListDialog
import com.selvefen.glo3d.ext.hideKeyboard
import com.selvefen.glo3d.firebase.StorageRef
import com.selvefen.glo3d.firebase.db.DbInteractor
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.utils.Utility
import com.selvefen.glo3d.view.recycle.RecyclerViewEmpSupport
import com.renledor.activity.RenleDorActivity
import com.renledor.data.Document
import com.renledor.utils.ExportPdf
import com.renledor.utils.Utils

class ModelDocActivity : ScreenOnActivity(), ModelDocAdapter.ModelDocItemListener {

    companion object {
        private const val REQUEST_NEW_DOC = 101

        /**
         * The model is passed as a JSON string under the "model" key, which onCreate reads back
         * with the same key.
         */
        fun start(context: AppCompatActivity, modelPack: ModelPack) {
            val intent = Intent(context, ModelDocActivity::class.java)
            intent.putExtra("model", JsonUtil.toJson(modelPack))

            context.startActivity(intent)
        }
    }


    private lateinit var mSaveMgr: SaveManager
    private lateinit var mPrefMgr: PrefManager

    private lateinit var mModel: ModelPack

    private lateinit var mRecycler: RecyclerViewEmpSupport

    private lateinit var adapter: ModelDocAdapter


    private var mWaitingDlg: MaterialDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recycler_view)

        // This must run before initUI, which reads isMine and the documents of mModel.
        mModel = JsonUtil.getPack(intent.getStringExtra("model"), ModelPack::class.java)


        mSaveMgr = SaveManager(this)
        mPrefMgr = PrefManager(this)

        setupToolbar()
        initUI()
    }

    private fun setupToolbar() {

        // The `!!` throws if the activity theme provides no action bar.
        supportActionBar!!.run {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp);
        }

        title = "Documents"
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }

        return false
    }


    private fun initUI() {
        findViewById<View>(R.id.v_empty_list).visibility = View.INVISIBLE

        val fab = findViewById<View>(R.id.fab)
        // Only the owner gets the add button, so only owners can start a new document from this
        // screen.
        fab.visibility = if (mModel.isMine) View.VISIBLE else View.GONE
        fab.setOnClickListener {
            // The limit is counted from the items in the adapter. With 16 documents listed, the
            // alert shows and no name dialog opens.
            if (adapter.itemCount >= 16) {
                DialogHelper.showAlertDialog(this, null,
                        "You reached the limit of 16 documents.",
                        "Got It")
                return@setOnClickListener
            }

            val doc = Document()
            // The default name is built from the current count, so with 3 documents listed the
            // suggestion is "Document-4".
            doc.name = "Document-" + (adapter.itemCount + 1)
            DialogHelper.showDocumentNameDialog(this, doc) { dialog, which ->
                hideKeyboard(fab)

                // The finished document comes back through onActivityResult under REQUEST_NEW_DOC.
                RenleDorActivity.start(this, null, doc, REQUEST_NEW_DOC)
            }
        }

        mRecycler = findViewById(R.id.recycler)
        val layout = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)

        val isMine = mModel.isMine
        // The adapter is built before addItems runs, and isMine is passed to it.
        adapter = ModelDocAdapter(this, this, isMine)

        mRecycler.layoutManager = layout
        mRecycler.itemAnimator = DefaultItemAnimator()
        mRecycler.adapter = adapter

        adapter.addItems(mModel.documents.values.toList())
    }


    override fun onPackSelected(pack: DocumentPack) {
        val dialog = ListDialog(this, "View & Share Document", "Edit Name", "Delete Document")
        // id is the index of the chosen option: 0 views or shares, 1 renames, 2 deletes.
        dialog.setListener { _, _, id, _ ->
            when (id) {
                0 -> {
                    downloadDoc(pack)
                }
                1 -> {
                    // A throwaway Document only carries the current name into the name dialog,
                    // which writes the edited name back into doc.name.
                    val doc = Document()
                    doc.name = pack.textContent
                    DialogHelper.showDocumentNameDialog(this, doc) { innerDialog, which ->
                        hideKeyboard(this)

                        // The pack is changed in place, so the database update and the list
                        // refresh both see the new title.
                        pack.textContent = doc.name
                        DbInteractor.getInstance().editModelDocTitle(mModel, pack)

                        adapter.updateItem(pack)
                    }
                }
                2 -> {
                    onDocDeleteRequest(pack)
                }
            }
        }
        dialog.show(pack.textContent.toString())
    }

    private fun onDocDeleteRequest(docItem: DocumentPack) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Confirm Delete")
        builder.setMessage("Are you sure you want to delete ${docItem.textContent}?")
        builder.setNegativeButton("Cancel", null)
        builder.setPositiveButton("Delete") { dialog, which ->
            mSaveMgr.getFileFromInt(docItem.filename).delete()
            DbInteractor.getInstance().removeModelDoc(mModel, docItem)
            adapter.removeItem(docItem)
        }
        builder.create().show()
    }


    private fun downloadDoc(docItem: DocumentPack) {
        // A document already on disk opens directly, and only a missing file triggers a download
        // into that same path.
        val file = mSaveMgr.getFileFromInt(docItem.filename)
        if (!file.exists()) {
            // An existing waiting dialog is reused if one is already showing. Otherwise a new one
            // is created and stored in mWaitingDlg.
            if (!(mWaitingDlg?.isShowing ?: false)) {
                mWaitingDlg = DialogHelper.showWaitingDialog(this, "Please wait", "Downloading...")
            }
            mWaitingDlg?.setContent("Downloading...")

            StorageRef.getInstance()
                    .getModelFileStorage(mModel.ownerId, mModel.id, docItem.filename)
                    .getFile(file).addOnCompleteListener {
                        mWaitingDlg?.dismiss()
                        if (it.isSuccessful) {
                            Utility.openFullPathPdf(this@ModelDocActivity, file.absolutePath)
                        } else {
                            // The file left by the failed download is removed, so the exists()
                            // check does not later open a broken copy.
                            file.delete()
                            Toast.makeText(this@ModelDocActivity, "Failed to download Document!", Toast.LENGTH_LONG).show()
                        }
                    }
        } else {
            Utility.openFullPathPdf(this@ModelDocActivity, file.absolutePath)
        }
    }


    private fun uploadDoc(doc: Document) {
        if (!(mWaitingDlg?.isShowing ?: false)) {
            // The dialog starts with the download text, which the next line replaces with
            // "Saving...".
            mWaitingDlg = DialogHelper.showWaitingDialog(this, "Please wait", "Downloading...")
        }
        mWaitingDlg?.setContent("Saving...")

        // The timestamp name is used for both the local file and the storage path.
        val filename = "${System.currentTimeMillis()}.pdf"

        // The PDF is built from the frames, and the frame files are deleted right afterwards,
        // before the size check and the upload.
        val pdfDocument = ExportPdf.exportPdf(doc.frames)
        Utils.deleteFiles(doc.frames)

        val docItem = DocumentPack()
        // The database id is reserved before the upload starts.
        docItem.id = DbInteractor.getInstance().getNewDocumentId(mModel.ownerId, mModel.id)
        docItem.filename = filename
        // savePdf writes the file and returns its size, which counts toward the total checked
        // below.
        docItem.size = mSaveMgr.savePdf(pdfDocument, filename)
        docItem.contentType = "pdf"
        docItem.textContent = doc.name

        val file = mSaveMgr.getFileFromInt(filename)

        // Sizes are in KB; the limit is 100 MB
        val totalFileSize = docItem.size + adapter.data.map { it.size }.sum()
        // The limit is 100 × 1024 = 102400 KB. For example, 90000 KB already listed plus a new
        // 15000 KB gives 105000 KB, which is over the limit, so the new PDF is deleted and nothing
        // is uploaded.
        val errorSize = 100L * 1024L
        val errorMsg = "Your documents file size is ${totalFileSize / 1024}MB.\n" +
                "Your documents is limited to ${errorSize / 1024}MB!"
        if (totalFileSize > errorSize) {
            mWaitingDlg?.dismiss()
            file.delete()

            DialogHelper.showAlertDialog(this, "Error", errorMsg, "Got It")
            return
        }


        // The database record and the list row are added only after the storage upload succeeds,
        // so a failed upload leaves no entry.
        StorageRef.getInstance()
                .getModelFileStorage(mModel.ownerId, mModel.id, filename)
                .putFile(Uri.fromFile(file)).addOnCompleteListener { task ->
                    mWaitingDlg?.dismiss()

                    if (task.isSuccessful) {
                        DbInteractor.getInstance().addModelDoc(mModel, docItem)

                        adapter.addItem(docItem)
                    } else {
                        Toast.makeText(this, "Failed to save Document!", Toast.LENGTH_LONG).show()
                    }
                }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results from other requests, cancelled results and results with no data are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_NEW_DOC) {
            if (data != null) {
                // The edited document is read back as JSON from the "doc" extra.
                val doc = JsonUtil.getPack(data.getStringExtra("doc"), Document::class.java)

                uploadDoc(doc)
            }
        }
    }

}
