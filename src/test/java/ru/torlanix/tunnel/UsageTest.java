/*
 * Checks Usage's record of samples and how the profile dialog presents it. Each sample carries two
 * flags, two byte counters, a clock time in milliseconds and one more time value. The tests feed
 * hand-built sequences and read back totals, charts and history.
 */
package ru.torlanix.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.torlanix.tunnel.stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class UsageTest {
    @Test public void statisticsShowWhatUsageRecorded() throws Exception {
        final Usage usage = new Usage(Phone.context());
        // Four samples: not connected at 1000 ms, connected at 6000 and 11000 ms with the first
        // counter rising, then disconnected at 14000 ms.
        usage.sample(true, false, 0, 0, 1_000, 0);
        usage.sample(true, true, 4_000, 1_000, 6_000, 2_000);
        usage.sample(true, true, 2_101_152, 1_000, 11_000, 2_000);
        usage.sample(false, false, 2_101_152, 1_000, 14_000, 2_000);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The statistics appear in the dialog opened from the Профиль button.
        Phone.text(Tunnels.screen(activity), "Профиль").performClick();
        final View screen = Phone.dialog().getWindow().getDecorView();
        assertNotNull(Phone.text(screen, "Сессий: 1"));
        assertNotNull(Phone.text(screen, "Трафик: 2.0 МБ"));
        assertNotNull(Phone.text(screen, "Среднее время подключения: 4.0 с"));
        assertNotNull(Phone.views(screen, view -> view instanceof android.widget.TextView text
                && text.getText().toString().endsWith(" · Подключено")).get(0));
        assertNotNull(Phone.text(screen, "Время подключения: 5 с"));
        assertNotNull(Phone.text(screen, "Стабильность: 50%"));
    }

    @Test public void onlyCloseSamplesWithRisingCountersAreCredited() {
        final Usage usage = new Usage(Phone.context());
        usage.sample(true, true, 0, 0, 1_000, 0);
        // A 19-second gap (1000 to 20000 ms) is too wide, so it credits neither time nor traffic.
        usage.sample(true, true, 100, 0, 20_000, 0);
        assertEquals(0, usage.summary(1).optLong("seconds"));
        usage.sample(true, true, 50, 0, 30_000, 0);
        // A 10-second gap is credited as 10 seconds, but the counter fell from 100 to 50, so no
        // bytes are added.
        assertEquals(10, usage.summary(1).optLong("seconds"));
        assertEquals(0, usage.summary(1).optLong("bytes"));
        usage.sample(true, true, 80, 20, 40_000, 0);
        // The rises of 30 and 20 show as 50 in the last slot of the seven-day chart with true.
        assertEquals(50, usage.chart(7, true)[6]);
        // The one-day chart with false is read at the current hour and holds 20.
        assertEquals(20, usage.chart(1, false)[java.time.LocalTime.now().getHour()]);
    }

    @Test public void historyKeepsTheLastFortyStateChanges() {
        final Usage usage = new Usage(Phone.context());
        // Fifty samples alternate the second flag, so each one is a state change.
        for (int index = 0; index < 50; index++) usage.sample(true, index % 2 == 0, 0, 0, 1_000L * (index + 1), 0);
        assertEquals(40, usage.history().length());
        // The newest entry comes from the last sample (index 49, flag false), so it is the
        // lost-connection state.
        assertEquals("Связь потеряна", usage.history().optJSONObject(39).optString("state"));
    }
}
