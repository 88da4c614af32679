/*
 * Maps one plugin JSON object onto public fields, with a single static factory copying each key
 * with the reader that matches its type.
 */
package com.veltera.im.model;

import org.json.JSONObject;

public class HomePluginsEntity {
    public long id;
    public long aid;
    public String info;
    public String icon;
    public String name;
    public String image;
    public int type;
    public double version;
    public String content;
    public String address;
    public long ctime;
    public long utime;

    public static HomePluginsEntity getInstanceFromJson(JSONObject dataobj) {
        HomePluginsEntity pluginsEntity = new HomePluginsEntity();
        pluginsEntity.id = dataobj.optLong("id");
        pluginsEntity.aid = dataobj.optLong("aid");
        pluginsEntity.info = dataobj.optString("info");
        pluginsEntity.icon = dataobj.optString("icon");
        pluginsEntity.name = dataobj.optString("name");
        pluginsEntity.image = dataobj.optString("image");
        pluginsEntity.type = dataobj.optInt("type");
        // optDouble yields NaN, not 0, when version is missing or not numeric, so a check for an
        // absent version needs Double.isNaN rather than ==.
        pluginsEntity.version = dataobj.optDouble("version");
        pluginsEntity.content = dataobj.optString("content");
        pluginsEntity.address = dataobj.optString("address");
        // Times here are longs defaulting to 0 when absent, unlike the string times kept by the
        // other entities.
        pluginsEntity.ctime = dataobj.optLong("ctime");
        pluginsEntity.utime = dataobj.optLong("utime");
        return pluginsEntity;
    }
}
