package com.veltera.im.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Holds one home advert. A missing number becomes 0 and a missing string becomes "". A null
 * element (a list entry that is not an object) gives an advert with every field at that default.
 */
public class AdvertisingEntity implements Serializable {
    public long id;
    public String title;
    public String image;
    public String url;
    public String content;
    public int type;
    public long ctime;

    public static AdvertisingEntity getInstanceFromJson(JSONObject dataobj) {
        if (dataobj == null) {
            dataobj = new JSONObject();
        }
        AdvertisingEntity advertisingEntity = new AdvertisingEntity();
        advertisingEntity.id = dataobj.optLong("id");
        advertisingEntity.title = dataobj.optString("title");
        advertisingEntity.image = dataobj.optString("image");
        advertisingEntity.url = dataobj.optString("url");
        advertisingEntity.content = dataobj.optString("content");
        advertisingEntity.type = dataobj.optInt("type");
        advertisingEntity.ctime = dataobj.optLong("ctime");
        return advertisingEntity;
    }
}
