/*
 * Sends HTTP requests through HttpURLConnection and wraps each result in an HttpConnectionResponse
 * holding body text, status code, MIME type and input stream. doSend and doSendWithString choose
 * sendGet or sendPost from the Method value. doSend first turns a map into an encoded parameter
 * string with HttpParseFunc. All instances share static state: a cookie stored by setCookie and
 * sent as the Cookie header on most requests, and a session value fetched once by getSessionValue
 * and sent only on non-JSON posts. The remaining methods upload a file as a multipart body, or
 * fetch a resource as a stream, text or bytes.
 */
package com.taltario.fl1.httpconnection;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpConnection {

    /**
     * Picks the request kind in doSend and doSendWithString; any value other than post, null
     * included, takes the sendGet branch.
     */
    public enum Method {
        get, post
    }

    private static final String TAG = "HttpConnection";
    /**
     * Modes for loadFile: 0 stores the unread stream, 1 decodes the body as UTF-8 text; any other
     * value sets neither and only records the status code.
     */
    public static final int MODE_GET_INPUT_STREAM = 0;
    public static final int MODE_GET_STRING = 1;

    /**
     * While true, sendGet and sendPost call addRequestPropertyMap after their own headers, so its
     * Content-Type replaces theirs and every post carries a JSON Content-Type, even for form-style
     * parameters.
     */
    private static boolean IS_ENABLE_PARSE_CONNECTION = true;

    /**
     * Static, so one value is shared by all instances; setCookie replaces it and most senders put
     * it in the Cookie header.
     */
    private static String mCookie = null;
    /**
     * First segment of a Set-Cookie header, cached by getSessionValue and sent as the Cookie only
     * by sendPost for bodies that are not JSON.
     */
    private static String mSessionValue = null;

    public boolean mIsEnabled = true;
    private static HttpConnection mInstance = null;
    private static final Object mInstanceLock = new Object();

    /**
     * Creates the single instance on the first call, and the lock makes concurrent first calls
     * share one object; the default constructor stays public, but any other instance still shares
     * the same static cookie and session.
     */
    public static HttpConnection getInstance () {
        synchronized (mInstanceLock) {
            if (mInstance == null) {
                mInstance = new HttpConnection ();
            }
            return mInstance;
        }
    }

    /**
     * One simple method for using HttpUrlConnection
     * return html in http response (String)
     * @param timeout 0: no set / x: set x ms to connectTimeout
     * @param proxy null: no set / proxy: set proxy
     * @throws UnsupportedEncodingException
     */
    public HttpConnectionResponse doSendWithString (String urlpath, HttpConnection.Method method, String params, String charset, boolean isAutoRedirect, int timeout, Proxy proxy) throws UnsupportedEncodingException {
        // The object created here is replaced by the branch result, which can be null when the
        // send fails.
        HttpConnectionResponse res = new HttpConnectionResponse ();
        if (method == HttpConnection.Method.post) {
            res = sendPost (urlpath, params, charset, isAutoRedirect, timeout, proxy);
        } else {
            res = sendGet (urlpath, params, charset, isAutoRedirect, timeout, proxy);
        }
        return res;
    }

    /**
     * One simple method for using HttpUrlConnection
     * return html in http response (String)
     * @param params parameters encoded with the given charset
     * @param timeout 0: no set / x: set x ms to connectTimeout
     * @param proxy null: no set / proxy: set proxy
     * @throws Exception
     */
    public HttpConnectionResponse doSend (String urlpath, HttpConnection.Method method, HashMap<String, String> params, String charset, boolean isAutoRedirect, int timeout, Proxy proxy) throws Exception {
        Log.d (TAG, "==>doSend");
        HttpConnectionResponse res = new HttpConnectionResponse ();
        String urlname = null;
        if (params != null) {
            // With params null nothing is appended for GET and no body is written for POST; for
            // example {a=1, b=x y} becomes "a=1&b=x+y", with pairs in the map's iteration order.
            urlname = HttpParseFunc.hashMapToString (params, charset);
        }
        if (method == HttpConnection.Method.post) {
            res = sendPost (urlpath, urlname, charset, isAutoRedirect, timeout, proxy);
        } else {
            res = sendGet (urlpath, urlname, charset, isAutoRedirect, timeout, proxy);
        }
        Log.d (TAG, "<==doSend:" + res);
        return res;
    }

    /**
     * METHOD:get method
     * Returns null on failure or when the response code is not 200.
     * @param timeout 0: no set / x: set x ms to connectTimeout
     * @param proxy null: no set / proxy: set proxy
     */
    public HttpConnectionResponse sendGet (String url, String params, String charset, boolean isAutoRedirect, int timeout, Proxy proxy) {
        Log.d (TAG, "==>sendGet");
        HttpConnectionResponse res = new HttpConnectionResponse ();
        HttpURLConnection connection = null;
        BufferedReader in = null;
        try {
            String urlNameString = url;
            if (params != null) {
                urlNameString = urlNameString + "?" + (params);
            }
            URL realUrl = new URL (urlNameString);
            Log.d (TAG, "sendGet:URLNAME="+urlNameString);
            // setFollowRedirects is a static HttpURLConnection setting, so this changes redirect
            // handling for every later connection in the process, not only this one.
            HttpURLConnection.setFollowRedirects (isAutoRedirect);
            // open connection between target
            if (proxy != null) {
                connection = (HttpURLConnection) realUrl.openConnection (proxy);
            } else {
                connection = (HttpURLConnection) realUrl.openConnection ();
            }
            // Zero keeps the connection's default; only the connect timeout is set here, and no
            // read timeout is set.
            if (timeout != 0) {
                connection.setConnectTimeout (timeout);
            }
            // set common request properties
            connection.setRequestProperty ("accept", "*/*");
            connection.setRequestProperty ("connection", "Keep-Alive");
            connection.setRequestProperty("Cookie", mCookie);
            if (IS_ENABLE_PARSE_CONNECTION) {
                addRequestPropertyMap (connection);
            }
            connection.connect ();

            // set http response result
            res.setMimeType (connection.getContentType ());
            // The whole body is read and decoded with the caller's charset, with lines joined by
            // '\n'; for error statuses getInputStream throws, which sends control to the catch
            // block and makes the result null.
            res.setHtml (HttpParseFunc.inputStream2String (connection.getInputStream (), charset));
            res.setInputStream (connection.getInputStream ());
        } catch (Exception err) {
            Log.e (TAG, "sendGet", err);
            res = null;
        } finally {
            try {
                if (connection != null) {
                    // The status decides the result: any code other than 200 turns it to null, and
                    // only a 200 reply gets its status stored; if getResponseCode itself fails,
                    // the current result is kept.
                    if (connection.getResponseCode () != HttpURLConnection.HTTP_OK) {
                        res = null;
                    } else {
                        res.setStatusCode (connection.getResponseCode ());
                    }
                }
            } catch (Exception err) {
                // response code unavailable, keep the current result
            }

            try {
                if (in != null) {
                    in.close ();
                }
                if (connection != null) {
                    // Releases the connection after the body has been copied into the response
                    // text.
                    connection.disconnect ();
                }
            } catch (IOException iex) {
                Log.e (TAG, "finally", iex);
            }
        }
        Log.d (TAG, "<==sendGet:"+res);
        return res;
    }

    /**
     * Returns the cached value without any request; it stays null until getSessionValue has
     * succeeded.
     */
    public String checkSessionValue () {
        return mSessionValue;
    }

    public String getCookie () {
        return mCookie;
    }

    /**
     * Replaces the shared cookie used by every later request from any instance, and returns true
     * in every case.
     */
    public boolean setCookie (String cookie) {
        Log.e (TAG, "==>setCookie");
        mCookie = cookie;

        return true;
    }

    /**
     * Sets an application-id header, a REST-key header and a JSON Content-Type; setRequestProperty
     * replaces an earlier value for the same key, so a Content-Type set before this call is
     * replaced.
     */
    public void addRequestPropertyMap (HttpURLConnection connection) {
        connection.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
        connection.setRequestProperty("X-Parse-REST-API-Key", "YOUR_PARSE_REST_API_KEY");
        connection.setRequestProperty("Content-Type", "application/json");
    }

    public String getSessionValue (String url) {
    	Log.d (TAG, "==>getSessionValue");
        String session = null;
        // A request is made only while no session is cached; later calls return the cached value
        // whatever url they are given.
        if (mSessionValue == null) {
            HttpURLConnection conn;
            try {
                URL obj = new URL (url);
                conn = (HttpURLConnection) obj.openConnection ();

                // getHeaderField sends the request, a GET by default, and reads Set-Cookie. If the
                // header is absent, session is null and split throws; the exception is logged and
                // mSessionValue stays null. For example, "sid=abc; Path=/" stores "sid=abc".
                session = conn.getHeaderField ("Set-Cookie");
                String[] sessionarray = session.split (";");
                Log.d (TAG, "get new mSessionValue!!!");
                mSessionValue = sessionarray[0];
            } catch (Exception err) {
                Log.e (TAG, "getSessionValue ", err);
            }
        }
        Log.d (TAG, "<==getSessionValue");
        return mSessionValue;
    }

    /**
     * METHOD:post method
     * Returns null on failure.
     * @param timeout 0: no set / x: set x ms to connectTimeout
     * @param proxy null: no set / proxy: set proxy
     */
    public HttpConnectionResponse sendPost (String url, String params, String charset, boolean isAutoRedirect, int timeout, Proxy proxy) {
        Log.d (TAG, "==>sendPost:"+params);
        HttpConnectionResponse res = new HttpConnectionResponse ();
        PrintWriter out = null;
        BufferedReader in = null;
        HttpURLConnection connection = null;
        try {
            URL realUrl = new URL (url);
            HttpURLConnection.setFollowRedirects (isAutoRedirect);
            // open connection between target
            if (proxy != null) {
                connection = (HttpURLConnection) realUrl.openConnection (proxy);
            } else {
                connection = (HttpURLConnection) realUrl.openConnection ();
            }
            if (timeout != 0) {
                connection.setConnectTimeout (timeout);
            }
            try {
                // Whether params parses as a JSON object chooses the headers: JSON sends mCookie
                // as the Cookie, while any text that fails to parse sends mSessionValue instead.
                new JSONObject (params);
                Log.d (TAG, "It's a json object");
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Cookie", mCookie);
            } catch (Exception e) {
                Log.d (TAG, "It's *NOT* a json object");
                connection.setRequestProperty ("accept", "*/*");
                connection.setRequestProperty ("connection", "Keep-Alive");
                connection.setRequestProperty("Cookie", mSessionValue);
            }
            connection.setRequestMethod ("POST");

            if (IS_ENABLE_PARSE_CONNECTION) {
                addRequestPropertyMap (connection);
            }

            // Set post method
            connection.setDoOutput (true);
            connection.setDoInput (true);
            // PrintWriter encodes with the platform default charset; the charset argument is used
            // only to decode the reply.
            out = new PrintWriter (connection.getOutputStream ());
            if (params != null) {
                // post argument send to server
                out.print (params);
            }
            // flush output buffer
            out.flush ();

            // set http response result
            res.setMimeType (connection.getContentType ());
            // For error statuses getInputStream throws, so they reach the catch block and return
            // null.
            InputStream is = connection.getInputStream ();
            if(is != null) {
                res.setHtml (HttpParseFunc.inputStream2String (is, charset));
                res.setInputStream(is);
            }
        } catch (Exception err) {
            Log.e (TAG, "sendPost", err);
            res = null;
        } finally {
            try {
            	if (connection != null) {
            	    Log.d (TAG, "setStatusCode:"+connection.getResponseCode());
                    // Unlike sendGet, the status is stored without a check against 200; on a null
                    // result this call throws, and the catch below swallows it, so null is still
                    // returned.
                    res.setStatusCode (connection.getResponseCode ());
                }
            } catch (Exception err) {
                // response code unavailable, keep the current result
            }
            
            try {
                if (out != null) {
                    out.close ();
                }
                if (in != null) {
                    in.close ();
                }
            } catch (IOException ex) {
                ex.printStackTrace ();
            }
            if (connection != null) {
                connection.disconnect ();
            }
        }
        Log.d (TAG, "<==sendPost:"+res);
        return res;
    }

    /**
     * Uploads one file as a single multipart/form-data part named "file" and returns the trimmed
     * reply text with the status code. It takes no timeout, proxy or redirect setting, and unlike
     * sendPost it throws on failure instead of returning null.
     */
    public HttpConnectionResponse postFile(URL url, File file, String mimeType) throws Exception {
		Log.d (TAG, "==>postFile");
		HttpConnectionResponse res = new HttpConnectionResponse();
		String boundary = "--7d021a37605f0";
		// Delimiter and closing lines prefix the boundary from Content-Type with two more dashes,
		// and the closing line also ends with two dashes, as multipart framing requires.
		String delimiter = "--" + boundary + "\r\n";
		String close = "--" + boundary + "--\r\n";
		
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setUseCaches(false);
		// Chunked streaming sends the body in 1024-byte chunks without a known total length, so
		// the connection does not have to buffer the whole file first.
		conn.setChunkedStreamingMode(1024);
		conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);
        conn.setRequestProperty("Cookie", mCookie);
		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		Log.d (TAG, "filename: "+file.getName());
		String head = delimiter
				+ "Content-Disposition: form-data; name=\"file\"; "
				+ "filename=\"" + file.getName() + "\"\r\n"
				+ "Content-Type: " + mimeType + "\r\n\r\n";
		String tailer = "\r\n";
		// getBytes uses the platform default charset, which also encodes the file name in the part
		// header.
		out.write(head.getBytes());
		FileInputStream in = new FileInputStream(file);
		int ch = 1024;
		int size = 0;
		// available() serves as the remaining size of the local file, and each pass sends at most
		// 1024 bytes; a 2500-byte file goes out as 1024, 1024 and 452.
		while ((size = in.available()) > 0) {
			byte[] b = null;
			if (size >= ch) {
				b = new byte[ch];
			} else {
				b = new byte[size];
			}
			in.read(b);
			out.write(b);
			out.flush();
		}
		
		
		// The CRLF ends the file data before the closing boundary line.
		out.writeBytes(tailer);
		out.writeBytes(close);
		out.flush();
		out.close();
		in.close();
		
		InputStream is = conn.getInputStream();
		// The whole reply is gathered in memory before it is decoded.
		ByteArrayOutputStream builder = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int count;
		while((count = is.read(buffer)) >= 0) {
		    // The whole body is decoded once and trimmed at its two ends only.
		    builder.write(buffer, 0, count);
		}
		Log.d (TAG, "StatusCode:"+conn.getResponseCode());
        res.setStatusCode (conn.getResponseCode ());
		res.setHtml(builder.toString().trim());
		// The stored stream has already been read to its end and is closed next, so callers get
		// the reply through getHtml.
		res.setInputStream(is);
		is.close();
        Log.d (TAG, "<==postFile:"+builder.toString());
		return res;
	}

    /**
     * Same single-part upload as postFile, but with a fixed "******" boundary, an optional connect
     * timeout and the caller's charset for decoding the reply; any failure returns null instead of
     * throwing.
     */
    private HttpConnectionResponse upLoadFile (String url, String params, String charset, boolean isAutoRedirect, int timeout, File file) {
        Log.d (TAG, "==>upLoadFile:"+file.getAbsolutePath());
        HttpConnectionResponse res = new HttpConnectionResponse ();
        HttpURLConnection connection = null;
        try {
            URL realUrl = new URL (url);
            HttpURLConnection.setFollowRedirects (isAutoRedirect);
            // open connection between target
            connection = (HttpURLConnection) realUrl.openConnection ();
            if (timeout != 0) {
                connection.setConnectTimeout (timeout);
            }
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Charset", charset);
            connection.setRequestProperty ("Content-Type", "multipart/form-data;boundary=******");
            connection.setRequestProperty("Cookie", mCookie);
            connection.setRequestMethod ("POST");
            connection.setDoOutput (true);
            connection.setDoInput (true);
            DataOutputStream ds = new DataOutputStream (connection.getOutputStream ());
            // write file
            String prefix_str = "--" + "******" + "\r\n" + "Content-Disposition: form-data; "+ "name=\"file\"; " + "filename=\"" + file.getName() + "\"" +"\r\n";
            ds.writeBytes(prefix_str);
            FileInputStream fStream = new FileInputStream (file);
            byte[] buffer = new byte[1024];
            int length = -1;
            // Copies the file in reads of up to 1024 bytes, writing only the count returned by
            // each read.
            while ((length = fStream.read (buffer)) != -1) {
                ds.write (buffer, 0, length);
            }
            ds.writeBytes ("\r\n");
            ds.writeBytes ("--" + "******" + "--" + "\r\n");

            // set http response result
            fStream.close ();
            ds.flush ();
            // getResponseCode finishes the request body and waits for the reply; error statuses
            // then make getInputStream throw, which yields null.
            Log.d (TAG, "StatusCode:"+connection.getResponseCode());
            res.setStatusCode (connection.getResponseCode ());
            InputStream is = connection.getInputStream ();
            res.setHtml (HttpParseFunc.inputStream2String (is, charset));
            res.setInputStream(is);
            is.close();
        } catch (Exception err) {
            Log.e (TAG, "upLoadFile", err);
            res = null;
        } finally {
            if (connection != null) {
                try {
                    connection.disconnect();
                } catch (Exception err) {
                    // ignore disconnect failures
                }
            }
        }
        Log.d (TAG, "<==upLoadFile");
        return res;
    }

    /**
     * Fetches url with the shared cookie, and wraps any failure in a plain Exception instead of
     * returning null.
     */
    public HttpConnectionResponse loadFile (String url, int mode) throws Exception {
        HttpConnectionResponse res = new HttpConnectionResponse ();

        Log.d (TAG, "==>loadFileInputstream:"+url);
        try {
            URL myUrl = new URL (url);
            HttpURLConnection conn =  (HttpURLConnection) myUrl.openConnection();
            conn.setRequestProperty("Cookie", mCookie);
            conn.connect();
            Log.d (TAG, "Response status : " + conn.getResponseMessage());
            Log.d (TAG, "************************************");
            // In both named modes getInputStream throws for error statuses, so a failing status is
            // recorded only when another mode value is passed.
            switch (mode) {
            case MODE_GET_INPUT_STREAM :
                // The stream is handed over unread, and the connection is not disconnected here,
                // so reading and closing it fall to the caller.
                res.setInputStream (conn.getInputStream ());
                break;
            case MODE_GET_STRING :
                res.setHtml (HttpParseFunc.inputStream2String (conn.getInputStream (), "UTF-8"));
                break;
            }
            res.setStatusCode (conn.getResponseCode ());
        } catch (Exception err) {
            throw new Exception (err);
        }
        Log.d (TAG, "<==loadFileInputstream");
        return res;
    }

    public void enableHttpConnectionUtil (boolean enable) {
        mIsEnabled = enable;
    }
    
    
    /**
     * Fetches the resource at path with GET.
     * @param path resource url
     * @return the response body, or null if it could not be read
     */
    public byte[] getImage(String path) throws Exception {
    	Log.d (TAG, "==>getImage");
		try {
    	
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setRequestMethod("GET");
        conn.setRequestProperty("Cookie", mCookie);
		// A 6-second read timeout is set, but no connect timeout.
		conn.setReadTimeout(6*1000);
		conn.connect();
		
			
		Log.d (TAG, "response code: "+conn.getResponseCode());
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			InputStream inStream = conn.getInputStream(); 		
			byte[] bt = readStream(inStream);
			inStream.close();
			
			return bt;
		}
		} catch (Exception err) {
            Log.e (TAG, "getImage", err);
        }
        Log.d (TAG, "<==getImage");
		return null;
    }
    
    
   
    /**
     * Copies the stream to its end in reads of up to 1024 bytes and closes it before returning, so
     * a caller such as getImage does not need to close it again.
     */
    public byte[] readStream(InputStream inStream) throws Exception{
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = -1;
		while( (len=inStream.read(buffer)) != -1 ){
			outStream.write(buffer, 0, len);
		}
		outStream.close();
		inStream.close();
		return outStream.toByteArray();  
	}
}
