/*
 * Builds a collapsible tree of podcasts from the shared config, with channels, their shows and
 * each show's files, and plays a file when its node is tapped. reloadPodcasts discards the
 * previous tree and builds a new AndroidTreeView from scratch, first in onViewCreated and again on
 * every hide or show change, so changes to appConfig.podcasts appear the next time the fragment is
 * shown. Each file node carries its channel, show and file indexes joined into a string, and that
 * string is what MainActivity.playFile receives.
 */
package com.weltera.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.unnamed.b.atv.model.TreeNode;
import com.unnamed.b.atv.view.AndroidTreeView;

/**
 * The podcast fragment
 */
public class FragmentPodcast extends Fragment {

    private GlobalAppClass appConfig;
    /**
     * Holds the view from onViewCreated so onHiddenChanged can rebuild the tree, since that
     * callback gets no view.
     */
    private View thisView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = ((GlobalAppClass)getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_podcast, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        thisView = view;
        reloadPodcasts(view);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Runs both when the fragment is hidden and when it is shown again.
        reloadPodcasts(thisView);
    }

    private void reloadPodcasts(View view) {
        //multi-treeview
        FrameLayout fragView = view.findViewById(R.id.fragment_podcast);
        // Clearing first stops each rebuild from adding a second tree beside the old one.
        fragView.removeAllViews();

        TreeNode root = TreeNode.root();
        PodcastItemViewHolder.TreeImageItem thisItem = null;
        TreeNode thisNode = null;

        // The one top-level node under the invisible root, shown expanded, holds every channel;
        // when podcasts is null it is the only node shown.
        TreeNode podcastsNode = new TreeNode(appConfig.podcastViewTitle);
        podcastsNode.setExpanded(true);

        // make sure we have podcasts
        if (appConfig.podcasts != null) {
            for (int i=0; i<appConfig.podcasts.size(); i++) {

                PodcastChannel channel = appConfig.podcasts.get(i);
                thisItem = new PodcastItemViewHolder.TreeImageItem();
                thisItem.itemType = "channel";
                thisItem.itemImageUrl = channel.channelImageUrl;
                thisItem.itemText = channel.channelName;
                thisNode = new TreeNode(thisItem).setViewHolder(new PodcastItemViewHolder(getContext()));

                // thisItem is reassigned at each level, which is fine because every TreeNode keeps
                // the item object it was created with.
                for (int j=0; j<channel.channelShows.size(); j++) {

                    PodcastShow show = channel.channelShows.get(j);
                    thisItem = new PodcastItemViewHolder.TreeImageItem();
                    thisItem.itemType = "show";
                    thisItem.itemImageUrl = show.showImageUrl;
                    thisItem.itemText = show.showName;

                    TreeNode showNode = new TreeNode(thisItem).setViewHolder(new PodcastItemViewHolder(getContext()));
                    thisNode.addChild(showNode);

                    if (show.showFiles.size() > 0) {

                        // we want to sort files by their play order
                        show.showFiles.sort((f1, f2) -> f1.playOrder - f2.playOrder);

                        for (int k=0; k<show.showFiles.size(); k++) {

                            PodcastFile file = show.showFiles.get(k);
                            thisItem = new PodcastItemViewHolder.TreeImageItem();
                            thisItem.itemType = "file";
                            // Example: channel 0, show 2 and the third file in play order give
                            // "0_2_2".
                            thisItem.itemId = i + "_" + j + "_" + k;
                            thisItem.itemImageUrl = file.imageUrl;
                            thisItem.itemText = file.title;

                            TreeNode fileNode = new TreeNode(thisItem).setViewHolder(new PodcastItemViewHolder(getContext()));
                            fileNode.setClickListener(new TreeNode.TreeNodeClickListener() {
                                @Override
                                public void onClick(TreeNode node, Object value) {
                                    PodcastItemViewHolder.TreeImageItem item = (PodcastItemViewHolder.TreeImageItem) value;
                                    ((MainActivity)getActivity()).playFile(item.itemId);
                                }
                            });
                            showNode.addChild(fileNode);
                        }
                    } else {
                        // create a dummy item that tells the user that there are no podcasts for this show
                        thisItem = new PodcastItemViewHolder.TreeImageItem();
                        // A dummy node has no id, no image and no click listener, so tapping it
                        // does nothing.
                        thisItem.itemType = "dummy";
                        thisItem.itemId = null;
                        thisItem.itemImageUrl = null;
                        thisItem.itemText = getString(R.string.no_podcasts);

                        TreeNode dummyNode = new TreeNode(thisItem).setViewHolder(new PodcastItemViewHolder(getContext()));
                        showNode.addChild(dummyNode);
                    }
                }
                // The channel node is added under the top-level node only after all its shows and
                // files are attached.
                podcastsNode.addChild(thisNode);
            }
        }

        root.addChild(podcastsNode);

        AndroidTreeView treeView = new AndroidTreeView(getActivity(), root);
        fragView.addView(treeView.getView());
    }

}
