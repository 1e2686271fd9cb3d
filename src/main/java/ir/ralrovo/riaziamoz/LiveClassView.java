/*
 * Builds the live class screen inside a FrameLayout, showing either a lobby card whose status line
 * is filled in by a background room-state fetch, or a header above one reused WebView that loads
 * the classroom page. build() picks between them from the joinedWebView flag. The join button
 * switches to the WebView through startLiveWebView, and the exit button or a main-frame load error
 * switches back to the lobby. The WebView is created once and kept, so a later build() while
 * joined reattaches the same page. File inputs and microphone requests from the page go to the
 * host through HostCallbacks, and the microphone grant waits on a Runnable the host runs.
 */
package ir.ralrovo.riaziamoz;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Live class screen: a lobby showing the current room state, and a WebView
 * that joins the live classroom.
 */
public class LiveClassView {
  /**
   * Base of the classroom URL, and also the only origin isVoiceOrigin lets use the microphone,
   * matched by scheme, host and port.
   */
  private static final String VOICE_BASE = "https://voice-test.example";

  /**
   * Implemented by the owning screen; because onShowFileChooser returns true, the host must
   * eventually call the given ValueCallback with the picked Uris or null.
   */
  public interface HostCallbacks {
      void onPickFileForWebView(ValueCallback<Uri[]> callback);
      /**
       * The Runnable grants the stored page request when the microphone permission is now held
       * and denies it otherwise; if pendingPerm was already cleared it does nothing.
       */
      void onRequestAudioPermission(Runnable onAnswered);
  }

  private final Activity activity;
  private final LocalStore store;
  private final ApiClient api;
  private final HostCallbacks callbacks;
  /**
   * Used to move results from the status-fetch thread back onto the UI thread, since views may
   * only be touched there.
   */
  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  /**
   * Set on join and cleared on exit or on a main-frame load error; build() reads it to choose
   * between WebView and lobby.
   */
  private boolean joinedWebView = false;
  /**
   * Created lazily on the first join and reused afterwards, including across build() calls, so its
   * configuration runs only once.
   */
  private WebView webView;
  /**
   * The frame the WebView was last attached to, where a main-frame load error draws the lobby.
   */
  private FrameLayout webFrame;
  /**
   * The page's microphone request waiting for the OS permission; it is granted or denied, and
   * cleared, by the Runnable handed to the host.
   */
  private PermissionRequest pendingPerm;

  public LiveClassView(Activity context, LocalStore store, ApiClient api, HostCallbacks callbacks) {
      this.activity = context;
      this.store = store;
      this.api = api;
      this.callbacks = callbacks;
  }

  /**
   * Returns a fresh frame on each call; only the WebView instance carries over between calls.
   */
  public View build() {
      FrameLayout frame = new FrameLayout(activity);
      frame.setBackgroundColor(Fa.C_BG);

      if (joinedWebView && webView != null) {
          attachWebView(frame);
      } else {
          renderLobby(frame);
      }
      return frame;
  }

  /**
   * Returns "" for an empty cache, malformed JSON, a missing "account" object or a missing
   * full_name, so callers only need isEmpty().
   */
  private String getLoggedInStudentName() {
      String profileRaw = store.getCachedProfileJson();
      if (profileRaw.isEmpty()) return "";
      try {
          JSONObject profile = new JSONObject(profileRaw);
          JSONObject acc = profile.optJSONObject("account");
          return acc != null ? acc.optString("full_name", "") : "";
      } catch (Exception e) {
          return "";
      }
  }

  /**
   * Rebuilds the whole lobby on every call, including each refresh, and each call starts its own
   * status fetch.
   */
  private void renderLobby(FrameLayout frame) {
      frame.removeAllViews();

      LinearLayout content = new LinearLayout(activity);
      content.setOrientation(LinearLayout.VERTICAL);
      content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
      int p = Fa.dp(activity, 16);
      content.setPadding(p, p, p, p);

      LinearLayout card = Fa.makeTintedCard(activity, Fa.C_SURFACE, Fa.C_BORDER);
      TextView title = Fa.makeText(activity, "🎙️ کلاس زنده و تخته سفید تعاملی", 16.5f, Fa.C_TEXT, true);
      TextView stateTv = Fa.makeText(activity, "در حال بررسی وضعیت کلاس زنده...", 13.5f, Fa.C_MUTED, false);
      stateTv.setPadding(0, Fa.dp(activity, 6), 0, Fa.dp(activity, 12));

      card.addView(title);
      card.addView(stateTv);

      // The name decides both the join button label and whether the classroom URL carries
      // autoJoin.
      String stuName = getLoggedInStudentName();
      Button joinBtn = Fa.makePrimaryBtn(activity, stuName.isEmpty() ? "ورود به کلاس زنده" : "ورود سریع با نام «" + stuName + "» ←");
      // The name is captured as it was when the lobby was rendered.
      joinBtn.setOnClickListener(v -> startLiveWebView(frame, stuName));

      Button refreshBtn = Fa.makeOutlineBtn(activity, "🔄 بروزرسانی وضعیت کلاس");
      LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(-1, -2);
      lp2.topMargin = Fa.dp(activity, 8);
      refreshBtn.setLayoutParams(lp2);
      refreshBtn.setOnClickListener(v -> renderLobby(frame));

      card.addView(joinBtn);
      card.addView(refreshBtn);
      content.addView(card);

      LinearLayout helpCard = Fa.makeTintedCard(activity, Fa.C_INDIGO_SOFT, Color.parseColor("#C7D2FE"));
      helpCard.addView(Fa.makeText(activity, "امکانات کلاس زنده:", 14f, Fa.C_INDIGO, true));
      helpCard.addView(Fa.makeText(activity, "• شنیدن صدای زنده استاد و اجازه صحبت با بالا بردن دست (✋)\n• مشاهده تخته سفید زنده، صفحه نمایش استاد و فایل‌های اشتراکی\n• شرکت در چت کلاس و نظرسنجی‌های لحظه‌ای", 13f, Fa.C_TEXT, false));
      content.addView(helpCard);

      frame.addView(content);

      // Fetch actual status async
      new Thread(() -> {
          // Network call kept off the UI thread; a null result is treated as a failed fetch.
          JSONObject st = api.fetchLiveRoomState();
          mainHandler.post(() -> {
              if (st == null) {
                  stateTv.setText("⚠️ وضعیت کلاس قابل دریافت نیست؛ اتصال اینترنت را بررسی کنید.");
              } else {
                  boolean teacherPresent = st.optBoolean("teacherPresent", false);
                  // A missing roomStatus counts as "open", so teacherPresent alone is enough to
                  // show the open state.
                  String roomState = st.optString("roomStatus", "open");
                  JSONObject counts = st.optJSONObject("counts");
                  // Missing counts show as 0 members.
                  int activeMembers = counts != null ? counts.optInt("total", 0) : 0;

                  // With teacherPresent true, roomStatus "open" and counts.total 12, the open
                  // message shows 12; with the teacher absent, "open" falls through to the waiting
                  // branch; "locked" shows as locked even with the teacher present, because the
                  // first branch needs "open".
                  if (teacherPresent && "open".equals(roomState)) {
                      stateTv.setText("🟢 کلاس هم‌اکنون باز و در حال برگزاری است! (" + Fa.fa(activeMembers) + " نفر در اتاق)");
                      stateTv.setTextColor(Fa.C_EMERALD);
                      joinBtn.setBackground(Fa.roundBg(Fa.C_EMERALD, 0, 0, Fa.dp(activity, 12)));
                  } else if ("ended".equals(roomState)) {
                      stateTv.setText("🔴 کلاس توسط استاد بسته شده است. به محض شروع جلسه جدید اعلان دریافت می‌کنید.");
                      stateTv.setTextColor(Fa.C_ROSE);
                  } else if ("locked".equals(roomState)) {
                      stateTv.setText("🔒 ورود به کلاس توسط معلم قفل شده است (" + Fa.fa(activeMembers) + " نفر حاضر).");
                      stateTv.setTextColor(Fa.C_AMBER);
                  } else {
                      stateTv.setText("🟡 اتاق آماده است؛ در انتظار ورود استاد (" + Fa.fa(activeMembers) + " نفر).");
                      stateTv.setTextColor(Fa.C_MUTED);
                  }
              }
          });
      }).start();
  }

  /**
   * Sets the flag first, configures the WebView only on the first call, and reloads the URL on
   * every call, so rejoining restarts the page.
   */
  private void startLiveWebView(FrameLayout frame, String studentName) {
      joinedWebView = true;
      if (webView == null) {
           webView = new WebView(activity);
          WebSettings ws = webView.getSettings();
          ws.setJavaScriptEnabled(true);
          ws.setDomStorageEnabled(true);
          ws.setDatabaseEnabled(true);
          ws.setMediaPlaybackRequiresUserGesture(false); // let audio play without a user gesture
          ws.setUseWideViewPort(true);
          ws.setLoadWithOverviewMode(true);
          // Lets this WebView keep third-party cookies, besides turning cookies on globally.
          CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
          CookieManager.getInstance().setAcceptCookie(true);

          webView.setWebViewClient(new WebViewClient() {
              @Override
              public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                  // This overload is only delivered on API 23 and later; only a failure of the
                  // page itself returns to the lobby, while failed subresources are ignored.
                  if (Build.VERSION.SDK_INT >= 23 && request.isForMainFrame()) {
                      joinedWebView = false;
                      Fa.toast(activity, "خطا در اتصال به سرور کلاس زنده.");
                      renderLobby(webFrame);
                  }
              }
          });

          webView.setWebChromeClient(new WebChromeClient() {
              // File inputs in the page are handled by the host
              @Override
              public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                  // Returning true hands ownership of filePathCallback to the host.
                  callbacks.onPickFileForWebView(filePathCallback);
                  return true;
              }

              // Grant the classroom page's microphone request, asking for the microphone permission first if needed
              @Override
              public void onPermissionRequest(PermissionRequest request) {
                  // Requests from any other origin, such as an embedded frame on another host, are
                  // refused.
                  if (!isVoiceOrigin(request.getOrigin())) {
                      request.deny();
                      return;
                  }
                  // Only audio capture is ever granted: a request for audio and video gets audio
                  // alone, and a video-only request is denied.
                  final String[] audioRes = audioResources(request);
                  if (audioRes.length == 0) {
                      request.deny();
                      return;
                  }
                  // Before API 23 the microphone permission is granted at install, so the request
                  // is granted directly.
                  if (Build.VERSION.SDK_INT >= 23) {
                      if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                          request.grant(audioRes);
                      } else {
                          // While the OS dialog for an earlier request is open, that dialog
                          // answers the earlier one and a second request is refused.
                          if (pendingPerm != null) { request.deny(); return; }
                          pendingPerm = request;
                          callbacks.onRequestAudioPermission(() -> {
                              if (pendingPerm != null) {
                                  if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) pendingPerm.grant(audioRes);
                                  else pendingPerm.deny();
                                  pendingPerm = null;
                              }
                          });
                      }
                  } else {
                      request.grant(audioRes);
                  }
              }
          });
      }

      // Join automatically with the student's name when it is known
      String url = VOICE_BASE;
      // The name is percent-encoded, so for example a space becomes %20 and non-ASCII letters are
      // escaped in the query.
      if (studentName != null && !studentName.isEmpty()) {
          url += "/?studentName=" + android.net.Uri.encode(studentName) + "&autoJoin=1";
      }
      webView.loadUrl(url);
      attachWebView(frame);
  }

  /**
   * Uri.getPort returns -1 when no port is written, so an origin with an explicit :443 does not
   * match a base without a port.
   */
  private static boolean isVoiceOrigin(Uri origin) {
      if (origin == null) return false;
      Uri base = Uri.parse(VOICE_BASE);
      return base.getScheme().equalsIgnoreCase(origin.getScheme())
              && base.getHost().equalsIgnoreCase(origin.getHost())
              && base.getPort() == origin.getPort();
  }

  /**
   * Returns a one-element array when audio capture was requested, otherwise an empty array; a null
   * resource list counts as nothing requested.
   */
  private static String[] audioResources(PermissionRequest request) {
      String[] requested = request.getResources();
      if (requested != null) {
          for (String r : requested) {
              if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) {
                  return new String[] { PermissionRequest.RESOURCE_AUDIO_CAPTURE };
              }
          }
      }
      return new String[0];
  }

  /**
   * Replaces the frame's contents with a header row and the WebView filling the remaining height.
   */
  private void attachWebView(FrameLayout frame) {
      webFrame = frame;
      frame.removeAllViews();

      LinearLayout header = new LinearLayout(activity);
      header.setOrientation(LinearLayout.HORIZONTAL);
      header.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
      header.setBackgroundColor(Fa.C_SURFACE);
      header.setPadding(Fa.dp(activity, 12), Fa.dp(activity, 6), Fa.dp(activity, 12), Fa.dp(activity, 6));
      header.setGravity(Gravity.CENTER_VERTICAL);

      TextView live = Fa.makeText(activity, "🔴 متصل به کلاس زنده", 12.5f, Fa.C_EMERALD, true);
      live.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));

      Button exitBtn = Fa.makeOutlineBtn(activity, "خروج به لابی");
      exitBtn.setOnClickListener(v -> {
          joinedWebView = false;
          // Loading a blank page stops the classroom page and its audio while keeping the WebView
          // for the next join.
          if (webView != null) webView.loadUrl("about:blank");
          renderLobby(frame);
      });

      header.addView(live);
      header.addView(exitBtn);

      LinearLayout layout = new LinearLayout(activity);
      layout.setOrientation(LinearLayout.VERTICAL);
      layout.addView(header);

      // Detach safely if re-attached previously
      ViewGroup parent = (ViewGroup) webView.getParent();
      // A view can have only one parent, so adding it while it is still in an older frame would
      // throw IllegalStateException.
      if (parent != null) parent.removeView(webView);

      // Height 0 with weight 1 gives the WebView all the space below the header.
      layout.addView(webView, new LinearLayout.LayoutParams(-1, 0, 1));
      frame.addView(layout, new FrameLayout.LayoutParams(-1, -1));
  }

  /**
   * For the host's back handling: true only while joined and the WebView has history to return to.
   */
  public boolean canWebViewGoBack() {
      return joinedWebView && webView != null && webView.canGoBack();
  }

  /**
   * Does not check joinedWebView itself; callers gate it with canWebViewGoBack.
   */
  public void goBackWebView() {
      if (webView != null) webView.goBack();
  }
}
