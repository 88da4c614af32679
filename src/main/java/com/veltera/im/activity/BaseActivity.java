/*
 * Base for the app's screens: keeps a list of opened activities so finishAllActivity can close
 * them together, and reads or writes the current user in MsgCache under "user_info". Subclasses
 * register themselves by calling addActivity in onCreate, and onDestroy removes them again.
 */
package com.veltera.im.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.veltera.im.model.UserInfo;
import com.veltera.im.utils.MsgCache;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends FragmentActivity {

    /**
     * Static, so one list is shared by every activity in the process and holds them until
     * onDestroy or finishAllActivity removes them.
     */
    private static final List<Activity> activities = new ArrayList<>();

    /**
     * 记下打开的页面，供 finishAllActivity 一并关闭。
     */
    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void finishAllActivity() {
        // Iterating a copy keeps the loop independent of changes made to the shared list while
        // activities finish.
        for (Activity activity : new ArrayList<>(activities)) {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        // Cleared at once rather than waiting for each onDestroy, so the list is empty right after
        // the call.
        activities.clear();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing an activity that was never added changes nothing.
        activities.remove(this);
    }

    public void openActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
    }

    /**
     * 缓存中的当前用户；未登录时为空的 UserInfo。
     */
    public UserInfo getUserInfo() {
        UserInfo userInfo = (UserInfo) MsgCache.get(this).getAsObject("user_info");
        // Never null: callers may call getters straight away and get an empty UserInfo's values
        // when logged out.
        return userInfo != null ? userInfo : new UserInfo();
    }

    public void setUserInfo(UserInfo userInfo) {
        // Same key that getUserInfo here and in BaseFragment reads.
        MsgCache.get(this).put("user_info", userInfo);
    }
}
