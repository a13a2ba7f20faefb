/*
 * Shows the features of one category as a vertical, divided list and passes each toggle on to the
 * hosting activity. newInstance stores the pack both on the instance and as JSON in the arguments.
 * onCreateView uses the field when it is set and otherwise parses the arguments, then fills the
 * adapter. Toggles come back through onFeatureUpdate.
 */
package com.selvefen.glo3d.automotive.settings.feature

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selvefen.glo3d.R
import com.selvefen.glo3d.automotive.pack.FeatureCategoryPack
import com.selvefen.glo3d.automotive.pack.FeaturePack
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager

class FragFeatureSetting : Fragment(), FeatureSettingAdapter.FeatureItemListener {

    private var vRoot: View? = null

    private var mFeatureReportAdapter: FeatureSettingAdapter? = null
    private var featureCategoryPack: FeatureCategoryPack? = null
    private var prefMgr: PrefManager? = null

    companion object {
        fun newInstance(featureCategoryPack: FeatureCategoryPack): FragFeatureSetting {
            return FragFeatureSetting().apply {
                featureCategoryPack?.let { this.featureCategoryPack = it }
                // A copy kept for a page rebuilt by the system, which gets only its arguments.
                arguments = Bundle().apply { putString("category", JsonUtil.toJson(featureCategoryPack)) }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        prefMgr = PrefManager(activity)
        vRoot = inflater.inflate(R.layout.fragment_recycler_view, container, false)
        val mRecyclerView = vRoot!!.findViewById<View>(R.id.recycler) as RecyclerView
        mRecyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        mRecyclerView.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))

        // The fragment passes itself as the listener, so row toggles arrive in onFeatureUpdate.
        // The cast requires the host to be an AppCompatActivity.
        mFeatureReportAdapter = FeatureSettingAdapter(activity as AppCompatActivity, this)
        mRecyclerView.adapter = mFeatureReportAdapter
        // The field is set only when this instance came from newInstance. A fragment rebuilt by
        // the system has it null and falls back to the JSON in the arguments.
        if (featureCategoryPack == null) {
            featureCategoryPack = JsonUtil.getPack(arguments?.getString("category"), FeatureCategoryPack::class.java)
        }
        // The category must carry a non-null feature list. The `!!` throws if it does not.
        mFeatureReportAdapter!!.addItems(featureCategoryPack?.featureList!!)


        return vRoot
    }

    /**
     * The cast ties this fragment to FeatureSettingActivity, and any other host throws
     * ClassCastException here.
     */
    override fun onFeatureUpdate(pack: FeaturePack, isChecked: Boolean) {
        (activity as FeatureSettingActivity).updateFeature(pack, isChecked)
    }

}
