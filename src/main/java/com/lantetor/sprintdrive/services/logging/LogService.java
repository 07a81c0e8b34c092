/*
 * Writes three rotating text logs (errors, API traffic and console output) into a folder named
 * after the app on external storage, and later lists, deletes, zips and shares them. A single
 * lazily created instance holds the current file for each kind of log. Their names are saved in
 * private shared preferences, so the same files are reused across launches until they reach the
 * size cap or are cleared. Appends, startup cleanup, zipping and the upload hand-off run in
 * AsyncTasks, so appends return before the text reaches disk. Almost every writing, listing or
 * clearing method returns early, or yields an empty list, when the storage permission check fails.
 */
package com.lantetor.sprintdrive.services.logging;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.lantetor.sprintdrive.R;
import com.lantetor.sprintdrive.models.AppSettingsModel;
import com.lantetor.sprintdrive.services.firebase.FirebaseDb;
import com.lantetor.sprintdrive.utils.DateUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class LogService {

    private final static String TAG = LogService.class.getSimpleName();
    public final static String FILE_PREFIX_ERROR = "error_log_";
    public final static String FILE_EXT_ERROR = ".txt";
    public final static String FILE_PREFIX_API = "api_log_";
    public final static String FILE_EXT_API = ".txt";
    public final static String FILE_PREFIX_CONSOLE = "console_log_";
    public final static String FILE_EXT_CONSOLE = ".txt";
    public final static String FILE_EXT_ARCHIVE = ".zip";

    /**
     * Size cap for one log file: 768 * 1024 = 786,432 bytes. Once a file reaches it, a new file
     * name is generated and later appends go there.
     */
    private static int MAX_BYTES = 768 * 1024;
    /**
     * Chunk size in bytes, used both for the zip copy buffer and for the buffered input stream.
     */
    private static int BUFFER = 1024;

    private static LogService instance = null;

    /**
     * Current target file for each kind of log, paired with its bare name. Without storage
     * permission at creation the file stays null while the name is still set.
     */
    private File fileError;
    private String fileNameError;
    private File fileApi;
    private String fileNameApi;
    private File fileConsole;
    private String fileNameConsole;

    /**
     * Held for the lifetime of the single instance; it is the context passed on the first
     * getInstance call.
     */
    private Context context;
    private String app_version;
    /**
     * Absolute path of the log folder, null until initLogDirectory runs with permission; public
     * methods call initLogDirectory again while it is still null.
     */
    private String logDirPath;

    /**
     * Creates the instance on the first call only; later calls ignore their context argument and
     * return the same object.
     */
    public static LogService getInstance(Context context) {
        if(instance == null) instance = new LogService(context);
        return instance;
    }

    /**
     * Falls back to "N_A" when package info cannot be read; this version string is embedded in
     * every generated log and archive name.
     */
    private LogService(Context context) {
        this.context = context;
        app_version = "N_A";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            app_version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Order matters: the folder path must be known before the three init calls build File
        // objects from it, and old-file cleanup starts last, on a background thread.
        initLogDirectory();
        initErrorFile();
        initApiFile();
        initConsoleFile();
        clearOldFiles();
    }

    // region File Paths/Names

    private final boolean hasStoragePermission() {
        // Devices below Lollipop (API 21) count as permitted; on newer ones the
        // WRITE_EXTERNAL_STORAGE grant is checked on every call.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Does nothing without permission, which leaves logDirPath null. Otherwise it creates the
     * folder if absent (the mkdirs result is not checked) and records its absolute path.
     */
    private final void initLogDirectory() {
        if(!hasStoragePermission()) return;
        File logDirectory = new File(Environment.getExternalStorageDirectory() + "/" + context.getString(R.string.app_name));
        if(!logDirectory.exists()) {
            logDirectory.mkdirs();
        }
        logDirPath = logDirectory.getAbsolutePath();
    }

    /**
     * Starts ClearOldFilesTask and returns at once; deletion happens on a background thread.
     */
    private final void clearOldFiles() {
        ClearOldFilesTask task = new ClearOldFilesTask();
        task.execute();
    }

    /**
     * Reuses the error file name saved in preferences, so a restarted app keeps appending to the
     * same file; only when no name is saved is a fresh one generated and stored.
     */
    private final void initErrorFile() {
        // Get from shared preferences
        SharedPreferences sharedPref = context.getSharedPreferences("9cf9f4c0e37854a150b35150f5355ee6", Context.MODE_PRIVATE);
        fileNameError = sharedPref.getString("2ad5425eaf5e33f9174c4e1ca9563474", null);
        if(fileNameError == null) {
            createNewErrorFile();
        } else {
            // The File is rebuilt from the saved name without checking that it exists; FileWriter
            // in append mode creates it on the first write if the folder exists.
            fileError = new File(logDirPath, fileNameError);
        }
    }

    /**
     * Same lookup as initErrorFile, using the API log's key in the same preferences file.
     */
    private final void initApiFile() {
        SharedPreferences sharedPref = context.getSharedPreferences("9cf9f4c0e37854a150b35150f5355ee6", Context.MODE_PRIVATE);
        fileNameApi = sharedPref.getString("c650237c9c43392ace85b7e0058f90ea", null);
        if(fileNameApi == null) {
            createNewApiFile();
        } else {
            fileApi = new File(logDirPath, fileNameApi);
        }
    }

    /**
     * Same lookup as initErrorFile, using the console log's key.
     */
    private final void initConsoleFile() {
        // Get from shared preferences
        SharedPreferences sharedPref = context.getSharedPreferences("9cf9f4c0e37854a150b35150f5355ee6", Context.MODE_PRIVATE);
        fileNameConsole = sharedPref.getString("98182665224be6c8f040b92682341f54", null);
        if(fileNameConsole == null) {
            createNewConsoleFile();
        } else {
            fileConsole = new File(logDirPath, fileNameConsole);
        }
    }

    /**
     * The name is the error prefix, an underscore, the app version, another underscore, the local
     * time to the minute (yyyyMMddHHmm) and .txt. Two rotations in the same minute therefore give
     * the same name, and the existing file is kept rather than recreated.
     */
    private void createNewErrorFile() {
        // New file
        fileNameError = FILE_PREFIX_ERROR + "_" + app_version + "_" + DateUtils.millisDateToString(TimeZone.getDefault(), System.currentTimeMillis(), "yyyyMMddHHmm") + FILE_EXT_ERROR;
        // Without permission only the name changes; fileError keeps its previous value.
        if(hasStoragePermission()) {
            fileError = new File(logDirPath, fileNameError);
            if (!fileError.exists()) {
                try {
                    fileError.createNewFile();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Save in shared preferences
        SharedPreferences sharedPref = context.getSharedPreferences("9cf9f4c0e37854a150b35150f5355ee6", Context.MODE_PRIVATE);
        // commit writes synchronously, so the new name is stored before this method returns and
        // the next launch picks it up.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("2ad5425eaf5e33f9174c4e1ca9563474", fileNameError);
        editor.commit();
    }

    /**
     * Same steps as createNewErrorFile, using the API prefix and preference key.
     */
    private void createNewApiFile() {
        // New file
        fileNameApi = FILE_PREFIX_API + "_" + app_version + "_" + DateUtils.millisDateToString(TimeZone.getDefault(), System.currentTimeMillis(), "yyyyMMddHHmm") + FILE_EXT_API;
        if(hasStoragePermission()) {
            fileApi = new File(logDirPath, fileNameApi);
            if (!fileApi.exists()) {
                try {
                    fileApi.createNewFile();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Save in shared preferences
        SharedPreferences sharedPref = context.getSharedPreferences("9cf9f4c0e37854a150b35150f5355ee6", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("c650237c9c43392ace85b7e0058f90ea", fileNameApi);
        editor.commit();
    }

    /**
     * Same steps as createNewErrorFile, using the console prefix and preference key.
     */
    private void createNewConsoleFile() {
        // New file
        fileNameConsole = FILE_PREFIX_CONSOLE + "_" + app_version + "_" + DateUtils.millisDateToString(TimeZone.getDefault(), System.currentTimeMillis(), "yyyyMMddHHmm") + FILE_EXT_CONSOLE;
        if(hasStoragePermission()) {
            fileConsole = new File(logDirPath, fileNameConsole);
            if (!fileConsole.exists()) {
                try {
                    fileConsole.createNewFile();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Save in shared preferences
        SharedPreferences sharedPref = context.getSharedPreferences("9cf9f4c0e37854a150b35150f5355ee6", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("98182665224be6c8f040b92682341f54", fileNameConsole);
        editor.commit();
    }

    /**
     * Deletes one file by absolute path and only logs the outcome; callers are not told whether it
     * worked.
     */
    private void deleteFile(String path) {
        if(!hasStoragePermission()) return;
        File file = new File(path);
        if(file.exists()) {
            if(file.delete()) {
                Log.d(TAG, "Deleted file=" + path);
            } else {
                Log.d(TAG, "Failed to delete file=" + path);
            }
        } else {
            Log.d(TAG, "Cannot find file=" + path);
        }
    }

    /**
     * Hands the write to a new AppendFileTask, so the call returns before the message is on disk.
     */
    private void append(File file, String message) {
        if(!hasStoragePermission()) return;
        AppendFileTask task = new AppendFileTask(file, message);
        task.execute();
    }

    // endregion

    // region Writing errors

    public void appendError(String message) {
        // If the file was never set, for example because the constructor ran without permission,
        // the folder path is resolved first and then the saved or a new file name.
        if(!hasStoragePermission()) return;
        if(fileError == null) { if(logDirPath == null) initLogDirectory(); initErrorFile(); }
        append(fileError, message);
        // The length is read on the caller's thread while this write is still queued, so it counts
        // only earlier writes. Rotation happens once those reach 786,432 bytes, and the full file
        // stays on disk.
        if(fileError.length() >= MAX_BYTES) {
            createNewErrorFile();
        }
    }

    /**
     * Renders the whole stack trace, including causes, into one string and stores it as a single
     * error entry; a null throwable is ignored.
     */
    public void append(Throwable t) {
        if(!hasStoragePermission()) return;
        if(t == null) return;
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        String stackTrace = sw.toString();
        appendError(stackTrace);
    }

    // endregion

    // region Api Logging

    public void appendApiLog(String message) {
        // Besides the permission check, it writes only when the app settings enable API recording;
        // the setting is read on every call.
        if(!hasStoragePermission()) return;
        AppSettingsModel appSettings = AppSettingsModel.getInstance(context);
        if(!appSettings.isRecordApiLogValue()) return;
        if(fileApi == null) { if(logDirPath == null) initLogDirectory(); initApiFile(); }
        append(fileApi, message);
        if(fileApi.length() >= MAX_BYTES) {
            createNewApiFile();
        }
    }

    // endregion

    // region Console Logging

    public void appendConsole(String tag, String message) {
        // Only when permission and the console setting both allow it is the message echoed to
        // logcat and written. For tag "Net" and message "ok", the line is the timestamp, four
        // tabs, "Net", four tabs, "ok".
        if(!hasStoragePermission()) return;
        AppSettingsModel appSettings = AppSettingsModel.getInstance(context);
        if(!appSettings.shouldRecordConsole()) return;
        String date = DateUtils.millisDateToString(TimeZone.getDefault(), System.currentTimeMillis(), "yyyy-MM-dd HH:mm:ss");
        Log.d(tag, message);
        if(fileConsole == null) { if(logDirPath == null) initLogDirectory(); initConsoleFile(); }
        append(fileConsole, date + "\t\t\t\t" + tag + "\t\t\t\t" + message);
        if(fileConsole.length() >= MAX_BYTES) {
            createNewConsoleFile();
        }
    }

    // endregion

    // region Reading File Paths

    public List<String> getErrorLogFiles() {
        // Collects regular files in the log folder whose names start with the error prefix and end
        // in .txt, as absolute paths. Error archives share the prefix but end in .zip, so they are
        // excluded. Without permission, or if the folder is missing, the list is empty.
        List<String> errorLogFiles = new ArrayList<>();
        if(!hasStoragePermission()) return errorLogFiles;
        if(logDirPath == null) initLogDirectory();
        File directory = new File(logDirPath);
        if(directory.exists() && directory.isDirectory()) {
            String[] filenames = directory.list();
            for(String filename : filenames){
                File content = new File(directory, filename);
                if(content.isFile()) {
                    if(filename.startsWith(FILE_PREFIX_ERROR) && filename.endsWith(FILE_EXT_ERROR)) {
                        errorLogFiles.add(directory.getAbsolutePath() + "/" + filename);
                    }
                }
            }
        }
        return errorLogFiles;
    }

    /**
     * Same folder scan as getErrorLogFiles, filtered by the API prefix and extension.
     */
    public List<String> getApiLogFiles() {
        List<String> apiLogFiles = new ArrayList<>();
        if(!hasStoragePermission()) return apiLogFiles;
        if(logDirPath == null) initLogDirectory();
        File directory = new File(logDirPath);
        if(directory.exists() && directory.isDirectory()) {
            String[] filenames = directory.list();
            for(String filename : filenames){
                File content = new File(directory, filename);
                if(content.isFile()) {
                    if(filename.startsWith(FILE_PREFIX_API) && filename.endsWith(FILE_EXT_API)) {
                        apiLogFiles.add(directory.getAbsolutePath() + "/" + filename);
                    }
                }
            }
        }
        return apiLogFiles;
    }

    /**
     * Same folder scan as getErrorLogFiles, filtered by the console prefix and extension.
     */
    public List<String> getConsoleLogFiles() {
        List<String> consoleLogFiles = new ArrayList<>();
        if(!hasStoragePermission()) return consoleLogFiles;
        if(logDirPath == null) initLogDirectory();
        File directory = new File(logDirPath);
        if(directory.exists() && directory.isDirectory()) {
            String[] filenames = directory.list();
            for(String filename : filenames){
                File content = new File(directory, filename);
                if(content.isFile()) {
                    if(filename.startsWith(FILE_PREFIX_CONSOLE) && filename.endsWith(FILE_EXT_CONSOLE)) {
                        consoleLogFiles.add(directory.getAbsolutePath() + "/" + filename);
                    }
                }
            }
        }
        return consoleLogFiles;
    }

    // endregion

    // region Clear

    public void clearErrorLogs() {
        // Deletes every error log, the current one included, then starts a fresh file so later
        // appends have a target.
        if(!hasStoragePermission()) return;
        List<String> errorLogFiles = getErrorLogFiles();
        for(String errorLogFile : errorLogFiles) {
            deleteFile(errorLogFile);
        }
        createNewErrorFile();
    }

    public void clearApiLogs() {
        // Also clears the console logs, which PrepareApiFilesTask bundles into the same archive as
        // the API logs.
        if(!hasStoragePermission()) return;
        List<String> apiLogFiles = getApiLogFiles();
        for(String apiLogFile : apiLogFiles) {
            deleteFile(apiLogFile);
        }
        createNewApiFile();
        clearConsoleLogs();
    }

    public void clearConsoleLogs() {
        if(!hasStoragePermission()) return;
        List<String> consoleLogFiles = getConsoleLogFiles();
        for(String consoleLogFile : consoleLogFiles) {
            deleteFile(consoleLogFile);
        }
        createNewConsoleFile();
    }

    public void clearZipFiles() {
        // Deletes every regular .zip file in the log folder, whatever its prefix. The prepare
        // tasks call this first, so an old archive is gone before a new one is built.
        if(!hasStoragePermission()) return;
        if (logDirPath == null) initLogDirectory();
        File directory = new File(logDirPath);
        if (directory.exists() && directory.isDirectory()) {
            String[] filenames = directory.list();
            for (String filename : filenames) {
                File content = new File(directory, filename);
                if (content.isFile()) {
                    if (filename.endsWith(FILE_EXT_ARCHIVE)) {
                        deleteFile(directory.getAbsolutePath() + "/" + filename);
                    }
                }
            }
        }
    }

    // endregion

    // region Send Logs in Email

    public void sendErrorLogs(AppCompatActivity activity) {
        // The zip is built off the main thread, and the share chooser opens only if an archive was
        // produced.
        Log.d(TAG, "sendExceptions");
        PrepareErrorFilesTask task = new PrepareErrorFilesTask(activity);
        task.execute();
    }

    public void sendApiLogs(AppCompatActivity activity){
        Log.d(TAG, "sendApiLogs");
        PrepareApiFilesTask task = new PrepareApiFilesTask(activity);
        task.execute();
    }

    public void pushLogs(Context context) {
        // Zips the API and console logs in the background and passes the archive to
        // FirebaseDb.pushLogs; nothing is shown to the user.
        PreparePushLogsTask task = new PreparePushLogsTask(context);
        task.execute();
    }

    // endregion

    // region Zip

    private void archiveFiles(List<String> files, String fileName) {
        // Writes each listed file as a flat zip entry named by the text after its last slash,
        // copying 1024 bytes at a time. On any exception the partly written archive is deleted, so
        // the callers' exists check fails and they return null.
        try {
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(fileName);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            byte data[] = new byte[BUFFER];
            for(int i = 0; i < files.size(); i++) {
                FileInputStream fi = new FileInputStream(files.get(i));
                origin = new BufferedInputStream(fi, BUFFER);

                ZipEntry entry = new ZipEntry(files.get(i).substring(files.get(i).lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, BUFFER)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }

            out.close();
        } catch(Exception e) {
            e.printStackTrace();
            new File(fileName).delete();
        }
    }

    private String compressErrorLogs(List<String> errorLogs) {
        // The archive name is the error prefix followed directly by the version, then an
        // underscore, the minute timestamp and .zip. The full path is returned only if
        // archiveFiles left a file behind.
        File directory = new File(logDirPath);
        String fileNameErrorZip = FILE_PREFIX_ERROR + app_version + "_" +
                DateUtils.millisDateToString(TimeZone.getDefault(), System.currentTimeMillis(), "yyyyMMddHHmm")
                + FILE_EXT_ARCHIVE;
        String zipFullPath = directory.getAbsolutePath() + "/" + fileNameErrorZip;
        archiveFiles(errorLogs, zipFullPath);
        return new File(zipFullPath).exists() ? zipFullPath : null;
    }

    private String compressApiLogs(List<String> apiLogs) {
        // Same as compressErrorLogs with the API prefix; callers pass console logs in the same
        // list.
        File directory = new File(logDirPath);
        String fileNameApiZip = FILE_PREFIX_API + app_version + "_" +
                DateUtils.millisDateToString(TimeZone.getDefault(), System.currentTimeMillis(), "yyyyMMddHHmm")
                + FILE_EXT_ARCHIVE;
        String zipFullPath = directory.getAbsolutePath() + "/" + fileNameApiZip;
        archiveFiles(apiLogs, zipFullPath);
        return new File(zipFullPath).exists() ? zipFullPath : null;
    }

    // endregion

    private class ClearOldFilesTask extends AsyncTask<Void, Void, Void> {
        /**
         * Removes all archives first, then deletes any API, error or console log last modified at
         * least 1000*60*60*24*2 = 172,800,000 ms (two days) ago. This can remove a current file;
         * the next append recreates it under the same name.
         */
        @Override
        protected Void doInBackground(Void... params) {
            clearZipFiles();
            List<String> logFiles = getApiLogFiles();
            logFiles.addAll(getErrorLogFiles());
            logFiles.addAll(getConsoleLogFiles());
            long currentTime = System.currentTimeMillis();
            for(String logFile : logFiles) {
                File file = new File(logFile);
                if(file.exists()) {
                    long timeModified = file.lastModified();
                    long timeDiff = currentTime - timeModified;
                    long timeLimit = 1000 * 60 * 60 * 24 * 2; // 2 Days
                    Log.d(TAG, "file=" + file + ",\ntimeModified=" + timeModified + ",\ntimeDiff=" + timeDiff + ",\ntimeLimit=" + timeLimit);
                    if (timeDiff >= timeLimit) {
                        file.delete();
                    }
                }
            }
            return null;
        }
    }

    /**
     * Appends one message followed by a blank line ("\n\n") to a file. A null file makes the task
     * a no-op, and IO errors are printed and swallowed.
     */
    private class AppendFileTask extends AsyncTask<Void, Void, Void> {

        private File file;
        private String message;

        public AppendFileTask(File file, String message) {
            this.file = file;
            this.message = message;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if(file != null) {
                FileWriter fw = null;
                try {
                    // The true flag opens the file in append mode, so earlier entries are kept.
                    fw = new FileWriter(file, true);
                    fw.write(message + "\n\n");
                    fw.flush();
                } catch (IOException ex) {
                    ex.printStackTrace();
                } finally {
                    // Closing in finally releases the file handle even when the write throws.
                    closeWriter(fw);
                }
            }
            return null;
        }

        private void closeWriter(FileWriter fw) {
            if(fw != null) {
                try {
                    fw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * doInBackground clears old archives and zips the error logs off the main thread;
     * onPostExecute then builds the share intent on the main thread.
     */
    private class PrepareErrorFilesTask extends AsyncTask<Void, Void, String> {
        private AppCompatActivity activity;
        public PrepareErrorFilesTask(AppCompatActivity activity) {
            this.activity = activity;
        }
        @Override
        protected String doInBackground(Void... params) {
            clearZipFiles();
            List<String> errorLogs = getErrorLogFiles();
            String zipPath = null;
            // With no error logs no archive is built and null is returned, which skips the share
            // intent.
            if(errorLogs.size() > 0) zipPath = compressErrorLogs(errorLogs);
            return zipPath;
        }

        @Override
        protected void onPostExecute(String zipPath) {
            if(zipPath != null) {
                ArrayList<Uri> uris = new ArrayList<>();
                // Convert file to URI
                Uri uri = FileProvider.getUriForFile(context, "com.lantetor.sprintdrive.provider", new File(zipPath));
                uris.add(uri); // add file into list of uris

                // ACTION_SEND_MULTIPLE carries a list holding this single URI, with a fixed
                // recipient and a localized subject and body. The chooser lets the user pick the
                // sending app.
                final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "developer@mail.example" });
                intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.label_debug_menu_error_logs));
                intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.label_debug_menu_send_error_logs_message));
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                intent.setType("text/plain");

                activity.startActivity(Intent.createChooser(intent, context.getString(R.string.label_debug_menu_send_error_logs)));
            }
        }
    }

    /**
     * Works like PrepareErrorFilesTask, but bundles the API and console logs into one archive with
     * the API prefix.
     */
    private class PrepareApiFilesTask extends AsyncTask<Void, Void, String> {
        private AppCompatActivity activity;
        PrepareApiFilesTask(AppCompatActivity activity) {
            this.activity = activity;
        }
        @Override
        protected String doInBackground(Void... params) {
            clearZipFiles();
            List<String> apiLogs = getApiLogFiles();
            // Console logs go into the same list, so one archive holds both kinds.
            apiLogs.addAll(getConsoleLogFiles());
            String zipPath = null;
            if(apiLogs.size() > 0) zipPath = compressApiLogs(apiLogs);
            return zipPath;
        }

        @Override
        protected void onPostExecute(String zipPath) {
            if(zipPath != null) {
                ArrayList<Uri> uris = new ArrayList<>();
                // Convert file to URI
                Uri uri = FileProvider.getUriForFile(context, "com.lantetor.sprintdrive.provider", new File(zipPath));
                uris.add(uri); // add file into list of uris

                final Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { "developer@mail.example" });
                intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.label_debug_menu_api_logs));
                intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.label_debug_menu_send_api_logs_message));
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                intent.setType("text/plain");

                activity.startActivity(Intent.createChooser(intent, context.getString(R.string.label_debug_menu_send_api_logs)));
            }
        }
    }

    /**
     * Builds the same API-plus-console archive as PrepareApiFilesTask, then hands it to
     * FirebaseDb.pushLogs from the background thread instead of opening a share intent.
     */
    private class PreparePushLogsTask extends AsyncTask<Void, Void, String> {
        private Context context;

        PreparePushLogsTask(Context context) {
            this.context = context;
        }
        @Override
        protected String doInBackground(Void... voids) {
            clearZipFiles();
            List<String> apiLogs = getApiLogFiles();
            apiLogs.addAll(getConsoleLogFiles());
            String zipPath = null;
            if(apiLogs.size() > 0) zipPath = compressApiLogs(apiLogs);
            // Pushes only when an archive was produced. The callback bodies are empty, so success
            // or failure has no effect here.
            if(zipPath != null) {
                FirebaseDb.pushLogs(context, new File(zipPath), new FirebaseDb.IPushCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onFail() {

                    }
                });
            }
            return zipPath;
        }
    }
}
