/*
 * Holds shared string constants for the web app download flow: a test archive address, names for
 * the downloading and temporary folders, and file names and suffixes for the archive, its JSON
 * file listing and the start page.
 */
package com.taltario.fl1.webappautoupdate.enums;

public class TAG_KEY {
    //Test
    public static final String KEY_ZIP_TESTING_URL = "http://203.0.113.10/fr1a/www.zip";
    //Folder related
    public static final String KEY_FOLDER_NAME = "";
    public static final String KEY_LOCAL_FOLDER_NAME = "";
    public static final String KEY_DOWNLOADING = "downloading";
    public static final String KEY_TEMP_FOLDER = "temp_folder";
    //File related
    public static final String KEY_FILES_JSON = "files.json";
    //filename postfix
    public static final String KEY_HTML_POSTFIX = "index.html";
    public static final String KEY_ZIP_NAME = "www.zip";
    public static final String KEY_JSON = ".json";
    public static final String KEY_ZIP = ".zip";
}
