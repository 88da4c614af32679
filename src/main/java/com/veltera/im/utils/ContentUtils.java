/*
 * Builds the outgoing protocol frames. Each builder fills a JSONObject with a numeric "type" and a
 * "uid" and passes it to frame(), which puts the body's UTF-8 byte length in front. JSONException
 * is rethrown as the unchecked IllegalArgumentException, so callers need no checked handling.
 * ChatFlowTest writes and reads frames in the same layout with writeInt/readInt.
 */
package com.veltera.im.utils;

import com.veltera.im.model.ChatMessage;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * IM 协议帧：4 字节大端长度 + UTF-8 JSON
 */
public class ContentUtils {

    /**
     * 心跳--type=1
     */
    public static byte[] ImHeartbeat(String master, double maxStreamIndex) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", 1);
            json.put("uid", master);
            // The cast drops the fraction, so 12.9 is sent as 12.
            json.put("maxStreamIndex", (long) maxStreamIndex);
            return frame(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 发送消息--type=2，messageChat 的字段与接收时一致
     */
    public static byte[] sendMessage(ChatMessage cm) {
        try {
            JSONObject chat = new JSONObject();
            String contentType = cm.getContentType();
            // The match is exact and case-sensitive; "TXT" falls into the final branch and sends
            // only "ext".
            if (contentType.equals("txt")) {
                chat.put("word", cm.getContent());
            } else if (contentType.equals("pic")) {
                chat.put("picture", cm.getUrl());
            } else if (contentType.equals("audio")) {
                chat.put("voice", cm.getUrl());
                chat.put("voiceDuration", cm.getExtra());
            } else if (contentType.equals("video")) {
                chat.put("video", cm.getUrl());
                chat.put("videoDuration", cm.getExtra());
            } else {
                chat.put("ext", cm.getExtra());
            }
            JSONObject json = new JSONObject();
            json.put("type", 2);
            // The sender comes from fromuser here, while the delete and recall frames take uid
            // from getMaster.
            json.put("uid", cm.getFromuser());
            json.put("streamType", streamType(cm));
            // thirdId is the receiving side, a user or a group according to streamType.
            json.put("thirdId", cm.getTouser());
            json.put("clientId", cm.getClientId());
            json.put("messageChat", chat);
            return frame(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 删除消息--type=3
     */
    public static byte[] sendDeleteMessage(ChatMessage cm) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", 3);
            json.put("uid", cm.getMaster());
            json.put("mid", cm.getServeId());
            return frame(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * 撤回消息--type=6
     */
    public static byte[] sendRecallMessage(ChatMessage cm) {
        try {
            JSONObject json = new JSONObject();
            json.put("type", 6);
            json.put("uid", cm.getMaster());
            json.put("mid", cm.getServeId());
            json.put("streamType", streamType(cm));
            // 收到的消息（msgFrom "2"）对方在 fromuser，自己发的在 touser
            json.put("thirdId", "2".equals(cm.getMsgFrom()) ? cm.getFromuser() : cm.getTouser());
            return frame(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * "1" 单聊, "2" 群聊
     */
    private static String streamType(ChatMessage cm) {
        // Calling equals on the literal also covers a null type, which maps to "1".
        return "group".equals(cm.getType()) ? "2" : "1";
    }

    private static byte[] frame(JSONObject json) {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        // ByteBuffer is big-endian by default. The length counts bytes, not characters: "{}" gives
        // 00 00 00 02 followed by two bytes, and each Chinese character in the JSON adds three
        // bytes.
        return ByteBuffer.allocate(4 + body.length).putInt(body.length).put(body).array();
    }
}
