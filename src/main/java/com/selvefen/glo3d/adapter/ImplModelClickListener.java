/*
 * Implements every ModelAdapter.OnModelClickListener callback with an empty body, so a subclass
 * can override just the callbacks it needs and ignore the rest.
 */
package com.selvefen.glo3d.adapter;

import com.selvefen.glo3d.datapack.ModelPack;

public class ImplModelClickListener implements ModelAdapter.OnModelClickListener {
    @Override
    public void onModelClick(ModelPack modelPack) {

    }

    @Override
    public void onModelLongClick(ModelPack modelPack) {

    }

    @Override
    public void onModelMoreClick(ModelPack modelPack) {

    }

    @Override
    public void onModelSelectedChange(ModelPack modelPack, boolean isSelected) {

    }

    @Override
    public void onChangePrivacyClick(ModelPack modelPack) {

    }


}
