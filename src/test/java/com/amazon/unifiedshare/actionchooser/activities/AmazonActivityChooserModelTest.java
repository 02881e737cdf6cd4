/*
 * Checks that picks reorder a model's activities with the most picked first and ties kept in
 * package manager order, and that a model built anew after a simulated restart reads the same
 * counts back from the history file.
 */
package com.amazon.unifiedshare.actionchooser.activities;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class AmazonActivityChooserModelTest extends ChooserTestCase {

    private static String order(AmazonActivityChooserModel model) {
        StringBuilder order = new StringBuilder();
        // Each pass calls getActivityCount, which resolves and sorts again, so the order built
        // here is always the sorted one.
        for (int i = 0; i < model.getActivityCount(); i++) {
            order.append(model.getActivity(i).activityInfo.packageName).append(' ');
        }
        return order.toString().trim();
    }

    @Test
    public void mostPickedComeFirstAndTheHistoryIsReadBackFromItsFile() {
        Context context = RuntimeEnvironment.getApplication();
        addTarget("com.a/.Share", "Alpha");
        addTarget("com.b/.Share", "Bravo");
        addTarget("com.c/.Share", "Charlie");
        AmazonActivityChooserModel model = AmazonActivityChooserModel.get(context, "history.xml");
        model.setIntents(share());
        assertEquals("com.a com.b com.c", order(model));

        // Bravo is picked, then Charlie (by then third), then Charlie again (by then second);
        // counts of 0, 1 and 2 give Charlie, Bravo, Alpha.
        model.chooseActivity(model.getActivity(1));
        model.chooseActivity(model.getActivity(2));
        model.chooseActivity(model.getActivity(1));
        assertEquals("com.c com.b com.a", order(model));

        // Empties the cached models, so get must build a new one from the file.
        startProcess();
        model = AmazonActivityChooserModel.get(context, "history.xml");
        model.setIntents(share());
        assertEquals("com.c com.b com.a", order(model));
        // Alpha was never picked, so only two activities lead.
        assertEquals(2, model.getNumTopActivities());
    }
}
