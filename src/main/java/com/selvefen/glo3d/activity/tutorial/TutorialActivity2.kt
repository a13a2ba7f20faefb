/*
 * Lists tutorial videos from a Firebase query in eight expandable category cards and opens a
 * chosen video's link. onCreate builds every card's list and adapter before attaching the query
 * listener, so the first snapshot always has adapters to fill. Each snapshot empties all eight
 * adapters and then sorts its valid videos into them by subtitle. This activity is each adapter's
 * selection listener, and onDestroy removes the one listener instance that onCreate attached.
 */
package com.selvefen.glo3d.activity.tutorial

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.selvefen.glo3d.DataLogger
import com.selvefen.glo3d.R
import com.selvefen.glo3d.activity.ScreenOnActivity
import com.selvefen.glo3d.adapter.VidTutorialAdapter
import com.selvefen.glo3d.datapack.VidYoutubePack
import com.selvefen.glo3d.firebase.db.DbRef
import com.selvefen.glo3d.utils.Utility
import com.selvefen.glo3d.view.expandablecard.ExpandableCardView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

import java.util.Locale

/**
 * Implementing OnVideoSelectedListener lets the activity pass itself to each adapter as the
 * callback for taps.
 */
class TutorialActivity2 : ScreenOnActivity(), VidTutorialAdapter.OnVideoSelectedListener {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, TutorialActivity2::class.java))
        }
    }

    /**
     * One adapter per category card. They stay null until initViews runs, which is why
     * onDataChange reaches them only through safe calls.
     */
    private var mMobileVidAdapter: VidTutorialAdapter? = null
    private var mDesktopVidAdapter: VidTutorialAdapter? = null
    private var mWebVidAdapter: VidTutorialAdapter? = null
    private var mIntegrationVidAdapter: VidTutorialAdapter? = null
    private var mHardwareVidAdapter: VidTutorialAdapter? = null
    private var mClientStoriesVidAdapter: VidTutorialAdapter? = null
    private var mVirtualTourVidAdapter: VidTutorialAdapter? = null
    private var m360CarVidAdapter: VidTutorialAdapter? = null

    /**
     * Kept as a field so onDestroy can detach the listener from the same query it was attached to.
     */
    private lateinit var dbRef: Query

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tutorial2_activity)

        DataLogger().openTutorial(this)

        initViews()

        // Matches only children whose "usage" value is exactly "TUTORIAL". Firebase string
        // comparison is case sensitive, so "tutorial" would not match. A ValueEventListener fires
        // once with the current result and again after every change.
        dbRef = DbRef.getInstance().youtubeVideoRef.orderByChild("usage").equalTo("TUTORIAL")
        // Runs after initViews, so the adapters already exist when the first snapshot arrives.
        dbRef.addValueEventListener(mTutorialVidsListener)
    }

    private fun initViews() {
        val ecvMobile = findViewById<ExpandableCardView>(R.id.ecv_mobile)
        val ecvDesktop = findViewById<ExpandableCardView>(R.id.ecv_desktop)
        val ecvWeb = findViewById<ExpandableCardView>(R.id.ecv_web)
        val ecvIntegration = findViewById<ExpandableCardView>(R.id.ecv_integration)
        val ecvHardware = findViewById<ExpandableCardView>(R.id.ecv_hardware)
        val ecvClientStories = findViewById<ExpandableCardView>(R.id.ecv_client_stories)
        val ecvVirtualTour = findViewById<ExpandableCardView>(R.id.ecv_virtual_tour)
        val ecv360Car = findViewById<ExpandableCardView>(R.id.ecv_360_car)

        // Every card holds a RecyclerView with the same id recycler_album. Searching inside each
        // card, not the whole activity, picks the right list for that card.
        val recyclerMobile = ecvMobile.findViewById<RecyclerView>(R.id.recycler_album)
        val recyclerDesktop = ecvDesktop.findViewById<RecyclerView>(R.id.recycler_album)
        val recyclerWeb = ecvWeb.findViewById<RecyclerView>(R.id.recycler_album)
        val recyclerIntegration = ecvIntegration.findViewById<RecyclerView>(R.id.recycler_album)
        val recyclerHardware = ecvHardware.findViewById<RecyclerView>(R.id.recycler_album)
        val recyclerClientStories = ecvClientStories.findViewById<RecyclerView>(R.id.recycler_album)
        val recyclerVirtualTour = ecvVirtualTour.findViewById<RecyclerView>(R.id.recycler_album)
        val recycler360Car = ecv360Car.findViewById<RecyclerView>(R.id.recycler_album)

        recyclerMobile.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerDesktop.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerWeb.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerIntegration.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerHardware.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerClientStories.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerVirtualTour.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recycler360Car.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)

        // Each adapter starts with an empty list and takes this activity as both context and
        // selection listener.
        mMobileVidAdapter = VidTutorialAdapter(this, ArrayList(), this)
        mDesktopVidAdapter = VidTutorialAdapter(this, ArrayList(), this)
        mWebVidAdapter = VidTutorialAdapter(this, ArrayList(), this)
        mIntegrationVidAdapter = VidTutorialAdapter(this, ArrayList(), this)
        mHardwareVidAdapter = VidTutorialAdapter(this, ArrayList(), this)
        mClientStoriesVidAdapter = VidTutorialAdapter(this, ArrayList(), this)
        mVirtualTourVidAdapter = VidTutorialAdapter(this, ArrayList(), this)
        m360CarVidAdapter = VidTutorialAdapter(this, ArrayList(), this)

        recyclerMobile.adapter = mMobileVidAdapter
        recyclerDesktop.adapter = mDesktopVidAdapter
        recyclerWeb.adapter = mWebVidAdapter
        recyclerIntegration.adapter = mIntegrationVidAdapter
        recyclerHardware.adapter = mHardwareVidAdapter
        recyclerClientStories.adapter = mClientStoriesVidAdapter
        recyclerVirtualTour.adapter = mVirtualTourVidAdapter
        recycler360Car.adapter = m360CarVidAdapter
    }

    /**
     * Held in a field so the exact instance added in onCreate can be removed in onDestroy.
     */
    private val mTutorialVidsListener = object : ValueEventListener {
        // Errors are ignored, so the cards keep whatever they last showed.
        override fun onCancelled(databaseError: DatabaseError) {
        }

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // Each snapshot carries the full result set, not a change. Without these clears, every
            // update would add all videos again.
            mMobileVidAdapter?.clear()
            mDesktopVidAdapter?.clear()
            mWebVidAdapter?.clear()
            mIntegrationVidAdapter?.clear()
            mHardwareVidAdapter?.clear()
            mClientStoriesVidAdapter?.clear()
            mVirtualTourVidAdapter?.clear()
            m360CarVidAdapter?.clear()
            // Videos are added to a card in snapshot order. Because every match shares the same
            // "usage" value, that order follows the child keys.
            for (snapshot in dataSnapshot.children) {
                val vidPack = VidYoutubePack()
                vidPack.fillFromDataSnapshot(snapshot)
                // Packs whose isValid is false are skipped. The subtitle is lowercased with
                // Locale.ROOT, so "Mobile" and "MOBILE" both land in the mobile card. "Client
                // Stories" becomes "client stories", which matches no branch, so that video is
                // dropped without notice.
                if(vidPack.isValid) {
                    // The subtitle selects the category card the video is listed in
                    when (vidPack.subTitle.lowercase(Locale.ROOT)) {
                        "mobile" -> mMobileVidAdapter?.add(vidPack)
                        "desktop" -> mDesktopVidAdapter?.add(vidPack)
                        "web" -> mWebVidAdapter?.add(vidPack)
                        "integration" -> mIntegrationVidAdapter?.add(vidPack)
                        "hardware" -> mHardwareVidAdapter?.add(vidPack)
                        "clientstories" -> mClientStoriesVidAdapter?.add(vidPack)
                        "virtualtour" -> mVirtualTourVidAdapter?.add(vidPack)
                        "360car" -> m360CarVidAdapter?.add(vidPack)
                    }
                }
            }
        }
    }

    override fun onVideoSelected(vidYoutubePack: VidYoutubePack?) {
        if (vidYoutubePack != null) {
            Utility.openUrl(this, "https://youtu.be/" + vidYoutubePack.videoId)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching stops later snapshots from calling into the adapters of a destroyed activity.
        dbRef.removeEventListener(mTutorialVidsListener)
    }
}
