/*
 * Runs the tunnel client's single screen. It builds every view in code, lets the user choose which
 * launchable apps go through the tunnel, turns an invitation into a saved profile, and starts or
 * stops one backend tunnel. Tunnel state lives in static fields shared by the activity, the
 * quick-settings tile entry points and one scheduled worker thread, so it outlives activity
 * recreation. ensureBackend must run first: it creates the backend, starts watching networks and
 * schedules monitorConnection, which reads statistics, drives recovery and republishes
 * notification and tile status. The UI does not get pushed updates; it re-reads the shared state
 * every 300 ms through updateControls.
 */
package ru.torlanix.tunnel;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.StatusBarManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.graphics.drawable.RippleDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AtomicFile;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

import org.amnezia.awg.backend.GoBackend;
import org.amnezia.awg.backend.PhysicalNetworks;
import org.amnezia.awg.backend.Statistics;
import org.amnezia.awg.backend.Tunnel;
import org.amnezia.awg.config.Config;
import org.amnezia.awg.crypto.Key;

public final class MainActivity extends Activity {
	/**
	 * Request codes matched in onActivityResult. They must stay distinct from
	 * MemberScreen.PICK_PHOTO, which the same method routes to the member screen.
	 */
	private static final int VPN_PERMISSION = 2;
	private static final int NOTIFICATION_PERMISSION = 3;
	/**
	 * Opaque ARGB palette used by every view built in code. TEXT and MUTED also serve as the
	 * enabled and disabled colours in the button and checkbox colour lists.
	 */
	static final int INK = 0xFF101817;
	static final int PANEL = 0xFF192623;
	static final int BORDER = 0xFF344A43;
	static final int TEXT = 0xFFEEF8F4;
	static final int MUTED = 0xFFA8BCB4;
	static final int MINT = 0xFF8CF6CD;
	static final int AMBER = 0xFFF4C987;
	/**
	 * MAIN runs UI work and receives the network callbacks. WORKER is a single thread that runs
	 * state changes, monitor ticks, reconnects and network rebinds one after another, so those
	 * never overlap each other.
	 */
	static final Handler MAIN = new Handler(Looper.getMainLooper());
	private static final ScheduledExecutorService WORKER = Executors.newSingleThreadScheduledExecutor();
	private static final RecoveryPolicy RECOVERY = new RecoveryPolicy();
	// Bumped on every start/stop and every network switch so stale background work can detect it is outdated.
	private static final AtomicLong GENERATION = new AtomicLong();
	/**
	 * Counts the network changes the observer acts on. bindPhysicalNetwork and restartConnection
	 * capture a value and compare it later to drop work that a newer network has overtaken.
	 */
	private static final AtomicLong NETWORK_GENERATION = new AtomicLong();
	private static final HandshakeWindow HANDSHAKE = new HandshakeWindow();
	/**
	 * Starts true and is overwritten by the observer's first refresh, which runs synchronously
	 * inside ensureBackend.
	 */
	private static volatile boolean networkAvailable = true;
	/**
	 * An empty recoveryText means there is no pending problem. updateControls treats non-empty
	 * text as a warning once the tunnel is off. networkLabel is rewritten on every observer
	 * refresh.
	 */
	private static volatile String recoveryText = "", networkLabel = "не определена";
	/**
	 * Package names that pickSuggestedApps may add. Only those also found among the launchable
	 * apps on the device are selected.
	 */
	private static final Set<String> SUGGESTED = Set.of(
		"com.openai.chatgpt", "org.telegram.messenger", "org.telegram.messenger.web",
		"com.instagram.android", "com.instagram.lite", "com.google.android.youtube",
		"com.google.android.apps.youtube.music", "com.discord", "com.zhiliaoapp.musically",
		"com.ss.android.ugc.trill", "com.whatsapp", "com.whatsapp.w4b",
		"org.thoughtcrime.securesms", "com.twitter.android", "com.linkedin.android",
		"com.facebook.katana", "com.facebook.orca", "com.spotify.music", "com.viber.voip");

	private static Context appContext;
	private static GoBackend backend;
	/**
	 * These are volatile because monitorConnection and the TUNNEL callback write them while the
	 * main thread reads them for the UI and diagnostics.
	 */
	private static volatile long latestHandshake, receivedBytes, sentBytes, startedAt;
	private static volatile Tunnel.State state = Tunnel.State.DOWN;
	/**
	 * busy means an operation is queued or running. desired means the user wants the tunnel up,
	 * and it is set only after a successful start. recovering means a delayed reconnect is
	 * pending. confirmedThisSession records that a handshake was confirmed since the last start.
	 */
	private static volatile boolean busy, desired, recovering, confirmedThisSession;
	private static volatile Config activeConfig;
	/**
	 * Last status signature pushed to the tile. It is only read and written by
	 * publishSystemStatus, and every call to that runs on WORKER.
	 */
	private static String publishedStatus;
	private static Usage usage;

	/**
	 * The one tunnel object passed to every backend call. Each state change clears the handshake
	 * time and byte counters and restarts the startedAt clock, so numbers from an earlier session
	 * never carry into the next.
	 */
	private static final Tunnel TUNNEL = new Tunnel() {
		@Override public String getName() { return "uue-mobile"; }
		@Override public void onStateChange(final Tunnel.State newState) {
			latestHandshake = 0L;
			startedAt = SystemClock.elapsedRealtime();
			state = newState; sentBytes = 0L; receivedBytes = 0L;
		}
	};

	/**
	 * profile is the installed configuration. pendingKey is the file handed to Invitation.redeem
	 * together with it.
	 */
	private AtomicFile profile, pendingKey;
	private SharedPreferences prefs;
	/**
	 * Mutable copy of the saved package set. Each change writes a fresh HashSet back under
	 * "packages" rather than the live set.
	 */
	private Set<String> selected;
	private List<ResolveInfo> apps;
	private String profileKind = "";
	/**
	 * Checkbox rows currently shown in the app picker, kept so updateControls can lock them while
	 * the tunnel is on. The list is cleared when the picker closes.
	 */
	private final List<CheckBox> checkboxes = new ArrayList<>();
	/**
	 * The settings and picker views in this group are null while their dialog is closed.
	 * updateControls null-checks each one before touching it.
	 */
	private TextView status, statusDetail, indicator, profileView, appCount, appSummary, pickerNote;
	private Button setupButton, settingsButton, appsButton, inviteButton, autoPick;
	private NeoToggle connectToggle;
	private Dialog settingsDialog;
	private EditText search;
	private LinearLayout appList;
	/**
	 * True while the system VPN consent screen is open. It is saved across recreation so the
	 * controls stay locked until the result arrives.
	 */
	private boolean requestingPermission;
	private MemberScreen memberScreen;
	/**
	 * Posted in onStart and removed in onStop. It reposts itself every 300 ms, so the screen picks
	 * up state written on WORKER only while the activity is visible.
	 */
	private final Runnable refresh = new Runnable() {
		@Override public void run() {
			updateControls();
			MAIN.postDelayed(this, 300L);
		}
	};

	/**
	 * Runs only once per process: a non-null backend short-circuits it, and the first caller's
	 * application context is kept. The monitor first runs after 1 s; with fixed delay, each later
	 * run starts 3 s after the previous one ends, so a slow tick pushes the next one back.
	 */
	private static void ensureBackend(final Context context) {
		if (backend != null) return;
		appContext = context.getApplicationContext();
		usage = new Usage(appContext);
		backend = new GoBackend(appContext);
		watchNetworks(appContext);
		WORKER.scheduleWithFixedDelay(MainActivity::monitorConnection, 1L, 3L, TimeUnit.SECONDS);
	}

	/**
	 * Counts as active when the backend reports UP or when the user still wants it up. A tunnel
	 * that is starting or being restored therefore reads as on.
	 */
	static boolean tunnelActive() { return state == Tunnel.State.UP || desired; }

	static boolean operationInProgress() { return busy; }

	/**
	 * Checks run in priority order: inactive, no network, confirmed handshake, retries exhausted,
	 * then wording. Example: the tunnel is desired, a network is present, there is no handshake
	 * yet, retries are not exhausted and none was ever confirmed, so the plain "enabled" text with
	 * the network label is returned.
	 */
	static String connectionStatus() {
		if (!tunnelActive()) return busy ? "Подключаемся…" : "Выключен";
		if (!networkAvailable) return "Ожидаем Wi-Fi или мобильную сеть";
		if (!recovering && handshakeConfirmed()) return "Подключено · " + networkLabel;
		if (RECOVERY.exhausted(SystemClock.elapsedRealtime())) return "Сервер недоступен";
		return recovering || confirmedThisSession
			? "Восстанавливаем связь · " + networkLabel
			: "Туннель включён · " + networkLabel;
	}

	/**
	 * When quick controls are off, the notification gets a fixed generic text instead of the live
	 * status. A failed notification update is logged by class name only and swallowed, so the
	 * monitor tick still finishes.
	 */
	private static void publishSystemStatus() {
		if (backend == null) return;
		final String text = connectionStatus();
		final boolean enabled = TunnelTile.enabled(appContext);
		try { backend.updateConnectionNotification(enabled ? text : "VPN включён"); }
		catch (final RuntimeException notificationError) {
			Log.w("UUE/Client", "Notification update failed: " + notificationError.getClass().getSimpleName());
		}
		// The signature combines the tile setting, the activity flag and the text. The tile is
		// refreshed only when the signature changes, so repeated 3-second ticks with the same
		// status post nothing.
		final String signature = enabled + ":" + tunnelActive() + ":" + text;
		if (!signature.equals(publishedStatus)) { publishedStatus = signature; MAIN.post(() -> TunnelTile.refresh(appContext)); }
	}

	private static AtomicFile savedProfile(final Context context) {
		// The no-backup directory keeps the profile out of device backups.
		return new AtomicFile(new File(context.getNoBackupFilesDir(), "mobile.conf"));
	}

	private static Set<String> savedApps(final Context context) {
		final SharedPreferences saved = context.getSharedPreferences("selection", MODE_PRIVATE);
		// Copied into an immutable set because the set that SharedPreferences returns must not be
		// modified.
		return Set.copyOf(saved.getStringSet("packages", Collections.emptySet()));
	}

	/**
	 * A tile start needs both a profile file and at least one saved package. Unlike buildUi, this
	 * does not filter out apps that are no longer installed.
	 */
	static boolean hasSavedSetup(final Context context) {
		return savedProfile(context).getBaseFile().isFile() && !savedApps(context).isEmpty();
	}

	/**
	 * Clears the user's intent before the backend is stopped. The GENERATION bump lets a pending
	 * restartConnection see the stop and bail out. desired is cleared first so the monitor and
	 * rebinds see the stop right away.
	 */
	private static void stopRequest() {
		desired = false;
		GENERATION.incrementAndGet();
		activeConfig = null;
		confirmedThisSession = false;
		RECOVERY.stop();
		recoveryText = "";
	}

	/**
	 * Refused while an operation is running or the tunnel is already inactive. stopRequest runs on
	 * the calling thread before the backend call is queued, so monitor ticks already waiting on
	 * WORKER see the stop.
	 */
	static void stopFromTile(final Context context) {
		if (!tunnelActive() || busy) return;
		ensureBackend(context);
		stopRequest();
		// stopped is true only when setState returned without throwing.
		runTileTask(() -> backend.setState(TUNNEL, Tunnel.State.DOWN, null), stopped -> {
			if (!stopped) Toast.makeText(appContext, "Не удалось выключить туннель.", Toast.LENGTH_LONG).show();
		});
	}

	/**
	 * finished is always called on the main thread: at once with false when the start is refused,
	 * otherwise posted by runTileTask. Profile and apps are read from storage rather than activity
	 * fields, because the tile can start the tunnel without this screen.
	 */
	static void startFromTile(final Context context, final Consumer<Boolean> finished) {
		if (!TunnelTile.enabled(context) || tunnelActive() || busy) { finished.accept(false); return; }
		ensureBackend(context);
		final AtomicFile configFile = savedProfile(context);
		final Set<String> applications = savedApps(context);
		runTileTask(() -> startConfiguredTunnel(configFile, applications), finished);
	}

	/**
	 * busy is set before queueing so other requests are refused meanwhile. Status is published
	 * before and after the action so the tile and notification show progress and then the outcome.
	 */
	private static void runTileTask(final Action action, final Consumer<Boolean> finished) {
		busy = true;
		WORKER.execute(() -> {
			publishSystemStatus();
			boolean successful = false;
			try { action.run(); successful = true; }
			catch (final Exception error) { Log.w("UUE/Client", "Tile operation failed: " + error.getClass().getSimpleName()); }
			finally {
				busy = false;
				publishSystemStatus();
				final boolean result = successful;
				MAIN.post(() -> finished.accept(result));
			}
		});
	}

	/**
	 * ensureBackend must come first because usage and backend are read below and by MemberScreen.
	 * An invitation in the launch intent is handled only on a fresh create, so a recreated
	 * activity does not redeem it again.
	 */
	@Override public void onCreate(final Bundle state) {
		super.onCreate(state); ensureBackend(this);
		requestingPermission = state != null && state.getBoolean("requestingPermission");
		prefs = getSharedPreferences("selection", MODE_PRIVATE);
		// Mutable copy of the saved set. buildUi later drops packages that are no longer
		// launchable.
		selected = new HashSet<>(prefs.getStringSet("packages", Collections.emptySet()));
		profile = savedProfile(this);
		getWindow().setStatusBarColor(INK); getWindow().setNavigationBarColor(INK);
		pendingKey = new AtomicFile(new File(getNoBackupFilesDir(), "pending-invite-key"));
		readProfileKind();
		memberScreen = new MemberScreen(this, usage, ForkJoinPool.commonPool());
		memberScreen.restorePicker(state);
		buildUi();
		if (state == null) handleInvitation(getIntent());
	}

	/**
	 * Saves the permission lock and the picker state so onCreate can restore both after
	 * recreation.
	 */
	@Override protected void onSaveInstanceState(final Bundle state) {
		state.putBoolean("requestingPermission", requestingPermission);
		memberScreen.savePicker(state);
		super.onSaveInstanceState(state);
	}

	/**
	 * Starts the self-reposting refresh loop while the activity is visible.
	 */
	@Override protected void onStart() { super.onStart(); MAIN.post(refresh); }

	/**
	 * The member screen and any open settings dialog are closed before the activity goes away.
	 */
	@Override protected void onDestroy() {
		if (memberScreen != null) memberScreen.close();
		if (settingsDialog != null) settingsDialog.dismiss();
		super.onDestroy();
	}

	/**
	 * Removes the refresh loop so no UI polling runs while the activity is stopped.
	 */
	@Override protected void onStop() { MAIN.removeCallbacks(refresh); super.onStop(); }

	/**
	 * Converts density-independent units to pixels, rounded. Example: 16 at density 2.75 gives 44
	 * px.
	 */
	int dp(final int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	LinearLayout column() {
		final LinearLayout value = new LinearLayout(this);
		value.setOrientation(LinearLayout.VERTICAL);
		return value;
	}

	TextView label(final String text, final int size, final int color) {
		final TextView value = new TextView(this);
		value.setText(text); value.setTextSize(size); value.setTextColor(color);
		return value;
	}

	TextView title(final String text, final int size, final int color) {
		final TextView value = label(text, size, color);
		value.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		return value;
	}

	GradientDrawable surface(final int fill, final int stroke, final int radius) {
		final GradientDrawable value = new GradientDrawable();
		value.setCornerRadius(dp(radius));
		value.setColor(fill);
		// Passing Color.TRANSPARENT as stroke means no border at all.
		if (stroke != Color.TRANSPARENT) value.setStroke(dp(1), stroke);
		return value;
	}

	void append(final LinearLayout parent, final View child, final int topMargin) {
		// Every appended child gets full width with the given top margin.
		final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		params.topMargin = dp(topMargin); parent.addView(child, params);
	}

	Button button(final String text) {
		final Button value = new Button(this);
		value.setText(text); value.setAllCaps(false); value.setTextSize(15);
		// The first matching state set wins. The "not enabled" entry must come before the empty
		// set, which matches every state.
		value.setTextColor(new ColorStateList(
			new int[][] { new int[] { -android.R.attr.state_enabled }, new int[0] },
			new int[] { MUTED, TEXT }));
		final GradientDrawable base = surface(PANEL, BORDER, 16);
		final ColorStateList ripple = ColorStateList.valueOf(0x4036F9C7);
		// The ripple is drawn over the rounded panel. A null mask bounds it by the content.
		value.setBackground(new RippleDrawable(ripple, base, null));
		// Removes the default button's pressed elevation animation so the flat panel look stays.
		value.setStateListAnimator(null);
		value.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
		value.setPadding(dp(18), dp(12), dp(18), dp(12));
		value.setMinHeight(dp(52));
		return value;
	}

	/**
	 * The scroll view applies window insets as its own padding and consumes them so children don't
	 * pad again. A layout listener caps the content column at 540 dp, centred by the FrameLayout
	 * gravity. Example: at density 3 the cap is 1620 px; a 1080 px phone gets the full width, and
	 * a 2400 px tablet gets 1620 px.
	 */
	private void buildUi() {
		final ScrollView scroll = new ScrollView(this);
		scroll.setFillViewport(true);
		scroll.setBackgroundColor(INK);
		scroll.setClipToPadding(false);
		scroll.setOnApplyWindowInsetsListener((view, insets) -> {
			view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
				insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
			return insets.consumeSystemWindowInsets();
		});
		final FrameLayout viewport = new FrameLayout(this);
		scroll.addView(viewport);
		final LinearLayout content = column();
		content.setPadding(dp(22), dp(26), dp(22), dp(26));
		viewport.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		scroll.addOnLayoutChangeListener((view, left, top, right, bottom,
				oldLeft, oldTop, oldRight, oldBottom) -> {
			final int availableWidth = right - left - scroll.getPaddingLeft() - scroll.getPaddingRight();
			final int columnWidth = Math.min(dp(540), availableWidth);
			// Width is zero or negative before the first real layout; the update waits until there
			// is room.
			if (columnWidth <= 0) return;
			final ViewGroup.LayoutParams layout = content.getLayoutParams();
			// Layout params are set only when the width changes, since setLayoutParams triggers
			// another layout that would fire this listener again.
			if (layout.width != columnWidth) {
				layout.width = columnWidth;
				content.setLayoutParams(layout);
			}
		});
		setContentView(scroll);
		final LinearLayout header = new LinearLayout(this);
		header.setGravity(Gravity.CENTER_VERTICAL);
		final TextView mark = title("Ы", 24, INK);
		mark.setGravity(Gravity.CENTER);
		mark.setBackground(surface(MINT, Color.TRANSPARENT, 14));
		header.addView(mark, new LinearLayout.LayoutParams(dp(48), dp(48)));
		final LinearLayout headerText = column();
		final LinearLayout.LayoutParams headerTextParams =
			new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1); headerTextParams.leftMargin = dp(12);
		header.addView(headerText, headerTextParams);
		final TextView brand = title("Ы.Ы.Е. //", 12, MINT);
		brand.setLetterSpacing(.13f); headerText.addView(brand);
		final TextView name = title("TUNNEL", 25, TEXT);
		name.setLetterSpacing(.05f); headerText.addView(name);
		settingsButton = button("Настройки");
		settingsButton.setPadding(dp(12), dp(8), dp(12), dp(8));
		settingsButton.setTextSize(13); settingsButton.setOnClickListener(view -> showSettings());
		content.addView(header);
		final LinearLayout settingsRow = new LinearLayout(this);
		settingsRow.setGravity(Gravity.END);
		final Button profileButton = button("Профиль");
		profileButton.setTextSize(13);
		profileButton.setPadding(dp(12), dp(8), dp(12), dp(8));
		profileButton.setOnClickListener(view -> memberScreen.show());
		settingsRow.addView(profileButton, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		final LinearLayout.LayoutParams settingsButtonParams = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		settingsButtonParams.leftMargin = dp(8); settingsRow.addView(settingsButton, settingsButtonParams);
		append(content, settingsRow, 9);
		final LinearLayout connection = column();
		connection.setGravity(Gravity.CENTER_HORIZONTAL);
		connection.setPadding(dp(16), dp(24), dp(16), dp(26));
		final GradientDrawable panelBackground = new GradientDrawable
			(GradientDrawable.Orientation.TL_BR,
				new int[] {0xFF213B33, 0xFF162824, 0xFF131F1D});
		panelBackground.setCornerRadius(dp(28));
		panelBackground.setStroke(dp(1), 0xFF38554D);
		connection.setBackground(panelBackground);
		append(content, connection, 23);
		status = title("", 23, TEXT); status.setGravity(Gravity.CENTER);
		status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
		connection.addView(status, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		connectToggle = new NeoToggle(this);
		connectToggle.setOnClickListener(view -> changeConnection());
		final LinearLayout.LayoutParams connectionButtonParams =
			new LinearLayout.LayoutParams(MATCH_PARENT, dp(112));
		connectionButtonParams.topMargin = dp(14);
		connection.addView(connectToggle, connectionButtonParams);
		indicator = title("", 12, MUTED);
		indicator.setLetterSpacing(.10f);
		connection.addView(indicator);
		statusDetail = label("", 14, MUTED); statusDetail.setGravity(Gravity.CENTER);
		append(connection, statusDetail, 10);
		setupButton = button("Добавить профиль");
		setupButton.setOnClickListener(view -> showSettings());
		append(content, setupButton, 14);
		final LinearLayout compactSetup = column();
		compactSetup.setPadding(dp(16), dp(16), dp(16), dp(16));
		compactSetup.setBackground(surface(PANEL, BORDER, 22));
		compactSetup.addView(appCount = title("Приложения", 18, TEXT));
		appSummary = label("", 14, MUTED); appSummary.setMaxLines(2);
		appSummary.setEllipsize(TextUtils.TruncateAt.END);
		append(compactSetup, appSummary, 5);
		appsButton = button("Выбрать приложения");
		appsButton.setOnClickListener(view -> showApps());
		append(compactSetup, appsButton, 12);
		append(content, compactSetup, 14);
		addHelpLinks(content);

		// Collects one entry per launchable package and skips this app. HashSet.add returns false
		// for a package that has several launcher activities, so it appears once.
		apps = new ArrayList<>();
		final Set<String> launchable = new HashSet<>();
		final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		for (final ResolveInfo app : getPackageManager().queryIntentActivities(launcher, 0)) {
			final String packageName = app.activityInfo.packageName;
			if (packageName.equals(getPackageName()) || !launchable.add(packageName)) continue;
			apps.add(app);
		}
		// Drops packages that are no longer launchable from the in-memory selection. Preferences
		// keep them until the next change writes the set back.
		selected.retainAll(launchable);
		updateSelectionSummary(); updateControls();
	}

	/**
	 * Only one settings dialog can exist at a time; the field is reset in the dismiss listener.
	 */
	private void showSettings() {
		if (settingsDialog != null) return;
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Material_NoActionBar);
		settingsDialog = dialog;
		final LinearLayout screen = column();
		screen.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
			new int[] { 0xFF203630, INK, INK }));
		final LinearLayout heading = new LinearLayout(this);
		heading.setGravity(Gravity.CENTER_VERTICAL);
		heading.setPadding(dp(20), dp(8), dp(12), dp(8));
		heading.addView(title("Настройки", 24, TEXT), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		final Button close = button("×");
		close.setContentDescription("Закрыть настройки");
		close.setTextSize(24); close.setPadding(0, 0, 0, 0);
		close.setOnClickListener(view -> dialog.dismiss());
		heading.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48)));
		screen.addView(heading, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		final ScrollView scroll = new ScrollView(this);
		scroll.setFillViewport(true);
		final FrameLayout viewport = new FrameLayout(this);
		final LinearLayout content = column();
		content.setPadding(dp(20), dp(4), dp(20), dp(24));
		viewport.addView(content, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
		viewport.addOnLayoutChangeListener((view, left, top, right, bottom,
				oldLeft, oldTop, oldRight, oldBottom) -> {
			// Same width cap as the main screen, but 580 dp, measured on the viewport itself.
			final int width = Math.min(dp(580), right - left);
			if (width <= 0) return;
			final ViewGroup.LayoutParams layout = content.getLayoutParams();
			if (layout.width != width) { layout.width = width; content.setLayoutParams(layout); }
		});
		scroll.addView(viewport);
		screen.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

		final LinearLayout profileSection = settingsSection("Доступ к туннелю", content, 0);
		profileView = label("", 14, MUTED);
		append(profileSection, profileView, 5);
		inviteButton = button("Ввести приглашение");
		inviteButton.setOnClickListener(view -> {
			dialog.dismiss();
			showInvitation("");
		});
		append(profileSection, inviteButton, 12);

		final LinearLayout quickSection = settingsSection("Быстрые настройки Android", content, 14);
		append(quickSection, label("Управляй туннелем из шторки и получай статус подключения.", 14, MUTED), 5);
		final Switch quickToggle = new Switch(this);
		quickToggle.setText("Плитка и уведомления");
		quickToggle.setTextColor(TEXT);
		quickToggle.setMinHeight(dp(48));
		quickToggle.setChecked(TunnelTile.enabled(this));
		append(quickSection, quickToggle, 6);
		// requestAddTileService exists only from API 33, so the button is left out on older
		// systems.
		final Button addTile = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? button("Добавить плитку") : null;
		if (addTile != null) {
			addTile.setEnabled(quickToggle.isChecked());
			addTile.setOnClickListener(view -> requestTile());
			append(quickSection, addTile, 6);
		}
		// Turning quick controls off also disables the add-tile button, since a tile would have
		// nothing to show.
		quickToggle.setOnCheckedChangeListener((view, enabled) -> {
			if (addTile != null) addTile.setEnabled(enabled);
			configureQuickControls(enabled);
		});
		final Button notificationSettings = button("Разрешения уведомлений");
		notificationSettings.setOnClickListener(view -> openLink(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
			.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())));
		append(quickSection, notificationSettings, 6);

		final LinearLayout appSection = settingsSection("Приложение", content, 14);
		append(appSection, label("Версия " + getString(R.string.app_version), 14, MUTED), 5);
		final Button update = button("Проверить обновления");
		update.setOnClickListener(view -> checkUpdates(update));
		append(appSection, update, 11);
		final Button copyDiagnostics = button("Скопировать диагностику");
		copyDiagnostics.setOnClickListener(view -> copyDiagnostics());
		append(appSection, copyDiagnostics, 6);

		// Clearing these fields stops updateControls from writing into the views of a dismissed
		// dialog.
		dialog.setOnDismissListener(view -> {
			settingsDialog = null; profileView = null; inviteButton = null;
		});
		dialog.setContentView(screen);
		final Window window = dialog.getWindow();
		window.setStatusBarColor(0xFF203630);
		window.setNavigationBarColor(INK);
		// From API 30 the dialog draws behind the system bars and pads its root by the bar and
		// cutout insets itself.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			window.setDecorFitsSystemWindows(false);
			screen.setOnApplyWindowInsetsListener((view, insets) -> {
				final Insets bars = insets.getInsets(WindowInsets.Type.systemBars() |
					WindowInsets.Type.displayCutout());
				screen.setPadding(bars.left, bars.top, bars.right, bars.bottom);
				return insets;
			});
		}
		updateControls();
		dialog.show();
	}

	LinearLayout settingsSection(final String title, final LinearLayout parent,
			final int topMargin) {
		final LinearLayout section = column();
		section.setPadding(dp(15), dp(14), dp(15), dp(14));
		section.setBackground(surface(PANEL, BORDER, 20));
		section.addView(title(title, 17, TEXT));
		append(parent, section, topMargin);
		return section;
	}

	/**
	 * The result arrives on the main executor. Once the tile is added or already present, the
	 * notification permission is requested in non-explicit mode, so it is asked at most once
	 * overall.
	 */
	private void requestTile() {
		final StatusBarManager manager = getSystemService(StatusBarManager.class);
		if (manager == null) return;
		manager.requestAddTileService(
			new ComponentName(this, TunnelTile.class), "ЫЫЕ Tunnel",
			Icon.createWithResource(this, R.drawable.ic_tile), getMainExecutor(), code -> {
				if (!isFinishing() && (code == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ADDED ||
					code == StatusBarManager.TILE_ADD_REQUEST_RESULT_TILE_ALREADY_ADDED))
					requestStatusPermission(false);
			});
	}

	/**
	 * Three equal-weight buttons in one row. The actions array is index-aligned with titles.
	 */
	private void addHelpLinks(final LinearLayout parent) {
		final LinearLayout row = new LinearLayout(this);
		final String[] titles = {"Перейти на сайт", "Инструкция", "Тех. поддержка"};
		final Runnable[] actions = {
			() -> openLink(new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/"))),
			() -> openLink(new Intent(Intent.ACTION_VIEW,
				Uri.parse("https://site.example/updates/tunnel/tunnel-guide.html"))),
			this::showSupport
		};
		for (int index = 0; index < titles.length; ++index) {
			final Button link = button(titles[index]);
			link.setTextSize(12);
			link.setGravity(Gravity.CENTER);
			link.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
			link.setPadding(dp(4), dp(5), dp(4), dp(5));
			link.setMinHeight(dp(48)); link.setMinimumHeight(dp(48));
			final LinearLayout.LayoutParams params =
				new LinearLayout.LayoutParams(0, MATCH_PARENT, 1);
			if (index > 0) params.leftMargin = dp(6);
			row.addView(link, params);
			final Runnable action = actions[index];
			link.setOnClickListener(view -> action.run());
		}
		append(parent, row, 8);
	}

	private void showSupport() {
		new AlertDialog.Builder(this).setTitle("Техподдержка")
			.setMessage("support@site.example\n\nНаписать можно даже с Gmail")
			.setNeutralButton("Скопировать адрес", (dialog, which) -> {
				final ClipboardManager clipboard = getSystemService(ClipboardManager.class);
				clipboard.setPrimaryClip(ClipData.newPlainText("Почта поддержки", "support@site.example"));
			}).setNegativeButton("Закрыть", null)
			.setPositiveButton("Написать", (dialog, which) -> openLink(new Intent(
				Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@site.example", null)))).show();
	}

	/**
	 * When no app can handle the intent, a toast is shown instead of the activity crashing.
	 */
	private void openLink(final Intent intent) {
		try { startActivity(intent); }
		catch (final ActivityNotFoundException missingBrowser) {
			Toast.makeText(this, "Подходящее приложение не найдено", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * The release check runs on the common pool and its result is posted to the main thread. The
	 * checked exception is wrapped so whenComplete receives it. The button stays disabled while
	 * the request is in flight.
	 */
	private void checkUpdates(final Button update) {
		update.setEnabled(false); update.setText("Проверяем…");
		CompletableFuture.supplyAsync(() -> {
			try { return ProfileApi.getRelease(); }
			catch (final Exception error) { throw new CompletionException(error); }
		}).whenComplete((release, error) -> MAIN.post(() -> {
			// The activity may have closed while the request ran; no dialog is shown then.
			if (isDestroyed() || isFinishing()) return;
			update.setEnabled(true); update.setText("Проверить обновления");
			final AlertDialog.Builder result = new AlertDialog.Builder(this)
				.setTitle("Обновление ЫЫЕ Tunnel");
			if (error != null)
				result.setMessage("Не удалось проверить обновления. Проверь интернет и попробуй снова.");
			else {
				final String version = release.optString("version");
				final String url = release.optString("url");
				// Only accept a plain x.y.z version and the exact expected download location.
				final boolean safeVersion = version.matches("[0-9]{1,5}(?:\\.[0-9]{1,5}){2}");
				final boolean safeUrl = url.equals("https://site.example/updates/tunnel/UUE_TUNNEL_Android_" + version + ".apk");
				// Defaults to Long.MAX_VALUE, so if this app's own package info can't be read, no
				// update is ever offered.
				long currentCode = Long.MAX_VALUE;
				try {
					final PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
					currentCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
				} catch (final PackageManager.NameNotFoundException ignored) {}
				// Example: version "2.10.3" passes the pattern, while "2.10" or "2.10.3-beta"
				// fail. The URL must equal the fixed prefix plus that exact version. An update is
				// offered only when versionCode is positive and higher than the installed code.
				if (!safeVersion || !safeUrl || release.optLong("versionCode") <= 0L)
					result.setMessage("Сайт вернул некорректную информацию об обновлении.");
				else if (release.optLong("versionCode") > currentCode) {
					result.setMessage("Доступна версия " + version + ". APK откроется в браузере. После загрузки установи его поверх текущей версии.");
					result.setPositiveButton("Скачать", (dialog, which) -> {
						try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
						catch (final ActivityNotFoundException missingBrowser) {
							Toast.makeText(this, "Не найден браузер", Toast.LENGTH_SHORT).show();
						}
					});
				} else result.setMessage("У тебя установлена актуальная версия.");
			}
			result.setNegativeButton("Закрыть", null).show();
		}));
	}

	/**
	 * Persists the toggle, then republishes status on WORKER, because publishSystemStatus owns
	 * publishedStatus there. Turning the toggle on asks for notification permission every time.
	 */
	private void configureQuickControls(final boolean enabled) {
		prefs.edit().putBoolean("quick_controls", enabled).apply();
		TunnelTile.refresh(this);
		WORKER.execute(MainActivity::publishSystemStatus);
		if (enabled) requestStatusPermission(true);
	}

	/**
	 * Permission is needed only on API 33+, with quick controls enabled and notifications not yet
	 * granted. Explicit calls always ask. Implicit calls from connect or tile addition ask only if
	 * notification_requested was never set.
	 */
	private void requestStatusPermission(final boolean explicit) {
		final boolean needsPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
			TunnelTile.enabled(this) &&
			checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED;
		if (!needsPermission || (!explicit && prefs.getBoolean("notification_requested", false))) return;
		prefs.edit().putBoolean("notification_requested", true).apply();
		requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION);
	}

	/**
	 * Reads the shared fields directly, so counters may be one monitor tick old. The status line
	 * prefers recoveryText over the on-screen label.
	 */
	private void copyDiagnostics() {
		final String diagnostics =
			"Ы.Ы.Е. // TUNNEL Android " + getString(R.string.app_version) +
			"\nПрофиль: " + profileKind +
			"\nСеть: " + networkLabel +
			"\nСлужба: " + state +
			"\nРукопожатие: " + (latestHandshake > 0
				? new Date(latestHandshake).toString() : "не получено") +
			"\nПолучено байт: " + receivedBytes +
			"\nОтправлено байт: " + sentBytes +
			"\nСобытие службы: " + backend.getServiceDiagnostics() +
			"\nUDP: " + backend.getSocketDiagnostics() +
			"\nАвтоповторов: " + RECOVERY.attempts() + "/3" +
			"\nПриложений выбрано: " + selected.size() +
			"\nСтатус: " + (recoveryText.isEmpty() ? status.getText() : recoveryText);
		final ClipboardManager clipboard =
			(ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(
			ClipData.newPlainText("TUNNEL диагностика", diagnostics));
		Toast.makeText(this, "Диагностика скопирована", Toast.LENGTH_SHORT).show();
	}

	/**
	 * Builds a fresh picker each time. The view fields point into it until dismissal clears them.
	 * Every text change in the search field re-renders the list.
	 */
	private void showApps() {
		final LinearLayout layout = column();
		layout.setPadding(dp(18), dp(12), dp(18), 0);
		layout.setFocusableInTouchMode(true);
		search = new EditText(this); search.setSingleLine(); search.setTextSize(15);
		search.setTextColor(TEXT); search.setHintTextColor(MUTED);
		search.setHint("Найти приложение");
		search.setPadding(dp(14), dp(12), dp(14), dp(12));
		search.setBackground(surface(INK, BORDER, 14));
		layout.addView(search, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		autoPick = button("Выбрать автоматически");
		autoPick.setTextSize(13); autoPick.setMinHeight(dp(38));
		autoPick.setPadding(dp(10), dp(6), dp(10), dp(6));
		layout.addView(autoPick, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		pickerNote = label("", 13, MUTED);
		append(layout, pickerNote, 8);
		final ScrollView scroll = new ScrollView(this);
		scroll.addView(appList = column(), new ViewGroup.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		final LinearLayout.LayoutParams scrollParams =
			new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1); scrollParams.topMargin = dp(8);
		layout.addView(scroll, scrollParams);
		search.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(final CharSequence value, final int start, final int count,
					final int after) {}
			public void onTextChanged(final CharSequence value, final int start, final int before,
					final int count) { renderApps(); }
			public void afterTextChanged(final Editable value) {}
		});
		final AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle("Приложения через туннель").setView(layout)
			.setPositiveButton("Готово", null).create();
		autoPick.setOnClickListener(view -> pickSuggestedApps(dialog));
		dialog.setOnDismissListener(view -> {
			appList = null; search = null; autoPick = null; pickerNote = null; checkboxes.clear();
			updateControls();
		});
		renderApps(); layout.requestFocus(); dialog.show();
		final Window window = dialog.getWindow();
		// The keyboard stays hidden on open because focus goes to the layout, not the search
		// field. Width is capped at 500 dp and 24 dp narrower than the screen; height is capped at
		// 610 dp and at 86% of the screen height.
		if (window != null) {
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
			final int screenHeight = getResources().getDisplayMetrics().heightPixels;
			window.setLayout(Math.min(dp(500), getResources().getDisplayMetrics().widthPixels - dp(24)),
				Math.min(dp(610), Math.round(screenHeight * 0.86f)));
		}
	}

	/**
	 * Shows up to three selected labels sorted case-insensitively, then a count of the rest.
	 * Example: five selected apps show three names followed by " +2".
	 */
	private void updateSelectionSummary() {
		appCount.setText(selected.isEmpty() ? "Приложения" : "Приложения · " + selected.size());
		final List<String> names = new ArrayList<>();
		final PackageManager manager = getPackageManager();
		for (final ResolveInfo app : apps)
			if (selected.contains(app.activityInfo.packageName))
				names.add(app.loadLabel(manager).toString());
		names.sort(String.CASE_INSENSITIVE_ORDER);
		String value = names.isEmpty() ? "Выбери, что будет работать через туннель."
			: String.join(", ", names.subList(0, Math.min(3, names.size())));
		if (names.size() > 3) value += " +" + (names.size() - 3);
		appSummary.setText(value);
		appsButton.setText(selected.isEmpty() ? "Выбрать приложения" : "Открыть список");
	}

	/**
	 * Refused while the tunnel is on or busy, because the app list is fixed when the tunnel
	 * starts. Suggestions are only added to the current selection, never removed. The TreeSet
	 * sorts the shown labels case-insensitively and merges duplicates.
	 */
	private void pickSuggestedApps(final AlertDialog dialog) {
		if (desired || state == Tunnel.State.UP || busy) return;
		final TreeSet<String> installed = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
		for (final ResolveInfo app : apps) {
			final String packageName = app.activityInfo.packageName;
			if (!SUGGESTED.contains(packageName)) continue;
			selected.add(packageName);
			installed.add(app.loadLabel(getPackageManager()).toString());
		}
		prefs.edit().putStringSet("packages", new HashSet<>(selected)).apply();
		renderApps(); updateSelectionSummary();
		final String message = installed.isEmpty()
			? "Из готового списка на устройстве ничего не найдено."
			: String.join("\n", installed);
		new AlertDialog.Builder(this).setTitle("Автоматический выбор").setMessage(message)
			.setNegativeButton("Выбрать ещё", null)
			.setPositiveButton("Готово", (view, which) -> dialog.dismiss()).show();
	}

	/**
	 * Sorting on every render moves newly checked apps to the top at the next keystroke. The query
	 * matches a substring of either the label or the package name, so an empty query shows every
	 * app.
	 */
	private void renderApps() {
		if (appList == null) return;
		final PackageManager manager = getPackageManager();
		// Selected apps first, then alphabetical.
		apps.sort(Comparator
			.comparing((ResolveInfo app) -> !selected.contains(app.activityInfo.packageName))
			.thenComparing(app -> app.loadLabel(manager).toString(), String.CASE_INSENSITIVE_ORDER));
		final String query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
		appList.removeAllViews(); checkboxes.clear();
		for (final ResolveInfo app : apps) {
			final String packageName = app.activityInfo.packageName;
			final String name = app.loadLabel(manager).toString();
			if (!name.toLowerCase(Locale.ROOT).contains(query) &&
					!packageName.toLowerCase(Locale.ROOT).contains(query)) continue;
			final CheckBox item = new CheckBox(this); item.setText(name);
			item.setTextColor(new ColorStateList(new int[][] { new int[] { -android.R.attr.state_enabled }, new int[0] },
				new int[] { MUTED, TEXT }));
			item.setTextSize(15); item.setMinHeight(dp(54));
			item.setPadding(dp(6), dp(5), dp(10), dp(5));
			final Drawable icon = app.loadIcon(manager);
			icon.setBounds(0, 0, dp(26), dp(26));
			item.setCompoundDrawablesRelative(null, null, icon, null);
			item.setCompoundDrawablePadding(dp(10));
			item.setChecked(selected.contains(packageName));
			// Each toggle is saved at once and refreshes the summary and controls.
			item.setOnCheckedChangeListener((button, checked) -> {
				if (checked) selected.add(packageName); else selected.remove(packageName);
				prefs.edit().putStringSet("packages", new HashSet<>(selected)).apply();
				updateSelectionSummary(); updateControls();
			});
			checkboxes.add(item); appList.addView(item, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		}
		// The placeholder text differs between "nothing installed" (empty query) and "no match".
		if (checkboxes.isEmpty()) append(appList,
			label(query.isEmpty() ? "Нет доступных приложений" : "Приложения не найдены", 14, MUTED), 10);
		updateControls();
	}

	/**
	 * Watches non-VPN internet networks and the default network. Both callbacks feed one debounced
	 * refresh on MAIN. Observer remembers the last network it handed to the backend so it can tell
	 * when nothing changed.
	 */
	private static void watchNetworks(final Context context) {
		final ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
		if (connectivity == null) return;
		final class Observer {
			private Network applied;
			private final Runnable refresh = this::refresh;

			// Debounces bursts of network callbacks into a single refresh.
			private void signal() {
				MAIN.removeCallbacks(refresh);
				MAIN.postDelayed(refresh, 160L);
			}

			private void refresh() {
				final Network candidate = PhysicalNetworks.choose(connectivity, applied);
				final NetworkCapabilities capabilities = candidate == null
					? null : connectivity.getNetworkCapabilities(candidate);
				final boolean available = PhysicalNetworks.usable(capabilities);
				final Network usable = available ? candidate : null;
				// The label is refreshed on every pass, even when the early return below skips the
				// rebind.
				networkLabel = !available ? "нет сети"
					: capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "Wi-Fi"
					: capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "мобильная сеть" : "другая сеть";
				// Same network and same availability means there is nothing to rebind.
				if (Objects.equals(usable, applied) && available == networkAvailable) return;
				applied = usable; networkAvailable = available;
				// Each real change gets a new generation. HANDSHAKE hears about it only while the
				// tunnel is on. The rebind runs on WORKER, where an older queued rebind sees the
				// newer generation and drops out.
				final long generation = NETWORK_GENERATION.incrementAndGet();
				if (desired || state == Tunnel.State.UP)
					HANDSHAKE.networkChanged(System.currentTimeMillis(), generation);
				WORKER.execute(() -> bindPhysicalNetwork(usable, generation));
			}

			private ConnectivityManager.NetworkCallback callback() {
				return new ConnectivityManager.NetworkCallback() {
					@Override public void onAvailable(final Network network) { signal(); }
					@Override public void onLost(final Network network) { signal(); }
					@Override public void onCapabilitiesChanged(final Network network,
							final NetworkCapabilities changed) { signal(); }
					@Override public void onBlockedStatusChanged(final Network network,
							final boolean blocked) { signal(); }
				};
			}
		}

		// Both registrations tolerate failure by logging. The initial refresh sets the network
		// state immediately instead of waiting for a callback.
		final Observer observer = new Observer();
		try {
			connectivity.registerNetworkCallback(new NetworkRequest.Builder()
				.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
				.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
				.build(), observer.callback(), MAIN);
		} catch (final RuntimeException error) {
			Log.w("UUE/Client", "Cannot observe physical networks", error);
		}
		try { connectivity.registerDefaultNetworkCallback(observer.callback(), MAIN); }
		catch (final RuntimeException error) { Log.w("UUE/Client", "Cannot observe default network", error); }
		observer.refresh();
	}

	/**
	 * Drops the rebind if a newer network change has arrived. While the tunnel is desired, the
	 * recovery policy is told about the change before binding, even if the bind then fails. After
	 * a non-null network binds on a live tunnel, the current received total goes to
	 * HANDSHAKE.rebound.
	 */
	private static void bindPhysicalNetwork(final Network network, final long generation) {
		if (NETWORK_GENERATION.get() != generation) return;
		if (desired) RECOVERY.networkChanged(SystemClock.elapsedRealtime());
		try {
			backend.setPhysicalNetwork(network);
			if (network != null && desired && state == Tunnel.State.UP &&
					NETWORK_GENERATION.get() == generation) {
				HANDSHAKE.rebound(generation, backend.getStatistics(TUNNEL).totalRx(),
					System.currentTimeMillis());
			}
		} catch (final Exception error) {
			// A failure that a newer network change has overtaken is ignored. A restart is tried
			// only for a real network while no other operation or reconnect is running.
			if (NETWORK_GENERATION.get() != generation) return;
			recoveryText = "Не удалось привязать VPN к новой сети. " + backend.getSocketDiagnostics();
			if (network != null && desired && !busy && !recovering) restartConnection();
		}
		finally { publishSystemStatus(); }
	}

	/**
	 * Handshake times are wall-clock epoch millis, so they are compared against currentTimeMillis;
	 * elapsedRealtime is passed as the monotonic clock.
	 */
	private static boolean handshakeConfirmed() {
		return HANDSHAKE.confirmed(latestHandshake, System.currentTimeMillis(),
			SystemClock.elapsedRealtime());
	}

	/**
	 * Runs every 3 s on WORKER. When the tunnel is not desired, or an operation or reconnect is
	 * underway, it only records usage. If the tunnel is desired but the backend is not UP, the
	 * session is treated as dropped: the intent is cleared and diagnostics shown, with no
	 * automatic restart.
	 */
	private static void monitorConnection() {
		try {
			if (!desired || busy || recovering) {
				usage.sample(desired && state == Tunnel.State.UP, false, receivedBytes, sentBytes,
					SystemClock.elapsedRealtime(), startedAt);
				return;
			}
			if (state != Tunnel.State.UP) {
				desired = false; activeConfig = null; RECOVERY.stop();
				recoveryText = backend.getServiceDiagnostics() +
					". Включи переключатель для новой попытки.";
				return;
			}
			final Statistics statistics = backend.getStatistics(TUNNEL);
			long newestHandshake = 0L;
			// Takes the newest handshake across all peers; it stays 0 when no peer has handshaken.
			for (final Key peer : statistics.peers()) {
				final Statistics.PeerStats peerStatistics = statistics.peer(peer);
				if (peerStatistics != null) newestHandshake =
					Math.max(newestHandshake, peerStatistics.latestHandshakeEpochMillis());
			}
			latestHandshake = newestHandshake;
			receivedBytes = statistics.totalRx();
			// Received totals are tagged with the current network generation so HANDSHAKE can
			// relate them to the latest network.
			HANDSHAKE.received(NETWORK_GENERATION.get(), receivedBytes,
				SystemClock.elapsedRealtime());
			sentBytes = statistics.totalTx();
			final boolean receiving = networkAvailable && handshakeConfirmed();
			usage.sample(true, receiving, receivedBytes, sentBytes,
				SystemClock.elapsedRealtime(), startedAt);
			if (receiving) { recoveryText = ""; confirmedThisSession = true; }
			else if (!networkAvailable)
				recoveryText = "Нет доступной сети. Ожидаем Wi-Fi или мобильные данные…";
			// RECOVERY decides whether a retry is due. Otherwise, while the network is up and
			// unconfirmed, the text shows the next attempt. Example: attempts() of 1 shows "2/4".
			if (RECOVERY.retryDue(SystemClock.elapsedRealtime(), receiving, networkAvailable)) {
				restartConnection();
			} else if (!receiving && networkAvailable) {
				recoveryText = RECOVERY.exhausted(SystemClock.elapsedRealtime())
					? "Автоповторы завершены. Рукопожатие пока не подтверждено. Можно отключить туннель и повторить вручную."
					: "Ожидаем рукопожатие · попытка "
					+ (RECOVERY.attempts() + 1) + "/4";
			}
		} catch (final Exception error) {
			recoveryText = "Не удалось прочитать состояние туннеля. Повторяем проверку…";
		} finally { publishSystemStatus(); }
	}

	/**
	 * Snapshots the config and both generations now, so the job 2 s later can detect a stop,
	 * restart or network change during the wait. recovering stays true until the finally block,
	 * which blocks the monitor and any other restart.
	 */
	private static void restartConnection() {
		final Config config = activeConfig;
		if (!desired || recovering || config == null) return;
		final long generation = GENERATION.get();
		final long networkGeneration = NETWORK_GENERATION.get();
		recovering = true;
		recoveryText = "Повторяем подключение · попытка "
			+ (RECOVERY.attempts() + 1) + "/4";
		WORKER.schedule(() -> {
			try {
				// Abort if the user stopped/restarted the tunnel or the network changed meanwhile.
				if (!desired || GENERATION.get() != generation || !networkAvailable ||
						NETWORK_GENERATION.get() != networkGeneration || state != Tunnel.State.UP) return;
				// HANDSHAKE is told about the reconnect for the network generation it ran on.
				backend.reconnect(TUNNEL, config);
				HANDSHAKE.reconnected(networkGeneration);
				// If desired was cleared or the generation changed while reconnect ran, the tunnel
				// is brought down and the attempt is not counted.
				if (!desired || GENERATION.get() != generation) {
					backend.setState(TUNNEL, Tunnel.State.DOWN, null);
					return;
				}
				// A network change during the reconnect means the attempt is not counted as a
				// restart.
				if (NETWORK_GENERATION.get() != networkGeneration) return;
				RECOVERY.restarted(SystemClock.elapsedRealtime());
			} catch (final Exception error) {
				Log.w("UUE/Client", "Reconnect failed: " + error.getClass().getSimpleName());
				if (GENERATION.get() != generation) return;
				// The session is abandoned only when the backend is no longer UP; otherwise the
				// tunnel stays desired and the monitor continues.
				if (state != Tunnel.State.UP) { desired = false; activeConfig = null; RECOVERY.stop(); }
				recoveryText = "Не удалось восстановить VPN. " + backend.getServiceDiagnostics();
			} finally { recovering = false; publishSystemStatus(); }
		}, 2L, TimeUnit.SECONDS);
	}

	/**
	 * A delivered intent replaces the activity's intent and is checked for an invitation like the
	 * launch intent.
	 */
	@Override protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent); setIntent(intent); handleInvitation(intent);
	}

	/**
	 * Anything without the invite prefix is ignored. While the tunnel is on or busy, the
	 * invitation is refused because redeeming replaces the profile the tunnel may be using.
	 */
	private void handleInvitation(final Intent intent) {
		final String value = intent.getDataString();
		if (value == null || !value.startsWith("uue-tunnel-android://mobile/invite/")) return;
		if (state == Tunnel.State.UP || desired || busy) {
			new AlertDialog.Builder(this)
				.setMessage("Отключите туннель и откройте приглашение снова.")
				.setPositiveButton("OK", null).show();
			return;
		}
		final String token = Invitation.token(value);
		// Without an installed profile a well-formed token is redeemed right away.
		if (!profile.getBaseFile().exists() && token.matches("[A-Za-z0-9_-]{43}")) redeemInvitation(token);
		else showInvitation(token);
	}

	/**
	 * The tunnel state is checked again on confirm, since a tile start may have begun while the
	 * dialog was open.
	 */
	private void showInvitation(final String prefilled) {
		final EditText input = new EditText(this);
		input.setSingleLine(); input.setHint("Ссылка или код"); input.setText(prefilled);
		final String message = profile.getBaseFile().exists()
			? "Подтверждение заменит установленный профиль." : "Вставьте ссылку или код от администратора.";
		new AlertDialog.Builder(this).setTitle("Приглашение").setMessage(message).setView(input)
			.setNegativeButton("Отмена", null)
			.setPositiveButton("Готово", (view, which) -> {
				final String token = Invitation.token(input.getText().toString());
				if (state == Tunnel.State.UP || desired || busy) return;
				redeemInvitation(token);
			}).show();
	}

	/**
	 * Replaces the intent so later reads of getIntent no longer see the invitation link. The
	 * success text is shown only when redemption completes without an exception.
	 */
	private void redeemInvitation(final String token) {
		setIntent(new Intent(this, MainActivity.class));
		runTask(() -> Invitation.redeem(token, pendingKey, profile),
			"Не удалось принять приглашение. Проверь интернет и попробуй снова.",
			"Профиль добавлен. Выбери приложения и включи туннель.");
	}

	/**
	 * Derives every control from the shared state on each call; it runs every 300 ms and after
	 * each change. established needs a confirmed handshake, a network, and no operation or
	 * reconnect in progress. The front text follows a fixed priority from busy down to stopped.
	 * The toggle is clickable when nothing is pending and either the tunnel is on, so it can stop,
	 * or a profile and apps exist, so it can start.
	 */
	private void updateControls() {
		final boolean active = tunnelActive();
		final boolean hasProfile = profile.getBaseFile().isFile();
		final boolean established =
			active && handshakeConfirmed() && networkAvailable && !busy && !recovering;
		final boolean canEdit = !busy && !active && !requestingPermission;
		final boolean exhausted = active && networkAvailable &&
			RECOVERY.exhausted(SystemClock.elapsedRealtime());
		final boolean working = busy || requestingPermission || (active && recovering);
		final boolean warning = exhausted || (active && !networkAvailable) ||
			(!active && !busy && !recoveryText.isEmpty());
		// ready comes from the backend reporting UP, not from the user's intent alone.
		final boolean ready = state == Tunnel.State.UP && networkAvailable && !exhausted;
		final String frontText = busy ? "Подождите…"
			: requestingPermission ? "Разрешение VPN"
			: established ? "Подключено"
			: active && !networkAvailable ? "Ожидаем сеть"
			: exhausted ? "Сервер не ответил"
			: ready ? "Туннель включён"
			: active ? "Переподключаемся…"
			: recoveryText.isEmpty() ? "Туннель выключен" : "Туннель остановлен";
		final String secondaryText = busy || requestingPermission || established ? ""
			: exhausted ? "Выключи туннель и попробуй снова."
			: !active && !recoveryText.isEmpty()
			? "Включи переключатель для новой попытки." : "";
		setLabel(status, frontText); setLabel(statusDetail, secondaryText);
		statusDetail.setVisibility(secondaryText.isEmpty() ? View.GONE : View.VISIBLE);
		setLabel(indicator, ready ? "●  ACTIVE"
			: working ? "●  …" : warning && active ? "●  !" : "●  Off");
		indicator.setTextColor(ready ? MINT : working || warning ? AMBER : MUTED);
		final String connectionDescription = "Туннель. " + frontText;
		connectToggle.render(active, working, ready,
			!busy && !requestingPermission && (active || (hasProfile && !selected.isEmpty())),
			connectionDescription);
		setupButton.setVisibility(hasProfile || active ? View.GONE : View.VISIBLE);
		setupButton.setEnabled(canEdit);
		settingsButton.setEnabled(!requestingPermission);
		if (inviteButton != null) inviteButton.setEnabled(canEdit);
		if (profileView != null) setLabel(profileView, active
			? "Чтобы заменить профиль, сначала отключи туннель."
			: hasProfile ? "Профиль добавлен." : "Введи код, который выдал администратор.");
		if (pickerNote != null) setLabel(pickerNote,
			active ? "Отключи туннель, чтобы изменить список."
			: "Отмечено: " + selected.size());
		if (autoPick != null) autoPick.setEnabled(canEdit);
		for (final CheckBox item : checkboxes) item.setEnabled(canEdit);
	}

	/**
	 * Text is set only when it differs, so the 300 ms loop doesn't keep resetting text or
	 * re-announcing the live region.
	 */
	private void setLabel(final TextView view, final String value) {
		if (!value.contentEquals(view.getText())) view.setText(value);
	}

	/**
	 * The stop path clears intent before queueing the backend call. The start path needs at least
	 * one app. VpnService.prepare returns null when consent is already granted; otherwise the
	 * consent screen opens and the controls are locked until its result.
	 */
	private void changeConnection() {
		if (state == Tunnel.State.UP || desired) {
			stopRequest();
			runTask(() -> backend.setState(TUNNEL, Tunnel.State.DOWN, null),
				"Не удалось отключить туннель.");
			return;
		}
		if (selected.isEmpty()) return;
		final Intent permission = VpnService.prepare(this);
		if (permission == null) connect();
		else {
			requestingPermission = true; updateControls();
			startActivityForResult(permission, VPN_PERMISSION);
		}
	}

	/**
	 * Copies the selection so later picker changes can't alter the running start.
	 */
	private void connect() {
		requestStatusPermission(false);
		final Set<String> applications = Set.copyOf(selected);
		runTask(() -> startConfiguredTunnel(profile, applications),
			"Не удалось включить туннель. Проверь профиль и сеть.");
	}

	/**
	 * The profile is parsed before any shared state changes, so a bad profile throws without
	 * touching the session. desired is set last, only after the backend is UP and recovery has
	 * begun. On failure, stopRequest clears everything and the error is rethrown so the caller
	 * reports it.
	 */
	private static void startConfiguredTunnel(final AtomicFile profile,
			final Set<String> selectedApps) throws Exception {
		final Config config = MobileProfile.parse(
			new String(profile.readFully(), StandardCharsets.UTF_8), selectedApps);
		GENERATION.incrementAndGet();
		HANDSHAKE.reset();
		confirmedThisSession = false;
		recoveryText = "";
		try {
			backend.setState(TUNNEL, Tunnel.State.UP, config);
			activeConfig = config;
			RECOVERY.begin(SystemClock.elapsedRealtime());
			desired = true;
		} catch (final Exception error) {
			stopRequest(); throw error;
		}
	}

	/**
	 * A VPN consent result clears the permission lock and connects only on RESULT_OK.
	 */
	@Override protected void onActivityResult(final int request, final int result, final Intent data) {
		super.onActivityResult(request, result, data);
		// Image picked for the member screen.
		if (request == MemberScreen.PICK_PHOTO) {
			memberScreen.photoResult(result == RESULT_OK && data != null ? data.getData() : null);
			return;
		}
		if (request == VPN_PERMISSION) {
			requestingPermission = false;
			if (result == RESULT_OK) connect();
			updateControls();
		}
	}

	/**
	 * profileKind appears in the diagnostics. A missing or unparseable profile gives the fallback
	 * label.
	 */
	private void readProfileKind() {
		try { profileKind = MobileProfile.kind(new String(profile.readFully(), StandardCharsets.UTF_8)); }
		catch (final Exception ignored) { profileKind = "не загружен"; }
	}

	private void runTask(final Action action, final String error) {
		runTask(action, error, null);
	}

	/**
	 * Only one task runs at a time; busy is cleared on the main thread after completion. An
	 * Invitation.Rejected failure shows its own message instead of the generic error. Status is
	 * republished on WORKER, and the UI step is skipped if the activity has gone, but busy is
	 * still cleared.
	 */
	private void runTask(final Action action, final String error, final String success) {
		if (busy) return; busy = true; updateControls();
		WORKER.execute(() -> {
			String message = success;
			try { action.run(); }
			catch (final Exception exception) {
				String failure = error;
				if (exception instanceof Invitation.Rejected) failure = exception.getMessage();
				Log.w("UUE/Client", "Operation failed: " + exception.getClass().getSimpleName());
				message = failure != null ? failure : success;
			} finally {
				final String shown = message;
				MAIN.post(() -> { busy = false; WORKER.execute(MainActivity::publishSystemStatus); if (isDestroyed() || isFinishing()) return;
					readProfileKind(); updateControls();
					if (shown != null)
						new AlertDialog.Builder(this).setTitle("ЫЫЕ Tunnel").setMessage(shown)
							.setPositiveButton("OK", null).show();
				});
			}
		});
	}

	/**
	 * Like Runnable but may throw checked exceptions, which runTask and runTileTask catch and
	 * report.
	 */
	private interface Action { void run() throws Exception; }
}
