/*
 * Lists a document's pages in a two-column grid, where they can be reordered by drag, deleted
 * after confirmation or opened for editing. The document travels as JSON under "doc" in the
 * launching intent, the saved instance state and the result returned on back. Each drag step calls
 * the adapter's swap as the item passes over others, and only when the finger lifts does the touch
 * listener ask the adapter to renumber indexes. Edits come back through onActivityResult and go to
 * the adapter. Deletes update both mDoc.frames and the adapter's own list.
 */
package com.renledor.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.MotionEvent

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.selvefen.glo3d.R
import com.selvefen.glo3d.utils.JsonUtil
import com.renledor.adapter.DocFramesAdapter
import com.renledor.data.Document
import com.renledor.data.Frame

import java.io.File

class FramesDocActivity : BaseDocActivity(),
        DocFramesAdapter.DocFrameListener {

    companion object {
        /**
         * The only request code this screen handles in onActivityResult.
         */
        private const val REQUEST_EDIT_FRAME = 101

        fun start(context: AppCompatActivity, doc: Document, requestCode: Int) {
            val intent = Intent(context, FramesDocActivity::class.java)
            intent.putExtra("doc", JsonUtil.toJson(doc))
            context.startActivityForResult(intent, requestCode)
        }
    }

    private lateinit var mDoc: Document
    private lateinit var framesAdapter: DocFramesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_frames_doc)

        // Saved state is read before the intent, so deletes and reorders made before recreation
        // survive.
        mDoc = JsonUtil.getPack(savedInstanceState?.getString("doc") ?: intent.getStringExtra("doc"), Document::class.java)
        setupToolbar()

        val recycler = findViewById<RecyclerView>(R.id.recycler)
        // sortedBy returns a new list of the same frames, so the adapter's order can differ from
        // mDoc.frames; the index fields carry the page order.
        framesAdapter = DocFramesAdapter(this, mDoc.frames.sortedBy { it.index }.toMutableList(), this)
        val callback = getItemTouchHelperCallback()
        val touchHelper = ItemTouchHelper(callback)
        recycler.layoutManager = GridLayoutManager(this, 2)
        recycler.adapter = framesAdapter
        recycler.setHasFixedSize(true)
        // Returns false so the RecyclerView and ItemTouchHelper still receive every event; the
        // listener only watches for the finger lifting.
        recycler.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                // When the adapter reports a swap, indexes are renumbered once on release and the
                // flag is cleared, so later taps skip the renumbering.
                if (framesAdapter.isSwapped) {
                    framesAdapter.isSwapped = false
                    framesAdapter.updateIndex()
                }
            }
            return@setOnTouchListener false
        }
        touchHelper.attachToRecyclerView(recycler)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("doc", JsonUtil.toJson(mDoc))
    }

    private fun setupToolbar() {
        // The !! throws if the theme provides no action bar.
        with(supportActionBar!!) {
            setHomeButtonEnabled(true)
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)
        }
        title = mDoc.name
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return false
    }

    /**
     * Always reports RESULT_OK with the current document, and the home button routes here too, so
     * reorders and deletes reach the caller through this result.
     */
    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("doc", JsonUtil.toJson(mDoc))
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    private fun getItemTouchHelperCallback(): ItemTouchHelper.Callback {
        val callback = object : ItemTouchHelper.Callback() {
            override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
                // Positions are read before the swap, and returning true tells ItemTouchHelper the
                // move took place so the drag continues from the new slot.
                val fromPos = viewHolder.adapterPosition
                val toPos = target.adapterPosition
                framesAdapter.swap(fromPos, toPos)
                return true
            }

            // getMovementFlags sets no swipe flags, so there is nothing to handle here.
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}

            override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int {
                val dragFlags = ItemTouchHelper.UP or ItemTouchHelper.DOWN or ItemTouchHelper.START or ItemTouchHelper.END
                // Dragging in all four directions lets a page move across the two-column grid as
                // well as up and down.
                return ItemTouchHelper.Callback.makeFlag(ItemTouchHelper.ACTION_STATE_DRAG, dragFlags)
            }
        }
        return callback
    }

    override fun onFrameDeleteRequest(frame: Frame) {
        val builder = AlertDialog.Builder(this)
        with(builder) {
            setTitle("Confirm Delete")
            setMessage("Are you sure you want to delete this page?")
            setNegativeButton("Cancel", null)
            setPositiveButton("Delete") {
                _, _ ->
                mDoc.frames.remove(frame)
                framesAdapter.frames.remove(frame)
                File(frame.uri).delete()
                File(frame.croppedUri).delete()
                File(frame.editedUri).delete()
                framesAdapter.updateIndex()
            }
        }
        builder.create().show()
    }

    override fun onFrameSelected(frame: Frame) {
        // The result comes back in onActivityResult under REQUEST_EDIT_FRAME.
        EditDocFrameActivity.start(this, frame, REQUEST_EDIT_FRAME)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data:Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled edits and a null intent are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_EDIT_FRAME) {
            if (data != null) {
                // A new Frame object is deserialized from the JSON and handed to the adapter, and
                // mDoc.frames is not modified here.
                val frame = JsonUtil.getPack(data.getStringExtra("frame"), Frame::class.java)
                framesAdapter.updateFrameImageImage(frame)
            }
        }
    }
}
