/*
 * Holds one message-center entry and is Serializable, with a single factory copying every field
 * from a JSON object as a string.
 */
package com.veltera.im.model;

import java.io.Serializable;

import org.json.JSONObject;

public class MessageEntity implements Serializable {

    public String id;
    public String info;
    public String title;
    public String applyType;
    public String otherId;
    public String allianceName;
    public String uname;
    public String roomName;
    public String score;
    public String status;
    public String type;

    /**
     * Times are kept as the text the JSON gives, not parsed into numbers.
     */
    public String ctime;
    public String utime;

    /**
     * optString turns a numeric value into its text, e.g. score 5 becomes "5", and a missing key
     * into an empty string, so callers compare these fields as strings.
     */
    public static MessageEntity getInstanceFromJson(JSONObject dataobj) {
        MessageEntity messageEntity = new MessageEntity();
        messageEntity.id = dataobj.optString("id");
        messageEntity.info = dataobj.optString("info");
        messageEntity.title = dataobj.optString("title");
        messageEntity.applyType = dataobj.optString("applyType");
        messageEntity.otherId = dataobj.optString("otherId");
        messageEntity.uname = dataobj.optString("uname");
        messageEntity.roomName = dataobj.optString("roomName");
        messageEntity.allianceName = dataobj.optString("allianceName");
        messageEntity.score = dataobj.optString("score");
        messageEntity.status = dataobj.optString("status");
        messageEntity.type = dataobj.optString("type");
        messageEntity.utime = dataobj.optString("utime");
        messageEntity.id = dataobj.optString("id");
        messageEntity.ctime = dataobj.optString("ctime");
        return messageEntity;
    }

}
