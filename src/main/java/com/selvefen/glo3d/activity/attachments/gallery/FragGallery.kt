/*
 * Shows one category's gallery cards in a two-column staggered grid inside GalleryActivity's
 * pager. The fragment takes the loaded model and the filtered item list from its host activity,
 * hands them to a GalleryAdapter, and acts as that adapter's click listener, so a tap on a card
 * opens the item's content over the model. The host creates the pager, and so these fragments,
 * only after both of its database reads finish, which means the model is already filled when
 * onCreateView runs.
 */
package com.selvefen.glo3d.activity.attachments.gallery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.selvefen.glo3d.R
import com.selvefen.glo3d.datapack.HotspotPack
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.view.hotspot.HotspotContentManager

class FragGallery : Fragment(), GalleryAdapter.GalleryItemListener {
    /**
     * Kept in the arguments, so a page rebuilt by the system keeps its category.
     */
    private val category: String get() = arguments?.getString("category") ?: "All"

    private lateinit var vRoot: View
    private lateinit var mModelPack: ModelPack
    private lateinit var mSaveMgr: SaveManager
    private var mAdapter: GalleryAdapter? = null

    companion object {
        fun newInstance(category: String): FragGallery {
            val gallery = FragGallery()
            gallery.arguments = Bundle().apply { putString("category", category) }
            return gallery
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?): View? {

        mSaveMgr = SaveManager(activity)
        // The cast throws ClassCastException if the fragment is hosted by any activity other than
        // GalleryActivity.
        mModelPack = (activity as GalleryActivity).model

        // view
        vRoot = inflater.inflate(R.layout.fragment_recycler_view, container, false)

        vRoot.findViewById<RecyclerView>(R.id.recycler).run {
            layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
            mAdapter = GalleryAdapter(activity as AppCompatActivity, mModelPack, this@FragGallery)
            adapter = mAdapter
        }

        // The list is filled once here, and updateItems repeats the same query. Because addItems
        // replaces the list rather than appending to it, calling it again cannot duplicate cards.
        mAdapter?.addItems((activity as GalleryActivity).getItems(category))

        return vRoot
    }

    fun updateItems() {
        mAdapter?.addItems((activity as GalleryActivity).getItems(category))
    }

    override fun onItemClick(pack: HotspotPack) {
        HotspotContentManager(
            requireContext(),
            mModelPack,
            pack)
            .showContent(true)
    }

    override fun onItemMoreClick(pack: HotspotPack) {
    }


}
