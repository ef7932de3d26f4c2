/*
 * Keeps a local folder of web-app files in step with a remote folder listed by a "files.json"
 * manifest, whose "data" array maps each relative path to a timestamp and an optional direct URL.
 * checkUpdate compares the local and remote manifests and reports whether anything differs, and
 * updateFiles applies the difference: it downloads changed or missing entries into a temp folder,
 * deletes stale files, copies the temp folder over the local folder and saves the remote manifest.
 * All HTTP goes through getConnection, which sends the shared cookie set by setCookie.
 * updateWebAppByZip instead replaces the whole folder from one zip archive, and disableUpdate can
 * stop a running updateFiles from another thread.
 */
package com.taltario.fl1.webappautoupdate.utility;

import android.os.ConditionVariable;
import android.util.Log;

import com.taltario.fl1.cr1.backend.interchange.util.JSONUtil;
import com.taltario.fl1.webappautoupdate.interfaces.IDownloadProgressCB;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FiabciUtility {

    /**
     * One manifest entry: the path relative to the synced folder ("p"), its timestamp string ("t")
     * and an optional absolute download URL ("u") that, when present, overrides the remote folder
     * plus path.
     */
    public static class JsonData {
        private String mPath = null;
        private String mTimeStamp = null;
        private String mUrl = null;

        public JsonData(String _path, String _timestamp, String _url){
            mPath = _path;
            mTimeStamp = _timestamp;
            mUrl = _url;
        }

        public String getPath(){
            return mPath;
        }

        public String getTimeStamp(){
            return mTimeStamp;
        }

        public String getUrl(){
            return mUrl;
        }
    }

    /**
     * One queued download for updateFiles: the remote base path, the local folder to write into
     * (always the temp folder there) and the manifest entry naming the file.
     */
    public static class DownloadTaskData {
        public String mRemotePath = null;
        public String mLocalPath = null;
        public JsonData mJsonData = null;

        public DownloadTaskData(String _remote, String _local, JsonData _jsondata){
            mRemotePath = _remote;
            mLocalPath = _local;
            mJsonData = _jsondata;
        }
    }

    private static final String TAG = "FiabciUtility";
    /**
     * Volatile so that disableUpdate on another thread is seen by the loops in updateFiles, which
     * check it before every step; updateFiles sets it true on entry and false when done.
     */
    private static volatile boolean mEnableUpdating = true;
    /**
     * Set to the local folder by each call to checkUpdate or updateFiles, so it holds the folder
     * of the most recent call.
     */
    public static String mInternalStorageDir = null;
    /**
     * Sent as the Cookie request header by getConnection and by the zip download.
     */
    private static String mCookie = null;

    public static void setCookie(String cookie){
        Log.e(TAG, "==>setCookie");
        mCookie = cookie;
    }

    /**
     * Builds a map keyed by each entry's "p" value; a null or empty string gives an empty map. A
     * later entry with the same "p" replaces an earlier one, and an entry without "p" throws
     * JSONException, because the key is read with getString even though the fields above are read
     * only when present.
     */
    private static HashMap<String,JsonData> parseJsonToMap(String jsonString) throws JSONException {
        HashMap<String,JsonData> parse_map = new HashMap<>();

        Log.d(TAG,"jsonStr:"+jsonString);
        if (jsonString != null && jsonString.length() > 0) {
            JSONObject json_objects = new JSONObject(jsonString);
            JSONArray json_array = json_objects.getJSONArray("data");
            if(json_array!=null){
                int len = json_array.length();
                for (int i=0;i<len;i++){
                    String temp_data =json_array.get(i).toString();
                    JSONObject data_json = new JSONObject(temp_data);
                    String path = null;
                    String timestamp = null;
                    String url = null;
                    if (data_json.has("p")) {
                        path = data_json.getString("p");
                    }
                    if (data_json.has("t")) {
                        timestamp = data_json.getString("t");
                    }
                    if (data_json.has("u")) {
                        url = data_json.getString("u");
                    }
                    JsonData json_data = new JsonData(path, timestamp, url);
                    parse_map.put(data_json.getString("p"), json_data);
                }
            }
            return parse_map;
        }

        return parse_map;
    }

    public static void disableUpdate(){
        mEnableUpdating = false;
    }

    /**
     * Fetches the app info JSON and reads its "updated_time" value as a long; a failed fetch, a
     * lookup failure or a value that is not a number all leave the result at -1.
     */
    public static long getUpdatedTime(String appInfoRestUrl){
    //for only check update time
        Log.d("checkupdate","==>getUpdatedTime");
        String UPDATED_TIME_TAG = "updated_time";
        String app_info = null;
        long update_time = -1;

        app_info = getJsonStringFromUrl(appInfoRestUrl);

        try{
            update_time = Long.valueOf(JSONUtil.getStringfromJSONObject(app_info,UPDATED_TIME_TAG));
        }catch (Exception e){
            Log.e(TAG,"can't get update time",e);
        }
        Log.d("checkupdate","<==getUpdatedTime:"+update_time);

        return update_time;
    }

    /**
     * Returns true as soon as any difference is found: no local files.json, a local entry missing
     * remotely, a timestamp mismatch, a listed file missing on disk, or remote entries left over
     * that are not local. Failures while reading, parsing or comparing are caught and give false,
     * as does a manifest that could not be fetched or read.
     */
    public static boolean checkUpdate(String remoteFolderPath, String localFolderPath, String downloadPath) {
        final String files_json = "files.json";
        String local_json_string = null;
        String remote_json_string = null;
        HashMap<String,JsonData> local_map;
        HashMap<String,JsonData> remote_map;
        File json_file;
        File temp_folder;


        Log.d(TAG,"===>checkUpdate");
        mInternalStorageDir = localFolderPath;
        json_file = new File(localFolderPath +File.separatorChar + files_json);

        try {
            if(!json_file.exists()) {
                Log.e(TAG, "*** files.json not exits ***");
                // With no local manifest there is nothing to compare, so an update is reported as
                // needed.
                return true;
            }

            temp_folder = new File(localFolderPath +File.separatorChar+"temp_folder");
            if(!temp_folder.exists()){
                temp_folder.mkdirs();
            }
            local_json_string = openJsonFile(localFolderPath +File.separatorChar+ files_json);
            remote_json_string = getJsonStringFromUrl(remoteFolderPath);

            if(remote_json_string == null || local_json_string == null){
                Log.d("checkupdate_","local_json_string or  local_json_string is null");
                return false;
            }else {
                local_map = parseJsonToMap(local_json_string);
                remote_map = parseJsonToMap(remote_json_string);

                for (String key : local_map.keySet()) {
                    if (!remote_map.containsKey(key)) {
                        Log.d(TAG, "deleteFile: " + key);
                        return true;
                    } else {
                        // Timestamps are compared as numbers here, so "05" and "5" count as equal;
                        // a null or non-numeric timestamp throws NumberFormatException and the
                        // method falls through to false.
                        long local_value = Long.valueOf(local_map.get(key).getTimeStamp());
                        long remote_value = Long.valueOf(remote_map.get(key).getTimeStamp());
                        if(remote_value != local_value){
                            return true;
                        }else{
                            File file =new File(localFolderPath+File.separatorChar, key);
                            if(!file.exists()){
                                return true;
                            }

                        }
                        // Each local key that matches is removed from the remote map, so what is
                        // left afterwards is the set of entries that exist only remotely. Example:
                        // local {a:5}, remote {a:5, b:1} leaves {b:1}, and the method returns
                        // true.
                        remote_map.remove(key);
                    }
                }

                if(remote_map.isEmpty()) {
                    return false;
                }

                Log.d(TAG, "<===checkUpdate");
                return true;
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return false;
    }

    /**
     * cb is dereferenced without a null check by prepareToDownloadComplete and
     * isConnectivityLosted, so callers must pass one. New files land in the temp folder first, and
     * the local folder and files.json change only after every download has succeeded. If the run
     * is stopped or aborted, the temp folder is discarded and the old manifest stays, so the next
     * run sees the same differences again.
     */
    public static void updateFiles(String remoteFolderPath, String localFolderPath, String downloadPath, IDownloadProgressCB cb){
        final String files_json = "files.json";
        String local_json_string = null;
        String remote_json_string = null;
        HashMap<String,JsonData> local_map;
        HashMap<String,JsonData> remote_map;
        File json_file;
        File temp_folder;
        ArrayList<String> delete_list;
        ArrayList<DownloadTaskData> download_task_data_list = new ArrayList<>();
        int total_size = 0;
        int retry_times = 0;
        int retry_index = 0;
        boolean download_complete = true;


        Log.d(TAG,"===>updateFiles");
        mInternalStorageDir = localFolderPath;
        json_file = new File(localFolderPath +File.separatorChar + files_json);
        mEnableUpdating = true;

        try {
            // With no local manifest, the remote one is downloaded as the local one (downloadFile
            // uses remoteFolderPath itself as the URL for files.json). Every entry then compares
            // equal, and only files missing on disk get queued.
            if(!json_file.exists()) {
                Log.e(TAG, "*** files.json not exits ***");
                downloadFile(remoteFolderPath,localFolderPath,new JsonData("files.json",null,null));
            }

            temp_folder = new File(localFolderPath +File.separatorChar+"temp_folder");
            if(!temp_folder.exists()){
                temp_folder.mkdirs();
            }
            local_json_string = openJsonFile(localFolderPath +File.separatorChar+ files_json);
            remote_json_string = getJsonStringFromUrl(remoteFolderPath);
            // Signals that the manifests have been fetched; this is called even when one of them
            // came back null and the method returns just below.
            cb.prepareToDownloadComplete();

            if(remote_json_string == null || local_json_string == null){
                return;
            }

            local_map = parseJsonToMap(local_json_string);
            remote_map = parseJsonToMap(remote_json_string);

            delete_list = new ArrayList<>();
            // Counted before matched keys are removed from remote_map, so it is the total number
            // of remote entries and is passed to the callback as the progress total.
            total_size = remote_map.size();

            for (String key : local_map.keySet()) {
                if(!mEnableUpdating) {
                    download_complete = false;
                    break;
                }
                if (!remote_map.containsKey(key)) {
                    Log.d(TAG, "deleteFile: " + key);
                    // File collapses the doubled separator, so this yields localFolderPath/key.
                    delete_list.add(localFolderPath + File.separatorChar + File.separatorChar + key);

                } else {
                    String local_value = local_map.get(key).getTimeStamp();
                    String remote_value = remote_map.get(key).getTimeStamp();
                    // Unlike checkUpdate, timestamps are compared as strings ignoring case, so
                    // "05" and "5" count as different here and the file is downloaded again. A
                    // null remote timestamp throws, which the outer catch logs, ending the update.
                    if(!remote_value.equalsIgnoreCase(local_value)){
                        download_task_data_list.add(new DownloadTaskData(downloadPath,
                                temp_folder.getAbsolutePath(),remote_map.get(key)));
                        // The old copy is queued for deletion and is removed before the temp
                        // folder is copied over it.
                        delete_list.add(localFolderPath + File.separatorChar + File.separatorChar + key);
                    }else{
                        File file =new File(localFolderPath +File.separatorChar, key);
                        if(!file.exists()){
                            download_task_data_list.add(new DownloadTaskData(downloadPath,
                                    temp_folder.getAbsolutePath(),remote_map.get(key)));
                        }
                    }
                    remote_map.remove(key);
                }
            }

            // Whatever remains in remote_map after the loop above exists only remotely, so every
            // such entry is queued for download.
            for (String key : remote_map.keySet()) {
                if(!mEnableUpdating) {
                    download_complete = false;
                    break;
                }
                Log.d(TAG,"downloadFile from remote:"+key);
                download_task_data_list.add(new DownloadTaskData(downloadPath,
                        temp_folder.getAbsolutePath(),remote_map.get(key)));
            }

            Log.d(TAG,"downloads: "+download_task_data_list.size());
            for(int index_of_download_task = 0; index_of_download_task < download_task_data_list.size(); index_of_download_task++){
                Log.d(TAG,"download index : "+index_of_download_task);
                if(!mEnableUpdating) {
                    download_complete = false;
                    break;
                }
                DownloadTaskData download_task_data = download_task_data_list.get(index_of_download_task);
                // A failed download decrements the index so the same task runs again after a
                // pause. The counter restarts at zero whenever a different index fails, and 50
                // counted failures of the same index abort the run. Example: if task 3 fails,
                // retry_index becomes 3 and the count 0; each further failure adds 1 until the
                // count reaches 50, so the task fails 51 times in all before the run aborts.
                try {
                    downloadFile(download_task_data.mRemotePath,download_task_data.mLocalPath,download_task_data.mJsonData);
                    if(cb!=null){
                        // The progress value reported is the task index, not a byte count; the
                        // third argument is always 0.
                        cb.getDownloadedStatus(total_size,index_of_download_task,0);
                    }
                }catch (Exception e){
                    Log.d(TAG,"Download failed:"+index_of_download_task+"/"+retry_times);
                    if(retry_index==index_of_download_task) {
                        retry_times++;
                        if(retry_times>=50){
                            download_complete = false;
                            break;
                        }
                        index_of_download_task--;
                    }else {
                        retry_index = index_of_download_task;
                        retry_times = 0;
                        index_of_download_task--;
                    }
                    // Waits longer between retries while the callback reports no connectivity:
                    // 1000 ms instead of 250 ms.
                    if(cb.isConnectivityLosted()) {
                        Thread.sleep(1000);
                    }else{
                        Thread.sleep(250);
                    }
                }
            }

            if(download_complete) {
                Log.d(TAG, "*** DOWNLOAD COMPLETE***");

                // Each path is checked against the local folder after it is made canonical, so a
                // manifest key such as "../x" cannot delete anything outside the folder.
                for(int i=0;i<delete_list.size();i++){
                    File file = new File(delete_list.get(i));
                    if(!isWithinFolder(localFolderPath, file)){
                        Log.e(TAG, "skip delete outside local folder:"+file.getPath());
                        continue;
                    }
                    if(file.exists()){
                        Log.d(TAG, "delete file:"+file.getAbsolutePath());
                        file.delete();
                    }
                }

                try {
                    File local_folder = new File(localFolderPath + File.separatorChar);
                    if (!local_folder.exists()) {
                        local_folder.mkdirs();
                    }
                    // Copying happens only after the stale files have been deleted, so the freshly
                    // downloaded versions are the ones left in place.
                    copyFolder(temp_folder, local_folder);

                    deleteFile(temp_folder);

                    BufferedWriter bw = null;
                    try {
                        // The remote manifest is saved last, so it is recorded as current only
                        // after the new files have been put in place.
                        bw = new BufferedWriter(new FileWriter(localFolderPath + File.separatorChar + files_json));
                        bw.write(remote_json_string);
                    } catch (IOException e) {
                        Log.e(TAG, "updateFiles - write files.json" , e);
                    } finally{
                        if (bw != null) {
                            try {
                                bw.close();
                            }
                            catch (IOException e) {
                                Log.e(TAG, "updateFiles - close writer" , e);
                            }
                        }
                    }
                } catch (Exception err) {
                    Log.e(TAG, "updateFiles" , err);
                }
            }else{
                // When stopped or aborted, partial downloads are thrown away and the old files and
                // manifest are kept.
                deleteFile(temp_folder);
            }

            mEnableUpdating = false;
            Log.d(TAG,"<===updateFiles");
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
    }

    private static void updateFile(String remoteFolderPath, String localFolderPath, FiabciUtility.JsonData jsonData) {
        FiabciUtility.deleteFile(localFolderPath,jsonData.mPath);
        try {
            downloadFile(remoteFolderPath,localFolderPath,jsonData);
        }catch (Exception e){
            Log.e(TAG,"updateFile",e);
        }
    }

    public static void deleteFile(String localFolderPath, String localPath) {
        // The two strings are joined without a separator, so localPath must begin with one. The
        // target is deleted only if it resolves inside localFolderPath.
        File file = new File(localFolderPath + localPath);
        if(!isWithinFolder(localFolderPath, file)){
            Log.e(TAG, "skip delete outside local folder:"+file.getPath());
            return;
        }
        if(file.exists()){
            file.delete();
        }
    }

    /**
     * Returns false for null arguments or for a path that would land outside localFolder. Network
     * and file errors are thrown, so the caller decides whether to retry. Example: path
     * "js/app.js" with no URL is fetched from remoteFolder + "/js/app.js" and written to
     * localFolder/js/app.js, with the directory created first.
     */
    public static boolean downloadFile(String remoteFolder, String localFolder, FiabciUtility.JsonData jsonData) throws Exception {
        String url_path = null;
        FileOutputStream file_output_stream = null;
        InputStream input_stream = null;
        int downloadedSize = 0;

        if(jsonData == null || localFolder == null || remoteFolder == null ){
            return false;
        }else {
            String relative_path = File.separatorChar+jsonData.getPath();

            if(jsonData.getUrl() == null) {
                // The manifest itself is fetched from the remote folder URL as given, not from a
                // path appended to it.
                if (relative_path.endsWith("files.json")){
                    url_path = remoteFolder;
                }else {
                    url_path = remoteFolder + relative_path;
                }
            }else{
                url_path = jsonData.getUrl();
            }

            // Directory part of the relative path, which is empty for a top-level file (for
            // "/files.json" it is ""), so the file goes straight into localFolder.
            String middle_term = relative_path.substring(0,relative_path.lastIndexOf(File.separatorChar));
            String path = localFolder + middle_term;

            // The check runs before any connection is opened or directory created, so an escaping
            // path causes no network or disk activity.
            if(!isWithinFolder(localFolder, new File(path, relative_path.substring(relative_path.lastIndexOf(File.separatorChar)+1)))){
                Log.e(TAG,"path outside local folder:"+relative_path);
                return false;
            }

            HttpURLConnection connection = getConnection(url_path);

            Log.d(TAG,"path:"+path);

            File file_dir = new File(path);
            if(!file_dir.exists()){
                file_dir.mkdirs();
            }

            Log.d(TAG,"file name:"+relative_path.substring(relative_path.lastIndexOf(File.separatorChar)+1));
            File file = new File(path,relative_path.substring(relative_path.lastIndexOf(File.separatorChar)+1));
            file_output_stream = new FileOutputStream(file);
            input_stream = connection.getInputStream();
            connection.getContentLength();

            byte[] buffer = new byte[1024];
            int buffer_length = 0;

            // Copies the response body in 1 KB chunks until read reports end of stream.
            while ((buffer_length = input_stream.read(buffer)) > 0) {
                file_output_stream.write(buffer, 0, buffer_length);
                downloadedSize += buffer_length;
            }

            input_stream.close();
            file_output_stream.close();
            connection.disconnect();

            return true;
        }
    }

    /**
     * Both paths are made canonical first, which resolves ".." and symbolic links. A trailing
     * separator is added before the prefix test so that a sibling such as "/data/www2/x" is not
     * taken to be inside "/data/www". Failing to resolve either path counts as outside.
     */
    private static boolean isWithinFolder(String baseFolder, File file) {
        try {
            String base = new File(baseFolder).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            Log.e(TAG, "isWithinFolder", e);
            return false;
        }
    }

    /**
     * The manifest path is formed by plain concatenation, so localFolderPath must end with a
     * separator. Every listed entry is downloaded; each failure is logged and the loop continues.
     */
    public static void downloadList(String remoteFolderPath, String localFolderPath) throws JSONException {
        String json_file_path;
        String file_list = null;
        HashMap<String,JsonData> local_map;

        json_file_path = localFolderPath + "files.json";
        file_list = openJsonFile(json_file_path);
        local_map = parseJsonToMap(file_list);

        for (String key : local_map.keySet()) {
            Log.d(TAG,"downloadFile: "+key);
            try {
                downloadFile(remoteFolderPath, localFolderPath, local_map.get(key));
            }catch (Exception e){
                Log.e(TAG,"downloadList",e);
            }
        }
    }

    private static HttpURLConnection getConnection(String src){
        Log.d(TAG,"==>getConnectionInputString " + src);
        HttpURLConnection connection = null;
        try{
            if(src.startsWith("https://")){
                URL url = new URL(src);
                connection = (HttpsURLConnection)url.openConnection();
            }//https
            else if(src.startsWith("http://")){
                URL url = new URL(src);
                connection = (HttpURLConnection) url.openConnection();
            }

            connection.setRequestMethod("GET");
            connection.setRequestProperty("Cookie", mCookie);
            connection.setRequestProperty("connection", "close");
            connection.setDoInput(true);
            connection.setConnectTimeout(5000);
            connection.connect();

            int status = connection.getResponseCode();
            if(status != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "connection"+connection.getResponseCode());
                while (status == HttpURLConnection.HTTP_MOVED_TEMP
                        || status == HttpURLConnection.HTTP_MOVED_PERM
                        || status == HttpURLConnection.HTTP_SEE_OTHER){
                    String newUrl = connection.getHeaderField("Location");
                    connection = getConnection(newUrl);
                    status = connection.getResponseCode();
                }
            }
        }catch (Exception e){
            Log.e(TAG,"getConnection",e);
        }

        return connection;
    }

    /**
     * A null or empty URL, or any failure while connecting or reading, gives null; otherwise the
     * whole body is read into memory and decoded with the platform default charset.
     */
    private static String getJsonStringFromUrl(String src) {
        String json_string = null;

        Log.d(TAG,"==>getJSON "+src);

        ConditionVariable proccess_lock = new ConditionVariable();
        if(src!=null&&src.length()>0) {
            try {
                HttpURLConnection connection = getConnection(src);

                InputStream input_stream = connection.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                while (true) {
                    int l = input_stream.read(buffer, 0, buffer.length);
                    if (l == -1) {
                        byte[] bytes = baos.toByteArray();
                        json_string = new String(bytes);
                        break;
                    }
                    baos.write(buffer, 0, l);
                    baos.flush();
                }

                input_stream.close();
                baos.close();
                connection.disconnect();

                proccess_lock.open();
            }catch (Exception e){
                Log.e(TAG,"getJSON",e);
            }
        }
        Log.d(TAG,"<==getJSON"+json_string);
        return json_string;
    }


    /**
     * Reads the whole file in 1024-character chunks. If the file cannot be opened, the error is
     * logged and an empty string is returned, which parseJsonToMap turns into an empty map.
     */
    public static String openJsonFile (String filePath) {
        StringBuffer fileData = null;
        try {
             fileData = new StringBuffer(1000);
            BufferedReader reader = new BufferedReader(
                    new FileReader(filePath));
            char[] buf = new char[1024];
            int numRead=0;
            while((numRead=reader.read(buf)) != -1){
                String readData = String.valueOf(buf, 0, numRead);
                fileData.append(readData);
                buf = new char[1024];
            }
            reader.close();
        } catch (Exception err) {
            Log.e(TAG,"openJsonFile",err);
        }
        return fileData.toString();
    }

    /**
     * Copies recursively and overwrites existing files. mkdir creates only one level, which is
     * enough because each parent was created one step up in the recursion.
     */
    public static void copyFolder(File src, File dest)
            throws IOException{

        if(src.isDirectory()){
            if(!dest.exists()){
                dest.mkdir();
            }
            String files[] = src.list();
            for (String file : files) {
                File srcFile = new File(src, file);
                File destFile = new File(dest, file);
                copyFolder(srcFile,destFile);
            }
        }else{
            InputStream in = new FileInputStream(src);
            OutputStream out = new FileOutputStream(dest);

            byte[] buffer = new byte[1024];

            int length;
            while ((length = in.read(buffer)) > 0){
                out.write(buffer, 0, length);
            }
            in.close();
            out.close();
        }
    }

    public static void listFolderContent(File folder){
        String array[] = folder.list();
        Log.d(TAG,"==>listFolderContent: "+folder.getAbsolutePath());
        for(String file: array){
            Log.d(TAG,file +", "+file.length());
        }
        Log.d(TAG, "<==listFolderContent ***********");
    }

    /**
     * Deletes the folder's contents depth-first and then the folder itself; when given a plain
     * file, listFiles returns null and only that file is deleted.
     */
    public static void deleteFile(File folder){

        File[] allContents = folder.listFiles();

        if (allContents != null) {
            for (File file : allContents) {
                if(file.isDirectory()){
                    deleteFile(file);
                }else{
                    file.delete();
                }
            }
        }
        folder.delete();
    }

    private static void getZipFilePathFromURL(String remotedata, String localFolderPath, IDownloadProgressCB cb) throws Exception {
        Log.d(TAG,"==>getZipFilePathFromURL");
        try {
            if (remotedata != null && remotedata.length() > 0) {
                URL url = new URL(remotedata);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Cookie", mCookie);
                connection.setDoInput(true);
                connection.connect();

                File file = new File(localFolderPath, "www.zip");
                FileOutputStream file_output_stream = new FileOutputStream(file);
                InputStream input_stream = connection.getInputStream();

                cb.prepareToDownloadComplete();

                int totalSize = connection.getContentLength();//This is the complete size of the file
                Log.d("Test", "File size: " + totalSize);
                int downloadedSize = 0;

                byte[] buffer = new byte[1024];
                int buffer_length = 0;

                while ((buffer_length = input_stream.read(buffer)) > 0) {
                    file_output_stream.write(buffer, 0, buffer_length);
                    downloadedSize += buffer_length;
                    cb.getDownloadedStatus(totalSize,downloadedSize,0);
                }

                input_stream.close();
                file_output_stream.close();
                connection.disconnect();

            }
        } catch (Exception err) {
            throw err;
        }
        Log.d(TAG,"<==getZipFilePathFromURL");
    }

    /**
     * Does nothing unless the URL ends in ".zip". Otherwise it empties and recreates the local
     * folder, downloads the archive into it, unzips it there and deletes the archive.
     */
    public static void updateWebAppByZip(String remoteFolderPath, String localFolderPath, IDownloadProgressCB cb){
        Log.d(TAG,"==>updateWebApp"+localFolderPath);
        try{
            File file;
            File destDir;
            String zipFilePath;
            boolean unzip_complete = false;

            zipFilePath = localFolderPath + File.separatorChar+"www.zip";

            if(remoteFolderPath.endsWith(".zip")){
                destDir = new File(localFolderPath + File.separatorChar);
                if(!destDir.exists()){
                    destDir.mkdirs();
                }else {
                    deleteFile(destDir);
                    destDir.mkdirs();
                }
                getZipFilePathFromURL(remoteFolderPath, localFolderPath,cb);

                // The archive lies inside destDir, so clearing destDir after a failed unzip also
                // deletes the archive; the loop then exits after that one failed attempt and
                // leaves an empty folder.
                while (!unzip_complete && new File(zipFilePath).exists()) {
                    try {
                        UnzipUtility.unzip(zipFilePath, destDir.getAbsolutePath());
                        unzip_complete = true;
                    } catch (Exception e) {
                        Log.e(TAG,"UnzipUtility.unzip",e);
                    }
                    if (!unzip_complete) {
                        if(destDir.exists()){
                            deleteFile(destDir);
                        }
                    }
                }

                file = new File(zipFilePath);
                if(file.exists()) {
                    file.delete();
                }
            }
        } catch (Exception err) {
            Log.e(TAG,"updateWebApp",err);
        }
        Log.d(TAG,"<==updateWebApp");
    }
}
