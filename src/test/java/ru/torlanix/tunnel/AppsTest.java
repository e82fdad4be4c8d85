/*
 * Drives the app picker of MainActivity under Robolectric with three installed packages. The
 * listed helper reads the picker's checkbox labels afresh for every assertion, so each check sees
 * the list as it is after the latest search text. The test checks that the list is sorted by label
 * and that the search ignores case and matches package names as well as labels. It also checks
 * that a checked box is stored in the "selection" preferences and updates the main screen, and
 * that the automatic choice adds its suggestions to what was already chosen.
 */
package ru.torlanix.tunnel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import ru.torlanix.tunnel.stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class AppsTest {
    /**
     * Returns the text of every CheckBox under picker, in the order Phone.views yields them.
     */
    private static List<String> listed(final View picker) {
        return Phone.views(picker, view -> view instanceof CheckBox).stream()
                .map(view -> ((CheckBox) view).getText().toString()).collect(Collectors.toList());
    }

    @Test public void pickerListsSearchesSavesAndSuggests() {
        Phone.install("org.telegram.messenger", "Telegram");
        Phone.install("com.discord", "Discord");
        Phone.install("com.example.notes", "Notes");
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Phone.text(Tunnels.screen(activity), "Выбрать приложения").performClick();
        final AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        final View list = picker.getWindow().getDecorView();
        // Packages were installed as Telegram, Discord, Notes, so this expected order shows the
        // picker sorts by label.
        assertEquals(List.of("Discord", "Notes", "Telegram"), listed(list));

        final EditText search = (EditText) Phone.views(list, view -> view instanceof EditText).get(0);
        // "TELE" matches the label "Telegram" only when case is ignored.
        search.setText("TELE");
        assertEquals(List.of("Telegram"), listed(list));
        // "example" appears only in the package name com.example.notes, so the filter has to look
        // at package names too.
        search.setText("example");
        assertEquals(List.of("Notes"), listed(list));
        ((CheckBox) Phone.views(list, view -> view instanceof CheckBox).get(0)).setChecked(true);
        // With the "example" filter only Notes is left, so index 0 is its box; the stored set
        // holds package names, not labels.
        assertEquals(Set.of("com.example.notes"), activity.getSharedPreferences("selection", 0).getStringSet("packages", null));
        // The button is looked up by its new text, so finding it proves the count on the main
        // screen changed.
        assertEquals("Приложения · 1", Phone.text(Tunnels.screen(activity), "Приложения · 1").getText().toString());

        search.setText("");
        // The search is cleared first, so the automatic choice runs against the full list.
        Phone.text(list, "Выбрать автоматически").performClick();
        assertEquals("Discord\nTelegram", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Notes stays in the set next to the two suggested packages, so the automatic choice
        // merges with the existing selection rather than replacing it.
        assertEquals(Set.of("com.example.notes", "com.discord", "org.telegram.messenger"),
                activity.getSharedPreferences("selection", 0).getStringSet("packages", null));
        assertEquals("Discord, Notes, Telegram", Phone.text(Tunnels.screen(activity), "Discord, Notes, Telegram").getText());
        // Drains work still posted to the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
