package ru.torlanix.tunnel;

import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.torlanix.tunnel.stubs.Phone;

@RunWith(RobolectricTestRunner.class)
public class UsageScreenTest {
    @Test public void statisticsShowWhatUsageRecorded() throws Exception {
        final Usage usage = new Usage(Phone.context());
        usage.sample(true, false, 0, 0, 1_000, 0);
        usage.sample(true, true, 4_000, 1_000, 6_000, 2_000);
        usage.sample(true, true, 2_101_152, 1_000, 11_000, 2_000);
        usage.sample(false, false, 2_101_152, 1_000, 14_000, 2_000);
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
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
}
