/*
 * Builds a full-screen dialog and keeps the session and display name in the "member"
 * SharedPreferences. The photo pick leaves through startActivityForResult and comes back through
 * photoResult. The picking flag and the open flag go into the saved Bundle, so a recreated
 * activity reopens the right state. Every dialog shown is tracked in dialogs for close(), and the
 * section fields are nulled on dismiss, so later render calls do nothing.
 */
package ru.torlanix.tunnel;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "Профиль" screen: sign-in to the account service, the avatar, usage statistics and the
 * shareable passport card. Requests run on the given executor; their results land on the main
 * thread only while the screen is still open.
 */
final class MemberScreen {
	/**
	 * Request code the photo picker is started with.
	 */
	static final int PICK_PHOTO = 9;
	private final MainActivity activity;
	private final Usage usage;
	private final Executor executor;
	private final SharedPreferences prefs;
	/**
	 * Every dialog currently showing, so close() can dismiss them all.
	 */
	private final List<Dialog> dialogs = new ArrayList<>();
	/**
	 * Non-null while the profile dialog is showing; show() checks it to avoid opening a second
	 * copy.
	 */
	private Dialog screen;
	/**
	 * Null after the screen is dismissed; renderAccount and renderStatistics return early then.
	 */
	private LinearLayout account, statistics;
	private View avatarView;
	/**
	 * Decoded avatar kept in memory; saveAvatar replaces it.
	 */
	private Bitmap avatar;
	/**
	 * Shown above the sign-in form; set when a session expires and cleared by a successful
	 * sign-in.
	 */
	private String accountMessage = "";
	/**
	 * Days in the statistics range: 1, 7 or 30.
	 */
	private int range = 7;
	/**
	 * Once closed is set it is never cleared: show() returns and pending results are dropped.
	 */
	private boolean trafficChart, picking, closed;

	MemberScreen(final MainActivity activity, final Usage usage, final Executor executor) {
		this.activity = activity;
		this.usage = usage;
		this.executor = executor;
		prefs = activity.getSharedPreferences("member", Context.MODE_PRIVATE);
	}

	/** A pick that was under way, or an open screen, comes back with the recreated activity. */
	void restorePicker(final Bundle state) {
		if (state == null) return;
		// picking is restored first, so the screen is not reopened mid-pick; photoResult calls
		// show() when the pick returns.
		picking = state.getBoolean("memberPicking");
		if (state.getBoolean("memberOpen") && !picking) show();
	}

	void savePicker(final Bundle state) {
		state.putBoolean("memberPicking", picking);
		state.putBoolean("memberOpen", screen != null);
	}

	void show() {
		// At most one screen, and none after close().
		if (screen != null || closed) return;
		final Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
		screen = dialog;
		final LinearLayout root = activity.column();
		root.setBackgroundColor(MainActivity.INK);
		final LinearLayout heading = new LinearLayout(activity);
		heading.setGravity(Gravity.CENTER_VERTICAL);
		heading.setPadding(activity.dp(20), activity.dp(8), activity.dp(12), activity.dp(8));
		heading.addView(activity.title("Профиль", 24, MainActivity.TEXT), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		final Button close = activity.button("×");
		close.setContentDescription("Закрыть профиль");
		close.setTextSize(24); close.setPadding(0, 0, 0, 0);
		close.setOnClickListener(view -> dialog.dismiss());
		heading.addView(close, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
		root.addView(heading, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		final ScrollView scroll = new ScrollView(activity);
		final LinearLayout content = activity.column();
		content.setPadding(activity.dp(20), activity.dp(4), activity.dp(20), activity.dp(24));
		scroll.addView(content);
		// Weight 1 lets the scroll take all the height below the heading.
		root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));

		// The render methods keep the first child of these sections and rebuild the rest.
		account = activity.settingsSection("Аккаунт", content, 0);
		final LinearLayout avatarSection = activity.settingsSection("Аватар", content, 14);
		avatarView = new View(activity) {
			private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			@Override protected void onDraw(final Canvas canvas) {
				final Bitmap avatar = avatar();
				final float radius = Math.min(getWidth(), getHeight()) / 2f;
				paint.setColor(MainActivity.BORDER);
				canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
				// The border-coloured disc is drawn first, so a placeholder shows when there is no
				// avatar.
				if (avatar != null) AvatarCrop.drawCircle(canvas, avatar, getWidth() / 2f, getHeight() / 2f, radius, paint);
			}
		};
		avatarView.setContentDescription("Аватар");
		avatarSection.addView(avatarView, new LinearLayout.LayoutParams(activity.dp(96), activity.dp(96)));
		final Button pick = activity.button("Выбрать фото");
		pick.setOnClickListener(view -> pickPhoto());
		activity.append(avatarSection, pick, 10);
		statistics = activity.settingsSection("Статистика", content, 14);
		final LinearLayout passport = activity.settingsSection("Паспорт туннеля", content, 14);
		final Button share = activity.button("Поделиться");
		share.setOnClickListener(view -> share());
		activity.append(passport, share, 10);

		// Removes the dialog from dialogs and nulls the views, so late results and re-renders skip
		// the closed screen.
		dialog.setOnDismissListener(view -> {
			dialogs.remove(dialog);
			screen = null; account = null; statistics = null; avatarView = null;
		});
		dialog.setContentView(root);
		dialogs.add(dialog);
		renderAccount();
		renderStatistics();
		dialog.show();
		// With a stored session, the name is refreshed from the account service; an expired
		// session is handled in request.
		final String session = prefs.getString("session", "");
		if (!session.isEmpty()) request(() -> ProfileApi.account("me", null, session), json -> {
			prefs.edit().putString("name", json.optString("name")).apply();
			renderAccount();
		});
	}

	/** Dismisses everything the screen has open; later results are dropped. */
	void close() {
		closed = true;
		// Iterates over a copy because each dismiss listener removes its dialog from the list.
		for (final Dialog dialog : new ArrayList<>(dialogs)) dialog.dismiss();
		dialogs.clear();
	}

	private void renderAccount() {
		if (account == null) return;
		while (account.getChildCount() > 1) account.removeViewAt(1);
		final String session = prefs.getString("session", "");
		if (!session.isEmpty()) {
			activity.append(account, activity.label("Вы вошли как " + prefs.getString("name", ""), 15, MainActivity.TEXT), 6);
			final Button signOut = activity.button("Выйти");
			// Signing out only clears the stored session and name; no request is sent.
			signOut.setOnClickListener(view -> { forgetSession(); renderAccount(); });
			activity.append(account, signOut, 10);
			return;
		}
		if (!accountMessage.isEmpty()) activity.append(account, activity.label(accountMessage, 14, MainActivity.AMBER), 6);
		final EditText login = field("Логин", InputType.TYPE_CLASS_TEXT);
		final EditText password = field("Пароль", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		final Button signIn = activity.button("Войти");
		signIn.setOnClickListener(view -> {
			// Disabled against double submits; both the success path and the error path call
			// renderAccount, which builds a new, enabled button.
			signIn.setEnabled(false);
			final JSONObject body = new JSONObject();
			// The login is trimmed; the password is sent as typed.
			Usage.put(body, "login", login.getText().toString().trim());
			Usage.put(body, "password", password.getText().toString());
			request(() -> ProfileApi.account("login", body, ""), json -> {
				accountMessage = "";
				// optString yields "" for a missing session, which renderAccount treats as signed
				// out.
				prefs.edit().putString("session", json.optString("session"))
					.putString("name", json.optString("name")).apply();
				renderAccount();
			});
		});
		activity.append(account, signIn, 10);
	}

	private EditText field(final String hint, final int type) {
		final EditText value = new EditText(activity);
		value.setSingleLine(); value.setHint(hint); value.setInputType(type);
		value.setTextColor(MainActivity.TEXT); value.setHintTextColor(MainActivity.MUTED);
		value.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12));
		value.setBackground(activity.surface(MainActivity.INK, MainActivity.BORDER, 14));
		activity.append(account, value, 8);
		return value;
	}

	private void forgetSession() {
		prefs.edit().remove("session").remove("name").apply();
	}

	/**
	 * An expired session is forgotten and its message shown over the sign-in form; any other
	 * failure shows its message in a dialog.
	 */
	private void request(final Request request, final Consumer<JSONObject> done) {
		executor.execute(() -> {
			JSONObject result = null;
			Exception failure = null;
			// Exactly one of result and failure is set; the final copies let the posted lambda
			// read them.
			try { result = request.run(); } catch (final Exception error) { failure = error; }
			final JSONObject json = result;
			final Exception error = failure;
			MainActivity.MAIN.post(() -> {
				// Results are dropped once the screen is closed or the activity is destroyed.
				if (closed || activity.isDestroyed()) return;
				// An expired session is forgotten and its message shown over a rebuilt sign-in
				// form; done runs only on success.
				if (error instanceof ProfileApi.SessionExpired) {
					forgetSession();
					accountMessage = error.getMessage();
					renderAccount();
				} else if (error != null) {
					// Falls back to a fixed text when the exception has no message.
					message(error.getMessage() != null ? error.getMessage() : "Сервис временно недоступен.");
					renderAccount();
				} else done.accept(json);
			});
		});
	}

	private void message(final String text) {
		final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.TunnelDialog).setTitle("Профиль")
			.setMessage(text).setPositiveButton("OK", null).create();
		open(dialog);
	}

	/** Shows a dialog that close() dismisses while it is open. */
	private void open(final AlertDialog dialog) {
		// The dialog leaves the list on dismiss, so close() only dismisses dialogs still showing.
		dialog.setOnDismissListener(view -> dialogs.remove(dialog));
		dialogs.add(dialog);
		dialog.show();
	}

	private File avatarFile() {
		return new File(activity.getFilesDir(), "avatar.png");
	}

	/** Read from the file once, then kept, so drawing never decodes it again. */
	private Bitmap avatar() {
		// Decodes only when nothing is cached and the file exists; decodeFile returns null on
		// failure, so the next call tries again.
		if (avatar == null && avatarFile().isFile()) avatar = BitmapFactory.decodeFile(avatarFile().getPath());
		return avatar;
	}

	private void pickPhoto() {
		// Set before leaving the activity so savePicker records the pick.
		picking = true;
		try {
			activity.startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
				.addCategory(Intent.CATEGORY_OPENABLE), PICK_PHOTO);
		} catch (final ActivityNotFoundException missingPicker) {
			// Cleared when no app can pick an image, since no result will come back.
			picking = false;
			Toast.makeText(activity, "Подходящее приложение не найдено", Toast.LENGTH_SHORT).show();
		}
	}

	/** The picked image, or null when the pick was cancelled. */
	void photoResult(final Uri uri) {
		picking = false;
		// Reopens the screen, or does nothing if it is open or closed, even when the pick was
		// cancelled.
		show();
		if (uri == null) return;
		executor.execute(() -> {
			Bitmap source = null;
			// Any read failure becomes a null image and a message.
			try { source = AvatarCrop.read(activity.getContentResolver(), uri); } catch (final Exception ignored) { }
			final Bitmap image = source;
			MainActivity.MAIN.post(() -> {
				if (closed || activity.isDestroyed()) return;
				if (image == null) message("Не удалось открыть фото. Выбери другое изображение.");
				else crop(image);
			});
		});
	}

	private void crop(final Bitmap image) {
		final LinearLayout layout = activity.column();
		layout.setPadding(activity.dp(18), activity.dp(12), activity.dp(18), 0);
		final TextView zoom = activity.label("Масштаб 100%", 14, MainActivity.MUTED);
		layout.addView(zoom);
		final AvatarCrop crop = new AvatarCrop(activity, image);
		crop.onZoomChanged = percent -> zoom.setText("Масштаб " + percent + "%");
		layout.addView(crop, new LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(300)));
		final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.TunnelDialog).setTitle("Аватар")
			.setView(layout).setNegativeButton("Отмена", null)
			.setPositiveButton("Сохранить", (view, which) -> saveAvatar(crop.crop())).create();
		open(dialog);
	}

	private void saveAvatar(final Bitmap bitmap) {
		// The file is rewritten as PNG; the cached bitmap changes only if compress ran without an
		// exception.
		try (OutputStream output = new FileOutputStream(avatarFile())) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
			avatar = bitmap;
		} catch (final Exception error) {
			message("Не удалось сохранить аватар.");
		}
		// Redraws only if the screen is still open.
		if (avatarView != null) avatarView.invalidate();
	}

	private void renderStatistics() {
		if (statistics == null) return;
		while (statistics.getChildCount() > 1) statistics.removeViewAt(1);
		final LinearLayout ranges = new LinearLayout(activity);
		final int[] days = {1, 7, 30};
		final String[] names = {"День", "Неделя", "Месяц"};
		for (int index = 0; index < days.length; index++) {
			final int value = days[index];
			// Each choice sets the range, then its listener rebuilds the whole section.
			ranges.addView(choice(names[index], range == value, () -> range = value), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		}
		activity.append(statistics, ranges, 8);
		for (final String line : figures()) activity.append(statistics, activity.label(line, 14, MainActivity.TEXT), 4);
		final LinearLayout kinds = new LinearLayout(activity);
		kinds.addView(choice("Время", !trafficChart, () -> trafficChart = false), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		kinds.addView(choice("Трафик", trafficChart, () -> trafficChart = true), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
		activity.append(statistics, kinds, 10);
		// Values are read once here; the chart draws them until the next render.
		final long[] values = usage.chart(range, trafficChart);
		final View chart = new View(activity) {
			private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
			@Override protected void onDraw(final Canvas canvas) {
				// Starting max at 1 avoids division by zero for all-zero data; values {2, 4} draw
				// bars at 50% and 100% height.
				long max = 1;
				for (final long value : values) max = Math.max(max, value);
				// Equal slots with 15% margins on each side: a 100-pixel slot draws its bar from
				// 15 to 85.
				final float width = getWidth() / (float) values.length;
				paint.setColor(MainActivity.MINT);
				for (int index = 0; index < values.length; index++) {
					final float top = getHeight() * (1 - values[index] / (float) max);
					canvas.drawRect(index * width + width * .15f, top, (index + 1) * width - width * .15f, getHeight(), paint);
				}
			}
		};
		// A one-day range is charted by hours, longer ranges by days.
		chart.setContentDescription((trafficChart ? "Трафик" : "Время") + " по " + (range == 1 ? "часам" : "дням"));
		activity.append(statistics, chart, 8);
		// The height is set on the layout params that append attached.
		chart.getLayoutParams().height = activity.dp(120);
		activity.append(statistics, activity.title("События", 15, MainActivity.TEXT), 12);
		final JSONArray history = usage.history();
		final SimpleDateFormat format = new SimpleDateFormat("dd.MM HH:mm", Locale.ROOT);
		// Walks from the last entry back to the first; entries that are not objects are skipped.
		for (int index = history.length() - 1; index >= 0; index--) {
			final JSONObject event = history.optJSONObject(index);
			if (event == null) continue;
			activity.append(statistics, activity.label(format.format(new Date(event.optLong("time")))
				+ " · " + event.optString("state"), 13, MainActivity.MUTED), 4);
		}
		if (history.length() == 0) activity.append(statistics, activity.label("Событий пока нет.", 13, MainActivity.MUTED), 4);
	}

	private Button choice(final String text, final boolean chosen, final Runnable choose) {
		final Button value = activity.button(text);
		value.setTextSize(13); value.setGravity(Gravity.CENTER);
		value.setTextColor(chosen ? MainActivity.MINT : MainActivity.MUTED);
		value.setOnClickListener(view -> { choose.run(); renderStatistics(); });
		return value;
	}

	/** Usage.summary for the chosen range, one line a figure. */
	private List<String> figures() {
		// opt* getters give 0 for missing fields, so absent figures read as zero.
		final JSONObject summary = usage.summary(range);
		final List<String> lines = new ArrayList<>();
		lines.add("Время подключения: " + duration(summary.optLong("seconds")));
		lines.add("Трафик: " + bytes(summary.optLong("bytes")));
		lines.add("Активных дней: " + summary.optLong("days"));
		lines.add("Сессий: " + summary.optLong("sessions"));
		lines.add("Стабильность: " + summary.optLong("stability") + "%");
		lines.add("Дольше всего без сбоев: " + duration(summary.optLong("stableSeconds")));
		// Shown only when present; milliseconds become seconds with one decimal, so 1500 gives
		// "1.5 с", with Locale.ROOT forcing a '.' separator.
		if (summary.has("confirmationMs"))
			lines.add("Среднее время подключения: " + String.format(Locale.ROOT, "%.1f с", summary.optLong("confirmationMs") / 1000.0));
		return lines;
	}

	/**
	 * 59 gives "59 с", 125 gives "2 мин", 3725 gives "1 ч 2 мин" (3725/3600 = 1, 125/60 = 2).
	 */
	static String duration(final long seconds) {
		if (seconds < 60) return seconds + " с";
		if (seconds < 3600) return seconds / 60 + " мин";
		return seconds / 3600 + " ч " + seconds % 3600 / 60 + " мин";
	}

	/**
	 * Binary units with thresholds at 1024, 1024² and 1024³: 1536 gives "1.5 КБ".
	 */
	static String bytes(final long value) {
		if (value < 1024) return value + " Б";
		if (value < 1024 * 1024) return String.format(Locale.ROOT, "%.1f КБ", value / 1024.0);
		if (value < 1024L * 1024 * 1024) return String.format(Locale.ROOT, "%.1f МБ", value / 1048576.0);
		return String.format(Locale.ROOT, "%.2f ГБ", value / 1073741824.0);
	}

	/** Draws the passport card into the cache and shares it through PublicCardProvider. */
	private void share() {
		// The card is a fixed 1080×640 bitmap.
		final Bitmap card = Bitmap.createBitmap(1080, 640, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(card);
		canvas.drawColor(MainActivity.PANEL);
		final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		final Bitmap avatar = avatar();
		paint.setColor(MainActivity.BORDER);
		canvas.drawCircle(170, 200, 110, paint);
		// Same disc-then-image drawing as the avatar view, centred at (170, 200) with radius 110.
		if (avatar != null) AvatarCrop.drawCircle(canvas, avatar, 170, 200, 110, paint);
		paint.setColor(MainActivity.MINT); paint.setTextSize(34);
		paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
		canvas.drawText("Ы.Ы.Е. // TUNNEL", 320, 130, paint);
		paint.setColor(MainActivity.TEXT); paint.setTextSize(56);
		final String name = prefs.getString("name", "");
		canvas.drawText(name.isEmpty() ? "Участник" : name, 320, 210, paint);
		paint.setTextSize(32); paint.setColor(MainActivity.MUTED);
		float y = 380;
		// Figures start at y = 380 and step 40 per line.
		for (final String line : figures()) { canvas.drawText(line, 80, y, paint); y += 40; }
		// One file name in the cache directory, overwritten on each share; the content URI's path
		// uses the same name.
		final File file = new File(activity.getCacheDir(), PublicCardProvider.NAME);
		try (OutputStream output = new FileOutputStream(file)) {
			card.compress(Bitmap.CompressFormat.PNG, 100, output);
			// The authority is read from the manifest entry for PublicCardProvider rather than
			// written out here.
			final String authority = activity.getPackageManager()
				.getProviderInfo(new ComponentName(activity, PublicCardProvider.class), 0).authority;
			final Uri uri = new Uri.Builder().scheme("content").authority(authority).appendPath(PublicCardProvider.NAME).build();
			final Intent send = new Intent(Intent.ACTION_SEND).setType("image/png")
				.putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			// Putting the URI in ClipData lets the read-permission flag grant access to it for the
			// receiving app.
			send.setClipData(ClipData.newRawUri(PublicCardProvider.NAME, uri));
			activity.startActivity(Intent.createChooser(send, "Поделиться паспортом"));
		} catch (final ActivityNotFoundException missingApp) {
			Toast.makeText(activity, "Подходящее приложение не найдено", Toast.LENGTH_SHORT).show();
		} catch (final Exception error) {
			message("Не удалось подготовить карточку.");
		}
	}

	/**
	 * A ProfileApi call run on the executor; whatever it throws is passed to request's error
	 * handling.
	 */
	private interface Request { JSONObject run() throws Exception; }
}
