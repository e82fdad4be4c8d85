/*
 * Tests invitations, update checks and profile API errors against StubServers, which are started
 * before each test. A redeemed link must leave a "mobile.conf" in the no-backup folder that
 * MobileProfile.parse accepts with the chosen package set. A token used a second time must be
 * refused, while a bare code typed in settings must be accepted. The update check must compare
 * versionCode from a JSON file named by the "stub.release" system property. Invitation.redeem is
 * called directly with temporary AtomicFiles to check how the pending key is kept. Results are
 * read from the latest alert dialog, so the waits compare it with the dialog shown before.
 */
package ru.torlanix.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.util.AtomicFile;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.torlanix.tunnel.stubs.Phone;
import ru.torlanix.tunnel.stubs.StubServers;

@RunWith(RobolectricTestRunner.class)
public class InvitationTest {
    /**
     * Runs before every test, so every test can reach the stub servers.
     */
    @Before public void servers() throws Exception {
        StubServers.start();
    }

    /**
     * Reads the newest alert dialog, so callers must first wait until the dialog they expect is
     * the latest one.
     */
    private static String message() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    private static void click(final Dialog dialog, final String text) {
        Phone.text(dialog.getWindow().getDecorView(), text).performClick();
    }

    @Test public void linkSavesAProfileThatTheTunnelAccepts() throws Exception {
        final MainActivity activity = Tunnels.invited(StubServers.invite());
        assertEquals("Профиль добавлен. Выбери приложения и включи туннель.", message());
        final String profile = Files.readString(new File(activity.getNoBackupFilesDir(), "mobile.conf").toPath());
        // Parsing with the chosen set must give back the same set as included applications.
        assertEquals(Set.of("org.telegram.messenger"), MobileProfile.parse(profile, Set.of("org.telegram.messenger"))
                .getInterface().getIncludedApplications());
    }

    /** Settings → "Ввести приглашение": a fresh code works, a token redeemed by another key is refused. */
    @Test public void handEnteredInvitationIsRedeemedOnceOnly() throws Exception {
        final String used = StubServers.invite();
        final MainActivity activity = Tunnels.invited(used);
        // Removes the profile written by the first redemption, so the loop starts with no saved
        // profile.
        new File(activity.getNoBackupFilesDir(), "mobile.conf").delete();
        // The first attempt reuses the token already redeemed and must be refused; the second is a
        // fresh link with the scheme prefix stripped, so the dialog must also accept a bare code.
        for (final String[] attempt : new String[][] {{used, "Сервер отклонил приглашение."},
                {StubServers.invite().replace("uue-tunnel-android://mobile/invite/", ""), "Профиль добавлен."}}) {
            Phone.text(Tunnels.screen(activity), "Настройки").performClick();
            click(Phone.dialog(), "Ввести приглашение");
            final AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
            // Every EditText in the input dialog gets the code, so the test does not rely on which
            // field reads it.
            Phone.views(input.getWindow().getDecorView(), view -> view instanceof EditText).forEach(view -> ((EditText) view).setText(attempt[0]));
            input.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Waits until a new dialog has replaced the input and MainActivity reports no
            // operation running, so the message read next belongs to this attempt.
            Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != input && !MainActivity.operationInProgress(), 20);
            // startsWith is used because the success text is only the start of the full message
            // read in the first test.
            assertTrue(message(), message().startsWith(attempt[1]));
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
    }

    @Test public void updateCheckComparesTheReleaseWithThisVersion() throws Exception {
        final File release = File.createTempFile("release", ".json");
        // The file is rewritten before each click, so the same settings dialog serves both
        // answers.
        System.setProperty("stub.release", release.getPath());
        final MainActivity activity = Tunnels.invited(StubServers.invite());
        Phone.text(Tunnels.screen(activity), "Настройки").performClick();
        final Dialog settings = Phone.dialog();
        // versionCode 2 must count as newer and 1 as current, which holds only if this build's
        // versionCode is 1.
        for (final String[] answer : new String[][] {{"2", "Доступна версия 1.0.1."}, {"1", "У тебя установлена актуальная версия."}}) {
            Files.writeString(release.toPath(), "{\"version\": \"1.0.1\", \"versionCode\": " + answer[0]
                    + ", \"url\": \"https://site.example/updates/tunnel/UUE_TUNNEL_Android_1.0.1.apk\"}", StandardCharsets.UTF_8);
            // The dialog shown before the click lets the wait notice the new result dialog.
            final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            click(settings, "Проверить обновления");
            Phone.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before, 20);
            assertTrue(message(), message().startsWith(answer[1]));
        }
    }

    @Test public void redeemRefusesBadTokensAndKeepsTheKeyForRetries() throws Exception {
        final File folder = Files.createTempDirectory("phone").toFile();
        final AtomicFile pending = new AtomicFile(new File(folder, "pending")), config = new AtomicFile(new File(folder, "config"));
        // "too-short" is refused before anything is written, since no pending file exists
        // afterwards.
        assertThrows(Invitation.Rejected.class, () -> Invitation.redeem("too-short", pending, config));
        assertFalse(pending.getBaseFile().exists());
        final String unknown = "A".repeat(43);
        // The 43-character token does get a key written to pending before the server refuses it;
        // the repeat must reuse that same key, and config is never created.
        assertThrows(Invitation.Rejected.class, () -> Invitation.redeem(unknown, pending, config));
        final String key = Files.readString(pending.getBaseFile().toPath());
        assertThrows(Invitation.Rejected.class, () -> Invitation.redeem(unknown, pending, config));
        assertEquals(key, Files.readString(pending.getBaseFile().toPath()));
        assertFalse(config.getBaseFile().exists());
    }

    /**
     * ProfileApi.account takes a path, an optional JSON body and a session. The unknown session
     * must raise SessionExpired, the other failures must pass on the stub's text, and the 404 case
     * must put the HTTP code into a fallback message.
     */
    @Test public void profileApiErrorsCarryTheServersWords() {
        assertEquals("Войди в профиль снова.", assertThrows(ProfileApi.SessionExpired.class,
                () -> ProfileApi.account("me", null, "unknown")).getMessage());
        assertEquals("Сессия истекла", assertThrows(IOException.class, () -> ProfileApi.account("me", null, "")).getMessage());
        final JSONObject wrong = new JSONObject(Map.of("login", "demo", "password", "wrong"));
        assertEquals("Неверный логин или пароль.", assertThrows(IOException.class,
                () -> ProfileApi.account("login", wrong, "")).getMessage());
        assertEquals("Сервис временно недоступен (HTTP 404).", assertThrows(IOException.class,
                () -> ProfileApi.account("nothing", null, "")).getMessage());
    }
}
