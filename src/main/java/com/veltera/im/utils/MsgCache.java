/*
 * Caches values as files, one per key, in a "MsgCache" directory under the app's cache directory.
 * Values are written with Java serialization. get() makes sure the directory exists and returns a
 * new instance each time; no data is held in memory, so every instance sees the same files. Errors
 * are printed and swallowed. The key is used directly as a file name, so it must be a valid name
 * without "/".
 */
package com.veltera.im.utils;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 文件缓存：每个 key 一个文件，放在 cacheDir/MsgCache 下，内容为 Java 序列化的对象。
 */
public class MsgCache {

    private final File dir;

    private MsgCache(File dir) {
        this.dir = dir;
    }

    public static MsgCache get(Context context) {
        File dir = new File(context.getCacheDir(), "MsgCache");
        dir.mkdirs();
        return new MsgCache(dir);
    }

    public void put(String key, Serializable value) {
        // Replaces any existing file for the key. The stream is closed even when writeObject
        // fails, which can leave a partly written file that later reads return as null.
        try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(new File(dir, key)))) {
            oos.writeObject(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 不存在或读取失败时返回 null。
     */
    public Object getAsObject(String key) {
        File file = new File(dir, key);
        if (!file.exists()) {
            return null;
        }
        try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file))) {
            // Callers must cast the result; reading fails, giving null, if the stored class no
            // longer matches its serialized form.
            return ois.readObject();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void remove(String key) {
        // A missing key does nothing; the result of delete is ignored.
        new File(dir, key).delete();
    }
}
