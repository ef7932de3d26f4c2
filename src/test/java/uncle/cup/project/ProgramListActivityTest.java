/*
 * Follows a channel from the list into ProgramListActivity and one program into
 * ViewProgramDetailActivity. Backend data holds the NBA channel plus a "chnba1" array of programs,
 * fetched at /1/classes/chnba1. Robolectric does not launch activities started by a click, so each
 * test takes the recorded intent with getNextStartedActivity and builds the next activity from it.
 */
package uncle.cup.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.taltario.fl1.cr1.backend.interchange.util.NewsChannel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.ChannelBackend;

/** From a channel's row to its programs, and from a program's link to its page. */
@RunWith(RobolectricTestRunner.class)
public class ProgramListActivityTest {
    private ChannelBackend mBackend;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        // p1 has a url and the earlier updatedAt; p2 has no url and the later one, so p2 is
        // expected as row 0.
        mBackend = TestSupport.backend("{\"channel\":[" + ChannelListActivityTest.NBA + "],\"chnba1\":["
                + "{\"objectId\":\"p1\",\"url\":\"https://example.org/nba/g1\",\"push\":\"Game 1\",\"updatedAt\":\"2014-06-05T12:00:00.000Z\"},"
                + "{\"objectId\":\"p2\",\"push\":\"Schedule\",\"updatedAt\":\"2014-06-06T12:00:00.000Z\"}]}");
    }

    /** Opens the first channel from the launched list by tapping its row. */
    private ProgramListActivity openChannel() throws Exception {
        ChannelListActivity channels = ChannelListActivityTest.launch();
        ChannelListActivityTest.rows(channels).get(0).findViewById(R.id.mLlAppInfo).performClick();
        Intent intent = shadowOf(channels).getNextStartedActivity();
        assertEquals(ProgramListActivity.class.getName(), intent.getComponent().getClassName());
        // setup runs the full create, start and resume cycle.
        return Robolectric.buildActivity(ProgramListActivity.class, intent).setup().get();
    }

    private static View row(ProgramListActivity activity, int position) {
        ListView list = activity.findViewById(R.id.mProgramListLv);
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void showsTheChannelsProgramsAndBackCloses() throws Exception {
        ProgramListActivity activity = openChannel();
        ListView list = activity.findViewById(R.id.mProgramListLv);
        // Programs load in the background, so the test waits for both rows.
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("NBA 今日", ((TextView) activity.findViewById(R.id.mTxtTitle)).getText().toString());
        assertTrue(mBackend.requested.contains("/1/classes/chnba1"));

        View schedule = row(activity, 0);
        assertEquals("2014-06-06", ((TextView) schedule.findViewById(R.id.mTvDate)).getText().toString());
        assertEquals("Schedule", ((TextView) schedule.findViewById(R.id.mTvDescription)).getText().toString());
        // A program without a url hides its link button.
        assertEquals(View.INVISIBLE, schedule.findViewById(R.id.mBtnUrl).getVisibility());
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.mBtnUrl).getVisibility());

        activity.findViewById(R.id.mBtnCompleteBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void linkOpensTheProgramPage() throws Exception {
        ProgramListActivity programs = openChannel();
        ListView list = programs.findViewById(R.id.mProgramListLv);
        TestSupport.waitFor(() -> list.getAdapter().getCount() == 2);
        row(programs, 1).findViewById(R.id.mBtnUrl).performClick();
        Intent intent = shadowOf(programs).getNextStartedActivity();
        assertEquals(ViewProgramDetailActivity.class.getName(), intent.getComponent().getClassName());

        ViewProgramDetailActivity page = Robolectric.buildActivity(ViewProgramDetailActivity.class, intent).setup().get();
        WebView web = page.findViewById(R.id.mWebView);
        // The program's url is loaded, with JavaScript turned on.
        assertEquals("https://example.org/nba/g1", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        page.findViewById(R.id.mBtnCompleteBack).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void withoutNetworkShowsTheToastAndFetchesNothing() throws Exception {
        // Built directly with a NewsChannel extra named "channel", skipping the list so no earlier
        // request is recorded.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProgramListActivity.class)
                .putExtra("channel", new NewsChannel("NBA 今日", null, "nba1", null, null, null, false));
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        ProgramListActivity activity = Robolectric.buildActivity(ProgramListActivity.class, intent).setup().get();
        assertEquals("網路連線錯誤, 請檢查網路喔！", ShadowToast.getTextOfLatestToast());
        // Gives any background fetch time to reach the server before the request log is checked.
        Thread.sleep(300);
        TestSupport.waitFor(() -> true);
        assertTrue(mBackend.requested.isEmpty());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.mProgressBar).getVisibility());
    }
}
