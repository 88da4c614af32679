package com.veltera.im.citypicker.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 地区：id 与名称。
 */
public class City implements Serializable {
    public String id;
    public String name;

    /**
     * Returns null when dataobj is null (the area is absent or not an object).
     */
    public static City getInstanceFromJson(JSONObject dataobj) {
        if (dataobj == null) {
            return null;
        }
        City city = new City();
        city.id = dataobj.optString("id");
        city.name = dataobj.optString("name");
        return city;
    }
}
