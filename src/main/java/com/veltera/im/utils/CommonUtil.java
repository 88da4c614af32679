/*
 * Static helpers used across the app. They cover a blank test, a lookup of running services, the
 * contact index letter, two small SharedPreferences stores, conversion between "yyyy-MM-dd
 * HH:mm:ss" text and epoch milliseconds, and an extension check for image URLs. Each method works
 * on its arguments alone and keeps no state in the class.
 */
package com.veltera.im.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;

import com.veltera.im.model.UserInfo;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonUtil {

    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * null，或 toString() 去掉首尾空白后为空。
     */
    public static boolean isBlank(Object obj) {
        // Works for any object through toString, so a StringBuilder holding "  " also counts as
        // blank.
        return obj == null || obj.toString().trim().isEmpty();
    }

    /**
     * 服务（完整类名）是否正在运行。
     */
    public static boolean isWorked(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Names are compared exactly as full class names; the first match returns true.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 首字母：名字（名字为空时用手机号）的第一个字符大写，汉字取其拼音的首字母，不是 A–Z 时为 "#"。
     */
    public static void setUserInitialLetter(UserInfo user) {
        // Example: name "  张三" is trimmed to '张', pinyin4j gives a reading starting with 'z', and
        // the letter is "Z". Name "bob" gives "B". Name "9lives" gives '9', which is outside A–Z,
        // so "#" is kept.
        String text = isBlank(user.getName()) ? user.getPhone() : user.getName();
        String letter = "#";
        if (!isBlank(text)) {
            char c = text.trim().charAt(0);
            // Gives null for characters that are not Chinese, in which case c is kept as is. For
            // characters with several readings, only the first reading is used.
            String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
            c = Character.toUpperCase(pinyin == null ? c : pinyin[0].charAt(0));
            if (c >= 'A' && c <= 'Z') {
                letter = String.valueOf(c);
            }
        }
        user.setInitialLetter(letter);
    }

    public static void setCountDown(Context context, String phone, String value) {
        // Stored under the phone number as key; apply writes in the background, so the method
        // returns before the value reaches disk.
        context.getSharedPreferences("count_down", Context.MODE_PRIVATE).edit().putString(phone, value).apply();
    }

    /**
     * action "getIndex" 返回 master 保存的最大 stream 序号（没有时 "0"）；"setIndex" 保存 value 并返回它。
     */
    public static String chatMaxStreamIndex(Context context, String master, String action, String value) {
        SharedPreferences sp = context.getSharedPreferences("chat_stream_index", Context.MODE_PRIVATE);
        // Any action other than "setIndex", including null or a misspelling, falls through to the
        // read.
        if ("setIndex".equals(action)) {
            sp.edit().putString(master, value).apply();
            return value;
        }
        return sp.getString(master, "0");
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" → 毫秒数文本；无法解析时返回 ""。
     */
    public static String getStringToDate(String date) {
        try {
            // Parsing uses the device's default time zone, so the same text gives different
            // millisecond values on devices set to different zones.
            return String.valueOf(new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).parse(date).getTime());
        } catch (ParseException e) {
            return "";
        }
    }

    /**
     * 毫秒数文本 → "yyyy-MM-dd HH:mm:ss"；不是数字时原样返回。
     */
    public static String getDateToString(String ms) {
        try {
            // Example: "0" gives "1970-01-01 00:00:00" on a device set to UTC. Text like "abc"
            // comes back unchanged.
            return new SimpleDateFormat(DATE_FORMAT, Locale.getDefault()).format(new Date(Long.parseLong(ms)));
        } catch (NumberFormatException e) {
            return ms;
        }
    }

    public static boolean isPicture(String url) {
        // Locale.ROOT keeps case folding independent of the device language. url must be non-null.
        // A query string after the extension, as in "a.jpg?x=1", makes the result false.
        String lower = url.toLowerCase(Locale.ROOT);
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
                || lower.endsWith(".gif") || lower.endsWith(".bmp") || lower.endsWith(".webp");
    }
}
