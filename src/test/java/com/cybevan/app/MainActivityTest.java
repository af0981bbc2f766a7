/*
 * Robolectric tests for MainActivity: each test launches the activity over a stub WebView package
 * and a no-op service worker controller, then drives the activity's WebView clients directly. The
 * tests check the served start page, edge-to-edge window bars, safe-area insets pushed to the page
 * as script, page permission requests mapped to Android runtime permissions, and links handed to
 * other apps. The helpers below stand in for the page, the user and the system, and record what
 * the activity did in reply.
 */
package com.cybevan.app;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.webkit.PermissionRequest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.*;
import android.webkit.*;

import androidx.core.graphics.Insets;
import androidx.core.view.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

/**
 * Every test runs with the stub service worker controller at the end of this class in place of
 * Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {

    /**
     * Kept so that the lifecycle test can pause and resume the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;

    @Before
    public void launch() {
        // The phone's part: the installed WebView package, which Capacitor reads at start.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.android.webview";
        webViewPackage.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup() runs create, start and resume, so each test starts with a visible activity and a
        // loaded bridge.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
    }

    @Test
    public void launchLoadsTheAppPageEdgeToEdge() throws Exception {
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        // The enclosing-class checks show that the activity installed clients declared inside
        // MainActivity, not the library defaults.
        assertEquals(MainActivity.class, client().getClass().getEnclosingClass());
        assertEquals(MainActivity.class, shadowOf(webView).getWebChromeClient().getClass().getEnclosingClass());
        // The start page is served by intercepting the request, so its body can be read back
        // without a network.
        WebResourceResponse page = client().shouldInterceptRequest(webView, request("https://localhost/"));
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("Web Shell is running."));

        Window window = activity.getWindow();
        // The window draws behind transparent bars, with dark icons on both bars.
        assertFalse(window.decorFitsSystemWindows());
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
        assertEquals(Color.TRANSPARENT, window.getNavigationBarColor());
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(window, window.getDecorView());
        assertTrue(bars.isAppearanceLightStatusBars() && bars.isAppearanceLightNavigationBars());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void insetsReachThePageAsCssVariablesInDp() {
        // At xxhdpi the density is 3, so the 100px status bar top becomes 33.33px in CSS, the 50px
        // navigation bar bottom becomes 16.67, and the 30px cutout left becomes 10.00.
        WindowInsets insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.statusBars(), Insets.of(0, 100, 0, 0))
            .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 50))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(30, 0, 0, 0))
            .build().toWindowInsets();
        String js = pageScriptAfter(() -> activity.getWindow().getDecorView().dispatchApplyWindowInsets(insets));
        for (String part : new String[] {"top','33.33px'", "right','0.00px'", "bottom','16.67px'", "left','10.00px'", "Event('android-safe-area-change')"}) {
            assertTrue(js, js.contains(part));
        }
    }

    @Test
    public void sameInsetsAreSentAgainOnlyAfterResumeOrANewPage() {
        // Applying the insets again unchanged sends nothing. A pause and resume, or a new page
        // reaching commit, sends them again.
        assertNull(pageScriptAfter(activity.getWindow().getDecorView()::requestApplyInsets));
        assertNotNull(pageScriptAfter(() -> controller.pause().resume()));
        assertNotNull(pageScriptAfter(() -> {
            client().onPageStarted(webView, "https://localhost/", null);
            client().onPageCommitVisible(webView, "https://localhost/");
        }));
    }

    @Test
    public void pageGetsCameraAndMicrophoneOnceTheUserAllows() {
        // Audio capture maps to RECORD_AUDIO and video capture to CAMERA, in the same order as the
        // page asked.
        PageRequest request = ask(RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE);
        assertArrayEquals(new String[] {RECORD_AUDIO, CAMERA}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Nothing is granted while the system dialog is still open.
        assertNull(request.granted);
        answer(PERMISSION_GRANTED, PERMISSION_GRANTED);
        assertArrayEquals(request.getResources(), request.granted);
    }

    @Test
    public void pageRequestIsGrantedAtOnceWhenNothingIsMissingAndDeniedWhenRefused() {
        // Protected media needs no runtime permission, so it is granted at once.
        assertNotNull(ask(RESOURCE_PROTECTED_MEDIA_ID).granted);
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        assertNotNull(ask(RESOURCE_VIDEO_CAPTURE).granted);
        // With CAMERA already held, the video request is granted without asking the system.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        shadowOf(activity.getApplication()).denyPermissions(CAMERA);
        PageRequest request = ask(RESOURCE_AUDIO_CAPTURE, RESOURCE_VIDEO_CAPTURE);
        // One refused permission denies the whole page request rather than granting part of it.
        answer(PERMISSION_GRANTED, PERMISSION_DENIED);
        assertTrue(request.denied);
        assertNull(request.granted);
    }

    @Test
    public void telLinkOpensInAnotherApp() {
        assertTrue(client().shouldOverrideUrlLoading(webView, request("tel:+15550100")));
        Intent started = startedInNewTask();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("tel:+15550100", started.getDataString());
    }

    @Test
    public void intentAndCapitalSchemesOpenOutsideWhileMalformedOrOwnLinksStartNothing() {
        // An unknown scheme is passed on exactly as written, capitals included.
        assertTrue(client().shouldOverrideUrlLoading(webView, "WEIXIN://dl/chat"));
        assertEquals("WEIXIN://dl/chat", startedInNewTask().getDataString());

        assertTrue(client().shouldOverrideUrlLoading(webView,
            "intent://scan/#Intent;scheme=zxing;component=com.example/.Scan;SEL;action=android.intent.action.MAIN;end"));
        Intent started = startedInNewTask();
        assertEquals("zxing://scan/", started.getDataString());
        assertTrue(started.hasCategory(Intent.CATEGORY_BROWSABLE) && started.getComponent() == null && started.getSelector() == null);

        // A malformed intent URI is still claimed as handled but starts nothing, while the app's
        // own https link returns false so the WebView loads it.
        assertTrue(client().shouldOverrideUrlLoading(webView, "intent:#Intent;i.n=x;end"));
        assertFalse(client().shouldOverrideUrlLoading(webView, request("https://localhost/next")));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    private Intent startedInNewTask() {
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Only the NEW_TASK bit is checked; other flags are masked out.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
        return started;
    }

    /** Returns the safe-area script that the page got last from what the action set off, or null when it got none. */
    private String pageScriptAfter(Runnable action) {
        // Resets the last evaluated script, so if the action sends nothing the result stays
        // without the marker and null is returned.
        webView.evaluateJavascript("none", null);
        action.run();
        // The script is only visible after the main looper runs, so the looper is drained first.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        return js.contains("--android-safe-area-top") ? js : null;
    }

    /**
     * Hands the request straight to the activity's chrome client, as the WebView would for a page.
     */
    private PageRequest ask(String... resources) {
        PageRequest request = new PageRequest(resources);
        shadowOf(webView).getWebChromeClient().onPermissionRequest(request);
        return request;
    }

    /** The user's answer to the last permission request. */
    private void answer(int... results) {
        // Replays the code and permissions of the last system request, with the results in the
        // same order as those permissions.
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
    }

    /**
     * Records grant and deny calls for the tests to read. granted stays null until grant is
     * called.
     */
    private static class PageRequest extends PermissionRequest {
        final String[] resources;
        String[] granted;
        boolean denied;

        PageRequest(String... resources) { this.resources = resources; }
        @Override public Uri getOrigin() { return Uri.parse("https://localhost"); }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    /**
     * A main-frame GET with a user gesture and no headers.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    /** The phone's part: its WebView has a service worker controller, Robolectric's throws. This one does nothing. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        /**
         * Each call returns a new controller, and its settings getter returns null.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
            };
        }
    }
}
