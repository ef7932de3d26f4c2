/*
 * Drives ChannelListActivity end to end against ChannelBackend, whose JSON data file each test
 * rewrites through TestSupport.backend before launching or refreshing. launch starts the activity
 * from the launcher intent and waits until the progress bar stops being visible, which marks a
 * finished fetch; refresh clicks the refresh button and waits the same way. rows inflates every
 * adapter position afresh so assertions read what the adapter renders now. The helpers are static
 * and package-visible so ProgramListActivityTest and StartApp reuse them.
 */
package uncle.cup.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.PushService;
import com.taltario.fl1.webappautoupdate.WebAppManager;
import com.taltario.fl1.webappautoupdate.WebAppModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.ChannelBackend;

/** The app as its users start it: ChannelListActivity from the launcher, the backend stand-in up. */
@RunWith(RobolectricTestRunner.class)
public class ChannelListActivityTest {
    /**
     * Channel with a url and a non-ASCII name, to check the name passes through unchanged.
     */
    static final String NBA = "{\"objectId\":\"nba1\",\"name\":\"NBA 今日\",\"url\":\"https://example.org/nba\","
            + "\"push\":\"NBA news\",\"updatedAt\":\"2014-06-01T08:00:00.000Z\",\"createdAt\":\"2014-06-01T08:00:00.000Z\"}";
    /**
     * Channel without a url and with the later updatedAt of the two.
     */
    static final String COOKING = "{\"objectId\":\"x1\",\"name\":\"Cooking\",\"push\":\"Recipes\","
            + "\"updatedAt\":\"2014-06-02T08:00:00.000Z\",\"createdAt\":\"2014-06-01T08:00:00.000Z\"}";

    /**
     * Always the one shared server, since TestSupport.backend creates it once per process.
     */
    private ChannelBackend mBackend;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // Default data holds both channels; a test that wants other data calls channels again,
        // which rewrites the same file.
        mBackend = channels(NBA, COOKING);
    }

    static ChannelBackend channels(String... channels) throws Exception {
        // Wraps the given channel objects in {"channel":[...]}; with none the array is empty.
        return TestSupport.backend("{\"channel\":[" + String.join(",", channels) + "]}");
    }

    static ChannelListActivity launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Proves the manifest's launcher entry is this activity.
        assertEquals(ChannelListActivity.class.getName(), intent.getComponent().getClassName());
        ChannelListActivity activity = Robolectric.buildActivity(ChannelListActivity.class, intent).setup().get();
        waitForResult(activity);
        return activity;
    }

    static void waitForResult(ChannelListActivity activity) throws Exception {
        View progress = activity.findViewById(R.id.mProgressBar);
        // Any state other than VISIBLE, INVISIBLE or GONE, counts as done.
        TestSupport.waitFor(() -> progress.getVisibility() != View.VISIBLE);
    }

    static List<View> rows(ChannelListActivity activity) {
        ListView list = activity.findViewById(R.id.mAppListLv);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row, so no recycled view skews
            // the reading.
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static int icon(View row) {
        // Compares icons by the resource id their drawable was created from.
        return shadowOf(((ImageView) row.findViewById(R.id.mIvChannelIcon)).getDrawable()).getCreatedFromResId();
    }

    static void refresh(ChannelListActivity activity) throws Exception {
        activity.findViewById(R.id.mBtnRefresh).performClick();
        waitForResult(activity);
    }

    @Test
    public void listsStoresAndDropsChannelsFromTheServer() throws Exception {
        // An empty channel array for the first launch.
        channels();
        ChannelListActivity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mRlEmpty).getVisibility());

        channels(NBA, COOKING);
        refresh(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.mRlEmpty).getVisibility());
        List<View> rows = rows(activity);
        assertEquals(2, rows.size());
        // stored order reversed: the later updatedAt comes first
        assertEquals("Cooking", text(rows.get(0), R.id.mTvName));
        assertEquals("Recipes", text(rows.get(0), R.id.mTvDescription));
        // The channel without a url shows app_unknow; the unregistered NBA channel shows
        // basketball_out.
        assertEquals(R.drawable.app_unknow, icon(rows.get(0)));
        assertEquals("NBA 今日", text(rows.get(1), R.id.mTvName));
        assertEquals(R.drawable.basketball_out, icon(rows.get(1)));
        assertEquals(2, WebAppManager.getWebApps().size());

        // Dropping Cooking on the server removes both its row and its stored model.
        channels(NBA);
        refresh(activity);
        assertEquals(1, rows(activity).size());
        List<WebAppModel> stored = WebAppManager.getWebApps();
        assertEquals(1, stored.size());
        assertEquals("nba1", stored.get(0).mId);

        // the list view is told when the last channel goes
        int[] changes = new int[1];
        ((ListView) activity.findViewById(R.id.mAppListLv)).getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        channels();
        refresh(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mRlEmpty).getVisibility());
        // Exactly one change notice when the list goes from one row to none.
        assertEquals(1, changes[0]);
    }

    @Test
    public void aFailedRefreshKeepsTheChannels() throws Exception {
        ChannelListActivity activity = launch();
        // Unparsable data makes the refresh fail; rows, stored models and the button's
        // clickability must all survive it.
        TestSupport.backend("not json");
        refresh(activity);
        assertTrue(activity.findViewById(R.id.mBtnRefresh).isClickable());
        assertEquals(2, rows(activity).size());
        assertEquals(2, WebAppManager.getWebApps().size());
    }

    @Test
    public void refreshIsNotClickableUntilTheResult() throws Exception {
        ChannelListActivity activity = launch();
        View refresh = activity.findViewById(R.id.mBtnRefresh);
        // Cleared so the first recorded request is the refresh's own.
        mBackend.requested.clear();
        refresh.performClick();
        // Disabled at once by the click, before any result arrives.
        assertFalse(refresh.isClickable());
        waitForResult(activity);
        assertTrue(refresh.isClickable());
        assertEquals("/1/classes/channel", mBackend.requested.get(0));
    }

    @Test
    public void iconTogglesRegistrationThatSurvivesRefresh() throws Exception {
        ChannelListActivity activity = launch();
        View nba = rows(activity).get(1);
        nba.findViewById(R.id.mIvChannelIcon).performClick();
        // Tapping the icon subscribes push to "ch" plus the channel's objectId.
        assertTrue(PushService.getSubscriptions(activity).contains("chnba1"));
        assertEquals(R.drawable.basketball_in, icon(rows(activity).get(1)));

        refresh(activity);
        assertEquals(R.drawable.basketball_in, icon(rows(activity).get(1)));
        for (WebAppModel model : WebAppManager.getWebApps()) {
            // Only the tapped channel is stored as registered after the refresh.
            assertEquals(model.mId.equals("nba1"), model.mIsRegistered);
        }

        rows(activity).get(1).findViewById(R.id.mIvChannelIcon).performClick();
        assertFalse(PushService.getSubscriptions(activity).contains("chnba1"));
        assertEquals(R.drawable.basketball_out, icon(rows(activity).get(1)));
    }

    @Test
    public void tutorialButtonDismissesAndStoresTheFlag() throws Exception {
        ChannelListActivity activity = launch();
        Dialog tutorial = ShadowDialog.getLatestDialog();
        assertTrue(tutorial.isShowing());
        // The tutorial shows on first launch; its button dismisses it and writes the flag.
        tutorial.findViewById(R.id.mBtnTutorial01).performClick();
        assertFalse(tutorial.isShowing());
        assertFalse(activity.getSharedPreferences("prefFile", 0).getBoolean("enable_tutorial", true));

        // turned off, it stays away when channels come back to an empty list
        channels();
        refresh(activity);
        channels(NBA);
        launch();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void withoutNetworkShowsTheToast() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the app see itself offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        launch();
        assertEquals("網路連線錯誤, 請檢查網路喔！", ShadowToast.getTextOfLatestToast());
    }
}
