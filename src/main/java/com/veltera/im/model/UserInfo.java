/*
 * Holds one user's profile as read from a JSON object. Every field filled by the factory uses
 * optString or optInt, so a missing key gives "" or 0, never null. The one exception is
 * initialLetter, which stays null until setInitialLetter is called, for example by
 * CommonUtil.setUserInitialLetter. The class is Serializable, so whole records can go through Java
 * serialization such as MsgCache.put.
 */
package com.veltera.im.model;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * 用户信息。check: 选择列表里 1 未选中, 2 选中。
 */
public class UserInfo implements Serializable {
    public String id;
    public String icon;
    public int check = 1;

    private String token;
    private String name;
    private String phone;
    private int sex;
    private String diamond;
    private String info;
    private int isFriends;
    private String initialLetter;
    /**
     * HOST and PORT hold the server address as text. SocketThread.SocketStart parses the port only
     * after trimming it, and ChatFlowTest opens a raw socket to these two values.
     */
    private String HOST;
    private String PORT;

    /**
     * A key of the wrong type is coerced where org.json can do so: "sex":"1" gives 1, while
     * "sex":"x" gives 0.
     */
    public static UserInfo getInstanceFromJson(JSONObject dataobj) {
        UserInfo userInfo = new UserInfo();
        userInfo.id = dataobj.optString("id");
        userInfo.token = dataobj.optString("token");
        userInfo.name = dataobj.optString("name");
        userInfo.phone = dataobj.optString("phone");
        userInfo.sex = dataobj.optInt("sex");
        userInfo.diamond = dataobj.optString("diamond");
        userInfo.info = dataobj.optString("info");
        userInfo.icon = dataobj.optString("icon");
        userInfo.isFriends = dataobj.optInt("isFriends");
        userInfo.HOST = dataobj.optString("HOST");
        userInfo.PORT = dataobj.optString("PORT");
        return userInfo;
    }

    /**
     * As {@link #getInstanceFromJson}, for the bare array of user/getFriendList by uid.
     */
    public static UserInfo getInstanceFromJsonWAWP(JSONObject dataobj) {
        return getInstanceFromJson(dataobj);
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public int getSex() {
        return sex;
    }

    public String getDiamond() {
        return diamond;
    }

    public String getInfo() {
        return info;
    }

    public String getIcon() {
        return icon;
    }

    public int getIsFriends() {
        return isFriends;
    }

    public String getInitialLetter() {
        return initialLetter;
    }

    public void setInitialLetter(String initialLetter) {
        this.initialLetter = initialLetter;
    }

    public String getHOST() {
        return HOST;
    }

    public String getPORT() {
        return PORT;
    }
}
