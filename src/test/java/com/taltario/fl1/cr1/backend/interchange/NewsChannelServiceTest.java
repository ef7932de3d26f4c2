package com.taltario.fl1.cr1.backend.interchange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.webkit.CookieManager;

import com.taltario.fl1.cr1.backend.interchange.enums.PortalOperation;
import com.taltario.fl1.cr1.backend.interchange.interfaces.IChannel;
import com.taltario.fl1.cr1.backend.interchange.interfaces.IProgram;
import com.taltario.fl1.cr1.backend.interchange.interfaces.IServiceCallback;
import com.taltario.fl1.cr1.backend.interchange.parser.IParser;
import com.taltario.fl1.cr1.backend.interchange.util.JSONUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import uncle.cup.project.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class NewsChannelServiceTest {
    private Context mContext;
    private IParser mParser;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        TestSupport.backend("{\"channel\":[{\"objectId\":\"c7\",\"name\":\"MLB\",\"url\":\"https://example.org/m\","
                + "\"push\":\"Scores\",\"updatedAt\":\"2014-06-02T00:00:00.000Z\",\"createdAt\":\"2014-06-01T00:00:00.000Z\"}],"
                + "\"chc7\":[{\"objectId\":\"p1\",\"url\":\"https://example.org/p1\",\"push\":\"Game\",\"updatedAt\":\"2014-06-03T00:00:00.000Z\"}]}");
        mContext = RuntimeEnvironment.getApplication();
        mParser = ServiceController.getInstance(mContext).getParser();
    }

    /** Records one callback. */
    static class Result implements IServiceCallback {
        final CountDownLatch done = new CountDownLatch(1);
        PortalOperation operation;
        int code;
        String json;

        @Override
        public void onFinishServiceOperator(PortalOperation operation, int errcode, String errmsg) {
            this.operation = operation;
            code = errcode;
            json = errmsg;
            done.countDown();
        }

        Result await() throws InterruptedException {
            assertTrue(done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    @Test
    public void fetchesChannelsAndTheirPrograms() throws Exception {
        Result channels = new Result();
        ServiceController.getInstance(mContext).getService().getChannelList(channels);
        channels.await();
        assertEquals(PortalOperation.GET_CHANNEL_LIST, channels.operation);
        assertEquals(200, channels.code);
        IChannel channel = mParser.getChannelList(channels.json).getList().get(0);
        assertEquals("c7", channel.getId());
        assertEquals("MLB", channel.getName());
        assertEquals("https://example.org/m", channel.getStartUrl());
        assertEquals("Scores", channel.getDescription());
        assertEquals("2014-06-02T00:00:00.000Z", channel.getUpdatedTime());
        assertEquals("2014-06-01T00:00:00.000Z", channel.getCreatedTime());
        assertFalse(channel.isRegistered());

        Result programs = new Result();
        ServiceController.getInstance(mContext).getService().getProgramList(programs, channel);
        programs.await();
        assertEquals(PortalOperation.GET_PROGRAM_LIST, programs.operation);
        IProgram program = mParser.getProgramList(programs.json).getList().get(0);
        assertEquals("p1", program.getId());
        assertEquals("Game", program.getDescription());
        assertEquals("https://example.org/p1", program.getStartUrl());

        Result none = new Result();
        IChannel unknown = mParser.getChannel("x", null, "nope", null, null, null, false);
        ServiceController.getInstance(mContext).getService().getProgramList(none, unknown);
        assertTrue(mParser.getProgramList(none.await().json).getList().isEmpty());
    }

    @Test
    public void failuresReachTheCallerUnderTheirOwnOperation() throws Exception {
        IChannel channel = mParser.getChannel("MLB", null, "c7", null, null, null, false);
        // a TLS context that trusts no certificate: no response comes back
        SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        SSLContext refusing = SSLContext.getInstance("TLS");
        refusing.init(null, new TrustManager[0], null);
        HttpsURLConnection.setDefaultSSLSocketFactory(refusing.getSocketFactory());
        try {
            Result channels = new Result();
            ServiceController.getInstance(mContext).getService().getChannelList(channels);
            assertEquals(PortalOperation.GET_CHANNEL_LIST, channels.await().operation);
            assertEquals(400, channels.code);
            Result programs = new Result();
            ServiceController.getInstance(mContext).getService().getProgramList(programs, channel);
            assertEquals(PortalOperation.GET_PROGRAM_LIST, programs.await().operation);
            assertEquals(400, programs.code);
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
        }
        Result noChannel = new Result();
        ServiceController.getInstance(mContext).getService().getProgramList(noChannel, null);
        assertEquals(PortalOperation.GET_PROGRAM_LIST, noChannel.await().operation);
        assertEquals(500, noChannel.code);

        // a null context keeps the one given before
        NewsChannelService service = (NewsChannelService) ServiceController.getInstance(null).getService();
        service.saveCookieToPreference("sid=2");
        assertEquals("sid=2", mContext.getSharedPreferences("cookieFile", 0).getString("cookie", ""));
    }

    @Test
    public void parserGivesNullForBadJsonAndEmptyForNull() {
        assertNull(mParser.getChannelList("not json"));
        assertNull(mParser.getChannelList("{\"other\":[]}"));
        assertNull(mParser.getProgramList("{\"results\":5}"));
        assertTrue(mParser.getChannelList(null).getList().isEmpty());
        assertTrue(mParser.getProgramList(null).getList().isEmpty());

        IChannel channel = mParser.getChannel("n", "u", "id", "d", "up", "cr", true);
        assertEquals("id", channel.getId());
        assertEquals("d", channel.getDescription());
        assertEquals("cr", channel.getCreatedTime());
        assertTrue(channel.isRegistered());
    }

    @Test
    public void savesTheCookieAndDeleteInstanceClearsCookies() {
        NewsChannelService service = (NewsChannelService) ServiceController.getInstance(mContext).getService();
        service.saveCookieToPreference("sid=1");
        assertEquals("sid=1", mContext.getSharedPreferences("cookieFile", 0).getString("cookie", ""));

        CookieManager.getInstance().setCookie("https://example.org", "a=b");
        service.deleteInstance();
        assertFalse(CookieManager.getInstance().hasCookies());
    }

    @Test
    public void jsonUtilBuildsAndReads() {
        List<String> keys = Arrays.asList("a", "b");
        assertEquals("{\"a\":\"1\",\"b\":\"2\"}", JSONUtil.generateJSONParam(keys, Arrays.asList("1", "2")));
        assertEquals("{}", JSONUtil.generateJSONParam(Collections.<String>emptyList(), Collections.<String>emptyList()));
        assertEquals("{\"data\":[1,2]}", JSONUtil.inviteFriendJSON(Arrays.asList("1", "2")));
        assertEquals("{\"data\":[]}", JSONUtil.inviteFriendJSON(Collections.<String>emptyList()));
        assertEquals("{\"data\":[\"x\"]}", JSONUtil.inviteFriendJSON("\"x\""));
        assertEquals("1", JSONUtil.getStringfromJSONObject("{\"a\":1}", "a"));
        assertNull(JSONUtil.getStringfromJSONObject("{\"a\":1}", "b"));
        assertNull(JSONUtil.getStringfromJSONObject("[", "a"));
    }
}
