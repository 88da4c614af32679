/*
 * Holds one page of message-center results: the cursor values, a hasnext flag and the messages
 * from the data array. Each message is built by MessageEntity.getInstanceFromJson and appended in
 * array order.
 */
package com.veltera.im.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgCenterEntity implements Serializable {

    public String cursor;
    public String size;
    public String preCursor;
    public String nextCursor;
    public boolean hasnext;
    public List<MessageEntity> messages = new ArrayList<MessageEntity>();

    public static MsgCenterEntity getInstanceFromJson(JSONObject dataobj) {
        MsgCenterEntity msgCenterEntity = new MsgCenterEntity();
        msgCenterEntity.cursor = dataobj.optString("cursor");
        msgCenterEntity.size = dataobj.optString("size");
        msgCenterEntity.preCursor = dataobj.optString("preCursor");
        msgCenterEntity.nextCursor = dataobj.optString("nextCursor");
        // Defaults to false when the key is absent, which reads as no further page.
        msgCenterEntity.hasnext = dataobj.optBoolean("hasnext");
        try {
            // getJSONArray throws if data is missing or not an array; the catch then returns the
            // entity with its cursors set and messages empty.
            JSONArray jsonArray = dataobj.getJSONArray("data");

            if (jsonArray != null) {
                int length = jsonArray.length();
                for (int i = 0; i < length; i++) {
                    JSONObject oj = jsonArray.optJSONObject(i);
                    MessageEntity messageEntity = MessageEntity.getInstanceFromJson(oj);
                    msgCenterEntity.messages.add(messageEntity);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return msgCenterEntity;
    }

}
