package com.meldelix.sdk.economy.model;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * The player counters waiting to be sent: per counter name, the sum of its increments per day
 * (UTC, "yyyy-MM-dd").
 */
public class CountersCollection {
    private final Map<String, Map<String, Integer>> mCounters = new HashMap<String, Map<String, Integer>>();

    public synchronized void addAll(List<Counter> counters) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        day.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (Counter counter : counters) {
            add(counter.getName(), day.format(counter.getDate()), counter.getValue());
        }
    }

    /**
     * Adds counters read back from disk (the form getCountersCollection() returns).
     */
    public synchronized void loadCountersFromMap(Map<String, Map<String, Integer>> counters) {
        for (Map.Entry<String, Map<String, Integer>> counter : counters.entrySet()) {
            for (Map.Entry<String, Integer> value : counter.getValue().entrySet()) {
                add(counter.getKey(), value.getKey(), value.getValue());
            }
        }
    }

    private void add(String name, String key, int value) {
        Map<String, Integer> values = mCounters.get(name);
        if (values == null) {
            values = new HashMap<String, Integer>();
            mCounters.put(name, values);
        }
        Integer current = values.get(key);
        values.put(key, (current == null ? 0 : current) + value);
    }

    /**
     * Takes counters that were sent (the form getCountersCollection() returns) off the sums; a day
     * whose sum comes to zero is dropped, and so is a counter with no day left.
     */
    public synchronized void removeAll(Map<String, Map<String, Integer>> counters) {
        for (Map.Entry<String, Map<String, Integer>> counter : counters.entrySet()) {
            for (Map.Entry<String, Integer> value : counter.getValue().entrySet()) {
                add(counter.getKey(), value.getKey(), -value.getValue());
                Map<String, Integer> values = mCounters.get(counter.getKey());
                values.remove(value.getKey(), 0);
                if (values.isEmpty()) {
                    mCounters.remove(counter.getKey());
                }
            }
        }
    }

    public synchronized Map<String, Map<String, Integer>> getCountersCollection() {
        Map<String, Map<String, Integer>> copy = new HashMap<String, Map<String, Integer>>();
        for (Map.Entry<String, Map<String, Integer>> counter : mCounters.entrySet()) {
            copy.put(counter.getKey(), new HashMap<String, Integer>(counter.getValue()));
        }
        return copy;
    }

    public synchronized boolean isEmpty() {
        return mCounters.isEmpty();
    }

    public synchronized void clearAll() {
        mCounters.clear();
    }
}
