/*
 * An activity hosts a WebView on mobile Facebook or Instagram and, on each touch-down, injects
 * JavaScript that sends video element sources and playback positions back through a bridge object
 * registered as HTMLOUT. LoadListener receives those calls, marks videos whose currentTime is
 * above zero, and passes candidate URLs to download. download checks that the current page's host
 * is one of the two sites, skips URLs already seen, and asks the user before enqueuing the URL
 * with the system DownloadManager. A BroadcastReceiver, registered only between onResume and
 * onPause, reports when the latest enqueued download succeeds. onCreate also keeps a launch
 * counter in SharedPreferences that decides ad visibility, and onStart/onStop start and end an App
 * Indexing view action.
 */
package evmerex.dlfbvideo;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    WebView webview;
    /**
     * Raw list of every URL that download accepted for prompting. It is never cleared, so each
     * source prompts at most once per activity instance. findURL compares entries
     * case-insensitively.
     */
    List listURL = new ArrayList();
    int counter = 0;
    /**
     * Null until the user first answers YES. The download receiver returns early while it is null.
     */
    private DownloadManager dm;
    /**
     * Id of the most recently enqueued download. Each new YES overwrites it, so only the last
     * download's completion is checked.
     */
    private long enqueue;
    BroadcastReceiver receiver ;
    /**
     * Chooses the site to load and which script the touch listener injects. It is also read by
     * LoadListener methods on the bridge thread.
     */
    boolean isSelectFB = true;
    private GoogleApiClient client;
    /**
     * Written on the UI thread by the WebViewClient and read by download on the bridge thread.
     * volatile makes the latest write visible there.
     */
    private volatile String pageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        webview = findViewById(R.id.webView);
        WebSettings webSettings = webview.getSettings();
        webview.setWebChromeClient(new WebChromeClient());
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                Toast.makeText(getApplicationContext(), "on click", Toast.LENGTH_LONG).show();
            }
        });
        setWebViewOnTouch();
        // The name "HTMLOUT" must match the object name in the javascript: URLs built in
        // setWebViewOnTouch. If only one side is renamed, every capture silently stops.
        webview.addJavascriptInterface(new LoadListener(), "HTMLOUT");
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recording the URL as soon as loading starts lets download check the host of a
                // page that is still loading.
                pageUrl = url;
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                pageUrl = url;
            }
        });
        if ( isSelectFB ) {
            webview.loadUrl("https://m.facebook.com/");
        } else {
            webview.loadUrl("https://www.instagram.com/");
        }
        findViewById(R.id.option_fb).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The guard keeps a tap on the site already shown from reloading it and resetting
                // the WebView's page.
                if ( !isSelectFB ) {
                    isSelectFB = true;
                    webview.loadUrl("https://m.facebook.com/");

                    setWebViewOnTouch();
                }
            }
        });
        findViewById(R.id.option_instagram).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ( isSelectFB ) {
                    isSelectFB = false;
                    webview.loadUrl("https://www.instagram.com/");

                    setWebViewOnTouch();
                }
            }
        });


        // Launch counter. Whenever onCreate runs, the stored value is read, used for the ad
        // decision, then incremented and written back.
        SharedPreferences pref = getApplicationContext().getSharedPreferences("MyPref", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        counter = pref.getInt("COUNTER", 0);

        final AdView adView = findViewById(R.id.adView);
        // The ad is requested on every launch, but only the branch below makes it visible.
        AdRequest adRequest = new AdRequest.Builder().setRequestAgent("android_studio:ad_template").build();
        adView.loadAd(adRequest);
        // Show the ad on every third launch
        if (counter != 0 ) {

            // Trace: on the first launch the stored value is 0, so no ad is shown. On the fourth
            // launch it is 3 and on the seventh it is 6, so the ad is made visible. Any other
            // value leaves the visibility as the layout sets it.
            if (counter % 3 == 0)
            {
                adView.setVisibility(View.VISIBLE);
            }
        }
        counter++;
        editor.putInt("COUNTER", counter);
        // commit writes synchronously, so the new count is stored before onCreate returns.
        editor.commit();


        // The receiver is only created here. onResume registers it, so no completion is seen
        // before the activity is resumed.
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                    long downloadId = intent.getLongExtra(
                            DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    // dm is still null if no download was accepted in this activity instance. In
                    // that case no query runs.
                    if (dm == null) {
                        return;
                    }
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(enqueue);
                    Cursor c = dm.query(query);
                    // The cursor is empty when the id is unknown. A toast appears only for
                    // STATUS_SUCCESSFUL, so failed downloads produce no message.
                    if (c.moveToFirst()) {
                        int columnIndex = c
                                .getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c
                                .getInt(columnIndex)) {
                            Toast.makeText(context, "Download complete! Please click menu to show it!", Toast.LENGTH_LONG).show();
                        }
                    }
                    c.close();
                }
            }
        };

        // The client is built here but is used only after onStart connects it.
        client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
    }
    /**
     * Replaces any touch listener set earlier. The listener reads isSelectFB at touch time.
     */
    private void setWebViewOnTouch() {
        webview.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // On touch, ask the page to report its video sources back through HTMLOUT
                if(motionEvent.getAction()==android.view.MotionEvent.ACTION_DOWN)
                {
                    // On Facebook only the first video's src is sent. On Instagram each
                    // currentTime call comes before the src call for the same index, so a playing
                    // flag can be set before the matching processHTML method checks it. Each
                    // javascript: URL runs on its own. If the page has no video at an index, that
                    // script throws before calling the bridge, and that index's flag stays
                    // unchanged.
                    if (isSelectFB )
                        webview.loadUrl("javascript:HTMLOUT.processHTML(document.getElementsByTagName('video')[0].src);");
                    else {
                        webview.loadUrl("javascript:HTMLOUT.processHTMLcurrentTime(document.getElementsByTagName('video')[document.getElementsByTagName('video').length -1 ].currentTime);");
                        webview.loadUrl("javascript:HTMLOUT.processHTML(document.getElementsByTagName('video')[document.getElementsByTagName('video').length-1].src);");
                        webview.loadUrl("javascript:HTMLOUT.processHTMLcurrentTime1(document.getElementsByTagName('video')[1].currentTime);");
                        webview.loadUrl("javascript:HTMLOUT.processHTML1(document.getElementsByTagName('video')[1].src);");
                        webview.loadUrl("javascript:HTMLOUT.processHTMLcurrentTime2(document.getElementsByTagName('video')[2].currentTime);");
                        webview.loadUrl("javascript:HTMLOUT.processHTML2(document.getElementsByTagName('video')[2].src);");
                        webview.loadUrl("javascript:HTMLOUT.processHTMLcurrentTime3(document.getElementsByTagName('video')[3].currentTime);");
                        webview.loadUrl("javascript:HTMLOUT.processHTML3(document.getElementsByTagName('video')[3].src);");
                        webview.loadUrl("javascript:HTMLOUT.processHTMLcurrentTime4(document.getElementsByTagName('video')[4].currentTime);");
                        webview.loadUrl("javascript:HTMLOUT.processHTML4(document.getElementsByTagName('video')[4].src);");
                        webview.loadUrl("javascript:HTMLOUT.processHTMLcurrentTime0(document.getElementsByTagName('video')[0].currentTime);");
                        webview.loadUrl("javascript:HTMLOUT.processHTML0(document.getElementsByTagName('video')[0].src);");
                    }

                }
                // Returning false leaves the touch unconsumed, so the WebView still scrolls and
                // handles taps normally.
                return false;
            }
        });

    }
    private boolean isAppPage(String url) {
        if (url == null) return false;
        String host = Uri.parse(url).getHost();
        if (host == null) return false;
        host = host.toLowerCase(Locale.US);
        return host.equals("facebook.com") || host.endsWith(".facebook.com")
                || host.equals("instagram.com") || host.endsWith(".instagram.com");
    }
    /**
     * Linear, case-insensitive scan of listURL. The cast holds because download adds only Strings.
     */
    private boolean findURL(String url) {
        boolean isFind = false;
        for ( Object ele:listURL) {
            String element = (String) ele;
            if ( element.equalsIgnoreCase(url) ) {
                isFind = true;
                break;
            }
        }
        return isFind;
    }
    @Override
    public void onPause() {
        super.onPause();
        // This unregister pairs with the register in onResume. Completions that arrive while the
        // activity is paused are not reported.
        unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The settings item opens the system list of downloads rather than a settings screen.
        if (id == R.id.action_settings) {

            Intent i = new Intent();
            i.setAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
            startActivity(i);

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back steps through the WebView's history first and closes the activity only when there
        // is no history left.
        if(webview.canGoBack()) webview.goBack();
        else finish();
    }
    /**
     * Called from LoadListener on the bridge thread.
     */
    public void download(final String url) {
        // On a page outside the two sites the URL is dropped without being recorded, so the same
        // URL can still prompt later on an allowed page.
        if ( !isAppPage(pageUrl) ) {
            return;
        }
        if ( !findURL(url)) {
            // The URL is recorded before the user answers, so answering NO also suppresses future
            // prompts for it.
            listURL.add(url);
            // The bridge calls in on its own thread, so the dialog is built and shown on the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("Confirm");
                    builder.setMessage("Do you wanna get this video?");

                    builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // The system service is looked up on the first YES. This also makes dm
                            // non-null for the completion receiver.
                            dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                            // The returned id replaces the previous one. The receiver queries only
                            // this id.
                            enqueue = dm.enqueue(request);
                        }
                    });

                    builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            });
        }

    }
    class LoadListener  {
        /**
         * Playing flags. isplaying covers the last video and isplayingN covers video index N. Each
         * is set when a currentTime above zero arrives and is cleared when the matching src is
         * passed on, so one observed play allows one download attempt.
         */
        public boolean isplaying = false;

        public boolean isplaying1 = false;
        public boolean isplaying2 = false;
        public boolean isplaying3 = false;
        public boolean isplaying4 = false;
        public boolean isplaying0 = false;

        @JavascriptInterface
        public void processHTMLcurrentTime(String currentTime) {
            if (currentTime != null && !currentTime.isEmpty()) {
                Log.e("processHTMLcurrentTime", currentTime);

                // Trace: "12.5" sets the flag. "0" does not, for example a video that has not
                // started. "NaN" parses to NaN, which fails the comparison.
                if (Double.parseDouble(currentTime) > 0.0 ) isplaying = true;
            }
        }
        @JavascriptInterface
        public void processHTMLcurrentTime1(String currentTime) {
            if (currentTime != null && !currentTime.isEmpty()) {
                Log.e("processHTMLcurrentTime", currentTime);

                if (Double.parseDouble(currentTime) > 0.0 ) isplaying1 = true;
            }
        }
        @JavascriptInterface
        public void processHTMLcurrentTime2(String currentTime) {
            if (currentTime != null && !currentTime.isEmpty()) {
                Log.e("processHTMLcurrentTime", currentTime);

                if (Double.parseDouble(currentTime) > 0.0 ) isplaying2 = true;
            }
        }
        @JavascriptInterface
        public void processHTMLcurrentTime3(String currentTime) {
            if (currentTime != null && !currentTime.isEmpty()) {
                Log.e("processHTMLcurrentTime", currentTime);

                if (Double.parseDouble(currentTime) > 0.0 ) isplaying3 = true;
            }
        }
        @JavascriptInterface
        public void processHTMLcurrentTime4(String currentTime) {
            if (currentTime != null && !currentTime.isEmpty()) {
                Log.e("processHTMLcurrentTime", currentTime);

                if (Double.parseDouble(currentTime) > 0.0 ) isplaying4 = true;
            }
        }
        @JavascriptInterface
        public void processHTMLcurrentTime0(String currentTime) {
            if (currentTime != null && !currentTime.isEmpty()) {
                Log.e("processHTMLcurrentTime", currentTime);

                if (Double.parseDouble(currentTime) > 0.0 ) isplaying0 = true;
            }
        }
        @JavascriptInterface
        public void processHTML1(String html) {
            int start;
            String ok;
            ok         = html;
            Log.e("result", ok );
            start = ok.indexOf("http");
            if ( start == 0 ) {
                // The flag is cleared before download, so a repeat src report without a new
                // positive currentTime is ignored.
                if (isplaying1) {
                    isplaying1 = false;
                    download(ok);
                    Log.e("result", "Instagram ok 1 " );
                }
            }
        }
        @JavascriptInterface
        public void processHTML2(String html) {
            int start;
            String ok;
            ok         = html;
            Log.e("result", ok );
            start = ok.indexOf("http");
            if ( start == 0 ) {
                if (isplaying2) {
                    isplaying2 = false;
                    download(ok);
                    Log.e("result", "Instagram ok 2 " );
                }
            }
        }
        @JavascriptInterface
        public void processHTML3(String html) {
            int start;
            String ok;
            ok         = html;
            Log.e("result", ok );
            start = ok.indexOf("http");
            if ( start == 0 ) {
                if (isplaying3) {
                    isplaying3 = false;
                    download(ok);
                    Log.e("result", "Instagram ok 3 " );
                }
            }
        }
        @JavascriptInterface
        public void processHTML4(String html) {
            int start;
            String ok;
            ok         = html;
            Log.e("result", ok );
            start = ok.indexOf("http");
            if ( start == 0 ) {
                if (isplaying4) {
                    isplaying4 = false;
                    download(ok);
                    Log.e("result", "Instagram ok 4 " );
                }
            }
        }
        @JavascriptInterface
        public void processHTML0(String html) {
            int start;
            String ok;
            ok         = html;
            Log.e("result", ok );
            start = ok.indexOf("http");
            if ( start == 0 ) {
                if (isplaying0) {
                    isplaying0 = false;
                    download(ok);
                    Log.e("result", "Instagram ok 0 " );
                }
            }
        }
        @JavascriptInterface
        public void processHTML(String html) {
            int start, start2, end;
            String ok;
            ok         = html;
            Log.e("result", ok );
            start = ok.indexOf("http");
            if ( start == 0 ) {
                // Read as isSelectFB || (!isSelectFB && isplaying). On Facebook any http src is
                // passed on without a playing check. On Instagram the last video must have
                // reported currentTime above zero.
                if ( isSelectFB || !isSelectFB && isplaying) {
                    if (!isSelectFB ) {
                        isplaying = false;
                        download(ok);
                        Log.e("result", "Instagram ok " );
                    } else {
                        download(ok);
                        Log.e("result", "facebook ok " );
                    }
                }
            } else {
                // Fall back to extracting the source from a <video> element's markup
                start2 = ok.indexOf("<video");
                end    = ok.indexOf("</video>");
                // The fallback checks neither the site nor a playing flag.
                if ( start2 >= 0 && end > start) {

                    ok         = ok.substring(start, end);
                    if ( ok.indexOf("src=") >= 0) {
                        // This branch runs only when another "src=" appears after the first
                        // "http". It keeps that later attribute's value up to its closing quote.
                        ok         = ok.substring(ok.indexOf("src="));
                        // Strips HTML escaping from query separators. For example, "a=1&amp;b=2"
                        // becomes "a=1&b=2".
                        ok         = ok.replace("amp;","");
                        ok         = ok.replace("src=\"","");
                        ok         = ok.substring(0,ok.indexOf("\""));
                        download(ok);
                    } else if ( ok.indexOf("http") == 0 && ok.indexOf("\"") >= 0) {
                        ok = ok.substring(0, ok.indexOf("\""));
                        ok = ok.replace("amp;", "");
                        ok = ok.replace("src=\"", "");
                        download(ok);
                    }
                }
            }
        }
    }
    @Override
    public void onStart() {
        super.onStart();

        // The client must be connected before the view action starts. onStop ends the action
        // before disconnecting.
        client.connect();
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Main Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://evmerex.dlfbvideo.fb/http/host/path")
        );
        AppIndex.AppIndexApi.start(client, viewAction);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Built with the same arguments as in onStart, so end matches the action that start began.
        Action viewAction = Action.newAction(
                Action.TYPE_VIEW,
                "Main Page",
                Uri.parse("http://host/path"),
                Uri.parse("android-app://evmerex.dlfbvideo.fb/http/host/path")
        );
        AppIndex.AppIndexApi.end(client, viewAction);
        client.disconnect();
    }
}
