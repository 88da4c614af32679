/*
 * Creates chat attachment files under a fixed directory in external storage, one subdirectory per
 * account. Downloads go through download(), which streams an HTTP 200 body into the file. Video
 * thumbnails are taken with MediaMetadataRetriever, scaled, compressed to JPEG and saved by
 * write(). All network and file work runs on the calling thread. Failures are logged and
 * swallowed, and the affected file is deleted, so callers can test file.exists() instead of
 * catching exceptions.
 */
package com.veltera.im.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * 聊天附件文件（图片缩略图、语音、视频缩略图）
 */
public class FileUtils {

    private static final String TAG = "FileUtils";
    private static final int TIMEOUT = 10 * 1000;

    /**
     * 聊天附件根目录（外部存储上本应用的文件目录）
     */
    public static String getChatPath() {
        // Built from the external storage root rather than from a Context, so the package
        // directory name is fixed in the text.
        return Environment.getExternalStorageDirectory().getPath() + "/Android/data/com.veltera.im/files/chat/";
    }

    /**
     * 账号附件目录下的文件（目录不存在就创建）
     */
    public static File createAttachmentFile(String master, String name) {
        File dir = new File(getChatPath() + master + "/");
        // The mkdirs result is ignored; it is false both when the directory already exists and
        // when it cannot be created.
        dir.mkdirs();
        return new File(dir, name);
    }

    /**
     * 下载图片到 file
     */
    public static void getHttpBitmap(String url, File file) {
        download(url, file);
    }

    /**
     * 下载语音到 dir，文件名取链接最后一个 "/" 之后的部分
     */
    public static void DownLoadSound(String url, String dir) {
        File folder = new File(dir);
        folder.mkdirs();
        download(url, new File(folder, url.substring(url.lastIndexOf("/") + 1)));
    }

    /**
     * 取视频一帧，缩放到 w×h 以内，存成 JPEG
     */
    public static void createVideoThumbnail(String url, File file, int w, int h) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The "http" prefix also matches "https"; remote sources use the overload that takes a
            // header map.
            if (url.startsWith("http")) {
                retriever.setDataSource(url, new HashMap<String, String>());
            } else {
                retriever.setDataSource(url);
            }
            Bitmap bitmap = retriever.getFrameAtTime();
            if (bitmap == null) {
                return;
            }
            // The scale fits the frame inside w×h and keeps its aspect ratio. 1920×1080 into
            // 320×320 gives scale 0.1667 and 320×180. A 100×50 frame is enlarged to 320×160.
            // Math.max keeps each side at least 1 pixel.
            float scale = Math.min((float) w / bitmap.getWidth(), (float) h / bitmap.getHeight());
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // JPEG quality is 80; if compression fails, no file is written.
            if (!scaled.compress(Bitmap.CompressFormat.JPEG, 80, bos)) {
                return;
            }
            write(bos.toByteArray(), file);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path, including the early returns, so the retriever's native resources
            // are always released.
            try {
                retriever.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static void write(byte[] data, File file) {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Removes a file that was only partly written.
            file.delete();
        }
    }

    /**
     * HTTP 下载到 file；失败时删掉写了一半的文件，不抛异常
     */
    private static void download(String url, File file) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            // For a non-200 answer the method returns before any file is opened, so an existing
            // file at that path is left as it was.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "download " + url + " code " + conn.getResponseCode());
                return;
            }
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                }
            } finally {
                // Both streams are closed even when a read or write fails midway.
                out.close();
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Also runs when the failure happened before the file was opened, for example a
            // refused connection, so an older file at that path is removed as well.
            file.delete();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
