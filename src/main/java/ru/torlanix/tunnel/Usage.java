/*
 * Gathers tunnel usage per calendar day and a short log of connection changes, stored in the
 * "tunnel-usage" preferences. Callers feed sample with up and confirmed flags, cumulative rx/tx
 * byte counters and a monotonic elapsed clock. Each interval between two samples adds time and
 * bytes to today's entry and its hour buckets. history, chart and summary read the same in-memory
 * objects. Every method that touches them is synchronized.
 */
package ru.torlanix.tunnel;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Usage {
    private final SharedPreferences prefs;
    /**
     * Keys are ISO date strings; each value holds counters such as online, confirmed, bytes,
     * sessions, stable, confirmationTotal/Count and active-H / traffic-H per hour.
     */
    private JSONObject days;
    private JSONArray events;
    /**
     * lastElapsed 0 means no earlier sample; streak is unbroken confirmed time in ms;
     * measuredStart stops one start being timed twice; checkpoint is the elapsed time of the last
     * save.
     */
    private long lastElapsed, lastRx, lastTx, streak, measuredStart, checkpoint;
    private boolean previousUp, previousConfirmed;

    Usage(Context context) {
        prefs = context.getSharedPreferences("tunnel-usage", Context.MODE_PRIVATE);
        try {
            days = new JSONObject(prefs.getString("days", "{}"));
            events = new JSONArray(prefs.getString("events", "[]"));
        } catch (JSONException error) {
            days = new JSONObject();
            events = new JSONArray();
        }
    }

    static void put(JSONObject object, String key, Object value) {
        try { object.put(key, value); } catch (JSONException error) { throw new IllegalArgumentException(error); }
    }

    synchronized void sample(boolean up, boolean confirmed, long rx, long tx, long elapsed, long startedAt) {
        // The first sample gives delta 0, so it adds nothing.
        long delta = lastElapsed == 0 ? 0 : elapsed - lastElapsed;
        // Gaps over 12 s or a clock that went back break continuity; from 10_000 to 20_000 counts
        // 10_000 ms, to 25_000 counts nothing.
        boolean contiguous = delta > 0 && delta <= 12_000;
        // Counters that went down, e.g. after a reset, skip traffic for that interval.
        boolean counters = rx >= lastRx && tx >= lastTx;
        String key = LocalDate.now().toString();
        JSONObject current = days.optJSONObject(key);
        // An entry is made only if either sample is up, so the sample that sees the link go down
        // still records into today.
        if (current == null && (up || previousUp)) {
            current = new JSONObject();
            put(days, key, current);
        }
        if (current == null) return;

        // Time counts only when both ends of the interval are up.
        if (contiguous && up && previousUp) {
            add(current, "online", delta);
            // The whole interval goes to the current hour, even if it spans an hour boundary.
            String hour = Integer.toString(LocalTime.now().getHour());
            if (confirmed && previousConfirmed) {
                add(current, "confirmed", delta);
                add(current, "active-" + hour, delta);
                streak += delta;
            } else {
                streak = 0;
            }
            if (counters) {
                // rx 1_000→1_500 and tx 200→300 give 600 bytes.
                long traffic = rx - lastRx + tx - lastTx;
                add(current, "bytes", traffic);
                add(current, "traffic-" + hour, traffic);
            }
        } else {
            streak = 0;
        }

        boolean changed = previousConfirmed != confirmed || previousUp != up;
        // A session is counted on each change to confirmed.
        if (confirmed && !previousConfirmed) {
            add(current, "sessions", 1);
            // Each session start is measured once. Values over 10 min are dropped. A start at
            // 2_000 with elapsed 5_500 records 3_500 ms.
            if (startedAt > 0 && startedAt != measuredStart && elapsed >= startedAt) {
                long connectTime = elapsed - startedAt;
                if (connectTime <= 600_000) {
                    measuredStart = startedAt;
                    add(current, "confirmationTotal", connectTime);
                    add(current, "confirmationCount", 1);
                }
            }
        }
        // Logs only changes in confirmation; keeping the newest 39 plus this event caps the log at
        // 40.
        if (changed && previousConfirmed != confirmed) {
            JSONArray keep = new JSONArray();
            for (int index = Math.max(0, events.length() - 39); index < events.length(); index++) {
                keep.put(events.opt(index));
            }
            JSONObject event = new JSONObject();
            put(event, "time", System.currentTimeMillis());
            put(event, "state", confirmed ? "Подключено" : up ? "Связь потеряна" : "Отключено");
            keep.put(event);
            events = keep;
        }
        // Keeps the day's longest confirmed streak.
        put(current, "stable", Math.max(streak, current.optLong("stable")));

        lastElapsed = elapsed;
        lastRx = rx;
        lastTx = tx;
        previousUp = up;
        previousConfirmed = confirmed;
        // Saves on any change or after 30 s of elapsed time; apply writes in the background.
        if (changed || elapsed - checkpoint >= 30_000) {
            checkpoint = elapsed;
            Iterator<String> iterator = days.keys();
            // ISO dates sort as text in date order, so keys below the cutoff are older than 365
            // days.
            String oldest = LocalDate.now().minusDays(365).toString();
            while (iterator.hasNext()) {
                if (iterator.next().compareTo(oldest) < 0) iterator.remove();
            }
            prefs.edit().putString("days", days.toString()).putString("events", events.toString()).apply();
        }
    }

    private static void add(JSONObject object, String key, long amount) {
        put(object, key, object.optLong(key) + amount);
    }

    synchronized JSONArray history() {
        try {
            // Rebuilding from text gives the caller a separate copy.
            return new JSONArray(events.toString());
        } catch (JSONException error) {
            return new JSONArray();
        }
    }

    synchronized long[] chart(int range, boolean traffic) {
        LocalDate today = LocalDate.now();
        // Range 1 returns today's 24 hours, seconds of confirmed time or bytes.
        if (range == 1) {
            long[] values = new long[24];
            JSONObject day = days.optJSONObject(today.toString());
            if (day != null) {
                for (int hour = 0; hour < 24; hour++) {
                    values[hour] = traffic
                            ? day.optLong("traffic-" + hour)
                            : day.optLong("active-" + hour) / 1000;
                }
            }
            return values;
        }
        long[] values = new long[range];
        for (int index = 0; index < range; index++) {
            // Index 0 is the oldest day; with range 7 it is six days ago and index 6 is today.
            JSONObject day = days.optJSONObject(today.minusDays(range - 1L - index).toString());
            values[index] = day == null ? 0 : traffic ? day.optLong("bytes") : day.optLong("confirmed") / 1000;
        }
        return values;
    }

    synchronized JSONObject summary(int range) {
        LocalDate today = LocalDate.now();
        long confirmed = 0, online = 0, traffic = 0, activeDays = 0, sessions = 0, stable = 0;
        long confirmationTotal = 0, confirmationCount = 0;
        for (int index = 0; index < range; index++) {
            JSONObject day = days.optJSONObject(today.minusDays(index).toString());
            if (day == null) continue;
            online += day.optLong("online");
            confirmed += day.optLong("confirmed");
            traffic += day.optLong("bytes");
            sessions += day.optLong("sessions");
            stable = Math.max(stable, day.optLong("stable"));
            confirmationTotal += day.optLong("confirmationTotal");
            confirmationCount += day.optLong("confirmationCount");
            // A day counts as active with at least 1 s confirmed.
            if (day.optLong("confirmed") >= 1000) activeDays++;
        }
        JSONObject result = new JSONObject();
        put(result, "seconds", confirmed / 1000);
        put(result, "bytes", traffic);
        put(result, "days", activeDays);
        put(result, "sessions", sessions);
        // Confirmed share of online time: 45_000 of 60_000 ms gives 75, capped at 100.
        put(result, "stability", online == 0 ? 0 : Math.min(100, Math.round(confirmed * 100.0 / online)));
        put(result, "stableSeconds", stable / 1000);
        // Left out when no connect time was measured.
        if (confirmationCount != 0) put(result, "confirmationMs", confirmationTotal / confirmationCount);
        return result;
    }
}
