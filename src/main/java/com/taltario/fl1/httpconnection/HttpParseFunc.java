/*
 * Static helpers for moving between parameter strings and Java values: encoding a map as a query
 * string, reading a stream into text, and splitting a query string back into key/value pairs while
 * keeping "&amp;" inside values.
 */
package com.taltario.fl1.httpconnection;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class HttpParseFunc {
    private static final String TAG = "HttpParseFunc";

    /**
     * Each key and value is URL-encoded with charset, and pairs are joined with '&' with no
     * leading separator; an empty map gives an empty string, and a null key or value throws when
     * toString is called.
     */
    public static String hashMapToString (HashMap<String, String> binding, String charset) throws UnsupportedEncodingException {
        StringBuffer parameterBuffer = new StringBuffer ();
        Iterator<Map.Entry<String, String>> it = binding.entrySet ().iterator ();
        Map.Entry<String, String> element = null;
        boolean isfirst = true;
        while (it.hasNext ()) {
            element = it.next ();
            if (isfirst == true) {
                isfirst = false;
            } else {
                parameterBuffer.append ("&");
            }
            parameterBuffer.append (URLEncoder.encode (element.getKey ().toString (), charset));
            parameterBuffer.append ("=");
            parameterBuffer.append (URLEncoder.encode (element.getValue ().toString (), charset));
        }
        return parameterBuffer.toString ();
    }

    /**
     * Lines from readLine are joined with '\n' and no trailing newline is kept, so "a\r\nb\n"
     * becomes "a\nb"; a read error is logged and gives null, and neither the reader nor the stream
     * is closed here.
     */
    public static String inputStream2String (InputStream is, String charset) throws UnsupportedEncodingException {
        BufferedReader in = new BufferedReader (new InputStreamReader (is, charset));
        StringBuffer buffer = new StringBuffer ();
        String line = "";
        boolean isfirst = true;
        String result = null;
        try {
            while ((line = in.readLine ()) != null) {
                if (isfirst == false) {
                    buffer.append ("\n");
                } else {
                    isfirst = false;
                }
                buffer.append (line);
            }
            result = buffer.toString ();
        } catch (IOException ex) {
            Log.e (TAG, "inputStream2String");
        }
        return result;
    }

    /**
     * Returns null rather than an empty list when no piece splits into exactly two parts.
     */
    public static ArrayList<String[]> paramToArray (String param) throws UnsupportedEncodingException {
        ArrayList<String[]> arr = null;

        // Splitting on '&' also cuts every "&amp;" apart, and the block below joins those pieces
        // back.
        String[] p = param.split ("&");
        // Example: "x=a&amp;b&y=2" splits into "x=a", "amp;b" and "y=2", which are rejoined as
        // "x=a&amp;b" and "y=2".
        if (param.toLowerCase ().contains ("&amp;")) {
            ArrayList<String> tmpf = new ArrayList<String> ();
            int j = 0;
            for (int i=0; i<p.length; i++) {
                if (p[i].toLowerCase ().startsWith ("amp;")) {
                    // A piece starting with "amp;" is appended, with "&amp;" restored, to the
                    // entry before it, and is not kept on its own.
                    tmpf.set (j-1, tmpf.get (j-1)+"&amp;"+p[i].substring (4));
                    continue;
                }
                tmpf.add (p[i]);
                j++;
            }
            p = tmpf.toArray (new String[tmpf.size ()]);
        }
        for (int i=0; i<p.length; i++) {
            // A piece with no '=' or with more than one is dropped, and so is "a=", because split
            // discards trailing empty strings; "a=1&b&c=x=y" keeps only [a, 1].
            String[] item = p[i].split ("=");
            if (item.length == 2) {
                if (arr == null) {
                    arr = new ArrayList<String[]> ();
                }
                arr.add (item);
            }
        }
        return arr;
    }
}
