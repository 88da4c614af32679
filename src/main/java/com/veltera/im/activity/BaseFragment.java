/*
 * Fragment versions of BaseActivity's helpers for starting screens and reading the cached user;
 * both use getActivity() as the context, so the fragment must be attached when they are called.
 */
package com.veltera.im.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.veltera.im.model.UserInfo;
import com.veltera.im.utils.MsgCache;

public class BaseFragment extends Fragment {

    public void openActivity(Class<?> cls) {
        startActivity(new Intent(getActivity(), cls));
    }

    /**
     * 缓存中的当前用户；未登录时为空的 UserInfo。
     */
    public UserInfo getUserInfo() {
        UserInfo userInfo = (UserInfo) MsgCache.get(getActivity()).getAsObject("user_info");
        return userInfo != null ? userInfo : new UserInfo();
    }
}
