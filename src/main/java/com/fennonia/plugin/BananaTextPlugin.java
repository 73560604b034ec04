package com.fennonia.plugin;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class BananaTextPlugin extends CordovaPlugin {

    /**
     * Holds the resolved URI string for the latest intent; stays null until an intent carrying
     * data has been processed, which execute reports as an error.
     */
    private String filePath = null;
    /**
     * Set by an unsupported scheme or by a line that fails UTF-8 decoding; processIntent resets it
     * to false for each new intent with data.
     */
    private boolean hasError = false;
    private boolean fileTooLong = false; /// 文件过长，超过 1000 行
    /**
     * Only sent to JavaScript when hasError is true, so a message written without setting hasError
     * is never reported.
     */
    private String errorMessage = "";
    /**
     * The most recent getFilePath callback; onNewIntent reuses it to deliver the result for a
     * later file.
     */
    private CallbackContext pendingCallback = null;

    @Override
    protected void pluginInitialize() {

        // Each link in this chain can be null at startup, and only launches that carry a data URI
        // are processed, so a plain launch leaves filePath null.
        if ((cordova != null) && (cordova.getActivity() != null)
                && (cordova.getActivity().getIntent() != null)
                && (cordova.getActivity().getIntent().getData() != null)) {

            this.processIntent(cordova.getActivity().getIntent());

        }

    }

    @Override
    public boolean execute(String action, JSONArray params, CallbackContext callbackContext) throws JSONException {
        boolean res = true;
        if (action.equals("getFilePath")) {

            // Stored before replying so a later onNewIntent can answer through the same callback.
            this.pendingCallback = callbackContext;

            PluginResult result;
            // The error check comes first because processIntent sets filePath before it can detect
            // an error, so filePath may be non-null even when an error is pending.
            if (this.hasError) {
                result = new PluginResult(PluginResult.Status.ERROR, this.errorMessage);
            } else if (this.filePath == null) {
                result = new PluginResult(PluginResult.Status.ERROR, "undefined l00l000l0101 path");
            } else {
                result = new PluginResult(PluginResult.Status.OK, this.filePath);
            }
            // Keeping the callback registered lets the same JavaScript callback receive further
            // results pushed from onNewIntent.
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);

        } else {
            res = false;
        }


        return res;
    }

    @Override
    public Object onMessage(String id, Object data) {
        return null;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onResume(boolean multitasking) {
    }

    @Override
    public void onPause(boolean multitasking) {
    }

    @Override
    public void onNewIntent(Intent intent) {

        // An intent without data is ignored by processIntent, so the previous path and error state
        // would be resent unchanged.
        this.processIntent(intent);

        // Pushes only if JavaScript has already asked at least once; otherwise the new state waits
        // for the next getFilePath call.
        if (this.pendingCallback != null) {
            try {
                this.execute("getFilePath", new JSONArray(), this.pendingCallback);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    public void onDestroy() {

    }

    private void processIntent(Intent intent) {

        if ((intent != null) && (intent.getData() != null)) {

            this.hasError = false;
            this.filePath = intent.getData().toString();

            //Handle SEAFILE
            if (this.filePath.startsWith("content://com.seafile")) {
                if (this.filePath.contains("/storage")) {
                    //全部删除content://com.seafile.seadroid2.cordovaplugin
                    this.filePath = this.filePath.substring(
                            this.filePath.indexOf("/storage"),
                            this.filePath.length()
                    );
                }
            }
            /// Android document providers, e.g. content://com.android.providers.downloads.documents/....
            else if (this.filePath.startsWith("content://com.android.providers")) {
                // The test is for "storage" without a slash, and the URI is decoded before
                // searching for "/storage" because the separators may be percent-encoded:
                // "...%2Fstorage%2Femulated%2F0%2Fa.md" decodes to ".../storage/emulated/0/a.md",
                // then is cut to /storage/emulated/0/a.md.
                if (this.filePath.contains("storage")) {
                    //全部删除content://com
                    try {
                        String utf8_filePath = URLDecoder.decode(this.filePath, "UTF-8");
                        this.filePath = utf8_filePath;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    this.filePath = this.filePath.substring(
                            this.filePath.indexOf("/storage"),
                            this.filePath.length()
                    );
                }
            }

            ///dropbox

            else if (this.filePath.startsWith("content://com.dropbox.android")) {
                if ((intent != null) && (intent.getData() != null)) {
                    // Asks the provider for its own "path" column, which is then searched for as a
                    // local cached copy.
                    Cursor returnCursor = cordova.getActivity().getContentResolver().query(intent.getData(), null, null, null, null);
                    returnCursor.moveToFirst();
                    int path_position = returnCursor.getColumnIndex("path");
                    if (path_position > -1) {
                        String path = returnCursor.getString(path_position);
                        // A leading slash is added so the path joins directly after "scratch", for
                        // example "scratch/notes/a.md".
                        if (!path.startsWith("/")) {
                            path = "/" + path;
                        }
                        File dropboxFilesPath = new File("/storage/emulated/0/Android/data/com.dropbox.android/files");

                        File f = null;

                        // the path is only used when exactly one scratch copy is found
                        int scratchCopies = 0;
                        // First tries files/scratch/<path> directly; only if that is missing does
                        // it scan each subdirectory for <sub>/scratch/<path>, counting every
                        // match.
                        if (dropboxFilesPath.exists()) {
                            f = new File(dropboxFilesPath.getAbsolutePath() + File.separator + "scratch" + path);
                            if (f.exists()) {
                                scratchCopies += 1;
                            } else {
                                final File[] files = dropboxFilesPath.listFiles();
                                if (files != null) {
                                    for (final File f2 : files) {
                                        if (f2.isDirectory()) {
                                            File scratch = new File(f2.getAbsolutePath() + File.separator + "scratch" + path);
                                            if (scratch.exists()) {
                                                f = scratch;
                                                scratchCopies += 1;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        if (f != null && scratchCopies == 1) {
                            this.filePath = f.getAbsolutePath();
                        }
                    }
                    returnCursor.close();
                }
            }
            if (this.filePath.startsWith("/")) {
                this.filePath = "file://" + this.filePath;
            }


            // Decoding turns escapes such as %20 back into characters so the path matches the real
            // file name on disk.
            if (this.filePath.startsWith("file://")) {
                try {
                    //  获得解码后字符串
                    String utf8_filePath = URLDecoder.decode(this.filePath, "UTF-8");
                    this.filePath = utf8_filePath;

                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                //Check there is error
                readFileContent(filePath);

            } else if (this.filePath.startsWith("content://")) {

                // Fallback used when the provider has no display-name column; the trailing "~" is
                // also appended to provider names below.
                String displayName = "Unknown.md~";
                if ((intent != null) && (intent.getData() != null)) {
                    Cursor returnCursor =
                            cordova.getActivity().getContentResolver().query(intent.getData(), null, null, null, null);

                    returnCursor.moveToFirst();

                    //display name
                    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (nameIndex >= 0) {
                        displayName = returnCursor.getString(nameIndex);
                        if (displayName != null) {
                            // getName drops any directory part, so "docs/a.md" becomes "a.md" and
                            // then "a.md~", keeping the copy directly inside the cache directory.
                            displayName = new File(displayName).getName();
                        }
                        displayName = displayName + "~";
                    }
                    int mimeIndex = returnCursor.getColumnIndex("mime_type");
                    String mimeType = null;
                    if (mimeIndex >= 0) {
                        mimeType = returnCursor.getString(mimeIndex);
                    }
                    // The "_data" column, when present, gives the provider's real file path, which
                    // can be read directly instead of copying.
                    int _dataIndex = returnCursor.getColumnIndex("_data");
                    String dataPath = null;
                    if (_dataIndex >= 0) {
                        dataPath = returnCursor.getString(_dataIndex);
                    }
                    returnCursor.close();


                    Uri uri = intent.getData();
                    if (uri != null) {
                        try {
                            InputStream inputStream = cordova.getActivity().getContentResolver().openInputStream(uri);
                            if (inputStream != null) {
                                // When there is no real path under /storage, the stream is copied
                                // to <cache>/<displayName>. This copy is not passed to
                                // readFileContent, so it gets no UTF-8 check.
                                if((dataPath == null) || (!dataPath.startsWith("/storage"))) {

                                    String cahcePath = cordova.getActivity().getCacheDir().getPath();
                                    cahcePath = cahcePath + "/" + displayName;
                                    filePath = "file://" + cahcePath;
                                    // A file of the same name from an earlier intent is
                                    // overwritten.
                                    FileOutputStream fileOutputStream = new FileOutputStream(cahcePath);

                                    int read = 0;
                                    byte[] bytes = new byte[1024];

                                    // read returns -1 at end of stream, which ends the loop; each
                                    // pass writes only the bytes actually read into the 1024-byte
                                    // buffer.
                                    while ((read = inputStream.read(bytes)) > 0) {
                                        fileOutputStream.write(bytes, 0, read);
                                    }

                                    fileOutputStream.close();
                                    inputStream.close();
                                } else {
                                    inputStream.close();
                                    // The stream is not needed here because the real file on disk
                                    // is read directly.
                                    filePath = "file://" + dataPath;
                                    try {
                                        //  获得解码后字符串
                                        String utf8_filePath = URLDecoder.decode(filePath, "UTF-8");
                                        filePath = utf8_filePath;
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }

                                    //Check there is error
                                    readFileContent(filePath);
                                }

                            }

                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }

            } else {
                this.hasError = true;
                this.errorMessage = "undefined scheme for: " + this.filePath;
            }

        }

    }


    /**
     * 读取文件，
     * 1 判断乱码
     */
    private String readFileContent(String filePath) {

        // The scheme is removed so File receives a plain filesystem path.
        if (filePath.startsWith("file://")) {
            filePath = filePath.replace("file://", "");
        }

        InputStreamReader read = null;
        try {
            File file = new File(filePath);
            read = new InputStreamReader(new FileInputStream(file));
        } catch (FileNotFoundException e) {
        }


        String content = "";


        try {
            if (read != null) {
                read.close();
            }
            File file = new File(filePath);
            // A missing file returns null with a message but leaves hasError unchanged, so execute
            // still reports the path.
            if (!file.exists()) {
                this.errorMessage = "file not found: " + filePath;
                return null;
            }


            // Bytes that are not valid UTF-8 are replaced by U+FFFD during decoding, and the loop
            // below looks for that character.
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));

            StringBuffer stringBuffer = new StringBuffer();
            String sLine = "";
            int iIndex = 0;

            while ((sLine = reader.readLine()) != null) {

                ++iIndex; ////行号，调试标记

                for (int iIndex2 = 0; iIndex2 < sLine.length(); iIndex2++) {
                    // The first replacement character stops the read; iIndex counts from 1, so a
                    // bad byte on the third line gives "( L.3 )".
                    if (sLine.charAt(iIndex2) == 0xfffd) {

                        /// 乱码文件无法打开
                        hasError = true;
                        errorMessage = "file " + filePath + " seems to be corrupted  ( L." + iIndex + " ) ";

                        //Check sdcard
                        if (filePath.contains("sdcard"))
                        {
                            errorMessage += " ,  check your sdcard !";
                        }

                        reader.close();
                        return null;
                    }
                }

                // readLine drops line terminators, so the lines are joined without newlines.
                stringBuffer.append(sLine);
            }

            reader.close();

            content = stringBuffer.toString();

            //过长的文件  L1 ,  行数 > 1000
            if (iIndex > 1000) {
                fileTooLong = true;
                errorMessage = "file " + filePath + " is too long  ( " + iIndex + " lines ) ";
                errorMessage += " ,  this is a temporary limitation due to a bug.";
            }
        } catch (UnsupportedEncodingException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        }
        // I/O failures are caught silently and leave content as the empty string it started as.
        return content;
    }

}
