/*
 * Copies every entry under assets/assetbundles in the installed package archive into a cache
 * directory on a background task, and reports the outcome to Unity. UnPackBundles starts the task
 * on the UI thread. The task's onPreExecute builds a horizontal progress dialog. Its
 * doInBackground opens the archive, sums the entry sizes, picks the external or internal cache by
 * free space and extracts. Its onPostExecute tears everything down and sends either the extraction
 * path or an error string to the GameCore object. The task never calls show itself, so
 * ShowProgress makes the dialog visible, finding it through the static unpackTask shared with the
 * task.
 */
package com.jalvator.tools;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AssetBundlesManager {
    private static final String TAG = "AssetBundlesManager";
    /**
     * Outcome of the background task, mapped in onPostExecute to the message sent to Unity.
     */
    enum TaskResult {
        TR_SUCCESS, TR_NOT_ENOUGH_SPACE
    }

    /**
     * Set by both entry points and read by the task for the dialog, the archive path and the cache
     * directories, so it must be assigned before the task runs.
     */
    public static Context UnityActivityInstance = null;
    /**
     * Non-null only between the posted Runnable creating the task and onPostExecute clearing it.
     */
    private static UnpackTask unpackTask = null;

    /**
     * Shows nothing unless a task exists and onPreExecute has already built its dialog, so a call
     * made earlier has no effect.
     */
    public static void ShowProgress(Activity activity) {
        UnityActivityInstance = activity;
        if (null != unpackTask && null != unpackTask.unpackProgress) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // onPostExecute may have cleared the task since this was posted.
                    if (null != unpackTask && null != unpackTask.unpackProgress)
                        unpackTask.unpackProgress.show();
                }
            });
        }
    }

    /**
     * Filled by UnPackBundles and used by the task to look up the dialog title resource by name.
     */
    Resources resources = null;
    /**
     * Stores the activity and resources first, then creates and executes the task on the UI
     * thread, where AsyncTask.execute must be called.
     */
    public void UnPackBundles(Activity activity) {
        UnityActivityInstance = activity;
        resources = activity.getResources();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                unpackTask = new UnpackTask();
                unpackTask.execute();
            }
        });
    }

    /**
     * Progress values are whole percentages from 0 to 100, matching the dialog's max.
     */
    private class UnpackTask extends AsyncTask<Integer, Integer, TaskResult> {
        private static final String TAG = "UnpackTask";
        public ProgressDialog unpackProgress = null;
        /**
         * One 64 KiB buffer reused by every copyFile call.
         */
        private byte[] buf = new byte[64*1024];
        /**
         * Chosen in doInBackground; it ends with a slash so relative entry paths can be appended
         * directly.
         */
        private String assetBundlesPath = null;

        private final String assetDir = "assetbundles";
        private ZipFile appZipFile = null;
        /**
         * totalAssetsSize comes from calcAssetSize and unpackedSize grows by each copied file's
         * size; copyFile combines them into the percentage.
         */
        private int totalAssetsSize = 0;
        private int unpackedSize = 0;
        /**
         * Last published percentage, so publishProgress fires only when the integer value changes.
         */
        private int lastProgress = 0;
        private long time = 0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            unpackProgress = new ProgressDialog(UnityActivityInstance);
            unpackProgress.setCancelable(false);
            unpackProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            unpackProgress.setMax(100);
            // Dialog.setTitle(int) treats the looked-up identifier as a string resource id.
            unpackProgress.setTitle(resources.getIdentifier("unpacking_resources", "string", UnityActivityInstance.getPackageName()));
            Log.d(TAG, "Started extracting resources...");
            time = System.currentTimeMillis();
        }

        @Override
        protected TaskResult doInBackground(Integer ... params) {
            try  {
                // The package resource path is the installed archive, whose asset entries are
                // named under "assets/".
                appZipFile = new ZipFile(UnityActivityInstance.getPackageResourcePath());
            }
            catch (IOException e) {
                Log.e(TAG, String.format("%s", e.getMessage()));
            }

            String state = Environment.getExternalStorageState();

            // Sizing happens before the space check so the task can stop before writing anything.
            totalAssetsSize = calcAssetSize(assetDir);

            // External cache counts only when external storage is mounted; otherwise availSize is
            // 0 and the internal cache branch is taken.
            long availSize = state.equals(Environment.MEDIA_MOUNTED) ? UnityActivityInstance.getExternalCacheDir().getUsableSpace() : 0;

            // Example: 500 MB of bundles with 300 MB usable externally and 800 MB internally
            // selects the internal cache; with only 200 MB internally the task returns
            // TR_NOT_ENOUGH_SPACE.
            if(availSize < totalAssetsSize) {
                availSize = UnityActivityInstance.getCacheDir().getUsableSpace();

                if(availSize < totalAssetsSize) {
                    return TaskResult.TR_NOT_ENOUGH_SPACE;
                } else {
                    assetBundlesPath = UnityActivityInstance.getCacheDir().getPath() + "/";
                }
            } else {
                assetBundlesPath = UnityActivityInstance.getExternalCacheDir().getPath() + "/";
            }

            // Extraction errors are only logged inside unpackAsset and copyFile; the task still
            // returns TR_SUCCESS afterwards.
            unpackAsset(assetDir);

            return TaskResult.TR_SUCCESS;
        }

        @Override
        protected void onPostExecute(TaskResult taskResult) {
            super.onPostExecute(taskResult);
            // Clears the static task and dialog references after dismissing, so ShowProgress no
            // longer finds them.
            unpackProgress.dismiss();
            try {
                appZipFile.close();
            } catch (IOException e) {
                Log.e(TAG, String.format("%s", e.getMessage()));
            }
            unpackTask = null;
            unpackProgress = null;
            Log.d(TAG, String.format("Extracting resources finished in %d msec", System.currentTimeMillis() - time));

            switch (taskResult) {
                case TR_SUCCESS: {
                    // Unity receives the chosen cache path followed by "assetbundles/", the
                    // directory the entries were written under.
                    UnityPlayer.UnitySendMessage("GameCore", "OnReceiveAssetBundlesPath", assetBundlesPath.concat(assetDir).concat("/"));
                }
                break;
                case TR_NOT_ENOUGH_SPACE: {
                    UnityPlayer.UnitySendMessage("GameCore", "OnReceiveAssetBundlesPath", "Error: Not enough disk space to unpack the resources");
                }
                break;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Progress published while the dialog is hidden is dropped; the next change after it
            // becomes visible sets it.
            if (unpackProgress.isShowing())
                unpackProgress.setProgress(values[0]);
        }

        /**
         * Walks the archive entries in order and checks or creates the target directory only when
         * an entry's parent differs from the previous entry's. Example:
         * "assets/assetbundles/a/b.bin" gives dirName "assets/assetbundles/a" and directory
         * assetBundlesPath + "assetbundles/a". A failed mkdirs stops extraction of all remaining
         * entries.
         */
        void unpackAsset(String assetDir) {
            final String assetPrefix = "assets/" + assetDir;
            String dirName = null, oldDirName = null;
            Enumeration<? extends ZipEntry> entries = appZipFile.entries();
            while(entries.hasMoreElements()) {
                final ZipEntry entry = entries.nextElement();
                final String entryName = entry.getName();
                if(entryName.startsWith(assetPrefix)) {
                    dirName = entryName.substring(0, entryName.lastIndexOf("/"));
                    if(!dirName.equals(oldDirName)) {
                        final File dir = new File(assetBundlesPath.concat(dirName.substring("assets/".length())));
                        if (!dir.exists()) {
                            if (!dir.mkdirs()) {
                                Log.e(TAG, String.format("Can't create dir %s", dir.getPath()));
                                return;
                            }
                        }
                    }
                    oldDirName = dirName;
                    unpackedSize += copyFile(entry);
                }
            }
        }

        /**
         * Writes one entry to the same relative path under assetBundlesPath and returns its
         * declared size. It returns 0 if either stream fails to open or the copy fails, which
         * leaves unpackedSize short for later percentages.
         */
        int copyFile(ZipEntry entry) {
            int fileSize = (int)entry.getSize();
            FileOutputStream os = null;
            String filePath = null;
            try {
                filePath = assetBundlesPath.concat(entry.getName().substring("assets/".length()));
                os = new FileOutputStream(filePath);
            } catch (FileNotFoundException e) {
                Log.e(TAG, String.format("Can't open file for writing at path \"%s\": %s", filePath, e.getMessage()));
                return 0;
            }
            InputStream is = null;

            try {
                is = appZipFile.getInputStream(entry);
            } catch (IOException e) {
                Log.e(TAG, String.format("Can't open asset file at path \"%s\"", entry.getName()));
                return 0;
            }

            try {
                int totalRead = 0;
                while(true) {
                    int read = is.read(buf);
                    if (-1 == read) break;
                    os.write(buf, 0, read);
                    totalRead += read;
                    // Widened to long before multiplying by 100 so large byte counts don't
                    // overflow int; e.g. 30 MB done of 120 MB total gives 25.
                    int percents = (int)( ( (long)unpackedSize + totalRead) * 100 / totalAssetsSize);
                    if(percents != lastProgress) {
                        lastProgress = percents;
                        publishProgress(lastProgress);
                    }
                }
                is.close();
                os.flush();
                os.close();
            } catch (IOException e) {
                Log.e(TAG, String.format("%s", e.getMessage()));
                return 0;
            }

            return fileSize;
        }

        /**
         * Sums the declared uncompressed sizes of non-directory entries. The prefix has no
         * trailing slash, so any entry whose name merely begins with "assets/assetbundles" counts.
         */
        int calcAssetSize(String assetDir) {
            final String assetPrefix = "assets/" + assetDir;
            int totalAssetSize = 0;
            Enumeration<? extends ZipEntry> entries = appZipFile.entries();
            while(entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if(entry.getName().startsWith(assetPrefix)) {
                    if(!entry.isDirectory()) {
                        totalAssetSize += entry.getSize();
                    }
                }
            }
            return totalAssetSize;
        }
    }
}
