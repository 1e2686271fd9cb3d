/*
 * Hosts a Persian, right-to-left maths learning app in one activity whose whole screen is built in
 * code: a top bar, a subject strip, a content frame that shows one tab view at a time, and a
 * bottom navigation row. Which screen shows depends on two fields: activeTab picks a tab view, and
 * a non-null activeWorkspaceData overrides it with the exam workspace and hides the navigation.
 * Background threads sync with the website and poll the live-class state every 35 seconds, and
 * they post all view changes back through the main-thread handler. Camera, gallery and WebView
 * file requests park their callbacks in pending fields, and the activity-result and
 * permission-result methods consume and clear them.
 */
package ir.ralrovo.riaziamoz;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BlurMaskFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.window.OnBackInvokedCallback;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Request codes keep the three result-producing launches apart in onActivityResult, and the
     * two permission codes do the same in onRequestPermissionsResult.
     */
    private static final int REQ_CAMERA = 2001;
    private static final int REQ_GALLERY = 2002;
    private static final int REQ_WEBVIEW_FILE = 2003;
    private static final int PERM_CAMERA = 3001;
    private static final int PERM_AUDIO = 3002;

    private LocalStore store;
    private ApiClient api;
    private CurriculumRepo repo;
    private LiveMonitor monitor;

    /**
     * Holds one of the keys that renderActiveScreen switches on; an unknown key still renders the
     * profile view, but no bottom-nav item matches it, so none is highlighted.
     */
    private String activeTab = "profile";
    /**
     * When non-null, the session item the exam workspace is built from; every tab switch, back
     * step and deep link resets it to null so the tab view comes back.
     */
    private JSONObject activeWorkspaceData = null;

    private FrameLayout contentContainer;
    private LinearLayout bottomNav;
    private TextView appTitleTv;
    private TextView topSubtitleTv;
    private TextView topLiveDotTv;

    // Tab View wrappers
    private ProfileView profileView;
    private LessonView lessonView;
    private PracticeView practiceView;
    private LabsView labsView;
    private SpeedGameView speedGameView;
    private FlashcardsView flashcardsView;
    private LiveClassView liveClassView;
    private ExamWorkspaceView workspaceView;
    private ExamWorkspaceView.Host workspaceHost;

    /**
     * Bound to the main looper so that background sync and monitor threads can post view updates
     * safely; onDestroy removes the periodic monitor task from it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    // Pending picker and permission callbacks
    private ExamWorkspaceView.PhotoCallback pendingPhotoCb;
    /**
     * The URI handed to the camera as its output file, kept here because the capture result
     * reports only success and the photo is read from this URI.
     */
    private Uri pendingCameraUri;
    /**
     * The WebView file-chooser callback. It must be answered exactly once, with a URI array or
     * with null, and is cleared after answering.
     */
    private ValueCallback<Uri[]> pendingWebViewFileCb;
    /**
     * Actions to run once a permission is answered (the camera's only when granted); each is taken
     * and cleared in onRequestPermissionsResult, whatever the outcome.
     */
    private Runnable pendingCameraPermAction, pendingAudioPermAction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize core properties
        store = new LocalStore(this);
        Fa.initFonts(this);
        // The saved dark-mode flag is applied before the shell is built, which is the same order
        // the day/night button uses when it rebuilds.
        Fa.applyTheme(store.isDarkMode());
        api = new ApiClient(this, store);
        repo = new CurriculumRepo(this, store);
        monitor = new LiveMonitor(this);

        if (Build.VERSION.SDK_INT >= 33) {
            if (checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.POST_NOTIFICATIONS}, 3099);
            }
        }

        // Build core shell programmatically
        buildShellUi();
        // Sub-views are created after the shell, so the top-bar text views exist when cached
        // profile data is applied to them in initSubViews.
        initSubViews();

        // Handle standard deep link
        String deepTab = null;
        if (getIntent() != null) {
            deepTab = getIntent().getStringExtra("open_tab");
        }
        // A deep link's open_tab value replaces the default profile tab before the first render,
        // so the app opens directly on that tab.
        if (deepTab != null && !deepTab.isEmpty()) {
            activeTab = deepTab;
        }

        renderActiveScreen();

        // Setup back invocation API for Android 13+
        if (Build.VERSION.SDK_INT >= 33) {
            // On API 33 and later, back gestures go through handleBackStep, and the activity
            // finishes only when that method declines the step.
            backInvokedCallback = new OnBackInvokedCallback() {
                @Override
                public void onBackInvoked() {
                    if (!handleBackStep()) {
                        finish();
                    }
                }
            };
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                (OnBackInvokedCallback) backInvokedCallback
            );
        }

        // Initialize cataloging and monitoring
        syncAllWithWebsite(true);
        // The first live-class and new-session poll runs 5 seconds after creation; the runnable
        // then reschedules itself every 35 seconds.
        handler.postDelayed(bgMonitorRunnable, 5000L);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Try to resume any pending installation if permissions allow
        AppUpdater.resumePendingInstallIfAllowed(this);

        // Sync with the website on a background thread
        syncAllWithWebsite(false);
    }

    /**
     * Network steps run in a fixed order on a new thread: load the curriculum, fetch site
     * settings, at startup only sync the catalogue and banks, flush offline queues, and fetch the
     * profile only when an account cookie is stored. The main-thread part then reads whatever the
     * store holds at that moment.
     */
    private void syncAllWithWebsite(final boolean isStartup) {
        new Thread(new Runnable() {
            public void run() {
                repo.ensureLoaded();
                api.fetchSiteSettings();
                if (isStartup) {
                    api.syncCatalogAndBanks(repo);
                }
                api.flushOfflineQueues();
                // An empty cookie means no signed-in account, so the profile request is skipped
                // and the top bar falls back to its default subtitle.
                if (!store.getAccountCookie().isEmpty()) {
                    api.fetchProfile();
                }
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            // Try applying latest cached changes
                            String localSet = store.getCachedSettingsJson();
                            if (!localSet.isEmpty()) {
                                JSONObject siteObj = new JSONObject(localSet);
                                // The site title replaces the app title only when it is non-empty,
                                // so a missing key keeps the built-in title.
                                if (appTitleTv != null && !siteObj.optString("site_title").isEmpty()) {
                                    appTitleTv.setText(siteObj.optString("site_title"));
                                }
                            }
                            String cachedProfile = store.getCachedProfileJson();
                            updateTopBarForProfile(cachedProfile.isEmpty() ? null : new JSONObject(cachedProfile));
                        } catch (Exception e) {}

                        // Refresh screen if we're on profile tab
                        if ("profile".equals(activeTab) && activeWorkspaceData == null) {
                            renderActiveScreen();
                        }

                        // Startup update checking
                        if (isStartup) {
                            AppUpdater.handleStartupCheck(MainActivity.this, store);
                        }
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only intents carrying open_tab change the screen; the open workspace is dropped so the
        // requested tab is shown instead of the workspace.
        if (intent != null && intent.hasExtra("open_tab")) {
            activeTab = intent.getStringExtra("open_tab");
            activeWorkspaceData = null;
            renderActiveScreen();
        }
    }

    /**
     * Builds the full view tree and installs it with setContentView. The day/night button calls it
     * again, which replaces contentContainer and bottomNav with new instances, so
     * renderActiveScreen must run afterwards to fill them.
     */
    private void buildShellUi() {
        LinearLayout rootLayer = new LinearLayout(this);
        rootLayer.setOrientation(LinearLayout.VERTICAL);
        rootLayer.setBackgroundColor(Fa.C_BG);
        rootLayer.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);

        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL);
        topBar.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        topBar.setBackground(new GradientDrawable(
            GradientDrawable.Orientation.RIGHT_LEFT,
            new int[]{Color.parseColor("#4F46E5"), Color.parseColor("#4338CA")}
        ));
        // Base paddings are kept as finals so the insets listener can always add the system insets
        // to these values rather than to the current padding, which would grow on every dispatch.
        final int hPad = Fa.dp(this, 14f);
        final int vPad = Fa.dp(this, 10f);
        topBar.setPadding(hPad, vPad, hPad, vPad);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setElevation(0f);

        ImageView logoIcon = new ImageView(this);
        logoIcon.setImageDrawable(Icons.of(this, Icons.LOGO, Color.WHITE, 20f));
        logoIcon.setScaleType(ImageView.ScaleType.CENTER);
        logoIcon.setBackground(Fa.roundBg(Color.argb(46, 255, 255, 255), 0, 0, Fa.dp(this, 11f)));
        LinearLayout.LayoutParams logoLp = new LinearLayout.LayoutParams(Fa.dp(this, 36f), Fa.dp(this, 36f));
        logoLp.setMarginEnd(Fa.dp(this, 10f));
        logoIcon.setLayoutParams(logoLp);

        LinearLayout titleColumn = new LinearLayout(this);
        titleColumn.setOrientation(LinearLayout.VERTICAL);
        titleColumn.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        appTitleTv = Fa.makeText(this, "فهمیتو", 15.5f, Color.WHITE, true);
        appTitleTv.setMaxLines(1);
        appTitleTv.setEllipsize(TextUtils.TruncateAt.END);
        topSubtitleTv = Fa.makeText(this, "پایه هفتم تا نهم", 11.5f, Color.parseColor("#E0E7FF"), false);
        topSubtitleTv.setMaxLines(1);
        topSubtitleTv.setEllipsize(TextUtils.TruncateAt.END);

        titleColumn.addView(appTitleTv);
        titleColumn.addView(topSubtitleTv);

        topLiveDotTv = Fa.makeChip(this, "زنده", Color.parseColor("#FFF1F2"), Fa.C_ROSE);
        // Hidden until the background monitor sees an open room with the teacher present; tapping
        // it jumps straight to the live tab.
        topLiveDotTv.setVisibility(View.GONE);
        ((LinearLayout.LayoutParams) topLiveDotTv.getLayoutParams()).setMarginEnd(Fa.dp(this, 6f));
        topLiveDotTv.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Clears the workspace first, because renderActiveScreen shows the workspace
                // whenever that field is set.
                activeWorkspaceData = null;
                activeTab = "live";
                renderActiveScreen();
            }
        });

        topBar.addView(logoIcon);
        topBar.addView(titleColumn);
        topBar.addView(topLiveDotTv);

        ImageButton formulaBtn = Fa.makeIconButton(this, Icons.FORMULA, Color.WHITE, Color.argb(38, 255, 255, 255), 18f, 44f);
        ((LinearLayout.LayoutParams) formulaBtn.getLayoutParams()).setMarginStart(Fa.dp(this, 6f));
        formulaBtn.setContentDescription("فرمول‌نامه");
        formulaBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { MathToolsDialog.showFormulas(MainActivity.this); }
        });

        ImageButton helperBtn = Fa.makeIconButton(this, Icons.CALC, Color.WHITE, Color.argb(38, 255, 255, 255), 18f, 44f);
        ((LinearLayout.LayoutParams) helperBtn.getLayoutParams()).setMarginStart(Fa.dp(this, 6f));
        helperBtn.setContentDescription("کمک‌یار محاسبات");
        helperBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { MathToolsDialog.showQuickHelper(MainActivity.this); }
        });

        // The icon id is chosen from the current theme, so the button shows the other mode's icon
        // until the rebuild after a tap swaps it.
        ImageButton dayButton = Fa.makeIconButton(this, Fa.isDark() ? Icons.SUN : Icons.MOON, Color.WHITE, Color.argb(38, 255, 255, 255), 18f, 44f);
        ((LinearLayout.LayoutParams) dayButton.getLayoutParams()).setMarginStart(Fa.dp(this, 6f));
        dayButton.setContentDescription("تغییر حالت شب و روز");
        dayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Flips and persists the mode, applies it, and then rebuilds the shell and the
                // current screen, so every view is recreated under the new theme.
                boolean nextVal = !store.isDarkMode();
                store.setDarkMode(nextVal);
                Fa.applyTheme(nextVal);
                // The new top bar keeps the title, subtitle and live chip the old one showed.
                CharSequence title = appTitleTv.getText(), subtitle = topSubtitleTv.getText();
                int liveChip = topLiveDotTv.getVisibility();
                buildShellUi();
                appTitleTv.setText(title);
                topSubtitleTv.setText(subtitle);
                topLiveDotTv.setVisibility(liveChip);
                renderActiveScreen();
            }
        });

        topBar.addView(formulaBtn);
        topBar.addView(helperBtn);
        topBar.addView(dayButton);

        rootLayer.addView(topBar);
        rootLayer.addView(buildSubjectBar());

        contentContainer = new FrameLayout(this);
        // Zero height with weight 1 lets the content frame take whatever vertical space the top
        // bar, subject bar and bottom nav leave.
        contentContainer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        rootLayer.addView(contentContainer);

        bottomNav = new LinearLayout(this);
        bottomNav.setOrientation(LinearLayout.HORIZONTAL);
        bottomNav.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        bottomNav.setBackgroundColor(Fa.C_SURFACE);
        bottomNav.setElevation(Fa.dp(this, 8f));
        bottomNav.setPadding(Fa.dp(this, 4f), Fa.dp(this, 6f), Fa.dp(this, 4f), Fa.dp(this, 6f));

        View diviBot = new View(this);
        diviBot.setBackgroundColor(Fa.C_BORDER);
        rootLayer.addView(diviBot, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Fa.dp(this, 1f)));
        rootLayer.addView(bottomNav);

        rootLayer.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // System-bar insets are added to the fixed paddings: the top inset goes to the top
                // bar, the bottom inset to the nav row, and side insets to both. For example, with
                // a 24-pixel status bar and a vPad of 30 pixels, the top bar's top padding becomes
                // 54.
                int top = insets.getSystemWindowInsetTop();
                int bot = insets.getSystemWindowInsetBottom();
                int start = insets.getSystemWindowInsetLeft();
                int end = insets.getSystemWindowInsetRight();
                topBar.setPadding(hPad + start, top + vPad, hPad + end, vPad);
                bottomNav.setPadding(
                    Fa.dp(MainActivity.this, 4f) + start,
                    Fa.dp(MainActivity.this, 6f),
                    Fa.dp(MainActivity.this, 4f) + end,
                    Fa.dp(MainActivity.this, 6f) + bot
                );
                // The insets are returned unconsumed, so child views still receive them.
                return insets;
            }
        });

        setContentView(rootLayer);
    }

    /**
     * Returns the subject strip plus a 1dp hairline under it. Only the first, highlighted subject
     * is active; the two entries in disabledSubjects are drawn as dimmed, blurred chips with a
     * badge, and tapping one only shows its message.
     */
    private LinearLayout buildSubjectBar() {
        LinearLayout wrapper = new LinearLayout(this);
        wrapper.setOrientation(LinearLayout.HORIZONTAL);
        wrapper.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        wrapper.setGravity(Gravity.CENTER_VERTICAL);
        wrapper.setBackgroundColor(Fa.C_SURFACE);
        wrapper.setPadding(Fa.dp(this, 10f), Fa.dp(this, 6f), Fa.dp(this, 10f), Fa.dp(this, 6f));

        LinearLayout activeHost = new LinearLayout(this);
        activeHost.setOrientation(LinearLayout.HORIZONTAL);
        activeHost.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        activeHost.setGravity(Gravity.CENTER);
        activeHost.setPadding(Fa.dp(this, 12f), Fa.dp(this, 6f), Fa.dp(this, 12f), Fa.dp(this, 6f));
        activeHost.setBackground(Fa.roundBg(Fa.C_INDIGO, 0, 0, Fa.dp(this, 12f)));
        // All three items use zero width with weight 1, so the strip splits into equal thirds
        // whatever the label lengths.
        LinearLayout.LayoutParams alp = new LinearLayout.LayoutParams(0, Fa.dp(this, 36f), 1f);
        alp.setMarginEnd(Fa.dp(this, 6f));
        activeHost.setLayoutParams(alp);

        TextView rtl = Fa.makeText(this, "ریاضی", 12.6f, Color.WHITE, true);
        rtl.setGravity(Gravity.CENTER);
        activeHost.addView(rtl);

        wrapper.addView(activeHost);

        String[][] disabledSubjects = {
            {"فیزیک", "بخش فیزیک متوسطه اول به‌زودی با درسنامه، تمرین و آزمایشگاه تعاملی اضافه می‌شود!"},
            {"شیمی", "بخش شیمی متوسطه اول به‌زودی با درسنامه، تمرین و آزمایشگاه تعاملی اضافه می‌شود!"}
        };

        for (int i = 0; i < disabledSubjects.length; i++) {
            final String sName = disabledSubjects[i][0];
            final String sMsg = disabledSubjects[i][1];

            LinearLayout chip = new LinearLayout(this);
            chip.setOrientation(LinearLayout.HORIZONTAL);
            chip.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(Fa.dp(this, 6f), Fa.dp(this, 4f), Fa.dp(this, 6f), Fa.dp(this, 4f));
            chip.setBackground(Fa.rippleBg(Fa.C_SLATE_SOFT, Fa.C_BORDER, Fa.dp(this, 1f), Fa.dp(this, 12f)));
            LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(0, Fa.dp(this, 36f), 1f);
            // Only the first disabled chip gets an end margin; together with activeHost's margin
            // this gives two equal 6dp gaps and no trailing gap.
            if (i == 0) clp.setMarginEnd(Fa.dp(this, 6f));
            chip.setLayoutParams(clp);

            TextView label = Fa.makeText(this, sName, 12.2f, Fa.C_MUTED, true);
            label.setAlpha(0.68f);
            // A software layer is set because BlurMaskFilter is not drawn under hardware
            // acceleration, and without it the label would render sharp.
            label.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            label.getPaint().setMaskFilter(new BlurMaskFilter(1.1f, BlurMaskFilter.Blur.NORMAL));
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llp.setMarginEnd(Fa.dp(this, 4f));
            label.setLayoutParams(llp);

            LinearLayout badge = new LinearLayout(this);
            badge.setOrientation(LinearLayout.HORIZONTAL);
            badge.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            badge.setGravity(Gravity.CENTER_VERTICAL);
            badge.setPadding(Fa.dp(this, 5f), Fa.dp(this, 2f), Fa.dp(this, 5f), Fa.dp(this, 2f));
            badge.setBackground(Fa.roundBg(Fa.C_AMBER_SOFT, 0, 0, Fa.dp(this, 99f)));

            ImageView lockIcon = new ImageView(this);
            lockIcon.setImageDrawable(Icons.of(this, Icons.LOCK, Fa.C_AMBER, 11f));
            LinearLayout.LayoutParams iclp = new LinearLayout.LayoutParams(Fa.dp(this, 11f), Fa.dp(this, 11f));
            iclp.setMarginEnd(Fa.dp(this, 2f));
            lockIcon.setLayoutParams(iclp);

            TextView bdg = Fa.makeText(this, "به‌زودی", 9.6f, Fa.C_AMBER, true);
            bdg.setMaxLines(1);
            badge.addView(lockIcon);
            badge.addView(bdg);

            chip.addView(label);
            chip.addView(badge);

            chip.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Fa.toast(MainActivity.this, sMsg);
                }
            });

            wrapper.addView(chip);
        }

        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.addView(wrapper);

        View hair = new View(this);
        hair.setBackgroundColor(Fa.C_BORDER);
        container.addView(hair, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Fa.dp(this, 1f)));

        return container;
    }

    /**
     * Creates each tab view once and wires its callbacks back into this activity; every later
     * render calls build() on these same instances. Tab changes from inside views go through
     * switchTab, so the workspace is cleared and the profile and practice tabs trigger a sync.
     */
    private void initSubViews() {
        profileView = new ProfileView(this, store, api, repo, new ProfileView.Actions() {
            // Opening a session sets the workspace data and re-renders without touching activeTab,
            // so closing the workspace returns to the tab it was opened from.
            public void onOpenSessionWorkspace(JSONObject sessionItem) { activeWorkspaceData = sessionItem; renderActiveScreen(); }
            public void onOpenLessons() { switchTab("lessons"); }
            public void onOpenPractice() { switchTab("practice"); }
            public void onOpenLabs() { switchTab("labs"); }
            public void onOpenLiveClass() { switchTab("live"); }
            public void onOpenSpeedGame() { switchTab("game"); }
            public void onOpenFlashcards() { switchTab("flashcards"); }
            public void onProfileChanged(JSONObject account) { updateTopBarForProfile(account); }
        });

        lessonView = new LessonView(this, repo, store, new LessonView.Navigator() {
            public void openLabsForChapter(String chapterKey) {
                // The chapter is saved before switching, so the labs or practice view built next
                // can read the selection from the store.
                store.saveSelectedChapter(chapterKey);
                switchTab("labs");
            }
            public void openPracticeForChapter(String chapterKey) {
                store.saveSelectedChapter(chapterKey);
                switchTab("practice");
            }
            public void openProfileLogin() { switchTab("profile"); }
        });

        // The lock cards' login buttons of practice and labs open the profile tab.
        Runnable openProfile = new Runnable() {
            public void run() { switchTab("profile"); }
        };
        practiceView = new PracticeView(this, repo, store, api, null);
        practiceView.setOnOpenProfile(openProfile);

        labsView = new LabsView(this, store);
        labsView.setOnOpenProfile(openProfile);

        speedGameView = new SpeedGameView(this, repo, store, api, new Runnable() {
            public void run() { switchTab("profile"); }
        });

        flashcardsView = new FlashcardsView(this, repo, store, new Runnable() {
            public void run() { switchTab("profile"); }
        });

        liveClassView = new LiveClassView(this, store, api, new LiveClassView.HostCallbacks() {
            public void onPickFileForWebView(ValueCallback<Uri[]> fileCb) {
                // Any chooser request still waiting is answered with null before the new one is
                // stored, so no earlier WebView request is left without a reply.
                if (pendingWebViewFileCb != null) pendingWebViewFileCb.onReceiveValue(null);
                pendingWebViewFileCb = fileCb;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                try {
                    startActivityForResult(Intent.createChooser(intent, "انتخاب فایل برای کلاس"), REQ_WEBVIEW_FILE);
                } catch (Exception e) {
                    pendingWebViewFileCb = null;
                    Fa.toast(MainActivity.this, "امکان باز کردن انتخاب فایل نیست.");
                }
            }

            // The action is stored and run later by onRequestPermissionsResult, whatever the
            // outcome, so that a refusal is passed on to the page too.
            public void onRequestAudioPermission(Runnable onAnswered) {
                pendingAudioPermAction = onAnswered;
                if (Build.VERSION.SDK_INT >= 23) {
                    requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, PERM_AUDIO);
                }
            }
        });

        workspaceView = new ExamWorkspaceView(this, api, workspaceHost = new ExamWorkspaceView.Host() {
            // The workspace is always dismissed first. With navigateBackToDashboard set, the
            // profile is refetched on a background thread, and the profile screen is re-rendered
            // only if it is still the visible screen once the fetch succeeds.
            public void onCloseWorkspace(boolean navigateBackToDashboard) {
                activeWorkspaceData = null;
                renderActiveScreen();
                if (navigateBackToDashboard) {
                    new Thread(new Runnable() {
                        public void run() {
                            ApiClient.ApiResult result = api.fetchProfile();
                            if (result.ok()) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        if ("profile".equals(activeTab) && activeWorkspaceData == null) {
                                            renderActiveScreen();
                                        }
                                    }
                                });
                            }
                        }
                    }).start();
                }
            }

            public void requestCameraPhoto(ExamWorkspaceView.PhotoCallback cb) {
                // The photo callback is stored before any permission prompt, so the same callback
                // receives the photo once the camera finally runs.
                pendingPhotoCb = cb;
                // On API 23 and later, without the camera permission, launching is deferred to a
                // pending action that runs after a grant; otherwise the camera opens immediately.
                if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(android.Manifest.permission.CAMERA) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                    pendingCameraPermAction = new Runnable() { public void run() { launchCamera(); } };
                    requestPermissions(new String[]{android.Manifest.permission.CAMERA}, PERM_CAMERA);
                } else {
                    launchCamera();
                }
            }

            public void requestGalleryPhoto(ExamWorkspaceView.PhotoCallback cb) {
                pendingPhotoCb = cb;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                // ACTION_GET_CONTENT accepts only one type, so it is set to all types and narrowed
                // to images and PDFs through EXTRA_MIME_TYPES.
                intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf"});
                try {
                    startActivityForResult(Intent.createChooser(intent, "انتخاب تصویر یا PDF از گالری و فایل‌ها"), REQ_GALLERY);
                } catch (Exception e) {
                    pendingPhotoCb = null;
                    Fa.toast(MainActivity.this, "امکان باز کردن گالری نیست.");
                }
            }
        });

        // Initial top bar labels preloading
        String cachedProf = store.getCachedProfileJson();
        // Shows the cached account's name and class in the top bar straight away, before any
        // network sync; unparseable cache is ignored.
        if (!cachedProf.isEmpty()) {
            try {
                updateTopBarForProfile(new JSONObject(cachedProf));
            } catch (Exception e) {}
        }
    }

    /**
     * Creates a uniquely named output file from the current time in milliseconds, asks the camera
     * app to write to it, and grants that app read/write access to the URI. Any failure clears the
     * pending callback so a stale one is never delivered later.
     */
    private void launchCamera() {
        try {
            pendingCameraUri = AppFileProvider.createCameraOutputUri(this, "sheet_" + System.currentTimeMillis() + ".jpg");
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQ_CAMERA);
        } catch (Exception e) {
            pendingPhotoCb = null;
            Fa.toast(MainActivity.this, "دوربین در دسترس نیست؛ از گزینه گالری استفاده کنید.");
        }
    }

    /**
     * A null account resets the subtitle to its default. An object without an "account" child
     * leaves the subtitle unchanged. For {"account":{"full_name":"Sara","class_code":"7"}} the
     * subtitle becomes "Sara • کلاس " followed by Fa.fa applied to "7"; missing fields become
     * empty strings.
     */
    private void updateTopBarForProfile(JSONObject account) {
        if (account == null) {
            topSubtitleTv.setText("پایه هفتم تا نهم");
            return;
        }
        JSONObject acctObj = account.optJSONObject("account");
        if (acctObj != null) {
            topSubtitleTv.setText(acctObj.optString("full_name", "") + " • کلاس " + Fa.fa(acctObj.optString("class_code", "")));
        }
    }

    /**
     * The single path used for tab changes from views, navigation and back handling: it clears the
     * workspace, renders, and then starts a non-startup sync for the profile and practice tabs
     * only.
     */
    private void switchTab(String targetTabId) {
        activeWorkspaceData = null;
        activeTab = targetTabId;
        renderActiveScreen();
        if ("profile".equals(targetTabId) || "practice".equals(targetTabId)) {
            syncAllWithWebsite(false);
        }
    }

    /**
     * Rebuilds the content from scratch on every call. The speed-game and workspace timers are
     * stopped first, so leaving that tab or the workspace, or re-entering it, never leaves a timer
     * running behind a removed view.
     */
    private void renderActiveScreen() {
        contentContainer.removeAllViews();
        if (speedGameView != null) speedGameView.stopTimer();
        if (workspaceView != null) workspaceView.stopTimer();

        // The workspace takes priority over activeTab and hides the bottom nav, so the only ways
        // out are its close action or back.
        if (activeWorkspaceData != null) {
            bottomNav.setVisibility(View.GONE);
            contentContainer.addView(workspaceView.build(activeWorkspaceData));
            return;
        }
        bottomNav.setVisibility(View.VISIBLE);
        // The navigation row is rebuilt on each render, so the highlighted item always matches
        // activeTab.
        refreshBottomNav();

        View activeView = null;
        switch (activeTab) {
            case "profile": activeView = profileView.build(); break;
            case "lessons": activeView = lessonView.build(); break;
            case "practice": activeView = practiceView.build(); break;
            case "labs": activeView = labsView.build(); break;
            case "game": activeView = speedGameView.build(); break;
            case "flashcards": activeView = flashcardsView.build(); break;
            case "live": activeView = liveClassView.build(); break;
            default: activeView = profileView.build(); break;
        }
        contentContainer.addView(activeView);
        // Each tab change fades the new content in from fully transparent over 180 ms.
        contentContainer.setAlpha(0f);
        contentContainer.animate().alpha(1f).setDuration(180).start();
    }

    /**
     * Recreates the five navigation items from defs, in order: tab key, icon id and caption. The
     * game and flashcards tabs have no item here, so they are reached only from profile actions,
     * and while they are open no item is highlighted.
     */
    private void refreshBottomNav() {
        bottomNav.removeAllViews();
        Object[][] defs = {
            {"profile", Icons.HOME, "پروفایل"},
            {"lessons", Icons.BOOK, "درسنامه"},
            {"practice", Icons.TARGET, "تمرین"},
            {"labs", Icons.FLASK, "آزمایشگاه"},
            {"live", Icons.LIVE, "کلاس زنده"}
        };

        for (int i = 0; i < defs.length; i++) {
            final String targetTab = (String) defs[i][0];
            final int iconId = (Integer) defs[i][1];
            final String caption = (String) defs[i][2];

            boolean isActive = targetTab.equals(activeTab);
            LinearLayout cont = new LinearLayout(this);
            cont.setOrientation(LinearLayout.VERTICAL);
            cont.setGravity(Gravity.CENTER);
            cont.setMinimumHeight(Fa.dp(this, 50f));
            cont.setContentDescription(caption);
            cont.setPadding(Fa.dp(this, 2f), Fa.dp(this, 5f), Fa.dp(this, 2f), Fa.dp(this, 5f));
            cont.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            ImageView ic = new ImageView(this);
            ic.setImageDrawable(Icons.of(this, iconId, isActive ? Fa.C_INDIGO : Fa.C_MUTED, 20f));
            ic.setScaleType(ImageView.ScaleType.CENTER);
            if (isActive) ic.setBackground(Fa.roundBg(Fa.C_INDIGO_SOFT, 0, 0, Fa.dp(this, 14f)));
            LinearLayout.LayoutParams iclp = new LinearLayout.LayoutParams(Fa.dp(this, 48f), Fa.dp(this, 28f));
            iclp.bottomMargin = Fa.dp(this, 2f);
            ic.setLayoutParams(iclp);

            TextView lbl = new TextView(this);
            lbl.setText(caption);
            lbl.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
            lbl.setTextColor(isActive ? Fa.C_INDIGO : Fa.C_MUTED);
            lbl.setTypeface(Fa.font(this, isActive));
            lbl.setGravity(Gravity.CENTER);
            lbl.setMaxLines(1);

            cont.addView(ic);
            cont.addView(lbl);
            cont.setOnClickListener(new View.OnClickListener() {
                // Tapping the current tab does nothing, which avoids a needless rebuild and sync.
                public void onClick(View v) { if (!activeTab.equals(targetTab)) switchTab(targetTab); }
            });
            bottomNav.addView(cont);
        }
    }

    /**
     * Runs on the main handler and starts a worker thread for each check, then reschedules itself
     * 35 seconds later; onDestroy removes it to stop the cycle.
     */
    private final Runnable bgMonitorRunnable = new Runnable() {
        public void run() {
            runBackgroundSyncAndAlerts();
            // Schedule subsequent check
            handler.postDelayed(this, 35000L);
        }
    };

    /**
     * Two checks run on one worker thread. First, the live-room state drives the top-bar chip and
     * a throttled notification. Second, for a signed-in user, offline queues are flushed, the
     * profile is fetched, and session ids are compared with the stored set to detect new sessions.
     */
    private void runBackgroundSyncAndAlerts() {
        new Thread(new Runnable() {
            public void run() {
                // Check live class alerts
                JSONObject stateObj = api.fetchLiveRoomState();
                // The room counts as live only when the state was fetched, teacherPresent is true
                // and roomStatus is exactly "open"; a failed fetch hides the chip.
                boolean teacherLive = stateObj != null && stateObj.optBoolean("teacherPresent", false) && "open".equals(stateObj.optString("roomStatus"));

                handler.post(new Runnable() {
                    public void run() {
                        if (topLiveDotTv != null) {
                            topLiveDotTv.setVisibility(teacherLive ? View.VISIBLE : View.GONE);
                        }
                    }
                });

                // Alert notifications checks
                if (teacherLive) {
                    // Avoid repeating the alert on every check
                    if (!store.wasLiveNotifiedRecently()) {
                        // The time is recorded before notifying, so the next polls inside the
                        // store's "recent" window skip the alert while the class stays live.
                        store.markLiveNotifiedNow();
                        // Live alerts and new-session alerts use separate notification ids, so
                        // neither replaces the other.
                        monitor.notify(101, "کلاس زنده ریاضی شروع شد!", "استاد هم‌اکنون در کلاس حضور دارد. برای ورود کلیک کنید.", "live");
                    }
                }

                // Look for newly added sessions (if user logged in)
                if (!store.getAccountCookie().isEmpty()) {
                    api.flushOfflineQueues();
                    ApiClient.ApiResult profRes = api.fetchProfile();
                    if (profRes.ok() && profRes.json != null && profRes.json.has("profile")) {
                        JSONObject profObj = profRes.json.optJSONObject("profile");
                        JSONArray sessions = profObj != null ? profObj.optJSONArray("sessions") : null;
                        // An empty or missing sessions array leaves the stored known ids
                        // untouched.
                        if (sessions != null && sessions.length() > 0) {
                            Set<String> known = store.getKnownSessionIds();
                            Set<String> currentSaved = new HashSet<>();
                            String newSessionTitle = null;

                            for (int k = 0; k < sessions.length(); k++) {
                                JSONObject item = sessions.optJSONObject(k);
                                if (item == null) continue;
                                // Ids are compared as strings; an item with no numeric id maps to
                                // "0".
                                String sId = String.valueOf(item.optInt("id"));
                                currentSaved.add(sId);
                                // With no stored ids (the first run), nothing counts as new, so
                                // existing sessions do not trigger an alert. For example, with
                                // known {1,2} and sessions 1, 2 and 3, the title of session 3 is
                                // used, and {1,2,3} is saved.
                                if (!known.isEmpty() && !known.contains(sId)) {
                                    // Only the first new session's title is kept, so several new
                                    // sessions produce one notification.
                                    if (newSessionTitle == null) {
                                        newSessionTitle = item.optString("title", "تمرین جدید");
                                    }
                                }
                            }

                            // The stored set is replaced with the current ids, so sessions removed
                            // on the server are forgotten and each new id triggers an alert at
                            // most once.
                            store.saveKnownSessionIds(currentSaved);
                            if (newSessionTitle != null) {
                                monitor.notify(102, "تمرین یا آزمون جدید ثبت شد!", newSessionTitle, "profile");
                            }
                        }
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_CAMERA) {
            // Both pending fields are read and cleared before the callback runs, whatever the
            // result, so a cancelled capture leaves nothing stale and a callback that starts a new
            // request is not overwritten.
            ExamWorkspaceView.PhotoCallback cb = pendingPhotoCb;
            Uri uri = pendingCameraUri;
            pendingPhotoCb = null;
            pendingCameraUri = null;
            if (resultCode == RESULT_OK && cb != null && uri != null) {
                // The photo is delivered through the saved output URI, because a capture that has
                // EXTRA_OUTPUT set writes to that file and its result intent may carry no data.
                cb.onPhotoUri(uri);
            }
        } else if (requestCode == REQ_GALLERY) {
            ExamWorkspaceView.PhotoCallback cb = pendingPhotoCb;
            pendingPhotoCb = null;
            if (resultCode == RESULT_OK && data != null && data.getData() != null && cb != null) {
                cb.onPhotoUri(data.getData());
            }
        } else if (requestCode == REQ_WEBVIEW_FILE) {
            if (pendingWebViewFileCb != null) {
                Uri[] results = null;
                // Cancelling or returning no URI answers the WebView with null, which it treats as
                // a cancelled selection.
                if (resultCode == RESULT_OK && data != null && data.getData() != null) {
                    results = new Uri[]{data.getData()};
                }
                pendingWebViewFileCb.onReceiveValue(results);
                pendingWebViewFileCb = null;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERM_CAMERA) {
            Runnable action = pendingCameraPermAction;
            pendingCameraPermAction = null;
            // An empty grant array means the request was interrupted; this is handled like a
            // denial, which drops the pending photo callback and shows a message.
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED && action != null) {
                action.run();
            } else {
                pendingPhotoCb = null;
                Fa.toast(this, "اجازه دسترسی به دوربین داده نشد.");
            }
        } else if (requestCode == PERM_AUDIO) {
            Runnable action = pendingAudioPermAction;
            pendingAudioPermAction = null;
            // The action answers the page either way; a denial shows no message.
            if (action != null) action.run();
        }
    }

    /**
     * Time of the last back press that reached the exit prompt, used for the two-second
     * double-press window.
     */
    private long lastBackPress = 0L;
    /**
     * Held as Object and cast only inside API 33 checks, in onCreate and onDestroy.
     */
    private Object backInvokedCallback;

    /**
     * Returns true when back was used inside the app, and false when the activity should close.
     * The order is: close the workspace, step back in the live-class WebView, return any other tab
     * to profile, and only then prompt for exit.
     */
    private boolean handleBackStep() {
        if (speedGameView != null) {
            speedGameView.stopTimer();
        }
        if (activeWorkspaceData != null) {
            workspaceHost.onCloseWorkspace(true);
            return true;
        }
        if ("live".equals(activeTab) && liveClassView.canWebViewGoBack()) {
            liveClassView.goBackWebView();
            return true;
        }
        if (!"profile".equals(activeTab)) {
            switchTab("profile");
            return true;
        }
        long currentTime = System.currentTimeMillis();
        // A second press within 2000 ms exits. For example, a press at 10 000 ms shows the prompt;
        // a press at 11 500 ms (a 1 500 ms gap) exits; a press at 12 500 ms would prompt again.
        if (currentTime - lastBackPress < 2000L) {
            return false;
        }
        lastBackPress = currentTime;
        Fa.toast(this, "برای خروج دوباره دکمه بازگشت را بزنید");
        return true;
    }

    @Override
    public void onBackPressed() {
        // Shares the same step logic as the API 33 back callback, so both back paths behave the
        // same.
        if (!handleBackStep()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // The callback is unregistered and the repeating monitor task removed, so neither outlives
        // the activity; errors during unregistering are ignored.
        if (Build.VERSION.SDK_INT >= 33 && backInvokedCallback instanceof OnBackInvokedCallback) {
            try {
                getOnBackInvokedDispatcher().unregisterOnBackInvokedCallback((OnBackInvokedCallback) backInvokedCallback);
            } catch (Exception e) {}
        }
        handler.removeCallbacks(bgMonitorRunnable);
        // View timers are stopped explicitly, since they are not tied to the views' removal.
        if (profileView != null) profileView.stopStopwatch();
        if (speedGameView != null) speedGameView.stopTimer();
        if (workspaceView != null) workspaceView.stopTimer();
        super.onDestroy();
    }
}
