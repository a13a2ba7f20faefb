/*
 * Shows one NewFeaturePack as a title, a description and an image slider of its content items.
 * newInstance stores the pack as JSON in the fragment arguments. The lazy property decodes it on
 * first use in onViewCreated, so the same path works for a fresh fragment and for one the system
 * recreates.
 */
package com.selvefen.glo3d.activity.newfeatures

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.selvefen.glo3d.R
import com.selvefen.glo3d.datapack.NewFeature
import com.selvefen.glo3d.utils.JsonUtil
import com.smarteist.autoimageslider.SliderView

class FragNewFeature : Fragment() {

    companion object {
        /**
         * The pack travels as JSON in the arguments, so a fragment rebuilt by the system reads it
         * back in onViewCreated.
         */
        fun newInstance(featureCategoryPack: NewFeature.NewFeaturePack): FragNewFeature {
            val f = FragNewFeature()
            f.arguments = Bundle().apply { putString("pack", JsonUtil.toJson(featureCategoryPack)) }
            return f
        }
    }

    /**
     * Decoded once, on first access. requireArguments throws if the fragment was created without
     * newInstance.
     */
    private val newFeaturePack: NewFeature.NewFeaturePack by lazy {
        JsonUtil.getPack(requireArguments().getString("pack"), NewFeature.NewFeaturePack::class.java)
    }
    /**
     * Set in onCreateView and read in onViewCreated; it holds the same view passed to
     * onViewCreated.
     */
    private lateinit var vRoot: View

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        vRoot = inflater.inflate(R.layout.fragment_new_feature, container, false)
        return vRoot
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = NewFeatureContentSliderAdapter(requireContext())
        val slider = vRoot.findViewById<SliderView>(R.id.image_slider)
        // The adapter is attached to the slider before its items are filled in; renewItems then
        // notifies the slider.
        slider.setSliderAdapter(adapter)
        adapter.renewItems(newFeaturePack.contents)

        vRoot.findViewById<TextView>(R.id.tv_title).text = newFeaturePack.title
        vRoot.findViewById<TextView>(R.id.tv_description).text = newFeaturePack.description
    }

}
