/*
 * Shows the documents of an automotive pack in a list and lets the user add, rename, add pages to,
 * edit the pages of, or delete them. The pack and its documents arrive as two JSON extras built by
 * start, and onCreate parses both. Changes come from dialogs here or from RenleDorActivity and
 * FramesDocActivity through onActivityResult, and each one is written through saveDocs into
 * PrefManager. Leaving copies mDocs into the pack, and then WorkFlowUtils either cancels the
 * ScanDocument step (back) or moves on to the next step (done).
 */
package com.renledor.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selvefen.glo3d.R
import com.selvefen.glo3d.automotive.pack.AutomotivePack
import com.selvefen.glo3d.automotive.workflow.WorkFlowState
import com.selvefen.glo3d.automotive.workflow.WorkFlowUtils
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.dialog.ListDialog
import com.selvefen.glo3d.ext.hideKeyboard
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager
import com.google.gson.reflect.TypeToken
import com.renledor.DocConst
import com.renledor.adapter.DocAdapter
import com.renledor.data.Document
import com.renledor.utils.Utils
import org.opencv.android.BaseLoaderCallback
import org.opencv.android.LoaderCallbackInterface
import org.opencv.android.OpenCVLoader

class MainDocActivity : BaseDocActivity(), DocAdapter.DocListener {

    /**
     * Declared read-only, but documents are added and removed through ArrayList casts, and the
     * adapter is built on this same reference in onCreate.
     */
    private var mDocs: List<Document> = ArrayList()

    private lateinit var docAdapter: DocAdapter

    private lateinit var mAutomotivePack: AutomotivePack

    // OpenCV
    private val mLoaderCallback: BaseLoaderCallback = object : BaseLoaderCallback(this) {
        // A successful load is only logged, and any other status is handled by the base callback.
        override fun onManagerConnected(status: Int) {
            when (status) {
                LoaderCallbackInterface.SUCCESS -> Log.i("OpenCV", "OpenCV loaded successfully")
                else -> super.onManagerConnected(status)
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_doc)

        // The pack and the document list are parsed from separate extras, so mDocs is a separate
        // list from mAutomotivePack.documents until saveDocs, back or done copies it over.
        mAutomotivePack = JsonUtil.getPack(intent.getStringExtra("automotive"), AutomotivePack::class.java)

        val docsJson = intent.getStringExtra("docs")
        val listType = object : TypeToken<ArrayList<Document>>() {}.type
        mDocs = JsonUtil.getPacks(docsJson, listType)

        docAdapter = DocAdapter(this, mDocs as ArrayList<Document>, this)
        val layoutManager = LinearLayoutManager(this)
        val recyclerView = findViewById<RecyclerView>(R.id.recycler)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = docAdapter

        setupToolbar()

        val activity = this
        findViewById<View>(R.id.fab_add).setOnClickListener {
            // Once the count is at DocConst.MAX_DOCS or above, adding is refused with an alert and
            // no screen is opened.
            if (mDocs.size >= DocConst.MAX_DOCS) {
                DialogHelper.showAlertDialog(activity, null, "You reached the limit of 16 documents.", "Got It")
                return@setOnClickListener
            }

            val document = Document()
            // The default name counts from the current size, so three existing documents give
            // Document-4. The document only joins mDocs when RenleDorActivity returns it with
            // RESULT_OK.
            document.name = "Document-" + (mDocs.size + 1)
            DialogHelper.showDocumentNameDialog(activity, document) { _, _ ->
                hideKeyboard(activity)
                RenleDorActivity.start(activity, mAutomotivePack, document, REQUEST_NEW_DOC)
            }
        }

        findViewById<View>(R.id.btn_back).setOnClickListener { back() }
        findViewById<View>(R.id.btn_done).setOnClickListener { done() }
    }


    private fun setupToolbar() {
        supportActionBar!!.setHomeButtonEnabled(true)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)
        title = "Scan Documents"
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


    public override fun onResume() {
        super.onResume()
        // initDebug tries the OpenCV libraries bundled with the app, and initAsync is the
        // fallback. When the bundled load succeeds, the callback is called directly with SUCCESS,
        // so both paths end in the same handler.
        if (!OpenCVLoader.initDebug()) {
            OpenCVLoader.initAsync(OpenCVLoader.OPENCV_VERSION_3_0_0, this, mLoaderCallback)
        } else {
            mLoaderCallback.onManagerConnected(LoaderCallbackInterface.SUCCESS)
        }
    }

    /**
     * System back and the toolbar home button both route to back(), which cancels the workflow
     * step instead of only finishing.
     */
    override fun onBackPressed() {
        back()
    }


    override fun onDocEditRequest(doc: Document) {
        val listDialog = ListDialog(this, "Add Page", "Edit Pages", "Edit Name")

        val activity = this
        // The choice is dispatched on the item's text, so these strings must match the ones given
        // to ListDialog.
        listDialog.setListener { _, _, _, text: String? ->
            when (text) {
                "Add Page" -> RenleDorActivity.start(activity, mAutomotivePack, doc, REQUEST_EDIT_DOC)
                "Edit Pages" -> FramesDocActivity.start(activity, doc, REQUEST_EDIT_DOC)
                "Edit Name" -> DialogHelper.showDocumentNameDialog(activity, doc) { _, _ ->
                    docAdapter.update(doc)
                    saveDocs(activity, mAutomotivePack, mDocs)
                }
            }
        }

        listDialog.show("Edit " + doc.name)
    }

    override fun onDocDeleteRequest(doc: Document) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Confirm Delete")
        builder.setMessage("Are you sure you want to delete " + doc.name + "?")
        builder.setNegativeButton("Cancel", null)
        val activity = this
        // The page files are deleted before the list entry. The index from indexOf is used both to
        // remove the document and to notify the adapter, and then the shortened list is saved.
        builder.setPositiveButton("Delete") { dialog, which ->
            Utils.deleteFiles(doc.frames)
            val index = mDocs.indexOf(doc)
            (mDocs as ArrayList<Document>).removeAt(index)
            docAdapter.notifyItemRemoved(index)
            saveDocs(activity, mAutomotivePack, mDocs)
        }
        builder.create().show()
    }


    override fun onDocSelected(doc: Document) {
        FramesDocActivity.start(this, doc, REQUEST_EDIT_DOC)
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            // Any result other than RESULT_OK is ignored, so a cancelled capture or edit leaves
            // the list and the stored pack as they were.
            resultCode != Activity.RESULT_OK -> {
            }
            requestCode == REQUEST_NEW_DOC -> {
                if (data != null) {
                    val doc = JsonUtil.getPack(data.getStringExtra("doc"), Document::class.java)
                    (mDocs as ArrayList<Document>).add(doc)

                    // The new document is appended, so its adapter position is the last index.
                    docAdapter.notifyItemInserted(docAdapter.itemCount - 1)
                    saveDocs(this, mAutomotivePack, mDocs)
                }
            }
            requestCode == REQUEST_EDIT_DOC -> {
                if (data != null) {
                    val doc = JsonUtil.getPack(data.getStringExtra("doc"), Document::class.java)

                    // update the document
                    docAdapter.update(doc)
                    saveDocs(this, mAutomotivePack, mDocs)
                }
            }
        }
    }

    /**
     * The pack gets the current documents before cancelStep is called, so work done on this screen
     * is kept in the pack even when the step is cancelled.
     */
    private fun back() {
        mAutomotivePack.documents.clear()
        mAutomotivePack.documents.addAll(mDocs)

        val automotiveUtils = WorkFlowUtils(this, mAutomotivePack.verticalType)
        automotiveUtils.cancelStep(mAutomotivePack, WorkFlowState.ScanDocument)

        finish()
    }

    /**
     * Same copy as back(), but the workflow advances past ScanDocument instead of cancelling it.
     */
    private fun done() {
        mAutomotivePack.documents.clear()
        mAutomotivePack.documents.addAll(mDocs)

        val automotiveUtils = WorkFlowUtils(this, mAutomotivePack.verticalType)
        automotiveUtils.startNextStep(mAutomotivePack, WorkFlowState.ScanDocument)

        finish()
    }


    companion object {
        /**
         * These codes tell the new-document flow from the edit flow in onActivityResult.
         * REQUEST_EDIT_DOC is shared by RenleDorActivity and FramesDocActivity, because both
         * return an edited "doc" extra.
         */
        private const val REQUEST_NEW_DOC = 101
        private const val REQUEST_EDIT_DOC = 102


        /**
         * The documents are sent as their own "docs" extra, beside the whole pack.
         */
        fun start(context: AppCompatActivity, automotive: AutomotivePack) {
            val intent = Intent(context, MainDocActivity::class.java)
            intent.putExtra("docs", JsonUtil.toJson(automotive.documents))
            intent.putExtra("automotive", JsonUtil.toJson(automotive))

            context.startActivity(intent)
        }

        /**
         * The passed pack's document list is replaced wholesale by docs, so the caller's pack
         * object changes, and then setAutoStep stores it.
         */
        fun saveDocs(context: AppCompatActivity, automotive: AutomotivePack, docs: List<Document>) {
            val prefManager = PrefManager(context)

            automotive.documents.clear()
            automotive.documents.addAll(docs)
            prefManager.setAutoStep(automotive)
        }

        /**
         * Upsert of one document: indexOf relies on Document equality. A match is overwritten in
         * place, and a result of -1 appends the document at the end before the pack is stored.
         */
        fun saveDocs(context: AppCompatActivity, automotive: AutomotivePack, doc: Document) {
            val prefManager = PrefManager(context)

            val index = automotive.documents.indexOf(doc)
            if (index > -1) {
                automotive.documents[index] = doc
            } else {
                automotive.documents.add(doc)
            }
            prefManager.setAutoStep(automotive)
        }
    }
}
