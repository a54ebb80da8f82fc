/*
 * Tests the web page screen opened from the home list as a user opens it. setUp reads the HTML
 * asset that the WebView loaded, so link() uses the page's own hrefs and each test follows real
 * links. follow() hands an address to the screen's WebViewClient, requires it to claim the load,
 * and returns the activity it started or null. install() registers an activity with an intent
 * filter in the shadow package manager, and noAppStarts() makes startActivity fail when nothing
 * resolves, so the screen's fallback paths run.
 */
package net.mivorio.dev130378.app158040;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.GeolocationPermissions;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.InputStream;
import java.util.Scanner;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class Custompage77374Test {

    private Custompage77374 page;
    private WebView webView;
    private ShadowWebView shadowWebView;
    private WebViewClient client;
    private String html;

    /** Opens the web page entry of the home screen, as a user picks it. */
    @Before
    public void openFromHome() throws Exception {
        page = ServiceRunner.openFromHome(Custompage77374.class).get();
        webView = (WebView) page.findViewById(R.id.webView1);
        shadowWebView = shadowOf(webView);
        client = shadowWebView.getWebViewClient();
        // The page shown is one of the app's assets
        String asset = shadowWebView.getLastLoadedUrl().substring("file:///android_asset/".length());
        try (InputStream in = page.getAssets().open(asset)) {
            // The \A delimiter makes the whole stream a single token, so next() returns the entire
            // file.
            html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** The address of the shown page's link that starts with the prefix. */
    private String link(String prefix) {
        // Adding 6 skips the characters href=" so that at points to the first character of the
        // address, which ends at the next quote.
        int at = html.indexOf("href=\"" + prefix) + 6;
        String href = html.substring(at, html.indexOf('"', at));
        String base = shadowWebView.getLastLoadedUrl();
        // An href with a colon is already absolute; any other is resolved against the loaded
        // page's folder, so base .../pages/index.html with about.html gives .../pages/about.html.
        return href.contains(":") ? href : base.substring(0, base.lastIndexOf('/') + 1) + href;
    }

    private Intent follow(String url) {
        // Every link here, even one the view then loads itself, must be claimed by the client with
        // true.
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
        return shadowOf(page).getNextStartedActivity();
    }

    /** Installs an app that takes the action on the scheme's addresses. */
    private void install(String action, String scheme) {
        // Naming the class after the scheme keeps each installed activity distinct.
        ComponentName app = new ComponentName("an.app", "an.app." + scheme);
        IntentFilter filter = new IntentFilter(action);
        // Implicit intents started with startActivity resolve only to filters with the default
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(page.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(page.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    private void noAppStarts() {
        // With activity checking on, startActivity throws ActivityNotFoundException when no
        // activity matches.
        shadowOf(page.getApplication()).checkActivities(true);
    }

    @Test
    public void showsTitleAndLoadsPage() {
        assertEquals(page.getString(R.string.Custompage77374_activity_title), page.getTitle().toString());
        assertEquals(page.getString(R.string.Custompage77374_webview_content),
                shadowWebView.getLastLoadedUrl());
        // The view must be the nested scrolling subclass.
        assertTrue(webView instanceof NestedScrollWebView);
    }

    @Test
    public void linksStartTheirApps() {
        // A tel: link opens the dialer with the full link as its data.
        Intent dial = follow(link("tel:"));
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals(link("tel:"), dial.getDataString());
        // No email app is installed: the mail link is viewed like geo: and market: links
        for (String prefix : new String[] {"mailto:", "geo:", "market:", "https:"}) {
            Intent view = follow(link(prefix));
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(link(prefix), view.getDataString());
        }
        // After all those external links the view still shows the page it started with.
        assertEquals(page.getString(R.string.Custompage77374_webview_content),
                shadowWebView.getLastLoadedUrl());
        // A page of the app's own stays in the view
        assertNull(follow(link("about")));
        assertEquals(link("about"), shadowWebView.getLastLoadedUrl());
    }

    @Test
    public void mailLinkGoesToEmailApp() {
        // With an activity that takes SENDTO on mailto: installed, the mail link is sent to an
        // email app instead of being viewed.
        install(Intent.ACTION_SENDTO, "mailto");
        Intent chooser = follow(link("mailto:"));
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the email intent, whose address and subject come from the link.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("info@example.com", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hello", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void linksWithNoAppToOpenThem() {
        noAppStarts();
        // With no dialer to start, the screen shows a toast and the view does not leave the page.
        assertNull(follow(link("tel:")));
        assertEquals(page.getString(R.string.dialer_not_available), ShadowToast.getTextOfLatestToast());
        assertEquals(page.getString(R.string.Custompage77374_webview_content),
                shadowWebView.getLastLoadedUrl());
        // The view loads the links itself
        for (String prefix : new String[] {"geo:", "https:"}) {
            assertNull(follow(link(prefix)));
            assertEquals(link(prefix), shadowWebView.getLastLoadedUrl());
        }
    }

    @Test
    public void refreshReloadsWithProgress() {
        Toolbar toolbar = (Toolbar) page.findViewById(R.id.toolbar);
        MenuItem refresh = toolbar.getMenu().findItem(R.id.refresh);
        assertTrue(toolbar.getMenu().performIdentifierAction(R.id.refresh, 0));
        // The refresh item reloads the view exactly once.
        assertEquals(1, shadowWebView.getReloadInvocations());
        // The reloaded page starts, then finishes loading
        client.onPageStarted(webView, shadowWebView.getLastLoadedUrl(), null);
        // While a page loads, the refresh item shows an action view, which is cleared when the
        // load ends.
        assertNotNull(refresh.getActionView());
        client.onPageFinished(webView, shadowWebView.getLastLoadedUrl());
        assertNull(refresh.getActionView());
    }

    @Test
    public void backWalksPageHistoryFirst() {
        // The view keeps each page it shows in its history
        String start = shadowWebView.getLastLoadedUrl();
        // ShadowWebView does not record visits itself, so the test pushes each entry the view
        // would have in its history.
        shadowWebView.pushEntryToHistory(start);
        follow(link("about"));
        shadowWebView.pushEntryToHistory(link("about"));
        pressBack();
        // The first back press goes back in the view's history and keeps the screen open.
        assertEquals(start, webView.getUrl());
        assertFalse(page.isFinishing());
        pressBack();
        // With no history left, back finishes the screen.
        assertTrue(page.isFinishing());
    }

    private void pressBack() {
        // Down and up are both sent, as a real key press is.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void downloadOpensViewerOrBrowser() {
        String url = "https://www.example.com/show.mp3";
        // A file with a MIME type is first offered to a viewer for that type.
        shadowWebView.getDownloadListener().onDownloadStart(url, "", "", "audio/mpeg", 1000);
        Intent viewer = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("audio/mpeg", viewer.getType());
        assertEquals(url, viewer.getDataString());

        // No app plays the file: it goes to the browser
        noAppStarts();
        // Only a browser-like activity for https exists, so the typed intent finds nothing and the
        // screen falls back to an untyped view of the address.
        install(Intent.ACTION_VIEW, "https");
        shadowWebView.getDownloadListener().onDownloadStart(url, "", "", "audio/mpeg", 1000);
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertNull(opened.getType());
        assertEquals(url, opened.getDataString());
    }

    /** Records the answer to a geolocation prompt. */
    private static class Answer implements GeolocationPermissions.Callback {
        /**
         * Null until the callback runs; the assertion inside invoke fails if the prompt is
         * answered twice.
         */
        Boolean allowed;

        @Override
        public void invoke(String origin, boolean allow, boolean retain) {
            assertNull(allowed);
            allowed = allow;
        }
    }

    @Test
    public void geolocationIsDeniedAsTheScreenIsSet() {
        Answer answer = new Answer();
        shadowWebView.getWebChromeClient().onGeolocationPermissionsShowPrompt("https://www.example.com", answer);
        // The prompt is answered with a denial at once, and no runtime location permission is
        // requested.
        assertEquals(Boolean.FALSE, answer.allowed);
        assertNull(shadowOf(page).getLastRequestedPermission());
    }
}
