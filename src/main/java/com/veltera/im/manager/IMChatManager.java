package com.veltera.im.manager;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.veltera.im.activity.ChatActivity;
import com.veltera.im.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天消息本地库（im_chat.db），所有账号（master）的消息在一张表里
 */
public class IMChatManager {

    /**
     * 收到新消息的本地广播，消息在 "ChatMessage" 里
     */
    public static final String ACTION_NEW_MESSAGE = "new_chatmessage";

    private static final String DB_NAME = "im_chat.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE = "chat_message";

    private static IMChatManager instance;

    private final Context context;
    private final ChatDbHelper dbHelper;

    private IMChatManager(Context context) {
        this.context = context;
        this.dbHelper = new ChatDbHelper(context);
    }

    public static synchronized IMChatManager getInstance(Context context) {
        if (instance == null) {
            instance = new IMChatManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 保存消息：同一 master+clientId 的已有记录则更新
     */
    public synchronized void save(ChatMessage msg) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = toValues(msg);
        if (msg.getClientId().length() > 0
                && db.update(TABLE, values, "master=? AND clientId=?",
                new String[]{msg.getMaster(), msg.getClientId()}) > 0) {
            return;
        }
        db.insert(TABLE, null, values);
    }

    /**
     * 收到新消息：保存并发本地广播
     */
    public void onRevMsg(ChatMessage msg, String master) {
        save(msg);
        Intent intent = new Intent(ACTION_NEW_MESSAGE);
        Bundle bundle = new Bundle();
        bundle.putSerializable("ChatMessage", msg);
        intent.putExtras(bundle);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * 正在发送-->发送成功
     */
    public synchronized void updateSendSuccess(ChatMessage msg) {
        ContentValues values = new ContentValues();
        values.put("sendMsgState", "succeed");
        values.put("prompt", "false");
        if (msg.getServeId().length() > 0) {
            values.put("serveId", msg.getServeId());
        }
        dbHelper.getWritableDatabase().update(TABLE, values, "master=? AND clientId=?",
                new String[]{msg.getMaster(), msg.getClientId()});
    }

    /**
     * 正在发送-->发送失败
     */
    public synchronized void updateSendFail(ChatMessage msg) {
        ContentValues values = new ContentValues();
        values.put("sendMsgState", "fail");
        values.put("prompt", "true");
        dbHelper.getWritableDatabase().update(TABLE, values, "master=? AND clientId=?",
                new String[]{msg.getMaster(), msg.getClientId()});
    }

    /**
     * 撤回成功：按 serveId 找到原消息，改成撤回提示
     */
    public synchronized void updateRecallSuccess(ChatMessage msg) {
        ContentValues values = new ContentValues();
        values.put("content", msg.getContent());
        values.put("contentType", "recall_msg");
        dbHelper.getWritableDatabase().update(TABLE, values, "master=? AND serveId=?",
                new String[]{msg.getMaster(), msg.getServeId()});
    }

    /**
     * 删除本地的一条消息（同一 master+clientId）
     */
    public synchronized void delete(ChatMessage msg) {
        dbHelper.getWritableDatabase().delete(TABLE, "master=? AND clientId=?",
                new String[]{msg.getMaster(), msg.getClientId()});
    }

    /**
     * 最新的 10 条消息（新的在前）
     */
    public synchronized List<ChatMessage> getNewChatMsg10(String master) {
        return query("master=?", new String[]{master}, "_id DESC", "10");
    }

    /**
     * 一个会话的消息（旧的在前）
     */
    public synchronized List<ChatMessage> getChatMsgs(String master, String type, String otherId) {
        return query("master=? AND type=? AND (fromuser=? OR touser=?)",
                new String[]{master, type, otherId, otherId}, "time ASC, _id ASC", null);
    }

    /**
     * 打开聊天界面
     */
    public static void startChat(Context context, String master, String avatar, String type,
                                 String otherId, String otherName, String otherIcon) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("master", master);
        intent.putExtra("avatar", avatar);
        intent.putExtra("type", type);
        intent.putExtra("otherId", otherId);
        intent.putExtra("otherName", otherName);
        intent.putExtra("otherIcon", otherIcon);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private List<ChatMessage> query(String selection, String[] args, String orderBy, String limit) {
        List<ChatMessage> list = new ArrayList<>();
        Cursor cursor = dbHelper.getReadableDatabase().query(TABLE, null, selection, args,
                null, null, orderBy, limit);
        try {
            while (cursor.moveToNext()) {
                list.add(fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private static ContentValues toValues(ChatMessage msg) {
        ContentValues values = new ContentValues();
        values.put("master", msg.getMaster());
        values.put("time", msg.getTime());
        values.put("serveId", msg.getServeId());
        values.put("clientId", msg.getClientId());
        values.put("content", msg.getContent());
        values.put("contentType", msg.getContentType());
        values.put("extra", msg.getExtra());
        values.put("thumbnailUrl", msg.getThumbnailUrl());
        values.put("url", msg.getUrl());
        values.put("soundAsr", msg.getSoundAsr());
        values.put("type", msg.getType());
        values.put("avatar", msg.getAvatar());
        values.put("fromuser", msg.getFromuser());
        values.put("fromusernick", msg.getFromusernick());
        values.put("touser", msg.getTouser());
        values.put("tousernick", msg.getTousernick());
        values.put("username", msg.getUsername());
        values.put("nickname", msg.getNickname());
        values.put("userIcon", msg.getUserIcon());
        values.put("msgState", msg.getMsgState());
        values.put("audioState", msg.getAudioState());
        values.put("msgFrom", msg.getMsgFrom());
        values.put("prompt", msg.getPrompt());
        values.put("sendMsgState", msg.getSendMsgState());
        values.put("resend", msg.getResend());
        values.put("progress", msg.getProgress());
        return values;
    }

    private static ChatMessage fromCursor(Cursor cursor) {
        ChatMessage msg = new ChatMessage();
        msg.setMaster(getString(cursor, "master"));
        msg.setTime(getString(cursor, "time"));
        msg.setServeId(getString(cursor, "serveId"));
        msg.setClientId(getString(cursor, "clientId"));
        msg.setContent(getString(cursor, "content"));
        msg.setContentType(getString(cursor, "contentType"));
        msg.setExtra(getString(cursor, "extra"));
        msg.setThumbnailUrl(getString(cursor, "thumbnailUrl"));
        msg.setUrl(getString(cursor, "url"));
        msg.setSoundAsr(getString(cursor, "soundAsr"));
        msg.setType(getString(cursor, "type"));
        msg.setAvatar(getString(cursor, "avatar"));
        msg.setFromuser(getString(cursor, "fromuser"));
        msg.setFromusernick(getString(cursor, "fromusernick"));
        msg.setTouser(getString(cursor, "touser"));
        msg.setTousernick(getString(cursor, "tousernick"));
        msg.setUsername(getString(cursor, "username"));
        msg.setNickname(getString(cursor, "nickname"));
        msg.setUserIcon(getString(cursor, "userIcon"));
        msg.setMsgState(getString(cursor, "msgState"));
        msg.setAudioState(getString(cursor, "audioState"));
        msg.setMsgFrom(getString(cursor, "msgFrom"));
        msg.setPrompt(getString(cursor, "prompt"));
        msg.setSendMsgState(getString(cursor, "sendMsgState"));
        msg.setResend(getString(cursor, "resend"));
        msg.setProgress(getString(cursor, "progress"));
        return msg;
    }

    /**
     * 空列读成 ""
     */
    private static String getString(Cursor cursor, String column) {
        String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
        return value == null ? "" : value;
    }

    private static class ChatDbHelper extends SQLiteOpenHelper {

        ChatDbHelper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT"
                    + ", master TEXT"
                    + ", time TEXT"
                    + ", serveId TEXT"
                    + ", clientId TEXT"
                    + ", content TEXT"
                    + ", contentType TEXT"
                    + ", extra TEXT"
                    + ", thumbnailUrl TEXT"
                    + ", url TEXT"
                    + ", soundAsr TEXT"
                    + ", type TEXT"
                    + ", avatar TEXT"
                    + ", fromuser TEXT"
                    + ", fromusernick TEXT"
                    + ", touser TEXT"
                    + ", tousernick TEXT"
                    + ", username TEXT"
                    + ", nickname TEXT"
                    + ", userIcon TEXT"
                    + ", msgState TEXT"
                    + ", audioState TEXT"
                    + ", msgFrom TEXT"
                    + ", prompt TEXT"
                    + ", sendMsgState TEXT"
                    + ", resend TEXT"
                    + ", progress TEXT"
                    + ")");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE);
            onCreate(db);
        }
    }
}
