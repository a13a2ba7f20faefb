/*
 * Shows the default descriptions stored for one vertical and returns the one the user picks to the
 * screen that started it. onCreate reads the vertical extra, starts a one-time database read under
 * that vertical's settings, then builds the list with initUI. The read's callback later fills the
 * adapter that initUI created. Tapping a row reaches onPackSelected through the adapter's
 * listener, which sets RESULT_OK with the pack's content and closes the screen.
 */
package com.selvefen.glo3d.automotive.settings.desc

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.datapack.DescriptionPack
import com.selvefen.glo3d.firebase.db.DbVerticals
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.view.recycle.RecyclerViewEmpSupport
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

class DefaultDescActivity : ScreenOnActivity(), DefaultDescAdapter.DefaultDescListener {
    private lateinit var mPrefMgr: PrefManager

    private var btn_save: TextView? = null
    private var verticalType: String = ""
    private lateinit var adapter: DefaultDescAdapter

    companion object {
        /**
         * Starts the screen for a result, so the caller gets the picked text back in
         * onActivityResult under requestCode. onCreate reads the vertical from the "vertical"
         * extra.
         */
        fun start(context: AppCompatActivity, vertical: String, requestCode: Int = 0) {
            val starter = Intent(context, DefaultDescActivity::class.java)
            starter.putExtra("vertical", vertical)
            context.startActivityForResult(starter, requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_automotive_default_desc)
        mPrefMgr = PrefManager(this)

        // A missing extra becomes an empty string, so the database path is still built instead of
        // failing on null.
        verticalType = intent.getStringExtra("vertical") ?: ""
        setupToolbar()

        // Reads the defaultDescriptions node under this vertical's settings once. The listener is
        // not kept, so later changes in the database do not refresh the list.
        DbVerticals(verticalType)
                .getVerticalSettings()
                .child("defaultDescriptions")
                .addListenerForSingleValueEvent(mDescriptionsListener)
        initUI()
    }

    private fun setupToolbar() {
        // The non-null assertion requires the theme to supply an action bar; without one this line
        // throws.
        val ab = this.supportActionBar!!
        ab.setHomeButtonEnabled(true)
        ab.setDisplayHomeAsUpEnabled(true)
        ab.setHomeAsUpIndicator(R.drawable.ic_arrow_left_white_24dp)

        this.title = "Default Descriptions"
    }

    /**
     * Only the home arrow is handled, and it acts like Back. Every other item returns false, so
     * default handling applies.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> {
                // unknown menu item
            }
        }
        return false
    }

    private val mDescriptionsListener = object : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {

            // Each child node becomes one DescriptionPack, in the snapshot's child order. A node
            // that does not exist has no children, which gives an empty list.
            val items = mutableListOf<DescriptionPack>()
            for (child in dataSnapshot.children) {
                val item = DescriptionPack()
                item.fillFromDataSnapshot(child)
                items.add(item)
            }
            // Replaces the adapter's whole contents, so a second callback would not add duplicate
            // rows.
            adapter.addItems(items)

            // initUI makes the empty-state view visible. It is hidden only when items arrived;
            // otherwise it stays on screen with these texts.
            if (items.isNotEmpty()) {
                findViewById<View>(R.id.v_empty_list).visibility = View.GONE;
            } else {
                findViewById<TextView>(R.id.tv_empty_title).text = "Default Descriptions"
                findViewById<TextView>(R.id.tv_empty_des).text = "Nothing to show"
            }
        }

        // A failed or denied read closes the screen without setting a result, so the caller
        // receives RESULT_CANCELED.
        override fun onCancelled(databaseError: DatabaseError) {
            this@DefaultDescActivity.finish()
        }
    }

    private fun initUI() {
        // The empty-state view stays visible until the read's callback decides whether to hide it.
        findViewById<View>(R.id.v_empty_list).visibility = View.VISIBLE;
        val rv = findViewById<RecyclerViewEmpSupport>(R.id.recycler)
        val layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        adapter = DefaultDescAdapter(this, this)
        rv.setLayoutManager(layoutManager)
        rv.setItemAnimator(DefaultItemAnimator())
        rv.setAdapter(adapter)
    }

    override fun onPackSelected(pack: DescriptionPack) {
        val data = Intent()
        // Only the pack's content is returned, not its title.
        data.putExtra("default_desc", pack.content)
        setResult(RESULT_OK, data)
        finish()
    }
}
