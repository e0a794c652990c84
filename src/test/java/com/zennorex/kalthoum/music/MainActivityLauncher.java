/*
 * Binds AudioCacheService into the host, launches MainActivity and prints each visible track row
 * as "text1: text2", for example "Track one: READY". MainActivityTest reads the same rows through
 * rows.
 */
package com.zennorex.kalthoum.music;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: launches MainActivity as the system would and prints the rows that it shows. Run by
 * the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityLauncher {
    @Rule
    public final ServiceHost host = new ServiceHost();

    /**
     * Only rows attached as RecyclerView children are read, so rows scrolled out of view are left
     * out; every row needs text1 and text2 TextViews, or the lookup or cast fails.
     */
    static List<String> rows(MainActivity activity) {
        RecyclerView tracks = activity.findViewById(R.id.tracks);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < tracks.getChildCount(); i++) {
            View row = tracks.getChildAt(i);
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + ": "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    @Test
    public void start() {
        // Bound before the launch so the service's binder already answers when the activity binds
        // to it.
        host.bind(AudioCacheService.class);
        for (String row : rows(host.launch(MainActivity.class).get())) {
            System.out.println(row);
        }
    }
}
