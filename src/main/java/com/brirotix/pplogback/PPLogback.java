/*
 * Collects every file under the app's logs folder, newest first, into one zip in the internal
 * files directory, then posts that zip with AQuery to the upload URL, with identity fields and the
 * server mode label as query parameters. uploadLogs sets the order: build the zip, store the
 * comment, then send it. When the request finishes, the response handler deletes the zip and
 * passes the JSON and status code to the caller's UploadResponse. The constructor selects
 * production mode; setServerMode or setCustomUploadUrl change the target and must be called before
 * an upload to affect it.
 */
package com.brirotix.pplogback;

import android.content.Context;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * Zips the app's log files and uploads them to a logging server.
 */
public class PPLogback {
    /**
     * Limit on uncompressed bytes, checked only after a whole file has been copied, so no file is
     * cut midway. Example: with files of 4,000,000 and 3,000,000 bytes, the total after the first
     * is below the limit, so the second is added too, and the loop stops at 7,000,000.
     */
    private static final int MAX_LOG_UPLOAD = 5000000;  // Truncate logs to 5 megabytes
    /**
     * Size of each read from a log file before it is written into the zip stream.
     */
    private static final int BUFFER = 2048;
    private final String TAG = "pplogback";
    private final Context context;
    private final String id;
    private final String appName;
    private final AQuery aq;
    private final String whitelabel_operator_id;
    private final String versionnumber;

    /**
     * comment, callback and zipFileDest are set on each uploadLogs call and read later by the
     * response handler, so a new upload replaces the values a pending one will use.
     */
    private String comment;
    private UploadResponse callback;
    private String zipFileDest;
    private String uploadUrl;
    /**
     * The constructor replaces these initial values through setServerMode.
     */
    private int SERVER_MODE = LogbackServerModes.VIRTUALBOX;
    private String serverModeStr = "VirtualBox";

    public PPLogback(Context context, String id, String appName, String whitelabel_operator_id, String versionnumber) {
        this.context = context;
        this.id = id;
        this.appName = appName;
        this.aq = new AQuery(context);
        this.whitelabel_operator_id = whitelabel_operator_id;
        this.versionnumber = versionnumber;
        setServerMode(LogbackServerModes.PRODUCTION, "https://uploads.example/apps/v7/shared/core/logger.php");
    }


    /**
     * Set the server mode for uploading logs
     * @param server_mode One of LogbackServerModes
     */
    public void setServerMode(int server_mode, String url) {
        // The mode and the URL are stored together; the label sent as servermode is derived from
        // the mode.
        SERVER_MODE = server_mode;
        uploadUrl = url;

        // A mode value not listed here leaves serverModeStr at its previous label.
        switch (SERVER_MODE) {
            case LogbackServerModes.DEVELOPMENT:
                serverModeStr = "Development";
                break;
            case LogbackServerModes.STAGING:
                serverModeStr = "Staging";
                break;
            case LogbackServerModes.PRODUCTION:
                serverModeStr = "Production";
                // In production mode, the label depends on a marker in the URL, so the same mode
                // can report two different labels.
                if (uploadUrl.contains("passportca")) {
                    serverModeStr = "ProductionCA";
                }
                break;
            case LogbackServerModes.VIRTUALBOX:
                serverModeStr = "VirtualBox";
                break;
        }

    }

    /**
     * Changes only the URL; the servermode label still comes from the last setServerMode call.
     */
    public void setCustomUploadUrl(String url) {
        uploadUrl = url;
    }

    /**
     * Zipping runs on the calling thread before the request starts; only the upload itself is
     * asynchronous.
     */
    public void uploadLogs(UploadResponse callback, String comment) {
        this.callback = callback;

        // The zip path is the same on every call, so each upload overwrites the previous
        // debug.zip.
        String logDirPath = context.getApplicationContext().getFilesDir().getAbsolutePath() + "/logs/";
        Log.i("PP_LOGBACK", "logDirPath = " + logDirPath);
        this.zipFileDest = context.getApplicationContext().getFilesDir().getAbsolutePath() + "/debug.zip";

        // The zip must be complete before uploadToServer reads the file.
        zipLogFiles(logDirPath, this.zipFileDest);
        this.comment = comment;
        uploadToServer();
    }

    /**
     * Compress the logs folder into a zip file
     */
    private void zipLogFiles(String zipDirPath, String zipDest) {
        File toZip = new File(zipDirPath);
        File toPush = new File(zipDest);

        // Aggregate all files and sort newest first
        List<File> files = getFilesInDir(toZip);
        // Sorting newest first means that when the size limit stops the loop, the most recent logs
        // are kept.
        files.sort(new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                return Long.compare(file2.lastModified(), file1.lastModified());
            }
        });

        // Any exception is printed and swallowed, so the upload still goes ahead with whatever zip
        // file exists, which may be partial or missing.
        try (FileOutputStream dest = new FileOutputStream(toPush);
             ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest))) {
            byte data[] = new byte[BUFFER];
            // rawBytes adds up uncompressed bytes across all files; it is the total the size limit
            // is compared with.
            int len, rawBytes = 0;

            for (File file : files) {
                try (FileInputStream fileip = new FileInputStream(file)) {
                    // Entries are named by their path under the log folder, so files with the
                    // same name in different subdirectories stay apart.
                    ZipEntry entry = new ZipEntry(toZip.toURI().relativize(file.toURI()).getPath());
                    out.putNextEntry(entry);

                    while ((len = fileip.read(data)) > 0) {
                        out.write(data, 0, len);
                        rawBytes += len;
                    }
                }

                // Limit log size
                if (rawBytes >= PPLogback.MAX_LOG_UPLOAD) {
                    Log.i("PP_LOGBACK", "Truncating logs at " + rawBytes + " (uncompressed) bytes");
                    break;
                }
            }

            // Closing here writes the zip's closing records; the try block closes the stream again
            // on exit.
            out.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads the zipped logs to the configured upload URL
     */
    private void uploadToServer () {
        // The two branches differ only in the comment parameter; a null comment leaves it out of
        // the query.
        String url = "";
        if (comment != null) {
            // The comment and the caller's id, app name, operator id and version are URL-encoded.
            String encodedComment = URLEncoder.encode(comment) ;
            url = uploadUrl + "?id="+ URLEncoder.encode(id) + "&appname=" + URLEncoder.encode(appName) + "&servermode=" + serverModeStr + "&comment=" + encodedComment + "&whitelabeloperatorid=" + URLEncoder.encode(whitelabel_operator_id)  + "&versionnumber=" + URLEncoder.encode(versionnumber);
        }
        else {
            url = uploadUrl + "?id="+ URLEncoder.encode(id) + "&appname=" + URLEncoder.encode(appName) + "&servermode=" + serverModeStr  + "&whitelabeloperatorid=" + URLEncoder.encode(whitelabel_operator_id)  + "&versionnumber=" + URLEncoder.encode(versionnumber);
        }

        // This log line leaves out the comment, operator id and version number.
        Log.i(TAG, "upload url = " + uploadUrl + "?id="+id+"&appname=" + appName+"&servermode=" + serverModeStr);

        File f = new File(zipFileDest);
        // Existence is only logged; the request is sent even when the file is missing.
        if (f.exists()) Log.i(TAG, "file exists");

        Map<String, Object> params = new HashMap<String, Object>();
        // The zip is passed to AQuery as a request parameter named file.
        params.put("file", f);

        aq.ajax(url, params, JSONObject.class, handleResponse);
    }


    /**
     * Runs when the request finishes, whether it succeeded or not; json can be null on failure.
     * The zip is deleted before the caller is notified, and uploadLogs must have been given a
     * non-null callback.
     */
    private final AjaxCallback<JSONObject> handleResponse = new AjaxCallback<JSONObject>() {
        @Override
        public void callback(String url, JSONObject json, AjaxStatus status) {
            // Delete file if it exists (We created it, so we delete it)
            new File(zipFileDest).delete();
            callback.onResponse(json, status.getCode());
        }
    };

    /**
     * Walks subfolders depth first and returns only regular files. listFiles gives null for a
     * missing or unreadable folder, which yields an empty list and a zip with no entries.
     */
    private List<File> getFilesInDir(File dir) {
        List<File> returnFiles = new ArrayList<File>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) returnFiles.addAll(getFilesInDir(f));
                else returnFiles.add(f);
            }
        }

        return returnFiles;
    }

    /**
     * Numeric mode codes accepted by setServerMode; their values do not follow their declaration
     * order.
     */
    private class LogbackServerModes {
        static final int DEVELOPMENT = 0;
        static final int STAGING = 2;
        static final int PRODUCTION = 1;
        static final int VIRTUALBOX = 3;
    }
}
