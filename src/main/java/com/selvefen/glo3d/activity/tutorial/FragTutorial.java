/*
 * Shows one tutorial category as a vertical list of videos loaded from a remote playlist.
 * onCreateView reads the category from the arguments, builds the list with an empty-state view and
 * then calls refresh. refresh clears the list, shows loading text and asks WebApiInteractor for
 * the playlist that matches the user's tutorial language. The shared callback either fills the
 * adapter or writes an empty or error message into the same empty-state view. Tapping a row opens
 * that video's short link.
 */
package com.selvefen.glo3d.activity.tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selvefen.glo3d.R;
import com.selvefen.glo3d.adapter.VidTutorialAdapter;
import com.selvefen.glo3d.datapack.VidYoutubePack;
import com.selvefen.glo3d.datapack.YouTube;
import com.selvefen.glo3d.utils.PrefManager;
import com.selvefen.glo3d.utils.Utility;
import com.selvefen.glo3d.view.recycle.RecyclerViewEmpSupport;
import com.selvefen.glo3d.webapi.IWebApiCallback;
import com.selvefen.glo3d.webapi.WebApiInteractor;

import java.util.ArrayList;

public class FragTutorial extends Fragment implements VidTutorialAdapter.OnVideoSelectedListener {
    private VidTutorialAdapter mAdapter;
    private View vRoot;
    private TutorialType tutorialType;
    /**
     * Every refresh uses this one callback. On success the adapter is emptied and then refilled in
     * the order getItemsByOrder returns, so a repeated response never leaves duplicate rows.
     */
    private final IWebApiCallback<YouTube.YTPlayList> mPlayListCallback = new IWebApiCallback<YouTube.YTPlayList>() {
        @Override
        public void onSuccess(YouTube.YTPlayList data) {
            mAdapter.clear();
            for (YouTube.YTPlayListItem item : data.getItemsByOrder()) {
                VidYoutubePack vidYoutubePack = new VidYoutubePack();
                // Each row's id is the item's position in the playlist.
                vidYoutubePack.id = item.getSnippet().getPosition();
                vidYoutubePack.videoId = item.getSnippet().getResourceId().getVideoId();
                vidYoutubePack.subTitle = item.getSnippet().getChannelTitle();
                vidYoutubePack.title = item.getSnippet().getTitle();
                mAdapter.add(vidYoutubePack);
            }
            // At this point the empty view still shows the loading text. When the playlist has no
            // entries, that text is replaced with the category title and a message.
            if (mAdapter.getItemCount() <= 0) {
                ((TextView) vRoot.findViewById(R.id.tv_empty_title)).setText(tutorialType.getTitle());
                ((TextView) vRoot.findViewById(R.id.tv_empty_des)).setText("Nothing to show");
            }
        }

        // refresh already cleared the adapter, so only the empty view is updated here. The error
        // text goes on a second line under the message.
        @Override
        public void onFailure(String errorMessage) {
            ((TextView) vRoot.findViewById(R.id.tv_empty_title)).setText(tutorialType.getTitle());
            ((TextView) vRoot.findViewById(R.id.tv_empty_des)).setText("Nothing to show\n" + errorMessage);
        }
    };


    /**
     * The type is kept in the arguments, so a page rebuilt by the system gets it back in
     * onCreateView. refresh() dereferences it, so instances should be created through this method.
     */
    public static FragTutorial newInstance(TutorialType tutorialType) {
        FragTutorial fragTutorial = new FragTutorial();
        Bundle args = new Bundle();
        args.putSerializable("tutorial_type", tutorialType);
        fragTutorial.setArguments(args);
        return fragTutorial;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // This must run before the refresh call below, because refresh reads tutorialType to pick
        // the playlist.
        tutorialType = (TutorialType) getArguments().getSerializable("tutorial_type");
        vRoot = inflater.inflate(R.layout.activity_recycler_view, container, false);
        RecyclerViewEmpSupport mRecycler = vRoot.findViewById(R.id.recycler);
        mRecycler.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        View vEmptyList = vRoot.findViewById(R.id.v_empty_list);
        // The same empty view shows the loading text, the empty message and the error text in
        // turn.
        mRecycler.setEmptyView(vEmptyList);
        mAdapter = new VidTutorialAdapter(getActivity(), new ArrayList<>(), this);
        mRecycler.setAdapter(mAdapter);

        // The floating button in the shared layout is not used on this page.
        vRoot.findViewById(R.id.fab).setVisibility(View.GONE);
        // vRoot and mAdapter are assigned above, and refresh dereferences both. So refresh only
        // works once this method has run.
        refresh();
        return vRoot;
    }

    public void refresh() {
        mAdapter.clear();
        vRoot.findViewById(R.id.tv_empty_title).setVisibility(View.VISIBLE);
        vRoot.findViewById(R.id.tv_empty_des).setVisibility(View.VISIBLE);
        ((TextView) vRoot.findViewById(R.id.tv_empty_title)).setText("Loading...");
        ((TextView) vRoot.findViewById(R.id.tv_empty_des)).setText("Please wait");
        String packageName = getActivity().getPackageName();
        String signature = Utility.getSignature(getActivity().getPackageManager(), getActivity().getPackageName());
        PrefManager prefManager = new PrefManager(getContext());
        // The stored language is the key into the category's url map, and the value found there is
        // the playlist id.
        String language = prefManager.getTutorialLanguage();
        String playListId = tutorialType.getUrls().get(language);
        String googleApiKey = "YOUR_GOOGLE_API_KEY";

        // The response arrives in mPlayListCallback, which fills the list or shows the failure.
        WebApiInteractor.getInstance().getTutorialPlayList(packageName, signature, playListId, googleApiKey, mPlayListCallback);
    }

    @Override
    public void onVideoSelected(VidYoutubePack vidYoutubePack) {
        // The short link is the fixed prefix followed by the video id.
        String url = "https://youtu.be/" + vidYoutubePack.videoId;
        Utility.openUrl(requireContext(), url);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
