/*
 * Lets the user pick which app handles an outgoing intent, or the intent wrapped in EXTRA_INTENT,
 * and relays that app's result to the caller. onCreate builds a ResolveListAdapter from the intent
 * and the caller's uid, then branches on how many candidates it finds: several show a list, one is
 * launched directly, and none shows a blank layout. Clicks go through startSelected, which records
 * a MIME-type metric and the chosen activity name before launching. onActivityResult then returns
 * the result with that name attached. A PackageMonitor is registered from create or restart until
 * stop, and it rebuilds the list whenever packages change.
 */
package com.amazon.unifiedshare.actionchooser.activities;

import android.app.ActivityManagerNative;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.amazon.unifiedshare.actionchooser.R;
import com.amazon.unifiedshare.actionchooser.utils.AmazonMetricsUtil;
import com.android.internal.app.AlertActivity;
import com.android.internal.content.PackageMonitor;

/**
 * The actual activity to show
 */
public class AmazonResolverActivity extends AlertActivity implements AdapterView.OnItemClickListener,
  AdapterView.OnItemLongClickListener {
  private static final String TAG = "AmazonResolverActivity";
  /**
   * This is the only request code onActivityResult acts on. Both the single-candidate path and a
   * non-forwarding click launch with it.
   */
  private static final int REQUEST_CODE_LAUNCH = 101;
  /**
   * Extra key under which onActivityResult returns the class name of the chosen activity.
   */
  private static final String EXTRA_ACTIVITY_NAME = "com.amazon.unifiedshare.chosen_activity_name";
  public static final String EXTRA_IS_GOOD_READS_ENABLED = "android.intent.extra.rs.IS_GR_ENABLED";
  public static final String EXTRA_IS_READER_SHARE = "android.intent.extra.rs.IS_READERSHARE";
  public static final String AMAZON_FACEBOOK_ACTIVITY =
      "com.amazon.unifiedshare.facebook.FacebookShareActivity";
  public static final String AMAZON_TWITTER_ACTIVITY =
      "com.amazon.unifiedshare.twitter.TwitterShareActivity";
  public static final String AMAZON_GOODREADS_ACTIVITY =
      "com.amazon.unifiedshare.goodreads.GoodreadsShareActivity";
  public static final String AMAZON_SINAWEIBO_ACTIVITY =
      "com.amazon.unifiedshare.sinaweibo.SinaWeiboShareActivity";
  private static final String SNDS_ENDPOINT_CN = "identity-snds-cn.example";

  /**
   * Uses a substring match, so any endpoint containing SNDS_ENDPOINT_CN counts as China. A null
   * endpoint is treated as non-China.
   */
  static boolean isEndpointChina(String sndsEndPoint) {
    boolean isChina = false;
    if (sndsEndPoint != null && sndsEndPoint.contains(SNDS_ENDPOINT_CN)) {
      isChina = true;
    }
    return isChina;
  }

  /**
   * On a China endpoint, the Facebook and Twitter activities are refused. On any other endpoint,
   * including null, the Sina Weibo activity is refused. Everything else is allowed. For example,
   * the Sina Weibo activity with a null endpoint returns false.
   */
  static boolean isActivityAllowedForEndpoint(String activityName, String sndsEndPoint) {
    boolean allowed = false;
    boolean isChina = isEndpointChina(sndsEndPoint);
    if (isChina
        && (AMAZON_FACEBOOK_ACTIVITY.equals(activityName) || AMAZON_TWITTER_ACTIVITY
          .equals(activityName))) {

      Log.d(TAG, "Blocking social network in China; activity:" + activityName + ", endpoint:"
          + sndsEndPoint);
    } else if (!isChina && AMAZON_SINAWEIBO_ACTIVITY.equals(activityName)) {
      Log.d(TAG, "Blocking social network in Non-China; activity:" + activityName + ", endpoint:"
          + sndsEndPoint);
    } else {
      allowed = true;
    }
    return allowed;
  }

  private ResolveListAdapter mAdapter;
  private String mChosenActivityName;
  /**
   * Tracks whether mPackageMonitor is registered, so onStop, onRestart and the direct-launch path
   * never register or unregister it twice.
   */
  private boolean mRegistered;

  private final PackageMonitor mPackageMonitor = new PackageMonitor() {
    public void onSomePackagesChanged() {
      handlePackagesChanged();
    }
  };

  /**
   * Works on a copy so the activity's own intent is left untouched, and strips the
   * exclude-from-recents flag from that copy.
   */
  private Intent makeMyIntent() {
    Intent intent = new Intent(getIntent());
    intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    AmazonMetricsUtil.init(this);

    Intent intent = makeMyIntent();

    Parcelable targetParcelable = intent.getParcelableExtra(Intent.EXTRA_INTENT);
    // When a wrapped intent is present, it replaces the copy entirely, so the flag change from
    // makeMyIntent does not carry over.
    if (targetParcelable != null) {
      Log.d(TAG, "onCreate found EXTRA_INTENT: " + targetParcelable + " - will switch to that intent.");
      intent = (Intent) targetParcelable;
    }

    super.onCreate(savedInstanceState);

    // Stays -1 if the remote call fails, which makes the check below finish the activity.
    int launchedFromUid = -1;
    try {
      launchedFromUid = ActivityManagerNative.getDefault().getLaunchedFromUid(getActivityToken());
    } catch (RemoteException e) {
    }

    // Clearing the component makes the intent implicit before the adapter resolves candidates for
    // it.
    intent.setComponent(null);

    setContentView(R.layout.custom_activity_chooser);

    mPackageMonitor.register(this, getMainLooper(), false);
    mRegistered = true;

    mAdapter = new ResolveListAdapter(this, intent, launchedFromUid);

    int count = mAdapter.getTotalCount();
    Log.d(TAG, "Number of activities = " + count);

    // The monitor and adapter already exist at this point, so an early finish still relies on
    // onStop to unregister.
    if (launchedFromUid < 0 || UserHandle.isIsolated(launchedFromUid)) {
      // Unknown or isolated caller; don't proceed.
      Log.d(TAG, "Early exit");
      finish();
    } else {
      /* Bypass showing the activity chooser when only one activity is found */

      if (count > 1) {
        ListView listView = findViewById(R.id.amazon_resolver_listview);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
      } else if (count == 1) {
        Log.d(TAG, "Just one activity, starting it directly");

        // Passes false where startSelected passes true.
        Intent chosenActivityIntent = mAdapter.getIntent(0, false);
        publishMimeTypeMetric(chosenActivityIntent);

        // No list will be shown, so package changes are not watched; onRestart registers the
        // monitor again if the activity comes back.
        mPackageMonitor.unregister();
        mRegistered = false;

        ResolveInfo chosenResolveInfo = mAdapter.getResolveInfo(0);
        updateChosenActivityName(chosenResolveInfo);

        // The result arrives in onActivityResult, which finishes this activity.
        startActivityForResult(chosenActivityIntent, REQUEST_CODE_LAUNCH);

      } else {
        setContentView(R.layout.custom_activity_chooser_blank);
      }
    }
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Packages may have changed while the activity was stopped, so it re-registers and rebuilds
    // the list unconditionally.
    if (!mRegistered) {
      mPackageMonitor.register(this, getMainLooper(), false);
      mRegistered = true;
    }
    handlePackagesChanged();
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (mRegistered) {
      mPackageMonitor.unregister();
      mRegistered = false;
    }
    // Finishes only when the activity was started in a new task and the stop is not a
    // configuration change; otherwise it stays on the stack.
    if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0
        && !isChangingConfigurations()) {
      // This resolver is in the unique task associated with the
      // caller.
      // Since we are finished (user chose an activity or canceled),
      // we must
      // not leave it on the stack.
      finish();
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
    // Positions the adapter reports as disabled ignore clicks.
    if (mAdapter.isEnabled(position)) {
      startSelected(position);
    }
  }

  public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
    // Returning false for a disabled position leaves the long press unconsumed.
    if (mAdapter.isEnabled(position)) {
      ResolveInfo ri = mAdapter.getResolveInfo(position);
      showAppDetails(ri);
      return true;
    }
    return false;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d(TAG, "onActivityResult requestCode=" + requestCode + ", resultCode=" + resultCode + ", data=" + data);
    switch (requestCode) {
      case REQUEST_CODE_LAUNCH: {
        // The chosen name is added first and data's extras are merged after it, so a same-named
        // extra in data overwrites it. The result code passes through unchanged.
        Intent resultIntent = new Intent();
        if (mChosenActivityName != null) {
          resultIntent.putExtra(EXTRA_ACTIVITY_NAME, mChosenActivityName);
        }
        if (data != null) {
          resultIntent.putExtras(data);
        }
        setResult(resultCode, resultIntent);
        Log.d(TAG, "setResult: resultCode=" + resultCode + ", resultIntent=" + resultIntent);
        finish();
      }
        break;

      default:
        break;
    }
  }

  /**
   * The activity name must be recorded before launching, because onActivityResult reads it when
   * the launched activity returns.
   */
  private void startSelected(int which) {
    Intent chosenActivityIntent = mAdapter.getIntent(which, true);

    publishMimeTypeMetric(chosenActivityIntent);

    ResolveInfo chosenResolveInfo = mAdapter.getResolveInfo(which);
    updateChosenActivityName(chosenResolveInfo);

    onIntentSelected(chosenActivityIntent);
  }

  private void updateChosenActivityName(ResolveInfo chosenResolveInfo) {
    Log.d(TAG, "updateChosenActivityName " + chosenResolveInfo);
    // A null ResolveInfo or activityInfo keeps the previously recorded name.
    if (chosenResolveInfo != null && chosenResolveInfo.activityInfo != null) {
      Log.d(TAG, "chosen activity name: " + chosenResolveInfo.activityInfo.name);
      mChosenActivityName = chosenResolveInfo.activityInfo.name;
    }
  }

  /**
   * A typed intent bumps MimeTypeAll plus exactly one category counter, chosen by prefix. For
   * example, "image/png" counts MimeTypeAll and MimeTypeImageCount. An intent without a type
   * records nothing.
   */
  private void publishMimeTypeMetric(Intent chosenActivityIntent) {
    if (chosenActivityIntent != null) {
      String mimeType = chosenActivityIntent.getType();
      if (mimeType != null) {
        AmazonMetricsUtil.recordCountIncrementByOne(TAG, "MimeTypeAll");

        if (mimeType.startsWith("text/")) {
          AmazonMetricsUtil.recordCountIncrementByOne(TAG, "MimeTypeTextCount");
          Log.d(TAG, "Mimetype : text");
        } else if (mimeType.startsWith("image/")) {
          AmazonMetricsUtil.recordCountIncrementByOne(TAG, "MimeTypeImageCount");
          Log.d(TAG, "Mimetype : image");
        } else if (mimeType.startsWith("video/")) {
          AmazonMetricsUtil.recordCountIncrementByOne(TAG, "MimeTypeVideoCount");
          Log.d(TAG, "Mimetype : video");
        } else if (mimeType.startsWith("audio/")) {
          AmazonMetricsUtil.recordCountIncrementByOne(TAG, "MimeTypeAudioCount");
          Log.d(TAG, "Mimetype : audio");
        } else {
          AmazonMetricsUtil.recordCountIncrementByOne(TAG, "MimeTypeOtherCount");
          Log.d(TAG, "Mimetype : other");
        }
      }
    }
  }

  private void onIntentSelected(Intent intent) {
    if (intent != null) {
      Log.d(TAG, "Starting activity for intent " + intent);
      try {
        // With FORWARD_RESULT set, the launched activity replies to the original caller directly,
        // so this activity finishes at once instead of waiting for a result.
        int forwardResultSet = intent.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT;
        if (forwardResultSet == Intent.FLAG_ACTIVITY_FORWARD_RESULT) {
          startActivity(intent);
          finish();
        } else {
          startActivityForResult(intent, REQUEST_CODE_LAUNCH);
        }
      } catch (SecurityException e) {
        Log.e(TAG, "Cannot start activity " + intent + "; SecurityException:", e);
        AmazonMetricsUtil.recordException(TAG, e);
      }
    }
  }

  /**
   * Shows the details of the specified {@link android.content.pm.ResolveInfo}
   */
  private void showAppDetails(ResolveInfo ri) {
    // Opens the system settings page for the package that owns the long-pressed activity.
    Intent in =
        new Intent().setAction("android.settings.APPLICATION_DETAILS_SETTINGS").setData(
            Uri.fromParts("package", ri.activityInfo.packageName, null));
    startActivity(in);
  }

  private void handlePackagesChanged() {
    // The list is rebuilt before observers are notified, and the activity finishes if getCount is
    // then zero or less.
    mAdapter.rebuildList();
    mAdapter.notifyDataSetChanged();
    if (mAdapter.getCount() <= 0) {
      // We no longer have any items...  just finish the activity.
      finish();
    }
  }

}
