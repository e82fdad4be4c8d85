/*
 * Drives the real MainActivity under Robolectric through the main screen, the settings dialog and
 * the help actions. Views are found by their exact shown Russian text, then clicked. Results are
 * checked through Robolectric shadows: the resolved launcher activity, the quick-controls state
 * read by TunnelTile, the tile component recorded by SystemUi, started intents, the latest toast
 * and the clipboard.
 */
package ru.torlanix.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.torlanix.tunnel.stubs.Phone;
import ru.torlanix.tunnel.stubs.SystemUi;

/**
 * The Robolectric runner provides the Android framework and the shadows that the assertions read.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsHelpTest {
    private static String clipboard() {
        // Reads the text of the first item in the primary clip. If nothing was copied, this throws
        // and the test fails.
        return Phone.context().getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test public void launcherOpensTheMainScreen() throws Exception {
        // Limiting the launcher intent to the app's own package means only its own launcher entry
        // can resolve.
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Phone.context().getPackageName());
        final ResolveInfo target = Phone.context().getPackageManager().resolveActivity(launcher, 0);
        assertEquals(MainActivity.class.getName(), target.activityInfo.name);
        final View screen = Tunnels.screen(Robolectric.buildActivity(MainActivity.class, launcher).setup().get());
        // Phone.text matches only shown views, so each label must actually be visible on the first
        // screen.
        for (final String text : new String[] {"TUNNEL", "Туннель выключен", "Добавить профиль", "Приложения",
                "Выбрать приложения", "Перейти на сайт", "Инструкция", "Тех. поддержка", "Профиль", "Настройки"})
            assertNotNull(text, Phone.text(screen, text));
        // The screen holds exactly one toggle, which Tunnels.toggle relies on when it takes the
        // first one.
        assertEquals(1, Phone.views(screen, view -> view instanceof NeoToggle).size());
    }

    @Test public void settingsSaveQuickControlsAddTheTileAndCopyDiagnostics() {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.text(Tunnels.screen(activity), "Настройки").performClick();
        final View settings = Phone.dialog().getWindow().getDecorView();
        assertNotNull(Phone.text(settings, "Версия 1.0.0"));
        // The first Switch in the settings dialog is taken to be the quick-controls switch.
        final Switch quick = (Switch) Phone.views(settings, view -> view instanceof Switch).get(0);
        quick.setChecked(false);
        // Turning it off is visible straight away to TunnelTile.enabled and disables the add-tile
        // button.
        assertFalse(TunnelTile.enabled(activity));
        assertFalse(Phone.text(settings, "Добавить плитку").isEnabled());
        quick.setChecked(true);
        assertTrue(TunnelTile.enabled(activity));
        Phone.text(settings, "Добавить плитку").performClick();
        // The tile request is posted, so the main looper must run idle tasks before
        // SystemUi.requestedTile is set.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(new ComponentName(activity, TunnelTile.class), SystemUi.requestedTile);

        Phone.text(settings, "Разрешения уведомлений").performClick();
        final Intent notifications = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        // The notification settings intent must name this app's package in its extra.
        assertEquals(activity.getPackageName(), notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        Phone.text(settings, "Скопировать диагностику").performClick();
        // No tunnel was started in this test, so the copied diagnostics report the service as
        // DOWN.
        assertTrue(clipboard(), clipboard().startsWith("Ы.Ы.Е. // TUNNEL Android 1.0.0\n"));
        assertTrue(clipboard(), clipboard().contains("\nСлужба: DOWN\n"));
    }

    @Test public void helpOpensLinksOrSaysNoAppAndSupportCopiesOrWrites() {
        // With activity checking on, starting an intent that nothing resolves fails, and the app
        // shows its no-app toast instead.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).checkActivities(true);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.text(Tunnels.screen(activity), "Перейти на сайт").performClick();
        assertEquals("Подходящее приложение не найдено", ShadowToast.getTextOfLatestToast());

        final ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = shadowOf(activity.getPackageManager()).addActivityIfNotPresent(new ComponentName("org.browser", "org.browser.View"));
        // Registers a handler for the exact guide URL, so the next click can start it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/updates/tunnel/tunnel-guide.html")), browser);
        Phone.text(Tunnels.screen(activity), "Инструкция").performClick();
        assertEquals("https://site.example/updates/tunnel/tunnel-guide.html", shadowOf(activity).getNextStartedActivity().getDataString());

        Phone.text(Tunnels.screen(activity), "Тех. поддержка").performClick();
        final AlertDialog support = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button copies the support address without needing a mail app.
        support.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("support@site.example", clipboard());
        // The same ResolveInfo is reused as the handler for the mailto intent, so the positive
        // button can start it.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", "support@site.example", null)), browser);
        Phone.text(Tunnels.screen(activity), "Тех. поддержка").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The started intent's scheme-specific part must be exactly the support address.
        assertEquals("support@site.example", shadowOf(activity).getNextStartedActivity().getData().getSchemeSpecificPart());
    }
}
