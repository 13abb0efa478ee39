/*
 * Parses the RSS feed at the app config's current RSS URL with the rssparser library and shows its
 * articles in a list. Tapping an item opens the article link through an ACTION_VIEW intent.
 * Parsing runs asynchronously, and its callback posts the list setup to the view so it runs on the
 * UI thread.
 */
package com.weltera.player;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.prof.rssparser.Article;
import com.prof.rssparser.Channel;
import com.prof.rssparser.OnTaskCompleted;
import com.prof.rssparser.Parser;

import java.util.ArrayList;

public class FragmentRssReader extends Fragment {
    private GlobalAppClass appConfig;
    private Util util;

    private ListView rssReaderView;
    /**
     * Raw-typed adapter that holds a RssReaderAdapter; it stays null until the feed has loaded.
     */
    private ArrayAdapter rssReaderAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appConfig = ((GlobalAppClass)getActivity().getApplicationContext());
        util=new Util(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rss_reader, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Get the feed items
        Parser parser = new Parser.Builder().build();

        parser.onFinish(new OnTaskCompleted() {

            //what to do when the parsing is done
            @Override
            public void onTaskCompleted(Channel channel) {
                // The channel image URL is handed to the adapter and stays null when the feed has
                // no image.
                ArrayList<Article> articleList = new ArrayList<>(channel.getArticles());
                String rssImage=null;

                if (channel.getImage()!=null) {
                    rssImage=channel.getImage().getUrl();
                }

                // Effectively final copy, so the anonymous Runnable can capture it.
                String finalRssImage=rssImage;

                view.post(new Runnable() { // runs only while the screen's view is there
                    public void run() {
                        // Populate the list
                        rssReaderAdapter = new RssReaderAdapter(getActivity(), articleList, finalRssImage);

                        // The list view is looked up only once the feed has loaded, not when the
                        // view is first created.
                        rssReaderView = view.findViewById(R.id.list_rss_items);
                        rssReaderView.setAdapter(rssReaderAdapter);
                        rssReaderView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                                                 @Override
                                                                 public void onItemClick(AdapterView<?> parent,
                                                                                         View v, int position, long id) {
                                                                     // The clicked position indexes channel.getArticles()
                                                                     // directly, matching the order copied into
                                                                     // articleList. If no app can handle the link, the
                                                                     // exception is only logged.
                                                                     try {
                                                                         // Extract the URL from the RSS url array
                                                                         Uri url = Uri.parse(channel.getArticles().get(position).getLink());
                                                                         Intent rssArticle = new Intent(Intent.ACTION_VIEW, url);

                                                                         // Launch the URL intent
                                                                         startActivity(rssArticle);
                                                                     } catch (ActivityNotFoundException e) {
                                                                         e.printStackTrace();
                                                                     }
                                                                 }
                                                             }
                        );
                    }
                });
            }

            //what to do in case of error
            @Override
            public void onError(Exception e) {
                // A parse or network error is only logged, and the list stays empty.
                e.printStackTrace();
            }
        });

        // The URL is passed as a string; the parser fetches it in the background and calls one of
        // the two callbacks above.
        parser.execute(appConfig.urls.currentRss.toString());
    }
}
