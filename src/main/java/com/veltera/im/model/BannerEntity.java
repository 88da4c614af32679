package com.veltera.im.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * Holds one home banner. A missing number becomes 0 and a missing string becomes "". A null
 * element (a list entry that is not an object) gives a banner with every field at that default.
 */
public class BannerEntity implements Serializable {
    public long id;
    public String title;
    public String image;
    public String url;
    public int type;
    public long ctime;

    public static BannerEntity getInstanceFromJson(JSONObject dataobj) {
        if (dataobj == null) {
            dataobj = new JSONObject();
        }
        BannerEntity bannerEntity = new BannerEntity();
        bannerEntity.id = dataobj.optLong("id");
        bannerEntity.title = dataobj.optString("title");
        bannerEntity.image = dataobj.optString("image");
        bannerEntity.url = dataobj.optString("url");
        bannerEntity.type = dataobj.optInt("type");
        bannerEntity.ctime = dataobj.optLong("ctime");
        return bannerEntity;
    }
}
