/*
 * Hosts a Capacitor web app in an edge-to-edge window and connects three native concerns to its
 * WebView. Safe-area insets from the system bars and display cutout are converted to dp and
 * written into the page as CSS custom properties. Four cached inset values suppress repeat
 * injections until a resume or a page start clears them. WebView microphone and camera requests
 * are mapped to Android runtime permissions, with the request parked in a shared field while the
 * system dialog is open. Navigations to listed non-web schemes are handed to other apps instead of
 * loading in the WebView.
 */
package com.cybevan.app;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;
import com.getcapacitor.BridgeWebViewClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class MainActivity extends BridgeActivity {

    private ActivityResultLauncher<String[]> permissionLauncher;
    /**
     * Set by the chrome client just before the system permission dialog is launched, and cleared
     * by the launcher callback once it has granted or denied the request.
     */
    private PermissionRequest pendingPermissionRequest;
    /**
     * Matched against the lowercased URL scheme, and every entry is lowercase, so "TEL:" matches
     * as well as "tel:".
     */
    private static final List<String> EXTERNAL_SCHEMES = Arrays.asList(
        "alipay", "alipays", "weixin", "wechat", "weixinpay",
        "mqq", "mqqapi", "mqqopensdkapi", "tbopen", "taobao",
        "tel", "sms", "mailto", "geo", "intent"
    );

    /**
     * -1 means nothing has been injected yet. A real inset in dp is never negative, so after a
     * reset the next inset pass cannot match the cache and always injects.
     */
    private float lastInsetTopDp = -1;
    private float lastInsetBottomDp = -1;
    private float lastInsetLeftDp = -1;
    private float lastInsetRightDp = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The launcher is registered before super.onCreate, while the activity is not yet started,
        // which is when registerForActivityResult must be called.
        permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(),
            result -> {
                if (pendingPermissionRequest == null) return;
                // The result maps each asked permission to its outcome. One refusal denies the
                // whole WebView request, so CAMERA granted with RECORD_AUDIO refused still means
                // deny.
                boolean allGranted = !result.containsValue(false);
                if (allGranted) {
                    runOnUiThread(() -> pendingPermissionRequest.grant(pendingPermissionRequest.getResources()));
                } else {
                    runOnUiThread(() -> pendingPermissionRequest.deny());
                }
                pendingPermissionRequest = null;
            }
        );
        // The WebView clients and the inset listener come after super.onCreate, which is where the
        // bridge and its WebView are read.
        super.onCreate(savedInstanceState);

        applyEdgeToEdgeWindowFlags();

        // Both replacements extend the bridge's own clients, so whatever they don't override keeps
        // the bridge's behaviour.
        bridge.getWebView().setWebChromeClient(new PermissionGrantingChromeClient());
        bridge.getWebView().setWebViewClient(new ExternalSchemeWebViewClient(bridge));
        setupSafeAreaInsetInjection();
    }

    private void applyEdgeToEdgeWindowFlags() {
        // Content draws behind the now transparent bars, which is why the page needs the injected
        // insets. The light appearance gives the bars dark icons.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (controller != null) {
            controller.setAppearanceLightStatusBars(true);
            controller.setAppearanceLightNavigationBars(true);
        }
    }

    private void setupSafeAreaInsetInjection() {
        View decorView = getWindow().getDecorView();

        // Listen for inset changes and update CSS variables
        ViewCompat.setOnApplyWindowInsetsListener(decorView, (view, insets) -> {
            // The insets are returned unconsumed, so other views still receive them.
            applyInsetsToWebView(insets);
            return insets;
        });

        // Trigger initial inset application
        ViewCompat.requestApplyInsets(decorView);
    }

    private void applyInsetsToWebView(WindowInsetsCompat insets) {
        if (insets == null) return;

        // The union takes the larger value per side. A 24px status bar under an 80px cutout gives
        // a top of 80px.
        Insets safeInsets = insets.getInsets(
            WindowInsetsCompat.Type.systemBars() |
            WindowInsetsCompat.Type.displayCutout()
        );

        // Convert px to dp
        float density = getResources().getDisplayMetrics().density;
        if (density <= 0) density = 1f;

        // At density 2.75, a 96px top inset becomes about 34.91dp.
        float topDp = safeInsets.top / density;
        float bottomDp = safeInsets.bottom / density;
        float leftDp = safeInsets.left / density;
        float rightDp = safeInsets.right / density;

        // Skip if no change
        if (topDp == lastInsetTopDp && bottomDp == lastInsetBottomDp &&
            leftDp == lastInsetLeftDp && rightDp == lastInsetRightDp) {
            return;
        }

        lastInsetTopDp = topDp;
        lastInsetBottomDp = bottomDp;
        lastInsetLeftDp = leftDp;
        lastInsetRightDp = rightDp;

        injectSafeAreaCss(topDp, rightDp, bottomDp, leftDp);
    }

    private void injectSafeAreaCss(float topDp, float rightDp, float bottomDp, float leftDp) {
        WebView webView = bridge.getWebView();
        if (webView == null) return;

        // Locale.US fixes '.' as the decimal separator. A comma locale would produce "34,91px",
        // which CSS does not accept.
        String js =
            "(function(){" +
            "var r=document.documentElement&&document.documentElement.style;" +
            "if(!r)return;" +
            "r.setProperty('--android-safe-area-top','" + String.format(Locale.US, "%.2f", topDp) + "px');" +
            "r.setProperty('--android-safe-area-right','" + String.format(Locale.US, "%.2f", rightDp) + "px');" +
            "r.setProperty('--android-safe-area-bottom','" + String.format(Locale.US, "%.2f", bottomDp) + "px');" +
            "r.setProperty('--android-safe-area-left','" + String.format(Locale.US, "%.2f", leftDp) + "px');" +
            "try{window.dispatchEvent(new Event('android-safe-area-change'));}catch(e){}" +
            "})();";

        // Posting runs the script on the WebView's thread, where evaluateJavascript has to be
        // called.
        webView.post(() -> {
            webView.evaluateJavascript(js, null);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        applyEdgeToEdgeWindowFlags();
        // Re-trigger inset application on resume
        View decorView = getWindow().getDecorView();
        if (decorView != null) {
            // Clearing the cache forces the requested inset pass to inject again, even when the
            // insets have not changed.
            lastInsetTopDp = -1;
            lastInsetBottomDp = -1;
            lastInsetLeftDp = -1;
            lastInsetRightDp = -1;
            ViewCompat.requestApplyInsets(decorView);
        }
    }

    private class PermissionGrantingChromeClient extends BridgeWebChromeClient {
        PermissionGrantingChromeClient() {
            super(bridge);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Only audio and video capture map to runtime permissions. A request for
            // [VIDEO_CAPTURE] checks only CAMERA.
            String[] resources = request.getResources();
            List<String> needed = new ArrayList<>();
            for (String resource : resources) {
                if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                    needed.add(Manifest.permission.RECORD_AUDIO);
                } else if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                    needed.add(Manifest.permission.CAMERA);
                }
            }

            // No capture resource is involved, so every requested resource is granted without a
            // prompt.
            if (needed.isEmpty()) {
                runOnUiThread(() -> request.grant(resources));
                return;
            }

            boolean allGranted = true;
            for (String perm : needed) {
                if (ContextCompat.checkSelfPermission(MainActivity.this, perm) != PackageManager.PERMISSION_GRANTED) {
                    allGranted = false;
                    break;
                }
            }

            if (allGranted) {
                // Every requested resource is granted, including any extra ones asked for
                // alongside audio or video.
                runOnUiThread(() -> request.grant(resources));
            } else {
                // Parked so the launcher callback can answer this exact request once the user
                // responds.
                pendingPermissionRequest = request;
                runOnUiThread(() -> permissionLauncher.launch(needed.toArray(new String[0])));
            }
        }
    }

    private class ExternalSchemeWebViewClient extends BridgeWebViewClient {
        ExternalSchemeWebViewClient(Bridge bridge) {
            super(bridge);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (handleExternalScheme(url)) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (handleExternalScheme(url)) {
                return true;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // A new document loses the CSS properties set on the old one, so the cache is cleared
            // to make the next inset pass write them again.
            super.onPageStarted(view, url, favicon);
            // Reset insets cache so it re-injects on new page
            lastInsetTopDp = -1;
            lastInsetBottomDp = -1;
            lastInsetLeftDp = -1;
            lastInsetRightDp = -1;
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
            // Re-apply insets when page becomes visible
            View decorView = getWindow().getDecorView();
            if (decorView != null) {
                // This triggers the inset listener. Because the cache was cleared at page start,
                // the properties are written into the now visible document.
                ViewCompat.requestApplyInsets(decorView);
            }
        }
    }

    /**
     * Returns true for any listed scheme, even if launching fails, so the WebView never tries to
     * load it. "tel:123" becomes an ACTION_VIEW intent, while "https:" returns false and loads
     * normally.
     */
    private boolean handleExternalScheme(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (scheme == null) return false;
        if (!EXTERNAL_SCHEMES.contains(scheme.toLowerCase())) return false;
        try {
            Intent intent;
            if ("intent".equalsIgnoreCase(scheme)) {
                // After parsing, clearing the component and selector leaves the intent to be
                // resolved only through intent filters, and the BROWSABLE category is added.
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, uri);
            }
            // The activity started for the external app runs in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
        }
        return true;
    }
}
