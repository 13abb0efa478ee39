/*
 * Runs the preroll sequence shown before the main player: a banner step, then one video,
 * VAST-audio or audio step, then control goes back to MainActivity. notifyMethodDone works as a
 * small state machine keyed by step name. "prerollstart" starts the banner, "prb" starts the
 * second step, and "prvpra" returns to the activity. Each ad ends through closeAd, which stops the
 * skip countdown, the banner timeout and the video watchdog, hides the ad views and passes its
 * step name back to notifyMethodDone. Audio steps end on a "prerollAudioEnded" broadcast, caught
 * by praEndedReceiver, which is registered in onCreate and removed in onDestroy.
 */
package com.weltera.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentPreroll extends Fragment {
    private GlobalAppClass appConfig;
    private Util util;

    /**
     * Boxed Boolean set once in onCreate; onViewCreated unboxes it, so onCreate must have run
     * before the view is set up.
     */
    private Boolean isInUITest;

    /**
     * Set by the video error listener so that the 10-second start watchdog does not call closeAd a
     * second time after the error path has already closed the ad.
     */
    private boolean prvHadError=false;

    private ImageView splashImage;
    private WebView prerollView;
    private Button prerollClose;

    private RelativeLayout prerollvideoLayout;
    private VideoView prerollvideoView;
    private Button prerollvideoClose;

    /**
     * Drives the once-per-second skip countdown; replaced on each prerollSkipHandler call and
     * cancelled by closeAd and onDestroy.
     */
    private Timer prerollTimer;
    /**
     * Step name ("prb" or "prvpra") that the close buttons and media listeners pass to closeAd, so
     * closing reports whichever step is in progress.
     */
    private String currentAdType;

    /**
     * Pending auto-close for the banner; kept in fields so closeAd can remove it when the banner
     * is skipped early.
     */
    private Handler prbHandler;
    private Runnable prbRunnable;

    /**
     * Holds the video start watchdog, so closeAd can drop it once the video ends by any other
     * path.
     */
    private Handler prvHandler;
    /**
     * Ticks each second during a VAST audio ad to fire tracking pixels at their scheduled second;
     * cancelled in onDestroy.
     */
    private Timer trackingTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Are we in a UI test? If yes, don't play any prerolls.
        try {
            // Looks up a test class in the app's own package by reflection; only when that class
            // can be loaded are the prerolls skipped.
            Class.forName(getContext().getApplicationContext().getPackageName() + ".ExampleInstrumentedTest");
            isInUITest=true;
        } catch (ClassNotFoundException e) {
            isInUITest=false;
        }

        appConfig = ((GlobalAppClass)getActivity().getApplicationContext());
        util=new Util(getContext());

        // Register for broadcast events (preroll audio ended)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 33 added the overload that takes an export flag; older versions only have the
            // two-argument form used below.
            getActivity().registerReceiver(praEndedReceiver, new IntentFilter("prerollAudioEnded"), Context.RECEIVER_EXPORTED);
        } else {
            getActivity().registerReceiver(praEndedReceiver, new IntentFilter("prerollAudioEnded"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_preroll, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Setup splash image
        splashImage=view.findViewById(R.id.splash_image);

        // Setup preroll ad display view
        prerollView = view.findViewById(R.id.preroll_view);

        prerollClose = view.findViewById(R.id.preroll_close);

        // Setup preroll video ad view
        prerollvideoLayout = view.findViewById(R.id.prerollvideo_layout);
        // The video view and its close button are looked up inside prerollvideoLayout, so the
        // layout must nest them there.
        prerollvideoView=prerollvideoLayout.findViewById(R.id.prerollvideo_view);
        prerollvideoClose=prerollvideoLayout.findViewById(R.id.prerollvideo_close);

        // Setup close functions
        prerollClose.setOnClickListener(view1 -> closeAd(currentAdType));
        // Both close buttons read currentAdType at click time, not at setup time, so they report
        // whichever step is showing.
        prerollvideoClose.setOnClickListener(view1 -> closeAd(currentAdType));

        // Load logo image
        Glide.with(getActivity()).load(appConfig.urls.logo).into(splashImage);

        // Switch to first step
        if (isInUITest) {
            // In a UI test the sequence jumps straight to "prvpra", which hands back to
            // MainActivity without showing any ad.
            notifyMethodDone("prvpra");
        } else {
            notifyMethodDone("prerollstart");
        }
    }

    @Override
    public void onDestroy() {
        // Same timer teardown as closeAd, plus trackingTimer, but it leaves the views alone and
        // does not advance the sequence.
        super.onDestroy();

        // Unregister from broadcast events
        getActivity().unregisterReceiver(praEndedReceiver);

        // Destroy digit counters & timers
        if (prerollTimer != null) {
            prerollTimer.cancel();
            prerollTimer.purge();
            prerollTimer = null;
        }
        if (prbHandler != null) {
            prbHandler.removeCallbacks(prbRunnable);
            prbHandler = null;
        }
        if (prvHandler != null) {
            prvHandler.removeCallbacksAndMessages(null);
            prvHandler = null;
        }
        if (trackingTimer != null) {
            trackingTimer.cancel();
            trackingTimer = null;
        }
    }

    // Close ad
    private void closeAd(String adType) {
        // Cancels every timer or handler that could still update or close the ad, so a pending
        // banner timeout or video watchdog cannot call closeAd again and advance the sequence
        // twice. It then hides all ad views and stops the video before reporting adType to
        // notifyMethodDone.
        Log.d("CIRRUSDEBUG", "closeAd: "+adType);

        // Destroy digit counters & timers
        if (prerollTimer != null) {
            prerollTimer.cancel();
            prerollTimer.purge();
            prerollTimer = null;
        }

        // Destroy prb timer & close handler
        if (prbHandler!=null) {
            prbHandler.removeCallbacks(prbRunnable);
            prbHandler=null;
            prbRunnable=null;
        }

        // Destroy prv start watchdog
        if (prvHandler!=null) {
            prvHandler.removeCallbacksAndMessages(null);
            prvHandler=null;
        }

        // Hide ads & clear memory
        prerollView.setVisibility(View.INVISIBLE);
        prerollClose.setVisibility(View.INVISIBLE);
        prerollvideoLayout.setVisibility(View.INVISIBLE);
        prerollvideoView.setVisibility(View.INVISIBLE);
        prerollvideoClose.setVisibility(View.INVISIBLE);

        // Stops any video still playing, so its sound does not continue after the layout is
        // hidden.
        prerollvideoView.stopPlayback();

        // Notify global code
        notifyMethodDone(adType);
    }

    // You ended up here if your ad wasn't shown or the ad was closed
    public void notifyMethodDone(String msgFrom) {
        // msgFrom names the step that just ended, except "prerollstart", which begins the
        // sequence. Any other name matches no case and does nothing. The order is fixed: banner,
        // then video or audio, then back to MainActivity.
        switch (msgFrom) {
            case "prerollstart":
                // Disable menu button
                ((MainActivity)getActivity()).setMenuButton(false);

                // PRB
                getPrb();

                break;
            case "prb":
                // PRV/PRA
                getPrvPra();

                break;
            case "prvpra":
                // Hand control back to the main activity
                ((MainActivity)getActivity()).returnFromPrerolls();

                break;
        }
    }

    // Manage prerolls skip timing
    private void prerollSkipHandler(Button skipButton) {
        // The countdown starts at allowPrerollSkip seconds; the one-element array lets the
        // TimerTask change it. With 5, the first tick at 0 ms shows "skip in 4". The fifth tick,
        // at about 4 s, reaches 0 and enables the button. With 0, the first tick gives -1, which
        // is clamped to 0 and enables the button at once.
        final int[] prerollCountdown = {appConfig.ads.allowPrerollSkip};

        // Cancels any earlier countdown, so only one timer updates a button at a time.
        if (prerollTimer != null) {
            prerollTimer.cancel();
            prerollTimer.purge();
        }

        prerollTimer = new Timer();
        TimerTask countdownTask = new TimerTask() {
            @Override
            public void run() {
                prerollCountdown[0] = prerollCountdown[0] - 1;

                // Clamping keeps the value at 0 after the button unlocks, because the timer keeps
                // ticking until closeAd cancels it.
                if (prerollCountdown[0] < 0) {
                    prerollCountdown[0] = 0;
                }

                if (prerollCountdown[0] == 0) {
                    // TimerTask runs on a background thread, so button changes are posted to the
                    // UI thread.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            skipButton.setEnabled(true);
                            skipButton.setText(getString(R.string.skip_ad));
                        }
                    });
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            skipButton.setEnabled(false);
                            // String.format fills the remaining whole seconds into the skip_in
                            // string.
                            skipButton.setText(String.format(getString(R.string.skip_in), prerollCountdown[0]));
                        }
                    });
                }
            }
        };

        // The first tick runs immediately and then every 1000 ms, so the label is set before the
        // first second passes.
        prerollTimer.scheduleAtFixedRate(countdownTask, 0, 1000);
    }

    // Play Preroll Banner
    private void getPrb() {
        // A null banner HTML from the ads config means there is no banner. Otherwise the HTML goes
        // into the WebView, an optional skip countdown starts, and an auto-close is scheduled.
        currentAdType="prb";

        String htmlString = appConfig.ads.getPrb(appConfig);

        if (htmlString != null) {
            // Make it visible
            prerollView.setVisibility(View.VISIBLE);

            // Do we have rescue skip timer enabled/set?
            if (appConfig.ads.allowPrerollSkip!=-1) {
                // -1 means no skip button; otherwise the button is visible but stays disabled
                // until the countdown reaches 0.
                prerollClose.setVisibility(View.VISIBLE);
                prerollSkipHandler(prerollClose);
            } else {
                prerollClose.setVisibility(View.INVISIBLE);
            }

            // Load the ad HTML
            prerollView.loadData(htmlString,"text/html; charset=utf-8", "UTF-8");

            // Set timer for closing PRB
            prbHandler = new Handler();
            prbRunnable = new Runnable() {
                @Override
                public void run() {
                    closeAd("prb");
                }
            };

            // 1000L makes the product a long. For example, prbDisplayFor 8 schedules
            // closeAd("prb") 8000 ms later, unless closeAd runs first and removes it.
            prbHandler.postDelayed(prbRunnable, appConfig.ads.prbDisplayFor*1000L);
        } else {
            // With no banner, the sequence moves straight on to the second step and no views
            // change.
            Log.d("CIRRUSDEBUG", "NO PRB found... continuing");

            // Go next
            notifyMethodDone("prb");
        }
    }

    private void getPrvPra() {
        // The result kinds are checked in fixed priority: vastResult, then praResult, then
        // prvResult, and only the first one present is played. A JSON error inside a branch falls
        // back to closeAd, which returns to MainActivity.
        currentAdType="prvpra";

        JSONObject result=appConfig.ads.getPrvPra(appConfig);

        // VAST???
        if (result.has("vastResult")) {
            try {
                // The VAST creative is played as audio by MainActivity; this fragment only shows
                // the logo, runs the skip countdown and fires tracking. The end of the audio
                // arrives through praEndedReceiver.
                JSONObject prvResultObject=result.getJSONObject("vastResult");

                // Play audio
                ((MainActivity) getActivity()).playAudioAd(prvResultObject.getString("creativeUrlString"), "preroll");

                // Fire impression (if any)
                if (prvResultObject.has("impressionUrlString")) {
                    // The impression pixel fires once, on its own thread, as playback is
                    // requested.
                    fireTrackingPixel(prvResultObject.getString("impressionUrlString"));
                }

                // Start timer and check for tracking pixels (if any)
                if (prvResultObject.has("trackingEvents")) {
                    final JSONArray trackingEvents = prvResultObject.getJSONArray("trackingEvents");

                    // The seconds counter is shared with the task. Each tick fires every event
                    // whose "seconds" equals the count, then adds one. The tick at 0 ms matches
                    // seconds 0, and an event at 15 fires on the sixteenth tick, about 15 s in.
                    // Events with the same second all fire together.
                    final int[] timerElapsed = {0};

                    trackingTimer = new Timer();
                    trackingTimer.scheduleAtFixedRate(new TimerTask() {
                        public void run() {
                            try {
                                for (int i = 0; i < trackingEvents.length(); i++) {
                                    JSONObject singleTrackingEvent = trackingEvents.getJSONObject(i);
                                    if (timerElapsed[0] == singleTrackingEvent.getInt("seconds")) {
                                        fireTrackingPixel(singleTrackingEvent.getString("trackingUrl"));
                                    }
                                }
                            } catch (Exception e) {
                                // A malformed event stops the remaining events for that tick, but
                                // the counter still advances.
                                e.printStackTrace();
                            }

                            timerElapsed[0]++;
                        }
                    }, 0, 1000);
                }

                // Set the timer for the PRV
                appConfig.ads.allowPrerollSkip = prvResultObject.getInt("creativeDurationSecs");

                // Show logo as ad image
                String htmlString = "<html><head><meta name=\"viewport\" id=\"extViewportMeta\" content=\"initial-scale=1.0, maximum-scale=1.0, minimum-scale=1.0, user-scalable=no, viewport-fit=contain, width=device-width\"></head><body style='margin:0;padding:0;'><a href=''><img src='" + appConfig.urls.logo + "' width='100%' height='100%'></a></body></html>";

                // Make it visible
                prerollView.setVisibility(View.VISIBLE);

                // Do we have rescue skip timer enabled/set?
                if (appConfig.ads.allowPrerollSkip != -1) {
                    // allowPrerollSkip was just overwritten on the shared ads config with the
                    // creative duration. The skip button therefore unlocks only after that many
                    // seconds, and any later read of allowPrerollSkip sees this value.
                    prerollClose.setVisibility(View.VISIBLE);
                    prerollSkipHandler(prerollClose);
                } else {
                    prerollClose.setVisibility(View.INVISIBLE);
                }

                // Load the ad HTML
                prerollView.loadData(htmlString, "text/html; charset=utf-8", "UTF-8");
            } catch (Exception e) {
                // A missing or malformed field ends the step through closeAd("prvpra").
                e.printStackTrace();

                // Go next
                closeAd(currentAdType);
            }
        }

        // PRA???
        else if (result.has("praResult")) {
            try {

                // PRA has companion banner???
                if (result.has("praCresult")) {
                    // The companion banner reuses the banner WebView and skip logic; the audio
                    // below still starts when there is no companion.
                    JSONObject praCresultObject=result.getJSONObject("praCresult");

                    // Play companion banner
                    // Make it visible
                    prerollView.setVisibility(View.VISIBLE);

                    // Do we have rescue skip timer enabled/set?
                    if (appConfig.ads.allowPrerollSkip != -1) {
                        prerollClose.setVisibility(View.VISIBLE);
                        prerollSkipHandler(prerollClose);
                    } else {
                        prerollClose.setVisibility(View.INVISIBLE);
                    }

                    // Load the ad HTML
                    String htmlCompanion = praCresultObject.getString("htmlString");

                    prerollView.loadData(htmlCompanion, "text/html; charset=utf-8", "UTF-8");
                }

                // Audio starts only when audioUrlString is present. The step then ends through
                // praEndedReceiver or a close button.
                JSONObject praResultObject=result.getJSONObject("praResult");
                if (praResultObject.has("audioUrlString")) {
                    // Play audio
                    ((MainActivity) getActivity()).playAudioAd(praResultObject.getString("audioUrlString"), "preroll");
                }
            } catch (Exception e) {
                e.printStackTrace();

                // Go next
                closeAd(currentAdType);
            }
        }

        // PRV???
        else if (result.has("prvResult")) {
            try {
                JSONObject prvResultObject=result.getJSONObject("prvResult");

                // Boxed flag in an array so the prepared listener can mark playback as started for
                // the watchdog to read.
                final Boolean[] prvIsPlaying = {false};

                // Make it visible
                prerollvideoLayout.setVisibility(View.VISIBLE);
                prerollvideoView.setVisibility(View.VISIBLE);

                // Do we have rescue "skip" timer enabled/set?
                if (appConfig.ads.allowPrerollSkip != -1) {
                    prerollvideoClose.setVisibility(View.VISIBLE);
                    prerollSkipHandler(prerollvideoClose);
                } else {
                    prerollvideoClose.setVisibility(View.INVISIBLE);
                }

                // Setting the URI starts preparation in the background; the error, prepared and
                // completion listeners set below route the outcome.
                prerollvideoView.setVideoURI(Uri.parse(prvResultObject.getString("videoUrlString")));

                prerollvideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        Log.d("CIRRUSDEBUG", "PRV error... skipping it");

                        prvHadError=true;

                        // Kill it.
                        closeAd(currentAdType);

                        // Returning true marks the error as handled, so MediaPlayer does not go on
                        // to call the completion listener.
                        return true;
                    }
                });

                prerollvideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // -----
                        // Rescale the video view to the screen width minus padding
                        Resources r = getResources();

                        // 5 dp of padding on each side, converted to pixels below.
                        float padding2DP = 5;

                        int prerollvideoshowWidth=r.getDisplayMetrics().widthPixels;

                        int prvWidth=prerollvideoView.getWidth();
                        int prvHeight=prerollvideoView.getHeight();

                        float paddingDp = TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP, padding2DP,
                                r.getDisplayMetrics()
                        );

                        // On a 1080 px wide screen at density 2.75, the padding is 13.75 px, so
                        // the width is 1080 - 27.5 = 1052 after truncation. The height scales the
                        // view's current height by the width ratio: a 540x300 view becomes 300 *
                        // (1052 / 540) ≈ 584.
                        int finalprerollvideoWindowWidth=(int)(prerollvideoshowWidth-(paddingDp*2));

                        prerollvideoView.getLayoutParams().width = finalprerollvideoWindowWidth;
                        prerollvideoView.getLayoutParams().height = (int)(prvHeight*((float)finalprerollvideoWindowWidth/prvWidth));
                        // -----

                        mp.setLooping(false);

                        // Starts only after preparation; setting prvIsPlaying lets the watchdog
                        // leave the video running.
                        prerollvideoView.start();

                        prvIsPlaying[0]=true;
                    }
                });

                // When the video ends naturally, the step ends the same way a skip does.
                prerollvideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        // Let's kill the ad
                        closeAd(currentAdType);
                    }
                });

                // Wait 10 seconds for prvIsPlaying to change to true. If it doesn't then kill the prv
                prvHandler = new Handler();
                // After 10000 ms the ad is closed only if it has neither started nor failed. If
                // closeAd runs earlier, it removes this callback.
                prvHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Did it start??
                        if (!prvIsPlaying[0]) {
                            if (!prvHadError) {
                                Log.d("CIRRUSDEBUG", "PRV wouldn't play... killing it");

                                // Kill it.
                                closeAd(currentAdType);
                            }
                        }
                    }
                }, 10000);
            } catch (Exception e) {
                e.printStackTrace();

                // Go next
                closeAd(currentAdType);
            }
        } else {
            // None of the three keys is present: closeAd("prvpra") hides the views, which are
            // already hidden, and returns to MainActivity.
            Log.d("CIRRUSDEBUG", "No PRV or PRA found... continuing");

            // Go next
            closeAd("prvpra");
        }
    }

    // Fire & forget tracking pixels
    private void fireTrackingPixel(String encodedUrl) {
        // Opens an HTTP connection on a new thread. getInputStream sends the request and waits for
        // the response, but the body is never read. Failures are only logged, and the connection
        // is disconnected in finally whenever it was opened.
        Thread thread = new Thread(() -> {
            HttpURLConnection urlConnection = null;
            try {
                URL pixelUrl = new URL(encodedUrl);
                urlConnection = (HttpURLConnection) pixelUrl.openConnection();
                new BufferedInputStream(urlConnection.getInputStream());
                Log.d("CIRRUSDEBUG", "Fired tracking pixel to: " + encodedUrl);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
        });

        thread.start();
    }

    /**
     * Ends the "prvpra" step when a "prerollAudioEnded" broadcast arrives, whatever step is
     * showing at that moment.
     */
    BroadcastReceiver praEndedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("prerollAudioEnded")) {
                Log.d("CIRRUSDEBUG", "PRA ended... continuing");

                // Kill it.
                closeAd("prvpra");
            }
        }
    };
}
