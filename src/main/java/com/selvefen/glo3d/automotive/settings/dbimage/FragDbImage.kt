/*
 * Shows one category's images in a staggered grid and passes a tapped image up to the host screen.
 * The category comes from the field set by newInstance, or, when that field is null, from the JSON
 * "category" argument. The grid adapter receives the category's images and calls back
 * onBgImageSelected, which forwards the pack to DbImageActivity.onImageSelected, so the host must
 * be a DbImageActivity.
 */
package com.selvefen.glo3d.automotive.settings.dbimage

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.selvefen.glo3d.R
import com.selvefen.glo3d.datapack.DbImageCategoryPack
import com.selvefen.glo3d.datapack.DbImagePack
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager

class FragDbImage : Fragment(), DbImageAdapter.BgImageItemListener {
    private var mDbImageCategoryPack: DbImageCategoryPack? = null

    private lateinit var vRoot: View

    private lateinit var mDbImageAdapter: DbImageAdapter
    private lateinit var mSaveMgr: SaveManager

    companion object {

        /**
         * The pack lives in this field, with a copy in the arguments for a fragment rebuilt by
         * the system, which gets only its arguments.
         */
        fun newInstance(dbImageCategoryPack: DbImageCategoryPack): FragDbImage {
            val fragment = FragDbImage()
            fragment.mDbImageCategoryPack = dbImageCategoryPack

            val args = Bundle()
            args.putString("category", JsonUtil.toJson(dbImageCategoryPack))
            fragment.arguments = args

            return fragment
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mSaveMgr = SaveManager(activity)

        vRoot = inflater.inflate(R.layout.fragment_recycler_view, container, false)

        // The column count comes from resources, so it can differ by device configuration.
        val mColumnCount = resources.getInteger(R.integer.column_count)

        val glm = StaggeredGridLayoutManager(mColumnCount,
            StaggeredGridLayoutManager.VERTICAL)

        val recyclerView = vRoot.findViewById<RecyclerView>(R.id.recycler)
        recyclerView.layoutManager = glm

        // Read once each time the view is built, so a change to the setting shows only when the
        // view is next rebuilt.
        val defaultFixedAspectRatio =
            PrefManager(context).generalUserSettings.defaultFixedAspectRatio

        mDbImageAdapter = DbImageAdapter(activity as AppCompatActivity,
            defaultFixedAspectRatio,
            this)

        recyclerView.adapter = mDbImageAdapter

        // The field is null when the system rebuilt the fragment without newInstance, so the pack
        // is restored from the arguments.
        if (mDbImageCategoryPack == null) {
            mDbImageCategoryPack = JsonUtil.getPack(arguments?.getString("category"), DbImageCategoryPack::class.java)
        }
        val bgImages = mDbImageCategoryPack?.bgImages
        // Throws if neither source produced a pack with an image list.
        mDbImageAdapter.addItems(bgImages!!)

        return vRoot
    }

    override fun onBgImageSelected(pack: DbImagePack) {
        (activity as DbImageActivity).onImageSelected(pack)
    }
}
