/*
 * Collects every local broadcast whose action was named at construction, in arrival order, so a
 * test can later pick out those of one action through of. It registers itself in the constructor
 * and never unregisters.
 */
package com.zennorex.kalthoum.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Records the local broadcasts of the given actions, as a receiver of the app would.
 */
final class Broadcasts extends BroadcastReceiver {
    private final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent's categories must all appear in the filter, so this also lets intents that
        // carry the default category match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    List<Intent> of(String action) {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : received) {
            // Exact string match; the returned list keeps the order in which the intents arrived.
            if (intent.getAction().equals(action)) {
                result.add(intent);
            }
        }
        return result;
    }
}
