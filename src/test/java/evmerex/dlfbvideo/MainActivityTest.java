/*
 * Drives MainActivity under Robolectric by playing both sides of its web view. The helpers fire
 * the page callbacks that a real load would fire, call the HTMLOUT bridge object directly as page
 * scripts would, and feed download completions through the shadow DownloadManager. Every test
 * starts from launch(), which leaves the activity resumed with the Facebook mobile page marked as
 * shown. Most checks read shadows (last loaded URL, latest dialog, latest toast, log tags) rather
 * than the screen. Several helpers idle the main looper after acting, so that anything posted to
 * the main thread has run before the assertion.
 */
package evmerex.dlfbvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Reported as the video by the page and expected back as the download URI.
     */
    private static final String VIDEO = "https://video.example.com/v.mp4";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    /**
     * The object MainActivity registered under the name HTMLOUT; tests call its methods directly
     * in place of injected page scripts.
     */
    private MainActivity.LoadListener page;

    @Before
    public void launch() {
        // Also called again inside the ad test's loop, so it must reassign every field for the new
        // activity.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = activity.findViewById(R.id.webView);
        page = (MainActivity.LoadListener) shadowOf(web).getJavascriptInterface("HTMLOUT");
        // Reports are judged against the page currently shown, so every test begins with Facebook
        // marked as loaded.
        show("https://m.facebook.com/");
    }

    /**
     * The shadow WebView does not load pages on its own, so the client's start and finish
     * callbacks are invoked by hand to make the activity see url as current.
     */
    private void show(String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        client.onPageStarted(web, url, (Bitmap) null);
        client.onPageFinished(web, url);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private void instagram() {
        click(R.id.option_instagram);
        show("https://www.instagram.com/p/1/");
    }

    /**
     * Returns, in order, the URLs passed to onPageStarted as a result of one touch on the web
     * view.
     */
    private List<String> touch() {
        // Drains work already queued (for example from an earlier button click) while the old
        // client is still in place, so only what the touch causes is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        final List<String> sent = new ArrayList<>();
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                sent.add(url);
            }
        });
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0);
        // The listener must return false; returning true would consume the event and the WebView
        // would never get the touch itself.
        assertFalse(shadowOf(web).getOnTouchListener().onTouch(web, down));
        shadowOf(Looper.getMainLooper()).idle();
        return sent;
    }

    /**
     * The cast means the activity is expected to use the support AlertDialog.
     */
    private AlertDialog offered() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void answer(int button) {
        offered().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private DownloadManager downloads() {
        return (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Walks every row and keeps the id of the last one, or -1 when nothing is enqueued; the markup
     * test relies on the last row being the newest request.
     */
    private long enqueued() {
        Cursor c = downloads().query(new DownloadManager.Query());
        long id = -1;
        while (c.moveToNext()) {
            id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
        }
        c.close();
        return id;
    }

    private String urlOf(long id) {
        return shadowOf(shadowOf(downloads()).getRequest(id)).getUri().toString();
    }

    /**
     * Marks the request successful before broadcasting, so a receiver that queries its status sees
     * it finished; the idle lets the receiver run.
     */
    private void complete(long id) {
        shadowOf(shadowOf(downloads()).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * First launch: JavaScript on, caching off, ad view gone, menu titled Downloads, and a plain
     * click on the web view shows the on click toast.
     */
    @Test
    public void launchShowsFacebookWithItsParts() {
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertNotNull(page);
        assertEquals("https://m.facebook.com/", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.adView).getVisibility());
        Toolbar bar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        assertEquals("Downloads", bar.getMenu().findItem(R.id.action_settings).getTitle());
        web.performClick();
        assertEquals("on click", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Loading about:blank between clicks proves that a second click on the site already chosen
     * loads nothing: the last URL stays about:blank.
     */
    @Test
    public void siteChoicesLoadTheirSiteOnce() {
        click(R.id.option_instagram);
        assertEquals("https://www.instagram.com/", shadowOf(web).getLastLoadedUrl());
        web.loadUrl("about:blank");
        click(R.id.option_instagram);
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        click(R.id.option_fb);
        assertEquals("https://m.facebook.com/", shadowOf(web).getLastLoadedUrl());
        web.loadUrl("about:blank");
        click(R.id.option_fb);
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Facebook gets one injected call that reads the first video element's src; Instagram gets
     * twelve, a currentTime call before each src call, for slots unnumbered, 1 to 4, then 0.
     */
    @Test
    public void touchAsksThePageForItsVideos() {
        List<String> facebook = touch();
        assertEquals(1, facebook.size());
        assertTrue(facebook.get(0).startsWith("javascript:HTMLOUT.processHTML(")
                && facebook.get(0).contains("('video')[0].src"));
        click(R.id.option_instagram);
        List<String> instagram = touch();
        assertEquals(12, instagram.size());
        String[] calls = {"processHTMLcurrentTime(", "processHTML(", "processHTMLcurrentTime1(", "processHTML1(",
                "processHTMLcurrentTime2(", "processHTML2(", "processHTMLcurrentTime3(", "processHTML3(",
                "processHTMLcurrentTime4(", "processHTML4(", "processHTMLcurrentTime0(", "processHTML0("};
        for (int i = 0; i < calls.length; i++) {
            assertTrue(instagram.get(i), instagram.get(i).startsWith("javascript:HTMLOUT." + calls[i]));
        }
    }

    /**
     * One offer from Facebook, then one from Instagram slot 2 with playing time 3.5, for two shown
     * dialogs in all.
     */
    @Test
    public void reportedVideoIsOfferedOnEachSite() throws InterruptedException {
        page.processHTML(VIDEO);
        AlertDialog dialog = offered();
        assertTrue(dialog.isShowing());
        assertEquals("Confirm", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        assertEquals("Do you wanna get this video?", ((TextView) dialog.findViewById(android.R.id.message)).getText());
        assertEquals("YES", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        assertEquals("NO", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        instagram();
        // A real WebView calls bridge methods off the main thread, so the report comes from
        // another thread and its dialog only appears after the looper is idled.
        Thread bridge = new Thread(() -> {
            page.processHTMLcurrentTime2("3.5");
            page.processHTML2(VIDEO + "?2");
        });
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    /**
     * A completion broadcast while paused gives no toast; the same completion after resume does,
     * so completions are heard only while resumed.
     */
    @Test
    public void yesDownloadsAndItsCompletionIsToldOnlyWhileResumed() {
        page.processHTML(VIDEO);
        answer(DialogInterface.BUTTON_POSITIVE);
        long id = enqueued();
        assertEquals(VIDEO, urlOf(id));
        controller.pause();
        complete(id);
        assertNull(ShadowToast.getTextOfLatestToast());
        controller.resume();
        complete(id);
        assertEquals("Download complete! Please click menu to show it!", ShadowToast.getTextOfLatestToast());
    }

    /**
     * NO closes the dialog and enqueues nothing; completing a download the activity never enqueued
     * still shows no toast.
     */
    @Test
    public void noAndCompletionsBeforeTheFirstYesDoNothing() {
        page.processHTML(VIDEO);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(offered().isShowing());
        assertEquals(0, shadowOf(downloads()).getRequestCount());
        complete(downloads().enqueue(new DownloadManager.Request(android.net.Uri.parse(VIDEO))));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void menuItemOpensTheDownloadsList() {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * With two history entries the first back calls goBack, which leaves one entry; with nothing
     * left to go back to, the second back finishes the activity.
     */
    @Test
    public void backGoesBackInTheWebViewThenCloses() {
        shadowOf(web).pushEntryToHistory("https://m.facebook.com/");
        shadowOf(web).pushEntryToHistory("https://m.facebook.com/watch/");
        activity.onBackPressed();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * The launch count carries over destroyed activities within a test. Launch 1 is gone (see the
     * first test); here launches 2, 3, 5 and 6 are gone and 4 and 7 are visible. Seven AdView logs
     * show loadAd ran on every launch, hidden or not.
     */
    @Test
    public void adIsRequestedEachLaunchAndShownOnEveryThird() {
        for (int launch = 2; launch <= 7; launch++) {
            controller.pause().stop().destroy();
            launch();
            int visibility = activity.findViewById(R.id.adView).getVisibility();
            assertEquals("launch " + launch, launch % 3 == 1 ? View.VISIBLE : View.GONE, visibility);
        }
        assertEquals(7, ShadowLog.getLogsForTag("AdView").size());
    }

    /**
     * Setup logs exactly one GoogleApiClient entry and an AppIndex start; stopping adds the
     * disconnect and the end as the second entries.
     */
    @Test
    public void appIndexingRunsFromStartToStop() {
        assertEquals(1, ShadowLog.getLogsForTag("GoogleApiClient").size());
        assertTrue(ShadowLog.getLogsForTag("AppIndex").get(0).msg.startsWith("start Main Page"));
        controller.pause().stop();
        assertTrue(ShadowLog.getLogsForTag("GoogleApiClient").get(1).msg.startsWith("disconnect"));
        assertTrue(ShadowLog.getLogsForTag("AppIndex").get(1).msg.startsWith("end Main Page"));
    }

    /**
     * Trace: the blob URL is dropped, VIDEO is offered, its upper-case twin is dropped, and at
     * example.com any report is dropped, leaving one dialog. On Instagram, slot 3 reports count
     * for nothing while its time is missing, empty or 0. After time 1.0 on the unnumbered slot, a
     * blob is still dropped, the next plain report is offered (two dialogs), and a further report
     * with no new time is not.
     */
    @Test
    public void reportsThatMustNotBeOfferedAreDropped() {
        page.processHTML("blob:https://m.facebook.com/1");
        page.processHTML(VIDEO);
        page.processHTML(VIDEO.replace("v.mp4", "V.MP4"));
        show("https://example.com/");
        page.processHTML(VIDEO + "?other");
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        instagram();
        page.processHTML3(VIDEO + "?3");
        page.processHTMLcurrentTime3("");
        page.processHTMLcurrentTime3("0");
        page.processHTML3(VIDEO + "?3");
        page.processHTMLcurrentTime("1.0");
        page.processHTML("blob:https://www.instagram.com/1");
        page.processHTML(VIDEO + "?last");
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        page.processHTML(VIDEO + "?again");
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    /**
     * From video markup only the src is taken, whatever attributes come before it, and &amp; is
     * decoded, so the download URI ends ?a=1&b=2.
     */
    @Test
    public void videoMarkupOffersItsSrc() {
        page.processHTML("<video poster=\"https://p.example.com/a.jpg\" src=\"" + VIDEO + "?a=1&amp;b=2\"></video>");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(VIDEO + "?a=1&b=2", urlOf(enqueued()));
        page.processHTML("<video src=\"" + VIDEO + "?c=3&amp;d=4\"></video>");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(VIDEO + "?c=3&d=4", urlOf(enqueued()));
    }
}
