/*
 * Sends HTTPS GET, POST and DELETE requests and multipart file uploads, packing each reply's
 * status code, content type, body text and stream into an HttpConnectionResponse. doSend and
 * doSendWithString pick sendGet, sendPost or sendDelete by the Method value. Each of those opens a
 * connection through getHttpsURLConnection, adds the shared cookie and, while the static flag is
 * set, the fixed headers from addRequestPropertyMap, then connects and reads the reply. The cookie
 * and session value are static, so every instance sends the same ones. Errors while connecting are
 * logged and make the send methods return null rather than throw.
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

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class HttpsConnection {
	 private static final String TAG = "HttpsConnection";
	 /**
	  * While true, every GET, DELETE and POST request also carries the headers from
	  * addRequestPropertyMap.
	  */
	 private static boolean IS_ENABLE_PARSE_CONNECTION = true; 
	 /**
	  * Static, so a cookie set through any instance is sent on every later request from all
	  * instances.
	  */
	 private static String mCookie = null;
	 private static String mSessionValue = null;
	 public boolean mIsEnabled = true;
	 public enum Method {
	       get,
	       post,
	       delete,
	  }
	  public static final int MODE_GET_INPUT_STREAM = 0;
	  public static final int MODE_GET_STRING = 1;
	 
	  private static HttpsConnection mInstance=null;
	  private static final Object mInstanceLock = new Object();
	  /**
	   * Creates the shared instance on the first call; the lock keeps two threads from each
	   * creating one.
	   */
	  public static HttpsConnection getInstance() { 
		    synchronized(mInstanceLock) {	     
			    if(mInstance==null){ 
			    	mInstance=new HttpsConnection();
			    }
			  return mInstance; 
		    } 
	  } 

	/**
	 * Same dispatch as doSend, but the parameters arrive already encoded as one string, e.g.
	 * "a=1&b=2", which becomes the query for GET and DELETE or the body for POST. A null method
	 * matches no branch and returns an empty response.
	 */
	public HttpConnectionResponse doSendWithString(String urlpath,Method method, String params,
				String charset,boolean isAutoRedirect, int timeout,Proxy proxy) throws UnsupportedEncodingException {
			HttpConnectionResponse result =new HttpConnectionResponse();
			if (method == Method.post) {
				result = sendPost(urlpath, params,charset,isAutoRedirect,timeout,proxy);
		  } else if (method == Method.get) {
			  result = sendGet(urlpath, params,charset,isAutoRedirect,timeout,proxy);
		  } else if (method == Method.delete) {
			  result = sendDelete(urlpath, params,charset, isAutoRedirect,timeout,proxy);
		  }
			return result;
	}
		
	/**
	 * Encodes the map with the given charset into one string, or leaves it null when the map is
	 * null so no query or body is added, then dispatches on method like doSendWithString.
	 */
	public HttpConnectionResponse doSend(String urlpath,Method method, HashMap<String, String> params,
			String charset,boolean isAutoRedirect, int timeout,Proxy proxy) throws Exception {
		Log.d(TAG, "==>doSend");
	    String param = null;
	    HttpConnectionResponse result =new HttpConnectionResponse();
		if (params != null)
			param = HttpParseFunc.hashMapToString(params,charset); 
		Log.d(TAG, "doSend:"+params);
		if (method == Method.post) {
			result = sendPost(urlpath, param,charset,isAutoRedirect,timeout,proxy);
	  } else if (method == Method.get) {
		  result = sendGet(urlpath, param,charset,isAutoRedirect,timeout,proxy);
	  } else if (method == Method.delete) {
		  result = sendDelete(urlpath, param,charset, isAutoRedirect,timeout,proxy);
	  }
		Log.d(TAG, "<==doSend:"+result);
		return result;
 }


	/**
	 * For an http URL the opened connection is not an HTTPS one, so the cast throws. That and a
	 * malformed URL are logged and give null, and the caller's next call on the connection then
	 * throws and is caught there.
	 */
	private HttpsURLConnection getHttpsURLConnection(String url,Proxy proxy)
	{
		HttpsURLConnection conn = null;
		try{
		    URL realUrl = new URL(url);
		     	
		    if(proxy != null){
		     	conn = (HttpsURLConnection) realUrl 
					      .openConnection(proxy);
		    }
		    else{
		     	conn = (HttpsURLConnection) realUrl.openConnection();	
		    }				     
		}
		catch(Exception err)
		{
			Log.e(TAG, "getHttpsURLConnection", err);
		}
		return conn;
	}
	public String getCookie() {
		return mCookie;
	}

	public boolean setCookie(String cookie){
		Log.e(TAG, "==>setCookie: "+cookie);
		mCookie = cookie;
		return true;
	}
	
	public String checkSessionValue() {
		return mSessionValue;
	}
	
	/**
	 * Fetches a session only once: reading the Set-Cookie header sends a request to url, and the
	 * text before the first ';' is kept, e.g. "SID=abc; Path=/" gives "SID=abc". Without that
	 * header the split throws, the error is logged and the value stays null, so the next call
	 * tries again.
	 */
	public String getSessionValue(String url) {
		Log.d(TAG, "==>getSessionValue");
		String session_value = null;
		if (mSessionValue == null) {
			URL u;
			try {
				u = new URL(url);
				HttpURLConnection huc = (HttpURLConnection) u.openConnection();
				session_value = huc.getHeaderField("Set-Cookie");
				huc.disconnect();
				String[] sessionId = session_value.split(";");
					Log.d(TAG, "get new mSessionValue!!!");
					mSessionValue = sessionId[0];
		    } catch (Exception err) {
			  Log.e(TAG, "getSessionValue ", err);
		   }
		}
		Log.d(TAG, "<==getSessionValue:"+session_value);
		return mSessionValue;
	}


	public HttpConnectionResponse sendGet(String url,String params, String charset,boolean isAutoRedirect, int timeout,Proxy proxy) {
		Log.d(TAG, "==>sendGet");
		HttpConnectionResponse result = new HttpConnectionResponse();
		HttpsURLConnection conn = null;
		BufferedReader in = null;
		try {
		     String urlName = url;
			 // Params are appended as a query string, so they must already be URL-encoded; e.g. a
			 // url ending in /items with "a=1" gives .../items?a=1.
			 if (params != null)
				   urlName += "?" + params;
			 URL realUrl = new URL(urlName);
			 Log.d(TAG, "sendGet:URLNAME="+urlName);
			 
			 // setFollowRedirects is a static setting, so this changes the default for every
			 // connection created afterwards in the process, not only this one.
			 HttpURLConnection.setFollowRedirects(isAutoRedirect);
			 conn = getHttpsURLConnection(urlName,proxy);			  
			 // A timeout of 0 leaves the connection's default connect timeout in place.
			 if(timeout != 0)
				 conn.setConnectTimeout(timeout);
			 // 设置通用的请求属性
			 conn.setRequestProperty("accept", "*/*");
			 conn.setRequestProperty("connection", "Keep-Alive");
			 conn.setRequestProperty("Cookie", mCookie);
			 // Runs after the generic headers, so its Content-Type and key headers are added to
			 // them.
			 if(IS_ENABLE_PARSE_CONNECTION)
				   addRequestPropertyMap(conn);
			 
			 // 建立实际的连接
			 conn.connect();

		} catch (Exception err) {
			      Log.e(TAG, "sendGet", err);
		     result = null;
		}
		finally {
			try {
				if (conn != null) {
					try {
						// If connecting failed, result is already null here. The resulting
						// NullPointerException is swallowed by the empty catch, so the caller gets
						// null. The status code is set first, so an error status that has no body
						// to read still reaches the caller.
						result.setStatusCode(conn.getResponseCode());
						result.setMimeType(conn.getContentType());	
						result.setHtml(HttpParseFunc.inputStream2String(conn.getInputStream(), charset));
						result.setInputStream(conn.getInputStream());
					} catch (Exception e) {
						
					}
				}

				if (in != null) {
					in.close();
				}

				if (conn != null) {
					// Disconnecting releases the connection once the body has been read into the
					// result's text.
					conn.disconnect();
				}
			} catch (IOException ex) {
				Log.e(TAG, "finally", ex);
			}
		}
		Log.d(TAG, "<==sendGet:"+result);
		return result;
	}
	
	public HttpConnectionResponse sendDelete(String url,String params,String charset,boolean isAutoRedirect, int timeout,Proxy proxy) {
		Log.d(TAG, "==>sendDeleteWithHttpsChannel");
		HttpConnectionResponse result = new HttpConnectionResponse();
		HttpURLConnection conn = null;
		BufferedReader in = null;
		try {
		     String urlName = url;
			 if (params != null)
				   urlName += "?" + params;
			 Log.d(TAG, "sendDelete:URLNAME="+urlName);
			 
			 HttpURLConnection.setFollowRedirects(isAutoRedirect);
			 HttpURLConnection.setFollowRedirects(isAutoRedirect);			 
			 
			 conn = getHttpsURLConnection(urlName,proxy);			  
			 if(timeout != 0)
				 conn.setConnectTimeout(timeout);
			 
			 // 設定通用的請求屬性
			 conn.setRequestProperty("accept", "*/*");
			 conn.setRequestProperty("connection", "Keep-Alive");
			 conn.setRequestProperty("Cookie", mCookie);
			 
			 // 設定 HTTP 要求為 DELETE
			 conn.setRequestMethod("DELETE");
			  
			 if(IS_ENABLE_PARSE_CONNECTION)
				   addRequestPropertyMap(conn);
			 
			 // 建立實際的連線
			 conn.connect();

		} catch (Exception err) {
			      Log.e(TAG, "sendGet", err);
		     result = null;
		}
		finally {
			try {
				if (conn != null) {
					try {	
						conn.getResponseCode();
						result.setStatusCode(conn.getResponseCode());
						// Only a 200 reply has its type and body read; any other status comes back
						// with just the status code.
						if(result.getStatusCode() == HttpURLConnection.HTTP_OK){
							result.setMimeType(conn.getContentType());	
							result.setHtml(HttpParseFunc.inputStream2String(conn.getInputStream(), charset));
							result.setInputStream(conn.getInputStream());
						}
					} catch (Exception e) {
						Log.e(TAG, "ERROR", e);
					}
				}

				if (in != null) {
					in.close();
				}

				if (conn != null) {
					conn.disconnect();
				}
			} catch (IOException ex) {
				Log.e(TAG, "finally", ex);
			}
		}
		Log.d(TAG, "<==sendGet:"+result);
		return result;
	}

	public HttpConnectionResponse sendPost(String url, String params,String charset,boolean isAutoRedirect, int timeout,final Proxy proxy) {

		Log.d(TAG, "==>sendPostWithHttpsChannel:"+params);
		HttpConnectionResponse result = new HttpConnectionResponse();
		PrintWriter out = null;
		BufferedReader in = null;
		HttpsURLConnection conn = null;
		try {			
			HttpURLConnection.setFollowRedirects(isAutoRedirect);
			conn = getHttpsURLConnection(url,proxy);	
			
			//set timeout
			if(timeout != 0)
				   conn.setConnectTimeout(timeout);

			try {
				// Parsing serves only as a test: if params is valid JSON text, JSON content and
				// accept headers are sent, and if parsing throws, generic headers are used
				// instead.
				JSONObject jsonObject = new JSONObject(params);
				Log.d(TAG, "It's a json object");
				 conn.setRequestProperty("Content-Type", "application/json");
				 conn.setRequestProperty("Accept", "application/json");
				 conn.setRequestProperty("Cookie", mCookie); 
			} catch (Exception e) {
				Log.d(TAG, "It's *NOT* a json object");
				conn.setRequestProperty("accept", "*/*");
				conn.setRequestProperty("connection", "Keep-Alive");
				conn.setRequestProperty("Cookie", mCookie);
			}

			//設定請求屬性
			conn.setRequestMethod("POST");
			// Runs after the headers above, so with the flag set the Content-Type becomes
			// application/json even for form-style params, since setRequestProperty replaces an
			// existing value.
			if(IS_ENABLE_PARSE_CONNECTION)
				  addRequestPropertyMap(conn);
			
			//發送POST請求必須設置如下兩行
			conn.setDoOutput(true);
			conn.setDoInput(true);
			// Opening the output stream sends the request headers, so the method and properties
			// must be set before this point.
			out = new PrintWriter(conn.getOutputStream());

			//send request
			if (params != null)
				   out.print(params);
						  
			out.flush();
			// Asking for the content type ends the body and reads the reply headers.
			result.setMimeType(conn.getContentType());
			
			// For a status of 400 or above getInputStream throws, so the catch below turns the
			// result into null and the caller never sees the status code.
			InputStream input = conn.getInputStream();
			if (input != null) {
				   Log.d(TAG, "got InputStream");
				   result.setHtml(HttpParseFunc.inputStream2String(input, charset));
				   result.setInputStream(input);
			   }

		} catch (Exception err) {
			Log.e(TAG, "sendPost:", err);
		     result = null;
		} finally {
			if (conn != null) {
				try {
					Log.d(TAG, "setStatusCode:"+conn.getResponseCode());
					// Runs even after a failure; if result is already null the call throws and the
					// empty catch drops it.
					result.setStatusCode(conn.getResponseCode());
				} catch(Exception e)
				{
					
				}
			}

			try {
				if (out != null)
					 out.close();

				if (in != null)
					 in.close();
			} catch (IOException ex) {
				  ex.printStackTrace();
			}

			if (conn != null) {
				  conn.disconnect();
			}
		}
		Log.d(TAG, "<==sendPost:"+result);
		return result;
	}
	
	/**
	 * Uploads one file as a multipart/form-data body under the field name "file", then reads the
	 * whole reply into text. Redirects are turned off process-wide, no proxy is used, and any
	 * failure is logged and returns null.
	 */
	public HttpConnectionResponse postFile(String url,File file,String mimeType,int timeout) throws Exception{
		Log.d(TAG, "==>postFile");
		String resString = "";
		HttpConnectionResponse result = new HttpConnectionResponse();
		String boundary = "--7d021a37605f0";
	    String Rn = "\r\n";
		String Rn2 = "--";
		 try
		  {
		     FileInputStream uploadFileReader = null;
			 
			 HttpsURLConnection.setFollowRedirects(false);
			 HttpsURLConnection conn = getHttpsURLConnection(url,null);
			 
			 //set timeout
			 if(timeout != 0)
				   conn.setConnectTimeout(timeout);
			 
			 // 設定請求資訊
			 conn.setDoOutput(true);
			 conn.setDoInput(true);
			 conn.setUseCaches(false);
			 // Chunked streaming sends the body in 1024-byte chunks, so the file length need not
			 // be known up front or buffered in memory.
			 conn.setChunkedStreamingMode(1024);
		     conn.setRequestProperty("Content-Type", "multipart/form-data"
					 + ";" + "boundary=" + boundary);
		     conn.setRequestProperty("Cookie", mCookie);
		     
			 // 產生和資料流相關的物件
			 DataOutputStream os = new DataOutputStream(conn.getOutputStream());
			 Log.d(TAG, "filename: "+file.getName());
			 // 設定檔名
			 StringBuilder sb = new StringBuilder();
			 // Part header: the delimiter line is "--" followed by the boundary, then the
			 // disposition with the file name, then the part's content type, then a blank line
			 // before the file bytes.
			 sb.append(Rn2 + boundary + Rn);
			 sb.append("Content-Disposition: form-data; name=\"" + "file" + "\"; filename=\"");
		        sb.append(file.getName());
		        sb.append("\"" + Rn);
		        sb.append("Content-Type: ");
		        sb.append(mimeType);
		        sb.append(Rn);
		        sb.append(Rn);

		        // getBytes uses the platform default charset, so non-ASCII file names are encoded
		        // with it.
		        os.write(sb.toString().getBytes());
			 
           // 為已經存在的 file 的產生資料流
            uploadFileReader = new FileInputStream(file);

            // 設定每次寫入的資料片段的長度為 1024
            int bytesAvailable;
            int maxBufferSize = 1024;
       
            // 取得該檔案可用的 byte 數
            bytesAvailable = uploadFileReader.available();

            // Copies in pieces of at most 1024 bytes, as reported by available(); e.g. for 2500
            // bytes the pieces are 1024, 1024 and 452, and the loop ends when available() reports
            // 0.
            while (bytesAvailable > 0){

                      // 由於是透過實體連結來得到資料，所以當你把 bytebuffer // 裡的東西寫入資料流中時你
                      // 就已經將資料透過與網路的連結而傳輸給網站主機.
                      // ( 若有任何的錯誤可能是由於在你寫入 os 時會發生
                      // 主機關閉連結，則此時無論你再怎麼寫入 os 都會發生例外。
                      byte[] by = null;
                
                      if(bytesAvailable >= maxBufferSize) {
                                    by = new byte[maxBufferSize];
                      } else {
                                    by = new byte[bytesAvailable];
                      }

                      uploadFileReader.read(by);
                      os.write(by);

                      os.flush();	

                      bytesAvailable = uploadFileReader.available();
          }
         
         os.writeBytes(Rn);
         // Closing delimiter: "--" + boundary + "--", which ends the multipart body.
         os.writeBytes(Rn2 + boundary + Rn2 + Rn);
         os.flush();
         os.close();
         uploadFileReader.close();
            
          // 取得回應的內容
         InputStream is = conn.getInputStream();
  
		 ByteArrayOutputStream sbf = new ByteArrayOutputStream();
		 int ch;
		 byte[] b = new byte[4096];
		 // Reads until read returns -1, copying only the ch bytes actually read from each
		 // 4096-byte block.
		 while((ch = is.read(b)) >= 0)
          {
			  sbf.write(b, 0, ch);
          }

		 StringBuilder s = new StringBuilder();
		 s.append("StatusCode:"+conn.getResponseCode()+"/ ");
	
		 s.append(sbf.toString());

		 Log.d(TAG, s.toString());
		 resString = sbf.toString().trim();
		 result.setStatusCode(conn.getResponseCode());
		 result.setHtml(resString);
		 // The stream is stored and then closed at once, so the reply is reached through the text
		 // set above.
		 result.setInputStream(is);
		 is.close();		
	} catch (Exception e) {
		Log.e(TAG, "postFile", e);
		result = null;
	}
	 Log.d(TAG, "<==postFile");
	 return result;
}
	
	/**
	 * Only sets the public flag mIsEnabled.
	 */
	public void enableHttpsConnectionUtil(boolean enable){
		 mIsEnabled = enable;
	 }
	
	/**
	 * Sets the application-id and REST-key headers and a JSON Content-Type on conn;
	 * setRequestProperty replaces any earlier value for these names.
	 */
	public void addRequestPropertyMap(HttpURLConnection conn){
		conn.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
		conn.setRequestProperty("X-Parse-REST-API-Key", "YOUR_PARSE_REST_API_KEY");
		conn.setRequestProperty("Content-Type", "application/json");
	}
	
}
