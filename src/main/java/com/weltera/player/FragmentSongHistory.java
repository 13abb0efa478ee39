/*
 * Shows recent songs from the station's XML playlist feed while the stream is live. A metadata
 * broadcast triggers updateSongHistory, which clears the list and parses the feed on a worker
 * thread. The worker posts each parsed song, then a final redraw, back to the thread that received
 * the broadcast. The receiver lives from view creation to view destruction, matching the list view
 * it updates. If no playlist URL is configured, the list is hidden and no adapter is created.
 */
package com.weltera.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class FragmentSongHistory extends Fragment {
    private GlobalAppClass appConfig;
    /**
     * Backing list for the adapter; it is changed only on the main thread, either directly or
     * through posted runnables.
     */
    private ArrayList<SongHistoryItem> songHistoryItems;
    private ArrayAdapter songHistoryAdapter;
    private ListView songHistoryView;
    private Util util;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appConfig = (GlobalAppClass) getActivity().getApplicationContext();
        util = new Util(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_song_history, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // API 33 and later need an export flag when registering; older versions use the
        // two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(metadataUpdatedReceiver, new IntentFilter("updateMetadata"), Context.RECEIVER_EXPORTED);
        } else {
            getActivity().registerReceiver(metadataUpdatedReceiver, new IntentFilter("updateMetadata"));
        }

        songHistoryView = view.findViewById(R.id.list_song_history);
        songHistoryItems = new ArrayList<SongHistoryItem>();
        // Without a playlist URL the adapter stays null, which is why the update paths check it
        // before notifying.
        if (appConfig.urls.playlist != null) {
            songHistoryItems.clear();
            songHistoryAdapter = new SongHistoryAdapter(getActivity(), songHistoryItems);
            songHistoryView.setVisibility(View.VISIBLE);
            songHistoryView.setAdapter(songHistoryAdapter);
        } else {
            songHistoryItems.clear();
            songHistoryView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregisters the receiver that onViewCreated registered, so each view gets one
        // registration.
        getActivity().unregisterReceiver(metadataUpdatedReceiver);
    }

    /**
     * Updates only for "updateMetadata" while currentStreamMode is "live" and both the status and
     * playlist URLs are set; currentStreamMode defaults to "" in GlobalAppClass, so the comparison
     * never runs on null.
     */
    BroadcastReceiver metadataUpdatedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("updateMetadata")) {
                if (appConfig.currentStreamMode.equals("live")) {
                    if (appConfig.urls.status != null && appConfig.urls.playlist != null) {
                        updateSongHistory();
                    }
                }
            }
        }
    };

    private void updateSongHistory() {
        // Clears and redraws first, so stale rows vanish while the feed loads.
        songHistoryItems.clear();
        if (songHistoryAdapter != null) {
            songHistoryAdapter.notifyDataSetChanged();
        }
        songHistoryView.invalidate();
        // Bound to the calling thread's looper; the receiver calls this on the main thread, so
        // every post below runs there.
        Handler handler = new Handler();
        Thread xmlThread = new Thread (() -> {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Entity references are left unexpanded in the parsed feed.
                factory.setExpandEntityReferences(false);
                DocumentBuilder builder = factory.newDocumentBuilder();
                Document document = builder.parse(new InputSource(appConfig.urls.playlist.openStream()));
                document.getDocumentElement().normalize();
                NodeList songNodes = document.getElementsByTagName("song");
                // The loop starts at index 1, so the first song element is not listed; with 11
                // song elements, items 1 to 10 are shown.
                for (int i = 1; i < songNodes.getLength(); i++) {
                    Element songElement = (Element)songNodes.item(i);
                    final String songHistoryTitle = songElement.getElementsByTagName("title").item(0).getTextContent();
                    final String songHistoryArtist = songElement.getElementsByTagName("artist").item(0).getTextContent();
                    final String songHistoryAlbum = songElement.getElementsByTagName("album").item(0).getTextContent();
                    // The program start timestamp text goes through util.getCurrentElapsed and
                    // then util.msToPlaylistHms to give the displayed elapsed value.
                    final String songHistoryElapsed = util.msToPlaylistHms(
                            util.getCurrentElapsed(songElement.getElementsByTagName("programStartTS").item(0).getTextContent()));
                    final String songHistoryCover;
                    // An empty cover element falls back to the configured default album art URL.
                    if (songElement.getElementsByTagName("cover").item(0).getTextContent().length() > 0) {
                        songHistoryCover = songElement.getElementsByTagName("cover").item(0).getTextContent();
                    } else {
                        songHistoryCover = appConfig.urls.albumArtDefault;
                    }
                    // Adding through the handler keeps list changes on the main thread, where the
                    // adapter reads the list.
                    handler.post(() -> songHistoryItems.add(new SongHistoryItem(
                            songHistoryTitle,
                            songHistoryArtist,
                            songHistoryAlbum,
                            songHistoryElapsed,
                            songHistoryCover)));
                }
            } catch (Exception e) {
                // Any failure, such as a song missing one of the expected child elements, ends the
                // loop; songs already posted stay in the list.
                e.printStackTrace();
            }

            // Posted after every item post and outside the try block, so the handler's queue order
            // redraws once all items are added, even after an error.
            handler.post(() -> {
                if (songHistoryAdapter != null) {
                    songHistoryAdapter.notifyDataSetChanged();
                }
                songHistoryView.invalidate();
            });
        });
        xmlThread.start();
    }
}
