/*
 * Downloads one video's stream to a file on external storage on a single background thread.
 * Callers get the shared thread through getInstance and then call startCaching. That sets the
 * volatile video and running fields and starts the thread only if it has never been started. The
 * download loop checks both fields on every chunk, so switching the video or calling
 * setRunning(false) stops the current file and deletes it. Progress, success and status messages
 * go out as broadcasts, and a success also updates the VideoStore row.
 */
package com.lannotra.sisoft.utils.ytube;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.lannotra.sisoft.AppPreferences;
import com.lannotra.sisoft.VideoObject;
import com.lannotra.sisoft.db.VideoStore;
import com.lannotra.sisoft.format.DateFormatter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class VideoCacheThread extends Thread {

    /**
     * Cleared at the end of run, because a finished Thread cannot be started again; the next
     * getInstance then builds a fresh one.
     */
    private static VideoCacheThread instance;
    private VideoStore videoDao;
    /**
     * Written by the caller's thread through startCaching and setRunning, and read by the download
     * thread on every chunk, hence volatile.
     */
    private volatile boolean running = false;
    private Context context;
    private volatile VideoObject video;
    /**
     * Set before the download starts. After success it is stored and broadcast; after a failure or
     * cancel it names the file to delete.
     */
    public String savedPath = "";
    AppPreferences settings;

    public VideoCacheThread(Context ctx) {
        context = ctx;
        videoDao = new VideoStore(context);
        settings = new AppPreferences(context);
    }

    public static VideoCacheThread getInstance(Context ctx) {
        if (instance == null) {
            instance = new VideoCacheThread(ctx);
        }
        return instance;
    }

    @Override
    public void run() {
        super.run();
        // Runs until a download succeeds or the video has no links, which clears running, or until
        // setRunning(false) is called. A failed download is retried at once.
        while (running && video != null) {
            cacheVideo(video);
        }
        // Only after this can getInstance return a new, startable thread.
        instance = null;
    }

    private void cacheVideo(VideoObject videoObject) {
        // A video with neither a format nor a url has nothing to download, so caching ends.
        if (videoObject.getHdUrl().equals("") && videoObject.getUrl().equals("")) {
            running = false;
            return;
        }
        String videoUrl = DateFormatter.getStreamUrl(videoObject);
        // A false result here (cancelled, switched or failed) leaves running as it was, so the
        // loop goes on with whatever video is now set.
        if (downloadVideo(videoObject, videoUrl)) {
            video.setCached(1);
            // The saved file path is stored in the cachedPath field.
            video.setCachedPath(savedPath);
            videoDao.updateLinkAndCache(video);
            //Mark as saved 
            Intent intentSaved = new Intent("action.fixbug.download.video.success");
            intentSaved.putExtra("youtubeId", video.getVideoId());
            intentSaved.putExtra("linkSave", savedPath);
            context.sendBroadcast(intentSaved);
            // Cleared before the message broadcast so the run loop exits after this pass.
            running = false;
            Intent intent = new Intent("action.fixbug.show.message");
            intent.putExtra("show", "Cached");
            intent.putExtra("name", video.getTitle());
            context.sendBroadcast(intent);
        }
    }

    @SuppressWarnings("resource")
    private boolean downloadVideo(VideoObject videoObject, String videoUrl) {
        try {
            // Checked again here because the video or running flag may have changed since the loop
            // tested them.
            if (running && videoObject.getVideoId().equals(video.getVideoId())) {
                URL youtubeUrl = new URL(videoUrl);
                URLConnection connection = youtubeUrl.openConnection();
                connection.connect();
                int fileLength = connection.getContentLength();

                // download the file
                InputStream input = new BufferedInputStream(youtubeUrl.openStream(), 8192);
                String fileName = videoObject.getVideoId();
                File file = new File(
                        Environment.getExternalStorageDirectory().getPath() + "/VideosCacher/" + fileName + ".mp4");
                savedPath = file.getAbsolutePath();
                // The cache folder is created here on first use; without it no download could be saved.
                file.getParentFile().mkdirs();
                OutputStream output = new FileOutputStream(file.getAbsolutePath());

                byte data[] = new byte[1024];
                long total = 0;
                int count;
                int nextPercent = 1;
                while ((count = input.read(data)) != -1) {
                    // stop when caching was cancelled or another video was selected
                    if (running && videoObject.getVideoId().equals(video.getVideoId())) {
                        total += count;
                        // publishing the progress....
                        int percent = (int) (total * 100 / fileLength);
                        // Sends at most one broadcast per new whole percent, because nextPercent
                        // advances past each value it reports.
                        if (percent >= nextPercent) {
                            nextPercent++;
                            final Intent intent = new Intent("action.fixbug.update.seekbar");
                            intent.putExtra("percen", percent);
                            context.sendBroadcast(intent);
                        }
                        output.write(data, 0, count);
                    } else {
                        // On a cancel or a video switch, the partial file is deleted and false is
                        // returned, so the video is never marked cached.
                        DateFormatter.deleteFile(savedPath);
                        output.flush();
                        output.close();
                        return false;
                    }

                }
                output.flush();
                output.close();
                input.close();
                return true;
            }
            return false;
        } catch (Exception e) {
            // Any failure while connecting, reading or writing deletes the partial file at
            // savedPath and reports failure.
            DateFormatter.deleteFile(savedPath);
            return false;
        }
    }

    /**
     * Passing false stops the current download at its next chunk and ends the run loop.
     */
    public void setRunning(boolean running) {
        this.running = running;
    }

    /**
     * Uses the static instance, so getInstance must have been called first. If the thread is
     * already running, only the video changes: the current download aborts at its next chunk and
     * the loop then caches the new video.
     */
    public void startCaching(VideoObject video) {
        this.video = video;
        running = true;
        if (instance.getState() == State.NEW) {
            final Intent intent = new Intent("action.fixbug.show.message");
            intent.putExtra("show", "Start caching");
            intent.putExtra("name", video.getTitle());
            context.sendBroadcast(intent);

            instance.start();

        }
    }
}
