/*
 * Checks how the chooser's list arranges and counts its rows. The tests cover how recorded picks
 * form the Frequently used section, which custom social shares take the place of other targets,
 * how a second line tells same-named targets apart, and which metric a tap counts for each MIME
 * type family. Picks are written beforehand with the chooser's own model class, under the history
 * file name the chooser is expected to read at launch.
 */
package com.amazon.unifiedshare.actionchooser.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

public class ResolveListAdapterTest extends ChooserTestCase {

    /** Records picks of the given components, as earlier choosers would have. */
    private static void pick(Intent share, String... components) {
        // The file name must be the one the chooser's model uses, spelling included, or these
        // picks would not show at the next launch.
        AmazonActivityChooserModel model = AmazonActivityChooserModel.get(
                RuntimeEnvironment.getApplication(), "activity_choser_model_history.xml");
        model.setIntents(share);
        for (String component : components) {
            for (int i = 0; i < model.getActivityCount(); i++) {
                ResolveInfo ri = model.getActivity(i);
                // Matches the package and the full class name, so callers pass "com.d/com.d.Share"
                // rather than the short "com.d/.Share".
                if (component.equals(ri.activityInfo.packageName + "/" + ri.activityInfo.name)) {
                    model.chooseActivity(ri);
                    // chooseActivity sorts the list again, so the scan stops here; the next
                    // component is looked up in a list resolved afresh.
                    break;
                }
            }
        }
    }

    private static String clickAndGetStarted(Activity chooser, int row) {
        shadowOf(listView(chooser)).performItemClick(row);
        ShadowActivity.IntentForResult started = shadowOf(chooser).getNextStartedActivityForResult();
        // Null when the tap started nothing, as on a header row.
        return started == null ? null : started.intent.getComponent().getPackageName();
    }

    @Test
    public void rowsOnEitherSideOfTheOtherHeaderCountAsFavoriteOrOther() {
        addTarget("com.a/.Share", "Alpha");
        addTarget("com.b/.Share", "Bravo");
        addTarget("com.c/.Share", "Charlie");
        addTarget("com.d/.Share", "Delta");
        // Delta and Bravo get one pick each, so both are expected under the header, with Bravo
        // first and the unpicked Alpha and Charlie under Other.
        pick(share(), "com.d/com.d.Share", "com.b/com.b.Share");
        Activity chooser = launch(share()).get();
        assertEquals(Arrays.asList("Frequently used", "Bravo", "Delta", "Other", "Alpha", "Charlie"),
                rows(chooser));

        // Rows 0 and 3 are the headers, and tapping them starts nothing.
        assertNull(clickAndGetStarted(chooser, 0));
        assertNull(clickAndGetStarted(chooser, 3));
        // Row 2, Delta, sits above the Other header, so it counts as a favorite click.
        assertEquals("com.d", clickAndGetStarted(chooser, 2));
        assertTrue(metrics().contains("FavoriteItemClickCount=1.0"));
        // Clears the log so the next check sees only the following tap; the tap on Delta adds a
        // pick, but row 4 stays Alpha whichever of Bravo and Delta comes first.
        ShadowLog.clear();
        assertEquals("com.a", clickAndGetStarted(chooser, 4));
        assertTrue(metrics().contains("OtherItemClickCount=1.0"));
    }

    @Test
    public void customSocialSharesReplaceTheOfficialAppsOrGiveWayToGoodreads() {
        addTarget("com.amazon.unifiedshare/.facebook.FacebookShareActivity", "Facebook");
        addTarget("com.amazon.unifiedshare/.goodreads.GoodreadsShareActivity", "Goodreads",
                GOODREADS_SEND);
        addTarget("com.amazon.unifiedshare/.twitter.TwitterShareActivity", "Twitter");
        addTarget("com.facebook.katana/.Share", "Facebook app");
        addTarget("com.twitter.android/.Share", "Twitter app");
        addTarget("com.x/.Share", "Xray");
        // On a plain share, the custom Facebook and Twitter shares are expected to replace the
        // official apps, and Goodreads, registered only for its own action, is left out.
        assertEquals(Arrays.asList("Facebook", "Twitter", "Xray"), rows(launch(share()).get()));

        // Held back from the top section, Facebook and Twitter leave only Xray there.
        pick(share(), "com.x/com.x.Share", "com.x/com.x.Share",
                "com.amazon.unifiedshare/com.amazon.unifiedshare.facebook.FacebookShareActivity",
                "com.amazon.unifiedshare/com.amazon.unifiedshare.twitter.TwitterShareActivity",
                "com.x/com.x.Share");
        // With both reader extras set, Goodreads joins and the custom shares drop out as rows, so
        // the official apps reappear under Other; of the three picked targets, only Xray is left
        // to fill Frequently used.
        Intent readerShare = share().putExtra(AmazonResolverActivity.EXTRA_IS_READER_SHARE, true)
                .putExtra(AmazonResolverActivity.EXTRA_IS_GOOD_READS_ENABLED, true);
        assertEquals(Arrays.asList("Frequently used", "Xray", "Other", "Facebook app", "Twitter app",
                "Goodreads"), rows(launch(readerShare).get()));
    }

    @Test
    public void targetsWithOneLabelAndOneApplicationLabelShowTheirPackages() {
        addTarget("com.a/.Share", "Share").applicationInfo.nonLocalizedLabel = "Notes";
        addTarget("com.b/.Share", "Share").applicationInfo.nonLocalizedLabel = "Notes";

        // The same label and the same application label leave only the package name to tell the
        // two targets apart.
        assertEquals(Arrays.asList("Share / com.a", "Share / com.b"), rows(launch(share()).get()));
    }

    @Test
    public void eachMimeTypeFamilyHasItsOwnCount() {
        addTarget("com.a/.Share", "Alpha");
        addTarget("com.b/.Share", "Bravo");
        // Image, video and audio types each have their own count, and application/pdf stands for
        // every other type.
        String[][] cases = {{"image/png", "MimeTypeImageCount"}, {"video/mp4", "MimeTypeVideoCount"},
                {"audio/ogg", "MimeTypeAudioCount"}, {"application/pdf", "MimeTypeOtherCount"}};
        for (String[] c : cases) {
            // The log is cleared for each case, so a count left by an earlier case cannot satisfy
            // the check.
            ShadowLog.clear();
            ListView list = listView(launch(new Intent(Intent.ACTION_SEND).setType(c[0])).get());
            shadowOf(list).performItemClick(list.getCount() - 1);
            // The MIME type is the failure message, naming the case that failed.
            assertTrue(c[0], metrics().contains(c[1] + "=1.0"));
        }
    }
}
