/*
 * Runs the app for display instead of for checks: it serves stubs/sample-data.json through
 * ChannelBackend, points the base URL property at it, launches the channel list and prints the app
 * name followed by each row's name and description separated by " | ". It does not reset
 * singletons.
 */
package uncle.cup.project;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import backend.ChannelBackend;

/**
 * The README's start: the backend stand-in with stubs/sample-data.json, then the app from its
 * launcher activity under Robolectric; prints the channel list that the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ChannelBackend backend = new ChannelBackend(new File("stubs/sample-data.json"), TestSupport.KEY_STORE, "changeit");
        // Set before launch, as TestSupport.backend also does.
        System.setProperty("news.service.base.url", backend.getBaseUrl());
        ChannelListActivity activity = ChannelListActivityTest.launch();
        StringBuilder screen = new StringBuilder("\n=== " + activity.getString(R.string.app_name) + " ===\n");
        for (View row : ChannelListActivityTest.rows(activity)) {
            screen.append(ChannelListActivityTest.text(row, R.id.mTvName)).append("  |  ")
                    .append(ChannelListActivityTest.text(row, R.id.mTvDescription)).append('\n');
        }
        System.out.println(screen);
        // Stops the server so its threads do not outlive the run.
        backend.stop();
    }
}
