/*
 * Shows the chooser's flow end to end by printing its rows and the intent that a tap starts; it
 * asserts nothing and fails only if a call throws.
 */
package com.amazon.unifiedshare.actionchooser.activities;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;

/**
 * The README's start: does the system's part, with Robolectric as the host. Three apps can take
 * a text share; the chooser is launched for it, its rows are printed, the first application row
 * is tapped and the intent that the chooser started is printed.
 */
public class ChooserExample extends ChooserTestCase {

    @Test
    public void run() {
        addTarget("com.example.mail/.Compose", "Mail");
        addTarget("com.example.notes/.NewNote", "Notes");
        addTarget("com.example.chat/.Send", "Chat");
        Intent text = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "Hello");

        Activity chooser = launch(text).get();
        for (String row : rows(chooser)) {
            System.out.println("row: " + row);
        }
        ListView list = listView(chooser);
        int first = 0;
        // Header rows are not enabled, so this loop skips any that come before the first
        // application row; with no history there are none, and first stays 0.
        while (!list.getAdapter().isEnabled(first)) {
            first++;
        }
        shadowOf(list).performItemClick(first);
        // getNextStartedActivityForResult is used because, without FLAG_ACTIVITY_FORWARD_RESULT,
        // the chooser starts its target for a result.
        System.out.println("started: " + shadowOf(chooser).getNextStartedActivityForResult().intent);
    }
}
