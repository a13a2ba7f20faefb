/*
 * Lets the user search a list of model packs and hand the chosen one back to the screen that
 * opened it. onCreate sets up the adapter, the list and the search box, then getAllModels reads
 * the models node once from Firebase. CreateModelsTask turns that snapshot into ModelPack objects
 * through TaskRunner, and the results are kept in mAllModels and shown. Each edit to the search
 * box runs FilterModelsTask over mAllModels and replaces the adapter contents with the matches.
 * The caller opens the screen with start and reads the chosen pack from the result intent with
 * getModel, under the same "model_pack" extra key that a row click writes.
 */
package com.selvefen.glo3d.automotive.modelsearch

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.automotive.undercarriage.glover.utils.UnderCrgDialog
import com.selvefen.glo3d.datapack.ModelPack
import com.selvefen.glo3d.firebase.db.DbRef
import com.selvefen.glo3d.utils.JsonUtil
import com.selvefen.glo3d.utils.PrefManager
import com.selvefen.glo3d.utils.SaveManager
import com.selvefen.glo3d.utils.concurrent.Callback
import com.selvefen.glo3d.utils.concurrent.TaskRunner
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import java.util.Locale
import java.util.concurrent.Callable

class ModelSearchActivity : ScreenOnActivity() {

    companion object {
        fun start(context: AppCompatActivity, requestCode: Int) {
            val intent = Intent(context, ModelSearchActivity::class.java)
            context.startActivityForResult(intent, requestCode)
        }

        /**
         * Returns null when the intent is null or has no "model_pack" extra. Otherwise it parses
         * the JSON string back into a ModelPack.
         */
        fun getModel(intent: Intent?): ModelPack? {
            intent?.getStringExtra("model_pack")?.let {
                return JsonUtil.getPack(it, ModelPack::class.java)
            }
            return null
        }
    }

    internal lateinit var mAdapter: ModelSearchAdapter
    internal lateinit var mDlgHlp: UnderCrgDialog

    /**
     * Holds the full list of valid packs loaded from the database. Every filter reads from this
     * list, while the adapter holds only the rows currently shown.
     */
    internal val mAllModels = arrayListOf<ModelPack>()

    private lateinit var mSaveMgr: SaveManager
    private lateinit var mPrefMgr: PrefManager
    private val mTaskRunner = TaskRunner()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_model_search)
        mDlgHlp = UnderCrgDialog(this)
        mSaveMgr = SaveManager(this)
        mPrefMgr = PrefManager(this)
        // Row click callback: serializes the picked pack to JSON under "model_pack", which
        // getModel reads back, sets RESULT_OK and closes the screen.
        mAdapter = ModelSearchAdapter(this) {
            val resultIntent = Intent()
            resultIntent.putExtra("model_pack", JsonUtil.toJson(it))
            setResult(RESULT_OK, resultIntent)
            finish()
        }
        val recyclerOrder = findViewById<RecyclerView>(R.id.recycler_model)
        recyclerOrder.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerOrder.adapter = mAdapter
        (recyclerOrder.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        val etSearch = findViewById<EditText>(R.id.et_search)
        etSearch.requestFocus()
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                //no-op
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                //no-op
            }

            // Runs on every edit, deletions included. Clearing the box gives an empty query, so
            // FilterModelsTask returns the whole list.
            override fun afterTextChanged(s: Editable) {
                val query = s.toString()
                filterModels(query)
            }
        })

        getAllModels()
    }

    private fun getAllModels() {
        mDlgHlp.showLoading("Loading Data")
        // Cleared before the load so that a repeated call does not add every pack a second time.
        mAllModels.clear()
        DbRef.getInstance().modelsRef.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // The snapshot is parsed into packs through TaskRunner. The loading dialog shown
                // above is dismissed only when that work completes.
                mTaskRunner.executeAsync(CreateModelsTask(dataSnapshot), object : Callback<List<ModelPack>> {
                    override fun onComplete(result: List<ModelPack>?) {
                        mDlgHlp.dismiss()
                        result?.let {
                            mAllModels.addAll(it)
                            // If the user typed before the data arrived, any earlier filter ran on
                            // an empty list. This step applies the current query to the newly
                            // loaded packs instead of showing all of them.
                            val query = findViewById<EditText>(R.id.et_search).text.toString()
                            if (query.isEmpty()) {
                                mAdapter.addItems(it)
                            } else {
                                filterModels(query)
                            }
                        }
                    }
                })
            }

            // On a failed read only the dialog is closed, so mAllModels and the list stay empty.
            override fun onCancelled(databaseError: DatabaseError) {
                mDlgHlp.dismiss()
            }
        })
    }

    private fun filterModels(filter: String) {
        mDlgHlp.showLoading("Searching...")
        mTaskRunner.executeAsync(FilterModelsTask(mAllModels, filter), object : Callback<List<ModelPack>> {
            override fun onComplete(result: List<ModelPack>?) {
                mDlgHlp.dismiss()
                result?.let {
                    mAdapter.addItems(it)
                }
            }
        })
    }

    /**
     * Builds one search string per pack: the name, "_", the pin, then "_" and each custom field
     * value, all lowercased. A pack is kept when this string contains the query, ignoring case.
     * For example, name "Tahoe", pin "12" and one field "2019" give "tahoe_12_2019", so the query
     * "HOE_1" matches.
     */
    class FilterModelsTask(val source: List<ModelPack>, val constraint: String?): Callable<List<ModelPack>> {
        override fun call(): List<ModelPack> {
            val filteredList = arrayListOf<ModelPack>()
            if (constraint == null || constraint.isEmpty()) {
                // A null or empty query returns the source list itself rather than a filtered
                // copy.
                return source
            }
            source.forEach { model ->
                var attrPin = model.name + "_" + model.pin
                model.customFields.keys.forEach { cf ->
                    attrPin += "_" + model.getAttr(cf) // filter will be with all attribute holder in some delimiter
                }
                val filterPattern = attrPin.lowercase(Locale.getDefault())
                if (filterPattern.contains(constraint, ignoreCase = true)) {
                    filteredList.add(model)
                }
            }
            return filteredList
        }
    }

    /**
     * Builds one ModelPack per child of the snapshot with fillFromDataSnapshot, in the snapshot's
     * child order. Packs that isValid rejects are dropped.
     */
    private class CreateModelsTask(private val dataSnapshot: DataSnapshot) : Callable<List<ModelPack>> {
        override fun call(): List<ModelPack> {
            val listModel = arrayListOf<ModelPack>()
            dataSnapshot.children.forEach { child ->
                val model = ModelPack()
                model.fillFromDataSnapshot(child)
                if (model.isValid()) {
                    listModel.add(model)
                }
            }
            return listModel
        }

    }

}
