/*
 * Builds a HomeEntity from a response object: the top-level success flag and code, then banner,
 * plugin and advertising lists plus an area city, all read from the nested data object. Each list
 * entry is parsed by its own entity's getInstanceFromJson, and the result is Serializable.
 */
package com.veltera.im.model;

import com.veltera.im.citypicker.model.City;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeEntity implements Serializable {
    public boolean success;
    public int code;
    public List<BannerEntity> banners = new ArrayList<BannerEntity>();
    public List<HomePluginsEntity> plugins = new ArrayList<HomePluginsEntity>();
    public List<AdvertisingEntity> advertisings = new ArrayList<AdvertisingEntity>();
    public City city;

    public static HomeEntity getInstanceFromJson(JSONObject info) {
        HomeEntity homeInfo = new HomeEntity();
        homeInfo.success = info.optBoolean("success");
        homeInfo.code = info.optInt("code");
        // All lists and the area are read from this nested object, so the response is expected to
        // carry data as a JSON object.
        JSONObject object = info.optJSONObject("data");
        JSONArray bannerjsonArray = object.optJSONArray("bannerList");
        // An absent or non-array bannerList leaves banners empty rather than failing; the plugin
        // and advertising lists below follow the same rule.
        if (bannerjsonArray != null) {
            int length = bannerjsonArray.length();
            // Entries keep the array order, e.g. three banners at indexes 0 to 2 land at
            // banners.get(0) to banners.get(2).
            for (int i = 0; i < length; i++) {
                JSONObject banneroj = bannerjsonArray.optJSONObject(i);
                BannerEntity bannerEntity = BannerEntity.getInstanceFromJson(banneroj);
                homeInfo.banners.add(bannerEntity);
            }
        }

        JSONArray pluginjsonArray = object.optJSONArray("homePlugins");
        if (pluginjsonArray != null) {
            int length = pluginjsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject pluginoj = pluginjsonArray.optJSONObject(i);
                HomePluginsEntity homePluginsEntity = HomePluginsEntity.getInstanceFromJson(pluginoj);
                homeInfo.plugins.add(homePluginsEntity);
            }
        }

        JSONArray advertisingjsonArray = object.optJSONArray("advertisingList");
        if (advertisingjsonArray != null) {
            int length = advertisingjsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject advertisingoj = advertisingjsonArray.optJSONObject(i);
                AdvertisingEntity advertisingEntity = AdvertisingEntity.getInstanceFromJson(advertisingoj);
                homeInfo.advertisings.add(advertisingEntity);
            }
        }


        // The area object, or null if the key is absent, is passed straight to City's parser.
        JSONObject areaobj = object.optJSONObject("area");
        homeInfo.city = City.getInstanceFromJson(areaobj);

        return homeInfo;

    }




}
