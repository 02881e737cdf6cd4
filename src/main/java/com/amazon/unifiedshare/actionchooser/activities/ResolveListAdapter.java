/*
 * Builds the rows of a share chooser list. rebuildList pulls candidate activities from the chooser
 * model, drops those the caller may not start, those hidden by the mGoodreadsEnabled rules or the
 * current endpoint, and official packages that duplicate in-house share activities. It then groups
 * entries with equal labels and adds optional "frequently used" and "other" header rows. mList,
 * mFrequentlyUsedPosition, mOtherPosition and mNumActualTopActivities are shared state:
 * rebuildList writes them, and the ListView callbacks, getIntent and getTotalCount read them.
 * Icons are loaded while binding and cached on each row.
 */
package com.amazon.unifiedshare.actionchooser.activities;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazon.unifiedshare.actionchooser.R;
import com.amazon.unifiedshare.actionchooser.utils.AmazonMetricsUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Custom adapter with sections for frequently-used and others
 *
 */
final class ResolveListAdapter extends BaseAdapter {

    /**
     * Used as the log tag and as the metric name passed with each click count in getIntent.
     */
    private final static String TAG = ResolveListAdapter.class.getName();

    /**
     * View type ids returned by getItemViewType; ListView requires them to lie in 0 to
     * getViewTypeCount() - 1.
     */
    public static final int HEADER_VIEW_TYPE = 0;

    public static final int ITEM_VIEW_TYPE = 1;

    /**
     * Copy of the caller's intent with its component cleared; getIntent copies it and sets the
     * chosen component for each launch.
     */
    private final Intent mIntent;

    /**
     * Caller uid checked against each activity's permission and export flag in rebuildList.
     */
    private final int mLaunchedFromUid;

    /**
     * Visible rows, including header placeholders whose fields are all null at
     * mFrequentlyUsedPosition and mOtherPosition.
     */
    private List<DisplayResolveInfo> mList;

    private final LayoutInflater mInflater;

    private final PackageManager mPackageManager;

    private final AmazonActivityChooserModel mActivityChooserModel;

    private final Context mContext;

    /**
     * Row index of a header, or -1 when rebuildList added no such header.
     */
    private int mFrequentlyUsedPosition = -1;

    private int mOtherPosition = -1;

    /**
     * Model's top-activity count, less one for each top-ranked activity that rebuildList hides for
     * the mGoodreadsEnabled rules; it sets where the "other" header goes and how clicks are
     * counted.
     */
    private int mNumActualTopActivities = 0;

    /**
     * Captured only while mGoodreadsEnabled, when these activities are hidden from the list and
     * shown as small icons in the custom row instead.
     */
    private ResolveInfo mFacebookResolveInfo;
    private ResolveInfo mTwitterResolveInfo;
    private final boolean mGoodreadsEnabled;

    private static final String GOODREADS_SEND_ACTION = "com.amazon.unifiedshare.goodreads.SEND";
    private static final String SNDS_ENDPOINT_SETTINGS_KEY =
            "com.amazon.kindle.otter.snds.endpoint";

    private static final String OFFICIAL_FACEBOOK_PACKAGE = "com.facebook.katana";
    private static final String OFFICIAL_TWITTER_PACKAGE = "com.twitter.android";

    /**
     * Launcher large-icon density; getIcon loads every icon at this density.
     */
    private final int mIconDpi;

    public ResolveListAdapter(Context context, Intent intent, int launchedFromUid) {
        mContext = context;
        mIntent = new Intent(intent);
        // Cleared so that getIntent's later setComponent alone decides the target activity.
        mIntent.setComponent(null);
        mLaunchedFromUid = launchedFromUid;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mActivityChooserModel = AmazonActivityChooserModel.get(mContext,
                "activity_choser_model_history.xml");

        // Both boolean extras must be present and true; a missing extra counts as false.
        mGoodreadsEnabled = mIntent.getBooleanExtra("android.intent.extra.rs.IS_READERSHARE", false)
                && mIntent.getBooleanExtra("android.intent.extra.rs.IS_GR_ENABLED", false);

        // The model gets the caller's original intent, not mIntent, plus a copy whose action is
        // GOODREADS_SEND_ACTION.
        if (mGoodreadsEnabled) {
            /*
             * Create a custom intent object for goodreads
             */
            Intent grIntent = createGoodreadsIntent(intent);
            mActivityChooserModel.setIntents(intent, grIntent);
        } else {
            mActivityChooserModel.setIntents(intent);
        }

        mPackageManager = mContext.getPackageManager();

        ActivityManager am =
                (ActivityManager) mContext
                        .getSystemService(Context.ACTIVITY_SERVICE);
        mIconDpi = am.getLauncherLargeIconDensity();

        // Runs last because it needs mPackageManager for labels and the chooser model's intents
        // set above.
        rebuildList();
    }

    /**
     * The copy keeps the source's data, type and extras; only the action is replaced.
     */
    private Intent createGoodreadsIntent(Intent srcIntent) {
        Intent grIntent = new Intent(srcIntent);
        grIntent.setAction(GOODREADS_SEND_ACTION);
        return grIntent;
    }

    /*
     * Updates the to be displayed activities
     */
    public void rebuildList() {

        // Reset because rebuildList is public and may run again on a filled adapter.
        mFrequentlyUsedPosition = mOtherPosition = -1;
        mNumActualTopActivities = 0;

        // Secure-settings value for the endpoint, possibly null, checked per activity by
        // isActivityAllowedForEndpoint.
        final String currentEndpoint =
                Settings.Secure.getString(mContext.getContentResolver(),
                        SNDS_ENDPOINT_SETTINGS_KEY);

        final List<ResolveInfo> tempResolveList =
                new ArrayList<ResolveInfo>(mActivityChooserModel.getActivityCount());
        // Class names of the activities kept by the first pass; the second pass uses them to spot
        // official-app duplicates.
        final Set<String> tempResolveSet = new HashSet<String>(mActivityChooserModel
                .getActivityCount());
        mNumActualTopActivities = mActivityChooserModel.getNumTopActivities();

        // The code treats the first getNumTopActivities() model entries as the top ones, so an
        // activity hidden at such an index lowers mNumActualTopActivities. Example: top count 4
        // and a hidden share activity at index 2 gives 3.
        for (int index = 0; index < mActivityChooserModel.getActivityCount(); index++) {
            ResolveInfo ri = mActivityChooserModel.getActivity(index);

            /* Do some checks! */
            ActivityInfo ai = ri.activityInfo;

            if (ai == null) {
                Log.w(TAG, "rebuildList: Null activity!");
                continue;
            }

            // Skips activities that the launching uid could not start, for example a non-exported
            // activity of another app or one guarded by a permission the caller lacks.
            if (ActivityManager.checkComponentPermission(ai.permission, mLaunchedFromUid,
                    ai.applicationInfo.uid, ai.exported) != PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Not allowing activity: " + ai);
                continue;
            }
            // With the flag on, the two social share activities leave the list and are kept for
            // the custom row's icons; with it off, the custom activity itself is hidden.
            if (mGoodreadsEnabled) {
                if ("com.amazon.unifiedshare.facebook.FacebookShareActivity".equals(ai.name)) {
                    if (index < mActivityChooserModel.getNumTopActivities()) {
                        --mNumActualTopActivities;
                    }

                    // don't add Facebook to the list
                    mFacebookResolveInfo = ri;
                    continue;

                } else if ("com.amazon.unifiedshare.twitter.TwitterShareActivity".equals(ai.name)) {
                    if (index < mActivityChooserModel.getNumTopActivities()) {
                        --mNumActualTopActivities;
                    }

                    // don't add Twitter to the list
                    mTwitterResolveInfo = ri;
                    continue;
                }
            } else if ("com.amazon.unifiedshare.goodreads.GoodreadsShareActivity".equals(ai.name)) {
                if (index < mActivityChooserModel.getNumTopActivities()) {
                    --mNumActualTopActivities;
                }

                // don't add Goodreads to the list
                continue;
            }

            // Only activities accepted for the current endpoint reach the list and the name set.
            if (AmazonResolverActivity.isActivityAllowedForEndpoint(ai.name,
                    currentEndpoint)) {
                Log.d(TAG, "Adding activity: " + ai + ", name:" +
                        ai.name);

                tempResolveList.add(ri);
                tempResolveSet.add(ai.name);
            }
        }

        /*
         * Iterate over the resolved activities and filter out official Twitter / facebook apps if
         * the customized activities are already present
         */

        final List<ResolveInfo> currentResolveList =
                new ArrayList<ResolveInfo>(tempResolveList.size());
        // Second pass: an official package's activity is dropped only if the matching in-house
        // activity survived the first pass, so the official app stays when the in-house one was
        // filtered out.
        for (ResolveInfo ri : tempResolveList) {
            Log.d(TAG, "Considering activity for blocking: " + ri.activityInfo);
            if (OFFICIAL_FACEBOOK_PACKAGE.equals(ri.activityInfo.packageName)) {
                if (tempResolveSet.contains("com.amazon.unifiedshare.facebook.FacebookShareActivity")) {
                    Log.d(TAG, "Blocking " + ri.activityInfo.name +
                            " to avoid duplication of " +
                            "com.amazon.unifiedshare.facebook.FacebookShareActivity");
                    continue;
                }
            }

            if (OFFICIAL_TWITTER_PACKAGE.equals(ri.activityInfo.packageName)) {
                if (tempResolveSet.contains("com.amazon.unifiedshare.twitter.TwitterShareActivity")) {
                    Log.d(TAG, "Blocking " + ri.activityInfo.name +
                            " to avoid duplication of " +
                            "com.amazon.unifiedshare.twitter.TwitterShareActivity");
                    continue;
                }
            }
            currentResolveList.add(ri);
            Log.d(TAG, "Adding " + ri);
        }

        Log.d(TAG, "Number of chooser activities to be listed = " + currentResolveList.size() +
                ". Number of top activities to be listed: " + mNumActualTopActivities);

        // N counts real entries; header rows are added on top of it.
        int N = currentResolveList.size();

        mList = new ArrayList<DisplayResolveInfo>();
        if (N > 0) {
            // Headers appear only when there is at least one top entry and at least one entry
            // after them. Example: N = 5 and 2 top entries give a header at row 0; N = 2 with 2
            // top entries gives no headers at all.
            if (mNumActualTopActivities > 0 && N > mNumActualTopActivities) {
                Log.d(TAG, "Adding 'FrequentlyUsed' group label");
                mFrequentlyUsedPosition = 0;
                addEntryInList(new DisplayResolveInfo(null, null, null, null));
            }
            // Runs of consecutive entries with equal labels become one group; only neighbours are
            // compared, so equal labels split by another label form separate groups.
            ResolveInfo r0 = currentResolveList.get(0);
            int i, start = 0;
            CharSequence r0Label = r0.loadLabel(mPackageManager);
            Log.d(TAG, "Processing activity " + r0 + ", label=" + r0Label);
            // A null label falls back to the package name, so equality checks never see null.
            if (r0Label == null) {
                r0Label = r0.activityInfo.packageName;
                Log.d(TAG, "loadLabel failed for " + r0 + ", using packageName=" + r0Label);
            }
            for (i = 1; i < N; i++) {
                ResolveInfo ri = currentResolveList.get(i);
                CharSequence label = ri.loadLabel(mPackageManager);
                Log.d(TAG, "Processing activity " + ri + ", label=" + label);
                if (label == null) {
                    label = ri.activityInfo.packageName;
                    Log.d(TAG, "loadLabel failed for " + ri + ", using packageName=" + label);
                }
                // A matching label extends the current run rather than dropping the entry;
                // processGroup later adds it with the run's label.
                if (label.equals(r0Label)) {
                    Log.d(TAG, "Skipping existing " + ri);
                    continue;
                }
                // Label changed: the run start to i - 1 is emitted, and ri starts a new run.
                // Example: labels A, A, B emit rows 0 to 1 under A, then row 2 at the end.
                processGroup(currentResolveList, start, (i - 1), r0, r0Label);
                r0 = ri;
                r0Label = label;
                start = i;
            }
            Log.d(TAG, "rebuildList: process last group");
            // The final run is never closed inside the loop, so it is emitted here.
            processGroup(currentResolveList, start, (N - 1), r0, r0Label);
        }
    }

    /**
     * Adds a row and, once the "frequently used" header plus all top entries are in, inserts the
     * "other" header right after them, only once. Example: 2 top entries give header 0, items 1
     * and 2, then size 3 meets 2 + 1 and the "other" header lands at row 3.
     */
    private void addEntryInList(DisplayResolveInfo dri) {
        mList.add(dri);
        if (mFrequentlyUsedPosition != -1 &&
                (mNumActualTopActivities + 1) <= mList.size() &&
                mOtherPosition == -1) {
            Log.d(TAG, "Adding 'Other' group label, mNumActualTopActivities=" +
                    mNumActualTopActivities + ", mList.size=" + mList.size());
            mOtherPosition = mList.size();
            mList.add(new DisplayResolveInfo(null, null, null, null));
        }
    }

    /**
     * Adds rows start to end, all shown with the run's label roLabel. A lone entry gets no
     * extended text; in a larger run each row shows its application label, or every row shows its
     * package name if any application label is null or repeats.
     */
    private void processGroup(List<ResolveInfo> rList, int start, int end, ResolveInfo ro,
            CharSequence roLabel) {
        /* We only care about all the labels in this group if there are more than one */
        if (end - start + 1 == 1) {
            Log.d(TAG, "No duplicate labels");
            addEntryInList(new DisplayResolveInfo(ro, roLabel, null, null));
        } else {
            boolean duplicateLabels = false;
            CharSequence startApp =
                    ro.activityInfo.applicationInfo.loadLabel(mPackageManager);
            if (startApp == null) {
                duplicateLabels = true;
            }
            if (!duplicateLabels) {
                HashSet<CharSequence> duplicates = new HashSet<CharSequence>();
                duplicates.add(startApp);
                for (int j = start + 1; j <= end; j++) {
                    ResolveInfo jRi = rList.get(j);
                    CharSequence jApp =
                            jRi.activityInfo.applicationInfo
                                    .loadLabel(mPackageManager);
                    // One null or repeated application label is enough to switch the whole run to
                    // package names, so the rows still differ.
                    if ((jApp == null) || duplicates.contains(jApp)) {
                        duplicateLabels = true;
                        break;
                    }
                    duplicates.add(jApp);
                }
                duplicates.clear();
            }
            for (int k = start; k <= end; k++) {
                ResolveInfo add = rList.get(k);
                if (duplicateLabels) {
                    /*
                     * Use package name for all entries from start to end
                     */
                    addEntryInList(new DisplayResolveInfo(add, roLabel,
                            add.activityInfo.packageName, null));
                } else {
                    addEntryInList(new DisplayResolveInfo(add, roLabel,
                            add.activityInfo.applicationInfo.loadLabel(mPackageManager), null));
                }
            }
        }
    }

    /**
     * Returns null for header rows, whose entries have no ResolveInfo.
     */
    public ResolveInfo getResolveInfo(int index) {
        return mList == null ? null : mList.get(index).resolveInfo;
    }

    /**
     * Maps a row back to a launch intent. Must not be given a header row, since its entry has no
     * ResolveInfo to read.
     */
    public Intent getIntent(int index, boolean fromUser) {
        Log.d(TAG, "getIntent position=" + index + " mOtherPosition=" + mOtherPosition);
        if (mList == null)
            return null;

        // Subtracts the headers above the row to get its place among real entries. Example:
        // headers at 0 and 3, row 4 gives 2, row 1 gives 0.
        int modelIndex = index;
        if (mFrequentlyUsedPosition != -1) {
            modelIndex -= 1;
        }

        if (mOtherPosition != -1 && index > mOtherPosition) {
            modelIndex -= 1;
        }

        Log.d(TAG, "Model position after compensation = " + modelIndex);

        if (fromUser) {
            // With 2 top entries, index 2 counts as an "other" click and index 0 as a favourite.
            if (mNumActualTopActivities < (modelIndex + 1)) {
                Log.d(TAG, "Other item clicked");
                AmazonMetricsUtil.recordCountIncrementByOne(TAG, "OtherItemClickCount");
            } else {
                Log.d(TAG, "Favorite item clicked");
                AmazonMetricsUtil.recordCountIncrementByOne(TAG, "FavoriteItemClickCount");
            }
        }

        final DisplayResolveInfo dri = mList.get(index);

        // Reports the choice to the model before the intent is built.
        mActivityChooserModel.chooseActivity(dri.resolveInfo);

        // Copied so the flag and component set below never change the shared mIntent.
        final Intent intent = new Intent(dri.originalIntent != null ? dri.originalIntent
                : mIntent);
        // Makes the launch treat the activity beneath the chooser as top when deciding whether to
        // deliver the intent to an existing instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        final ActivityInfo ai = dri.resolveInfo.activityInfo;
        intent.setComponent(new ComponentName(
                ai.applicationInfo.packageName, ai.name));

        return intent;
    }

    /**
     * Real entries only: the header rows counted by getCount are subtracted.
     */
    public int getTotalCount() {
        int totalCount = mList != null ? mList.size() : 0;
        if (mFrequentlyUsedPosition != -1) {
            // Adjust for the group-label
            totalCount--;
        }
        if (mOtherPosition != -1) {
            // Adjust for the group-label
            totalCount--;
        }
        return totalCount;
    }

    @Override
    public int getCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself; callers read row data through getResolveInfo and getIntent
        // instead.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false here allows section headers to remain disabled.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // With no headers both fields are -1, so every real position is enabled.
        return position != mFrequentlyUsedPosition && position != mOtherPosition;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two constants HEADER_VIEW_TYPE and ITEM_VIEW_TYPE.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return isEnabled(position) ? ITEM_VIEW_TYPE : HEADER_VIEW_TYPE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        if (getItemViewType(position) == HEADER_VIEW_TYPE) {
            view = mInflater.inflate(R.layout.resolver_list_section, parent, false);
            TextView txtLabel = view.findViewById(R.id.textListItemTitle);
            // Any header row other than mFrequentlyUsedPosition can only be mOtherPosition.
            if (position == mFrequentlyUsedPosition) {
                txtLabel.setText(R.string.frequentlyUsedApplications);
            } else {
                txtLabel.setText(R.string.otherApplications);
            }
            view.setLongClickable(true);
        } else {
            ResolveInfo ri = mList.get(position).resolveInfo;

            final String resolveCls = ri.activityInfo.name;
            // The custom activity gets its own layout, which also shows the hidden share
            // activities' icons.
            if ("com.amazon.unifiedshare.goodreads.GoodreadsShareActivity".equals(resolveCls)) {
                view = getGoodReadsView(parent, mList.get(position));
            } else {
                view = mInflater.inflate(R.layout.resolver_list_item, parent, false);
                bindView(view, mList.get(position));
            }
        }
        return view;
    }

    /**
     * Each extra icon is set and made visible only if rebuildList captured the matching
     * ResolveInfo, which happens only while mGoodreadsEnabled.
     */
    private View getGoodReadsView(final ViewGroup parent,
            final DisplayResolveInfo driInfo) {
        final View view = mInflater.inflate(R.layout.custom_goodreads_layout, parent, false);

        final View fbView = view.findViewById(R.id.fb_icon);
        final View twView = view.findViewById(R.id.tw_icon);
        if (mFacebookResolveInfo != null) {
            ImageView icon = (ImageView) fbView;
            Drawable dr = loadIconForResolveInfo(mFacebookResolveInfo);
            icon.setImageDrawable(dr);
            fbView.setVisibility(View.VISIBLE);
        }

        if (mTwitterResolveInfo != null) {
            ImageView icon = (ImageView) twView;
            Drawable dr = loadIconForResolveInfo(mTwitterResolveInfo);
            icon.setImageDrawable(dr);
            twView.setVisibility(View.VISIBLE);
        }

        bindView(view, driInfo);
        return view;
    }

    /**
     * A null extended text hides the second line instead of leaving it blank. The icon is loaded
     * once and cached on the row, so later binds reuse it.
     */
    private void bindView(View view, DisplayResolveInfo info) {
        final TextView text = view.findViewById(R.id.textListItemTitle);
        final ImageView icon = view.findViewById(R.id.iconListItem);

        text.setText(info.displayLabel);
        final TextView extendedText = view.findViewById(android.R.id.text2);
        extendedText.setText(info.extendedInfo);
        extendedText.setVisibility(info.extendedInfo != null ? View.VISIBLE : View.GONE);

        if (info.displayIcon == null) {
            info.displayIcon = loadIconForResolveInfo(info.resolveInfo);
        }
        icon.setImageDrawable(info.displayIcon);
    }

    /**
     * Returns null on a missing resource so the caller can try its next icon source.
     */
    private Drawable getIcon(Resources res, int resId) {
        Drawable result;
        try {
            result = res.getDrawableForDensity(resId, mIconDpi);
        } catch (Resources.NotFoundException e) {
            Log.d(TAG, "Cannot find icon", e);
            result = null;
        }
        return result;
    }

    /**
     * Load icon (which is dependant on the density of the device).
     */
    private Drawable loadIconForResolveInfo(ResolveInfo ri) {
        Drawable dr;
        try {
            if (ri.resolvePackageName != null && ri.icon != 0) {
                dr = getIcon(mPackageManager.getResourcesForApplication(ri.resolvePackageName),
                        ri.icon);
                if (dr != null) {
                    return dr;
                }
            }
            final int iconRes = ri.getIconResource();
            if (iconRes != 0) {
                dr = getIcon(mPackageManager.getResourcesForApplication(ri.activityInfo
                        .packageName), iconRes);
                if (dr != null) {
                    return dr;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAG, "Couldn't find resources for package", e);
        }
        return ri.loadIcon(mPackageManager);
    }

    /**
     * One list row; header rows pass null for every field.
     */
    private static class DisplayResolveInfo {
        public final ResolveInfo resolveInfo;
        public final CharSequence displayLabel;
        public final CharSequence extendedInfo;
        public final Intent originalIntent;
        public Drawable displayIcon;

        public DisplayResolveInfo(ResolveInfo pri, CharSequence pLabel,
                CharSequence pInfo, Intent pOrigIntent) {
            resolveInfo = pri;
            displayLabel = pLabel;
            extendedInfo = pInfo;
            originalIntent = pOrigIntent;
        }

    }
}
