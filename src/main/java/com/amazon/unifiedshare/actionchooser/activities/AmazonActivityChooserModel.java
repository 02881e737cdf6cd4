/*
 * Keeps one model per history file for the whole process. A caller gets the model with get and
 * hands it the intents with setIntents. getActivityCount then resolves those intents through the
 * package manager and sorts the matches by pick count, and getActivity and getNumTopActivities
 * read that sorted list. chooseActivity adds one to a pick count, rewrites the whole history file
 * and sorts again, so an index read before a pick may point elsewhere after it. The history is
 * read from the file only once, when the model is built, and lives in memory after that.
 */
package com.amazon.unifiedshare.actionchooser.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The activities that resolve the chooser's intents: those picked before first, most picked first,
 * then the rest in the package manager's order. The pick counts are kept in a history file in the
 * app's private files.
 */
final class AmazonActivityChooserModel {

    private final static String TAG = AmazonActivityChooserModel.class.getName();

    /**
     * Keyed by history file name, so every caller naming the same file shares one model and its
     * counts; only the synchronized get reads or fills this map.
     */
    private static final Map<String, AmazonActivityChooserModel> sModels =
            new HashMap<String, AmazonActivityChooserModel>();

    private final Context mContext;

    private final String mHistoryFileName;

    /**
     * Pick counts by flattened component name, as stored in the history file.
     */
    private final Properties mHistory = new Properties();

    /**
     * Empty until setIntents is called, so getActivityCount gives 0 before that.
     */
    private Intent[] mIntents = new Intent[0];

    /**
     * Replaced by each getActivityCount; getActivity indexes this list, so getActivityCount must
     * be called first.
     */
    private List<ResolveInfo> mActivities = new ArrayList<ResolveInfo>();

    private AmazonActivityChooserModel(Context context, String historyFileName) {
        mContext = context;
        mHistoryFileName = historyFileName;
        // A missing file, as on first use, leaves the history empty; other read errors are only
        // logged, and the model is still built.
        try (InputStream in = mContext.openFileInput(historyFileName)) {
            mHistory.loadFromXML(in);
        } catch (FileNotFoundException e) {
            Log.d(TAG, "No history yet in " + historyFileName);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read history " + historyFileName, e);
        }
    }

    /**
     * Returns the model of that history file, created on first use.
     */
    public static synchronized AmazonActivityChooserModel get(Context context,
            String historyFileName) {
        AmazonActivityChooserModel model = sModels.get(historyFileName);
        if (model == null) {
            // The model stays in the static map beyond the life of any caller, so it keeps the
            // application context; the contexts passed by later callers are not used.
            model = new AmazonActivityChooserModel(context.getApplicationContext(), historyFileName);
            sModels.put(historyFileName, model);
        }
        return model;
    }

    public void setIntents(Intent... intents) {
        // The array is kept as given and is not resolved until the next getActivityCount.
        mIntents = intents;
    }

    /**
     * Resolves the intents again, so that after a package change the list holds the activities
     * installed now.
     */
    public int getActivityCount() {
        final List<ResolveInfo> activities = new ArrayList<ResolveInfo>();
        for (Intent intent : mIntents) {
            // Matches are appended intent by intent and no duplicates are removed, so a component
            // matching two intents is listed twice.
            activities.addAll(mContext.getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY));
        }
        mActivities = activities;
        sortActivities();
        return mActivities.size();
    }

    public ResolveInfo getActivity(int index) {
        return mActivities.get(index);
    }

    /**
     * Number of activities at the head of the list that were picked before.
     */
    public int getNumTopActivities() {
        int numTop = 0;
        // Relies on the sort putting every picked activity first; with pick counts 3, 1, 0, 0 the
        // loop stops at the third entry and returns 2.
        while (numTop < mActivities.size() && getPickCount(mActivities.get(numTop)) > 0) {
            numTop++;
        }
        return numTop;
    }

    public void chooseActivity(ResolveInfo resolveInfo) {
        // A component missing from the history reads as 0, so a first pick stores "1" and a second
        // stores "2".
        mHistory.setProperty(getKey(resolveInfo), String.valueOf(getPickCount(resolveInfo) + 1));
        // MODE_PRIVATE replaces the file with the full history each time; if the write fails the
        // count still rises in memory, so the new order holds for this process only.
        try (OutputStream out = mContext.openFileOutput(mHistoryFileName, Context.MODE_PRIVATE)) {
            mHistory.storeToXML(out, null);
        } catch (IOException e) {
            Log.e(TAG, "Cannot write history " + mHistoryFileName, e);
        }
        sortActivities();
    }

    private void sortActivities() {
        // The sort is stable, so activities picked equally often keep the package manager's order.
        Collections.sort(mActivities, (a, b) -> getPickCount(b) - getPickCount(a));
    }

    private int getPickCount(ResolveInfo resolveInfo) {
        return Integer.parseInt(mHistory.getProperty(getKey(resolveInfo), "0"));
    }

    private static String getKey(ResolveInfo resolveInfo) {
        // For package com.b and class com.b.Share the key is "com.b/com.b.Share", with the full
        // class name rather than the short form.
        return new ComponentName(resolveInfo.activityInfo.packageName,
                resolveInfo.activityInfo.name).flattenToString();
    }
}
