/*
 * Exercises the web-app auto-update code against a loopback HTTP server under Robolectric. It
 * covers adding apps by zip, by files.json list or by plain page URL, syncing a local folder with
 * a remote file list, replacing a folder from a zip, reading an updated time, the daily
 * check-update alarm with its dialog, and the progress dialog. Each test starts from reset
 * singletons and a fresh LocalServer whose files map is filled with bytes per path before the code
 * under test fetches them. Work that ends on background threads is awaited with
 * TestSupport.waitFor, which also runs the main looper so posted callbacks and view updates take
 * effect.
 */
package com.taltario.fl1.webappautoupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taltario.fl1.cr1.backend.interchange.interfaces.IChannelList;
import com.taltario.fl1.cr1.backend.interchange.parser.IParser;
import com.taltario.fl1.cr1.backend.interchange.parser.NewsChannelParser;
import com.taltario.fl1.webappautoupdate.database.DataBaseManager;
import com.taltario.fl1.webappautoupdate.interfaces.IDownloadProgressCB;
import com.taltario.fl1.webappautoupdate.utility.FiabciUtility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCloseGuard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import uncle.cup.project.TestSupport;
import uncle.cup.project.TestSupport.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class WebAppAutoUpdateTest {
    /**
     * Plain HTTP server, created anew for every test and stopped in tearDown.
     */
    private LocalServer mServer;
    private Activity mActivity;

    @Before
    public void setUp() throws Exception {
        // Runs before the activity is built so no database or check-update singleton from an
        // earlier test keeps an old context.
        TestSupport.resetSingletons();
        mServer = new LocalServer(false);
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
        // Static context handed to WebAppManager; set before any call the tests make on it.
        WebAppManager.mContext = mActivity;
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * Builds an in-memory zip holding a "www/" directory entry followed by one file entry named
     * name with text as UTF-8, e.g. zip("www/index.html", "<p>hi</p>") gives two entries. close
     * writes the archive's central directory, so toByteArray must come after it.
     */
    private static byte[] zip(String name, String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("www/"));
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.close();
        return bytes.toByteArray();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static void write(File file, String text) throws Exception {
        // Creates missing parent folders first, because Files.write fails when the parent does not
        // exist.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Wraps entries in the files.json shape used here, {"data":[...]}; with no entries the result
     * is {"data":[]}.
     */
    private static String files(String... entries) {
        return "{\"data\":[" + String.join(",", entries) + "]}";
    }

    /**
     * One list item with p as the relative path and t as its version string, e.g. entry("a.txt",
     * "1") gives {"p":"a.txt","t":"1"}. Nothing is escaped, so neither argument may hold a quote.
     */
    private static String entry(String path, String time) {
        return "{\"p\":\"" + path + "\",\"t\":\"" + time + "\"}";
    }

    /** Counts the progress calls. */
    static class Progress implements IDownloadProgressCB {
        /**
         * Number of prepareToDownloadComplete calls.
         */
        int prepared;
        /**
         * Number of getDownloadedStatus calls, whatever their arguments.
         */
        int status;

        /**
         * Always false, so the code under test always sees the connection as kept.
         */
        public boolean isConnectivityLosted() {
            return false;
        }

        public void prepareToDownloadComplete() {
            prepared++;
        }

        public void getDownloadedStatus(int count, int lengthOfFile, float progress) {
            status++;
        }
    }

    @Test
    public void addWebAppDownloadsUnzipsStoresAndDeletes() throws Exception {
        mServer.files.put("/app.zip", zip("www/index.html", "<p>hi</p>"));
        // Served under /site so that getFavIcon for the /site URL finds a favicon there.
        mServer.files.put("/site/favicon.ico", Files.readAllBytes(new File("src/main/res/drawable/right.png").toPath()));
        String url = mServer.url("/app.zip");
        AtomicReference<WebAppModel> done = new AtomicReference<>();

        // addWebApp hands back the model at once; the next line shows the URL is already
        // registered, while unzipping finishes later and ends with the done callback.
        assertEquals(url, WebAppManager.addWebApp(url, done::set).mStartPageUrl);
        assertTrue(WebAppManager.isExistUrl(url));
        TestSupport.waitFor(() -> done.get() != null);
        // The zip is unpacked into the app-private "mydir" folder, keeping each entry's path.
        assertEquals("<p>hi</p>", read(new File(mActivity.getDir("mydir", Context.MODE_PRIVATE), "www/index.html")));
        assertEquals(url, WebAppManager.getWebApps().get(0).mStartPageUrl);
        assertTrue(WebAppManager.deleteWebApp(url));
        // deleteWebApp answers true at once, but the row disappears later, hence the wait.
        TestSupport.waitFor(() -> !WebAppManager.isExistUrl(url));

        // a .zip URL that answers 404 gives no callback and no stored row
        done.set(null);
        String missing = mServer.url("/missing.zip");
        WebAppManager.addWebApp(missing, done::set);
        // Passes once the row is absent, which may already hold at the first poll; the null
        // callback is the real check.
        TestSupport.waitFor(() -> !WebAppManager.isExistUrl(missing));
        assertNull(done.get());

        // A files.json listing a nested path too; the listed files are served beside the json,
        // under /app.
        mServer.files.put("/app/files.json", files(entry("a.txt", "1"), entry("sub/b.txt", "1")).getBytes(StandardCharsets.UTF_8));
        mServer.files.put("/app/a.txt", "a".getBytes(StandardCharsets.UTF_8));
        mServer.files.put("/app/sub/b.txt", "b".getBytes(StandardCharsets.UTF_8));
        // /page.html has no bytes on the server, yet the test still expects the callback with its
        // URL, unlike the 404 zip above.
        for (String other : new String[] {mServer.url("/app/files.json"), mServer.url("/page.html")}) {
            done.set(null);
            WebAppManager.addWebApp(other, done::set);
            TestSupport.waitFor(() -> done.get() != null);
            assertEquals(other, done.get().mStartPageUrl);
            // Keeps retrying until the background store has added the row and the delete succeeds,
            // so cleanup happens exactly when the row exists.
            TestSupport.waitFor(() -> WebAppManager.isExistUrl(other) && WebAppManager.deleteWebApp(other));
        }
        // The files.json add leaves exactly one subfolder under external storage's "fiabci",
        // holding the listed files at their sub-paths.
        File[] fetched = new File(Environment.getExternalStorageDirectory(), "fiabci").listFiles();
        assertEquals(1, fetched.length);
        assertEquals("a", read(new File(fetched[0], "a.txt")));
        assertEquals("b", read(new File(fetched[0], "sub/b.txt")));

        // the progress overload unzips into downloadPath, reports progress and stores the row
        File target = new File(mActivity.getFilesDir(), "progress");
        Progress progress = new Progress();
        // This overload takes an explicit target folder and a progress callback instead of
        // unpacking into "mydir".
        assertEquals(url, WebAppManager.addWebApp(url, target.getPath(), progress).mStartPageUrl);
        assertTrue(WebAppManager.isExistUrl(url));
        // Size 1 is reachable because every earlier row was deleted.
        TestSupport.waitFor(() -> WebAppManager.getWebApps().size() == 1);
        assertEquals("<p>hi</p>", read(new File(target, "www/index.html")));
        // Prepare is reported exactly once per download, status at least once.
        assertEquals(1, progress.prepared);
        assertTrue(progress.status > 0);
        assertTrue(WebAppManager.deleteWebApp(url));
        TestSupport.waitFor(() -> !WebAppManager.isExistUrl(url));

        // getFavIcon returns a local file path; it returns null when the server answers 404.
        String icon = WebAppManager.getFavIcon(mServer.url("/site"));
        assertTrue(new File(icon).length() > 0);
        assertNull(WebAppManager.getFavIcon(mServer.url("/none")));

        File copy = new File(mActivity.getCacheDir(), "copy");
        // "mydir" still holds the first unzip, since the test expects deleteWebApp to leave
        // unpacked files; copyFolder must copy recursively to reach www/index.html.
        WebAppManager.copyFolder(mActivity.getDir("mydir", Context.MODE_PRIVATE), copy);
        assertEquals("<p>hi</p>", read(new File(copy, "www/index.html")));
        // deleteFile must remove a non-empty folder for exists to turn false.
        WebAppManager.deleteFile(copy);
        assertFalse(copy.exists());
    }

    @Test
    public void savesChannelsKeepingTheirRegistration() {
        IParser parser = new NewsChannelParser();
        // Server list of two channels, a and b.
        IChannelList server = parser.getChannelList("{\"results\":[{\"objectId\":\"a\",\"name\":\"A\"},{\"objectId\":\"b\",\"name\":\"B\"}]}");
        // Parsing null yields an empty list whose getList can be added to.
        IChannelList old = parser.getChannelList(null);
        // The last argument marks A as registered in the old list.
        old.getList().add(parser.getChannel("A", null, "a", null, null, null, true));

        // The test expects one saved channel that keeps the registration from old, and one stored
        // row.
        IChannelList saved = WebAppManager.saveWebApps(server, old, parser);
        assertEquals(1, saved.getList().size());
        assertTrue(saved.getList().get(0).isRegistered());
        assertEquals(1, WebAppManager.getWebApps().size());

        // Storing from the server list alone leaves two rows.
        WebAppManager.getWebApps(server);
        assertEquals(2, WebAppManager.getWebApps().size());

        // each lookup closes its cursor, and a closed database opens again
        ShadowCloseGuard.reset();
        assertTrue(DataBaseManager.getInstance(mActivity).searchItem("a"));
        WebAppManager.getWebApps();
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            assertFalse(String.valueOf(open.getMessage()), String.valueOf(open.getMessage()).contains("Cursor"));
        }
        // After an explicit close, the next read must still return both rows, so the database has
        // to be opened again on demand.
        DataBaseManager.getInstance(mActivity).close();
        assertEquals(2, WebAppManager.getWebApps().size());
    }

    @Test
    public void twoZipAppsAddedAtOnceEachUnzipTheirOwn() throws Exception {
        byte[] one = zip("one/index.html", "one");
        // This context is more specific than "/", so the server routes /one.zip here and not to
        // the files map.
        mServer.server.createContext("/one.zip", exchange -> {
            try {
                // Delays the first zip so the second download starts and both unzips overlap.
                Thread.sleep(300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, one.length);
            exchange.getResponseBody().write(one);
            exchange.close();
        });
        mServer.files.put("/two.zip", zip("two/index.html", "two"));
        // Synchronized because the two callbacks may arrive from different threads.
        List<WebAppModel> done = Collections.synchronizedList(new ArrayList<WebAppModel>());
        WebAppManager.addWebApp(mServer.url("/one.zip"), done::add);
        WebAppManager.addWebApp(mServer.url("/two.zip"), done::add);
        TestSupport.waitFor(() -> done.size() == 2);
        File dir = mActivity.getDir("mydir", Context.MODE_PRIVATE);
        // Both entries sit in the same "mydir" folder, so neither unzip may wipe or overwrite the
        // other's output.
        assertEquals("one", read(new File(dir, "one/index.html")));
        assertEquals("two", read(new File(dir, "two/index.html")));
        assertEquals(2, WebAppManager.getWebApps().size());
    }

    @Test
    public void updateFilesSyncsWithTheRemoteFilesJson() throws Exception {
        File local = new File(mActivity.getFilesDir(), "app");
        // Local list: a.txt, old.txt and same.txt, all at version 1.
        write(new File(local, "files.json"), files(entry("a.txt", "1"), entry("old.txt", "1"), entry("same.txt", "1")));
        write(new File(local, "a.txt"), "old a");
        write(new File(local, "old.txt"), "old");
        write(new File(local, "same.txt"), "same");
        String remote = files(entry("a.txt", "2"), entry("same.txt", "1"), entry("new/n.txt", "1"));
        mServer.files.put("/app/files.json", remote.getBytes(StandardCharsets.UTF_8));
        mServer.files.put("/app/a.txt", "new a".getBytes(StandardCharsets.UTF_8));
        mServer.files.put("/app/new/n.txt", "n".getBytes(StandardCharsets.UTF_8));
        String json = mServer.url("/app/files.json");
        String base = mServer.url("/app");

        // A differing version counts as an update.
        assertTrue(FiabciUtility.checkUpdate(json, local.getPath(), base));
        Progress progress = new Progress();
        FiabciUtility.updateFiles(json, local.getPath(), base, progress);
        assertEquals("new a", read(new File(local, "a.txt")));
        assertEquals("n", read(new File(local, "new/n.txt")));
        assertEquals("same", read(new File(local, "same.txt")));
        // A file the remote list drops is deleted locally.
        assertFalse(new File(local, "old.txt").exists());
        // The local files.json is replaced by the exact remote text.
        assertEquals(remote, read(new File(local, "files.json")));
        // An unchanged version is never fetched.
        assertEquals(0, mServer.hits("/app/same.txt"));
        // Two downloads, a.txt and new/n.txt, give two status calls.
        assertEquals(2, progress.status);
        assertFalse(FiabciUtility.checkUpdate(json, local.getPath(), base));

        // a file only the remote lists is an update too
        write(new File(local, "files.json"), files(entry("a.txt", "2"), entry("same.txt", "1")));
        // Versions match for every local entry, but the remote lists new/n.txt as well.
        assertTrue(FiabciUtility.checkUpdate(json, local.getPath(), base));

        File fresh = new File(mActivity.getFilesDir(), "fresh");
        write(new File(fresh, "files.json"), remote);
        // downloadList reads the files.json already in the folder and fetches each listed path
        // from base; the folder path passed ends with a separator. same.txt is not served, so only
        // the two served files are checked.
        FiabciUtility.downloadList(base, fresh.getPath() + File.separator);
        assertEquals("new a", read(new File(fresh, "a.txt")));
        assertEquals("n", read(new File(fresh, "new/n.txt")));
    }

    @Test
    public void updateWebAppByZipAndUpdatedTime() throws Exception {
        File local = new File(mActivity.getFilesDir(), "www");
        // A file the zip lacks, used to show the folder's old contents are removed.
        write(new File(local, "stale.txt"), "stale");
        mServer.files.put("/w.zip", zip("www/index.html", "new page"));
        mServer.files.put("/info", "{\"updated_time\":\"1402000000\"}".getBytes(StandardCharsets.UTF_8));

        Progress progress = new Progress();
        FiabciUtility.updateWebAppByZip(mServer.url("/w.zip"), local.getPath(), progress);
        // The zip's own "www/" prefix nests under the target folder, giving www/www/index.html.
        assertEquals("new page", read(new File(local, "www/index.html")));
        assertFalse(new File(local, "stale.txt").exists());
        // The downloaded archive, named after the target folder, is not left behind.
        assertFalse(new File(local, "www.zip").exists());
        // One prepare call for one download.
        assertEquals(1, progress.prepared);

        // a zip with an entry outside its folder fails once and returns
        mServer.files.put("/bad.zip", zip("../evil.txt", "x"));
        // Run on its own thread with a bounded join, so a hang or endless retry shows up as a live
        // thread instead of blocking the test.
        Thread bad = new Thread(() -> FiabciUtility.updateWebAppByZip(mServer.url("/bad.zip"), local.getPath(), progress));
        bad.start();
        bad.join(5000);
        assertFalse(bad.isAlive());

        // The updated_time string is read as a long; a 404 gives -1.
        assertEquals(1402000000L, FiabciUtility.getUpdatedTime(mServer.url("/info")));
        assertEquals(-1L, FiabciUtility.getUpdatedTime(mServer.url("/none")));
    }

    @Test
    public void checkUpdateManagerAlarmDialogAndButtons() throws Exception {
        // Server-side updated time for the dialog checks below.
        mServer.files.put("/info", "{\"updated_time\":\"5\"}".getBytes(StandardCharsets.UTF_8));
        int[] clicks = new int[2];
        // Listeners count clicks: index 0 for the positive button, index 1 for the neutral one.
        CheckUpdateManager manager = CheckUpdateManager.getInstance(mActivity,
                (DialogInterface dialog, int which) -> clicks[0]++, (DialogInterface dialog, int which) -> clicks[1]++);
        manager.startCheckUpdateAlarm();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) mActivity.getSystemService(Context.ALARM_SERVICE));
        // The repeating alarm interval is one day in milliseconds.
        assertEquals(86400000L, alarms.getNextScheduledAlarm().getIntervalMs());
        // Starting the alarm alone does not set the need-to-check flag.
        assertFalse(CheckUpdateManager.isNeedToCheck(mActivity));

        // The receiver's alarm action sets the flag.
        mActivity.sendBroadcast(new Intent(CheckUpdateManager.CheckUpdateReceiver.CHECK_UPDATE_ALARM));
        TestSupport.waitFor(() -> CheckUpdateManager.isNeedToCheck(mActivity));

        // The local time 5 equals the server's 5, so no dialog may appear.
        manager.showUpdateDialog("T", "M", mServer.url("/info"), 5);
        TestSupport.waitFor(() -> mServer.hits("/info") == 1);
        // Gives the background check time to finish after its request, then the next line runs the
        // looper once so any posted dialog would show up.
        Thread.sleep(200);
        TestSupport.waitFor(() -> true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A local time of 4, below the server's 5, must bring up the dialog.
        manager.showUpdateDialog("T", "M", mServer.url("/info"), 4);
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Update", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

        // Sets the flag so the two clicks show their different effects.
        CheckUpdateManager.setCheckUpdate(mActivity, true);
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        TestSupport.waitFor(() -> true);
        assertEquals(1, clicks[1]);
        // "Later" runs its listener but keeps the flag set.
        assertTrue(CheckUpdateManager.isNeedToCheck(mActivity));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> true);
        assertEquals(1, clicks[0]);
        // "Update" runs its listener and clears the flag.
        assertFalse(CheckUpdateManager.isNeedToCheck(mActivity));

        CheckUpdateManager.setCheckUpdate(mActivity, true);
        // The show-dialog action with title and message extras clears the flag.
        mActivity.sendBroadcast(new Intent(CheckUpdateManager.CheckUpdateReceiver.SHOW_UPDATE_DIALOG)
                .putExtra("title", "T2").putExtra("message", "M2"));
        TestSupport.waitFor(() -> !CheckUpdateManager.isNeedToCheck(mActivity));
        assertTrue(dialog.isShowing());
        manager.stopCheckUpdateAlarm();
        // Stopping cancels the scheduled alarm.
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void progressDialogShowsStatusProgressAndPercentage() throws Exception {
        UpdateProgressDialog dialog = new UpdateProgressDialog(mActivity, 0);
        dialog.show();
        // Swaps the spinning ring for the progress layout.
        dialog.changeStatus();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.mUIProgressLayout).getVisibility());
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.mUIProgressRing).getVisibility());
        dialog.setProgress(42);
        // Shows 42 of 100 as a percentage, "42%".
        dialog.setPercentage(100, 42);
        // One looper pass applies the posted view updates.
        TestSupport.waitFor(() -> true);
        assertEquals(42, ((ProgressBar) dialog.findViewById(R.id.mUIProgressBar)).getProgress());
        TextView count = dialog.findViewById(R.id.mUICurrentCount);
        assertEquals("42%", count.getText().toString());
        // The one-argument form shows the raw number without a percent sign.
        dialog.setPercentage(7);
        TestSupport.waitFor(() -> true);
        assertEquals("7", count.getText().toString());
    }
}
