/*
 * Holds one chat group's details parsed from a JSON object, and is Serializable so it can be
 * passed around whole. Two static factories fill it: a short one copies only the basic group
 * fields, and a fuller one also reads allanceNum, announcement, the userList members and the
 * creatUser creator.
 */
package com.veltera.im.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupInfoEntity implements Serializable {

    public String uid;
    public String cgid;
    public String name;
    public int type;
    public String num;
    /**
     * 群创建时间
     */
    public String ctime;
    public String utime;
    /**
     * 群主信息
     */
    public UserInfo userInfo;

    /**
     * Starts empty, so a group built by getInstanceFromJson has no members; only
     * getInstanceFromJsonInfo adds to it.
     */
    public List<UserInfo> userInfos = new ArrayList<UserInfo>();
    public String allanceNum;
    public String announcement;


    /**
     * Missing keys become an empty string or 0, and userInfo stays null.
     */
    public static GroupInfoEntity getInstanceFromJson(JSONObject dataobj) {
        GroupInfoEntity groupInfoEntity = new GroupInfoEntity();

        groupInfoEntity.uid = dataobj.optString("uid");
        groupInfoEntity.cgid = dataobj.optString("cgid");
        groupInfoEntity.type = dataobj.optInt("type");
        groupInfoEntity.name = dataobj.optString("name");
        groupInfoEntity.ctime = dataobj.optString("ctime");
        groupInfoEntity.utime = dataobj.optString("utime");
        groupInfoEntity.num = dataobj.optString("num");
        return groupInfoEntity;
    }



    public static GroupInfoEntity getInstanceFromJsonInfo(JSONObject dataobj) {
        GroupInfoEntity groupInfoEntity = new GroupInfoEntity();
        groupInfoEntity.uid = dataobj.optString("uid");
        groupInfoEntity.cgid = dataobj.optString("cgid");
        groupInfoEntity.type = dataobj.optInt("type");
        groupInfoEntity.name = dataobj.optString("name");
        groupInfoEntity.ctime = dataobj.optString("ctime");
        groupInfoEntity.utime = dataobj.optString("utime");
        groupInfoEntity.num = dataobj.optString("num");
        groupInfoEntity.allanceNum = dataobj.optString("allanceNum");
        groupInfoEntity.announcement = dataobj.optString("announcement");



        try {
            // getJSONArray throws if userList is absent or not an array; the catch then also skips
            // the creator read below, leaving userInfo null while the string fields above stay
            // set.
            JSONArray userList = dataobj.getJSONArray("userList");
            if(userList.length() > 0){
                for (int i=0; i<userList.length(); i++){
                    UserInfo userInfo = UserInfo.getInstanceFromJson(userList.getJSONObject(i));
                    groupInfoEntity.userInfos.add(userInfo);
                }
            }

            // A missing creatUser throws after the members were added, so the member list is kept
            // but userInfo stays null.
            JSONObject creatUser = dataobj.getJSONObject("creatUser");
            groupInfoEntity.userInfo = UserInfo.getInstanceFromJson(creatUser);
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return groupInfoEntity;
    }



}
