package com.taltario.fl1.httpconnection;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

import uncle.cup.project.TestSupport.LocalServer;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest {
    private LocalServer mServer;

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    private static File upload(String body) throws Exception {
        File file = File.createTempFile("upload", ".txt");
        Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void httpGetPostUploadLoadImageAndSession() throws Exception {
        mServer = new LocalServer(false);
        mServer.files.put("/a.txt", "line1\r\nline2\n".getBytes(StandardCharsets.UTF_8));
        HttpConnection http = HttpConnection.getInstance();
        HashMap<String, String> params = new HashMap<>();
        params.put("q", "a b");

        HttpConnectionResponse res = http.doSend(mServer.url("/echo"), HttpConnection.Method.get, params, "UTF-8", false, 3000, null);
        assertEquals(200, res.getStatusCode());
        assertEquals("GET /echo?q=a+b", res.getHtml());
        assertNull(http.doSend(mServer.url("/missing"), HttpConnection.Method.get, null, "UTF-8", false, 0, null));

        http.setCookie("k=v");
        assertEquals("k=v", http.getCookie());
        res = http.doSendWithString(mServer.url("/echo"), HttpConnection.Method.post, "{\"a\":1}", "UTF-8", false, 0, null);
        assertEquals(200, res.getStatusCode());
        assertEquals("POST /echo\n{\"a\":1}", res.getHtml());
        assertEquals("POST /echo", http.doSendWithString(mServer.url("/echo"), HttpConnection.Method.post, null, "UTF-8", false, 0, null).getHtml());

        res = http.postFile(new URL(mServer.url("/echo")), upload("file body"), "text/plain");
        assertEquals(200, res.getStatusCode());
        String sent = new String(mServer.lastBody, StandardCharsets.UTF_8);
        assertTrue(sent.contains("Content-Type: text/plain\r\n\r\nfile body\r\n----7d021a37605f0--"));
        // a reply longer than one read keeps its inner spaces
        String spaced = "a" + " ".repeat(5000) + "b";
        assertTrue(http.postFile(new URL(mServer.url("/echo")), upload(spaced), "text/plain").getHtml().contains(spaced));

        assertEquals("line1\nline2", http.loadFile(mServer.url("/a.txt"), HttpConnection.MODE_GET_STRING).getHtml());
        assertArrayEquals(mServer.files.get("/a.txt"), http.getImage(mServer.url("/a.txt")));
        assertNull(http.getImage(mServer.url("/missing")));
        assertEquals("sid=abc123", http.getSessionValue(mServer.url("/echo")));
    }

    @Test
    public void httpsGetPostDeleteUploadAndSession() throws Exception {
        mServer = new LocalServer(true);
        HttpsConnection https = HttpsConnection.getInstance();

        HttpConnectionResponse res = https.doSendWithString(mServer.url("/echo"), HttpsConnection.Method.get, "q=1", "UTF-8", false, 3000, null);
        assertEquals(200, res.getStatusCode());
        assertEquals("GET /echo?q=1", res.getHtml());
        assertEquals(404, https.doSendWithString(mServer.url("/missing"), HttpsConnection.Method.get, null, "UTF-8", false, 0, null).getStatusCode());

        HashMap<String, String> params = new HashMap<>();
        params.put("a", "1");
        res = https.doSend(mServer.url("/echo"), HttpsConnection.Method.post, params, "UTF-8", false, 0, null);
        assertEquals(200, res.getStatusCode());
        assertEquals("POST /echo\na=1", res.getHtml());

        res = https.doSendWithString(mServer.url("/echo"), HttpsConnection.Method.delete, null, "UTF-8", false, 0, null);
        assertEquals(200, res.getStatusCode());
        assertEquals("DELETE /echo", res.getHtml());
        assertNull(https.doSendWithString("no url", HttpsConnection.Method.delete, null, "UTF-8", false, 0, null));

        res = https.postFile(mServer.url("/echo"), upload("file body"), "text/plain", 0);
        assertEquals(200, res.getStatusCode());
        assertTrue(new String(mServer.lastBody, StandardCharsets.UTF_8).contains("file body"));

        // a plain http URL is no https connection
        assertNull(https.doSendWithString(mServer.url("/echo").replace("https:", "http:"), HttpsConnection.Method.get, null, "UTF-8", false, 0, null));
        assertEquals("sid=abc123", https.getSessionValue(mServer.url("/echo")));
    }

    @Test
    public void parseFuncEncodesAndSplits() throws Exception {
        HashMap<String, String> map = new HashMap<>();
        map.put("a", "x y&z");
        assertEquals("a=x+y%26z", HttpParseFunc.hashMapToString(map, "UTF-8"));
        assertEquals("", HttpParseFunc.hashMapToString(new HashMap<String, String>(), "UTF-8"));
        assertEquals("a\nb", HttpParseFunc.inputStream2String(new ByteArrayInputStream("a\r\nb\n".getBytes()), "UTF-8"));

        ArrayList<String[]> pairs = HttpParseFunc.paramToArray("a=1&flag&b=2=3&c=4");
        assertEquals(2, pairs.size());
        assertArrayEquals(new String[] {"a", "1"}, pairs.get(0));
        assertArrayEquals(new String[] {"c", "4"}, pairs.get(1));
        assertArrayEquals(new String[] {"a", "1&amp;2"}, HttpParseFunc.paramToArray("a=1&amp;2&b=3").get(0));
        // the piece after "&amp;" joins the entry before it and is not kept on its own
        assertNull(HttpParseFunc.paramToArray("a=1&amp;b=2"));
        assertNull(HttpParseFunc.paramToArray("flag"));
    }
}
