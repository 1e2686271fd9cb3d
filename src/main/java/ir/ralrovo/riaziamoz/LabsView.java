/*
 * Builds the labs screen: a lock card for guests outside chapter one, otherwise a WebView that
 * runs an offline lab page bundled in the app's assets. The WebView is created once and kept in a
 * field, so later build() calls reuse the page instead of reloading it. On reuse, the current
 * theme and any chapter change are pushed into the page through JavaScript, and loadedChapter
 * records which chapter the page last received. Requests to the virtual host are answered from the
 * assets, so the page needs no network.
 */
package ir.ralrovo.riaziamoz;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class LabsView {
    /**
     * This host is never contacted over the network: shouldInterceptRequest answers every request
     * to it.
     */
    private static final String VIRTUAL_HOST = "labs.riazi.local";
    private final Context ctx;
    private final LocalStore store;
    private Runnable onOpenProfile;
    private WebView webView;
    /**
     * Chapter last sent to the page; build() compares the store's selection against it to decide
     * whether a chapter update is needed.
     */
    private String loadedChapter = "";

    public LabsView(Context ctx, LocalStore store) { this.ctx = ctx; this.store = store; }
    public void setOnOpenProfile(Runnable onOpenProfile) { this.onOpenProfile = onOpenProfile; }

    /**
     * Returns a new frame on every call, holding either the lock card or the shared WebView.
     */
    public View build() {
        FrameLayout frame = new FrameLayout(ctx);
        frame.setBackgroundColor(Fa.C_BG);
        
        String chap = store.getSelectedChapter();
        boolean loggedIn = !store.getAccountCookie().isEmpty();
        // A null chapter counts as not chapter one, so a guest with no selection sees the lock
        // card.
        boolean isChapter1 = chap != null && (chap.endsWith("-ch1") || chap.endsWith("-p1"));
        
        // Guests only get the first chapter's lab
        if (!loggedIn && !isChapter1) {
            LinearLayout wrap = new LinearLayout(ctx);
            wrap.setOrientation(LinearLayout.VERTICAL);
            wrap.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            int pad = Fa.dp(ctx, 20);
            wrap.setPadding(pad, pad, pad, pad);

            LinearLayout card = Fa.makeTintedCard(ctx, Fa.C_SURFACE, Fa.C_BORDER);
            TextView msg = Fa.makeText(ctx, "🔒 آزمایشگاه این فصل مخصوص اعضای پروفایل و مشترکین فهمیتو است", 15, Fa.C_TEXT, true);
            card.addView(msg);
            TextView desc = Fa.makeText(ctx, "در حالت مهمان فقط آزمایشگاه فصل اول باز است. برای دسترسی کامل به تمام آزمایشگاه\u200cها وارد پروفایل شوید یا اشتراک فعال کنید.", 13, Fa.C_MUTED, false);
            desc.setPadding(0, Fa.dp(ctx, 8), 0, Fa.dp(ctx, 14));
            card.addView(desc);
            Button btn = Fa.makePrimaryBtn(ctx, "ورود به پروفایل / فعال\u200cسازی اشتراک");
            // The callback may never have been set, so a tap is then ignored.
            btn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { if (onOpenProfile != null) onOpenProfile.run(); } });
            card.addView(btn);
            wrap.addView(card);
            frame.addView(wrap, new FrameLayout.LayoutParams(-1, -2));
            return frame;
        }
        
        if (webView == null) {
            webView = new WebView(ctx);
            WebSettings s = webView.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            s.setAllowFileAccess(true);
            webView.setBackgroundColor(Fa.C_BG);
            webView.setWebViewClient(new WebViewClient() {
                // Requests to the virtual host are served from the app's assets
                @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                    Uri u = request.getUrl();
                    if (u != null && VIRTUAL_HOST.equals(u.getHost())) {
                        String path = u.getPath();
                        if (path != null) {
                            while (path.startsWith("/")) path = path.substring(1);
                            try {
                                InputStream is = ctx.getAssets().open(path);
                                // The type comes from the extension only; for example "app.svg"
                                // falls through to application/octet-stream.
                                String mime = path.endsWith(".html") ? "text/html" : path.endsWith(".js") ? "application/javascript" : path.endsWith(".css") ? "text/css" : path.endsWith(".woff2") ? "font/woff2" : path.endsWith(".ttf") ? "font/ttf" : "application/octet-stream";
                                Map<String, String> headers = new HashMap<String, String>();
                                // Lets page scripts read these responses even where the browser
                                // applies cross-origin checks.
                                headers.put("Access-Control-Allow-Origin", "*");
                                return new WebResourceResponse(mime, "UTF-8", 200, "OK", headers, is);
                            } catch (Exception e) {}
                        }
                    }
                    return super.shouldInterceptRequest(view, request);
                }
            });
            // Recorded before loading so that later builds can detect a change of chapter.
            loadedChapter = store.getSelectedChapter();
            // The chapter is URL-encoded, and the dark flag is "1" or "0" to match the current
            // theme.
            webView.loadUrl("https://" + VIRTUAL_HOST + "/labs/labs_offline.html?chapter=" + Uri.encode(loadedChapter) + "&dark=" + (Fa.isDark() ? "1" : "0"));
        } else {
            // Reuse the loaded page: detach it and push theme/chapter changes via JS
            ViewGroup parent = (ViewGroup) webView.getParent();
            // A view can have only one parent, so it must leave the old frame before it is added
            // at the end.
            if (parent != null) parent.removeView(webView);
            webView.setBackgroundColor(Fa.C_BG);
            // The existence check makes this a no-op if the page has not defined the function yet.
            webView.evaluateJavascript("if(window.setLabTheme)window.setLabTheme(" + (Fa.isDark() ? "true" : "false") + ");", null);
            String c = store.getSelectedChapter();
            // JSONObject.quote turns the chapter into an escaped JavaScript string literal, and
            // the chapter is only pushed when it changed.
            if (!c.equals(loadedChapter)) { loadedChapter = c; webView.evaluateJavascript("if(window.setLabChapter)window.setLabChapter(" + JSONObject.quote(c) + ");", null); }
        }
        frame.addView(webView, new FrameLayout.LayoutParams(-1, -1));
        return frame;
    }
}
