/*
 * Hosts one reorderable list page whose type, "capture" by default or "display", comes from its
 * arguments. It builds OverallExPhotoAdapter from PrefManager settings: right-hand drive,
 * high-point photos when overallExPhotosType equals "high" ignoring case, and spin membership. The
 * rows are the OverallExSettingActivity items sorted by the order field for that type. An
 * ItemTouchHelper drives the drags. As the adapter's listener, the page copies order changes onto
 * the activity's items and won't let the last active item be disabled without spin membership.
 */
package com.selvefen.glo3d.automotive.settings.overallex

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.selvefen.glo3d.R
import com.selvefen.glo3d.automotive.pack.OEPack
import com.selvefen.glo3d.dialog.DialogHelper
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.view.recycle.OnStartDragListener
import com.selvefen.glo3d.view.recycle.SimpleItemTouchHelperCallback

class OverallExPhotoFrag : Fragment() ,
    OverallExPhotoAdapter.AttachmentSettingChange{
    private var mAdapter: OverallExPhotoAdapter? = null
    private lateinit var prefMgr: PrefManager
    private lateinit var vRoot: View
    /**
     * Kept in the arguments, so a page rebuilt by the system keeps its type.
     */
    private val type: String get() = arguments?.getString("type") ?: "capture"

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // prefMgr must be set here before the adapter reads its settings below.
        prefMgr = PrefManager(activity)
        vRoot = inflater.inflate(R.layout.fragment_recycler_view, container, false)

        val recycler: RecyclerView = vRoot.findViewById(R.id.recycler)
        recycler.layoutManager =
            LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        recycler.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))

        mAdapter = OverallExPhotoAdapter(
            (activity as AppCompatActivity),
            prefMgr.userSettings.isRightHandDrive,
            "high".equals(prefMgr.userSettings.overallExPhotosType,true),
            type,
            prefMgr.membership.spinCapture,
            this
        )
        recycler.adapter = mAdapter
        // getItems casts the host, so this page only works inside OverallExSettingActivity.
        mAdapter?.addItems(getItems())

        // The callback forwards drag moves to the adapter's onItemMove.
        val callback = SimpleItemTouchHelperCallback(mAdapter)
        val touchHelper = ItemTouchHelper(callback)
        touchHelper.attachToRecyclerView(recycler)

        // Set after the helper exists, because the handle's touch listener calls startDrag on it.
        mAdapter?.mDragStartListener = object :
            OnStartDragListener {
            override fun onStartDrag(viewHolder: RecyclerView.ViewHolder?) {
                touchHelper.startDrag(viewHolder!!)
            }
        }
        return vRoot
    }



    override fun onOrderChange(packs: ArrayList<OEPack>) {
        packs.forEach { pack ->
            val index = getItems().indexOfFirst { it.id == pack.id }
            if (index > -1) {
                getItems()[index].order = pack.order
                getItems()[index].displayOrder = pack.displayOrder
                mAdapter?.notifyItemChanged(index)
            }
        }
    }

    override fun onActiveChange(pack: OEPack, isDisable: Boolean) {
        getItems().firstOrNull { it.id == pack.id }?.isDisable = isDisable
        // The check applies only without spin membership: if the change left no item enabled, an
        // alert is shown, the pack is enabled again and its row is rebound.
        if (!prefMgr.membership.spinCapture && getItems().none { !it.isDisable }) {
            DialogHelper.showAlertDialog(
                requireActivity(),
                "Error",
                "You must have at least one item active!",
                "Got It!"
            )
            // first throws if no item has this id.
            val p = getItems().first { it.id == pack.id }
            p.isDisable = false
            mAdapter?.update(p)
            return
        }
    }

    private fun getItems(): List<OEPack> {
        // Returns a sorted copy; the activity's list order itself is unchanged.
        var items =
            (requireActivity() as OverallExSettingActivity).getItems().sortedBy {
                if("display" == type){
                    it.displayOrder
                }
                else{
                    it.order
                }
            }
        return items
    }

    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        // When the page becomes visible, all rows are rebound so edits made elsewhere to the
        // shared packs show.
        if (menuVisible) {
            mAdapter?.notifyDataSetChanged()
        }
    }

    companion object {
        /**
         * Stores the type in the arguments, where the type getter reads it.
         */
        fun newInstance(type:String): OverallExPhotoFrag {

            val frag = OverallExPhotoFrag()
            frag.arguments = Bundle().apply { putString("type", type) }
            return frag
        }
    }
}
