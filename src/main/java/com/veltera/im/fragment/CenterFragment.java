/*
 * Shows a summary of the signed-in user's profile and routes the four menu entries. onCreateView
 * inflates the layout and lets Butter Knife fill the annotated fields, then looks up the
 * unannotated text views by hand. onResume refreshes the avatar, ID and name from getUserInfo each
 * time the page comes back. onClick dispatches by view id to logout or to another screen.
 */
package com.veltera.im.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.veltera.im.R;
import com.veltera.im.activity.BaseFragment;
import com.veltera.im.activity.BlockFriendsActivity;
import com.veltera.im.activity.LoginActivity;
import com.veltera.im.activity.PersonalEditActivity;
import com.veltera.im.service.wawp.ImSocketService;
import com.veltera.im.service.wawp.MessageService;
import com.veltera.im.utils.CommonUtil;
import com.veltera.im.utils.GlideLoader;
import com.veltera.im.utils.MsgCache;
import com.veltera.im.utils.ToastUtils;

/**
 * 个人中心
 */
public class CenterFragment extends BaseFragment {

    @Bind(R.id.title)
    TextView title;
    /**
     * These fields are not bound by annotation; they are found in onCreateView and stay null until
     * it has run.
     */
    private TextView username;
    private TextView userId;
    @Bind(R.id.logout)
    View logout;
    @Bind(R.id.avatar)
    ImageView avatar;
    @Bind(R.id.wallet)
    View wallet;
    @Bind(R.id.center)
    View center;
    @Bind(R.id.block)
    View block;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_center, null);
        ButterKnife.bind(this, rootView);
        title.setText("我的");
        username = (TextView) rootView.findViewById(R.id.username);
        userId = (TextView) rootView.findViewById(R.id.userId);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Nothing is filled in when the cached user has a blank id, so the views keep what the
        // layout or the previous visit left in them.
        if (!CommonUtil.isBlank(getUserInfo().getId())) {
            GlideLoader.LoadAvatar(getContext(), getUserInfo().getIcon(),avatar);
            userId.setText("ID: " + getUserInfo().getId());
            // A blank name falls back to the phone number; for example, an empty name with a phone
            // set shows the phone.
            if (!CommonUtil.isBlank(getUserInfo().getName())) {
                username.setText(getUserInfo().getName());
            } else {
                username.setText(getUserInfo().getPhone());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ButterKnife.unbind(this);
    }

    @OnClick({R.id.center, R.id.wallet, R.id.block, R.id.logout})
    public void onClick(View view) {
        switch (view.getId()) {
            // The order of logout matters: the cached user_info is dropped first so later reads
            // see no user, then the socket and message services are stopped, and only then does
            // the login screen open.
            case R.id.logout:
                MsgCache.get(getActivity()).remove("user_info");
                getActivity().stopService(new Intent(getActivity(), ImSocketService.class));
                getActivity().stopService(new Intent(getActivity(), MessageService.class));
                openActivity(LoginActivity.class);
                break;
            case R.id.wallet:
                ToastUtils.showShort(getActivity(), "todo");
                break;
            case R.id.center:
                openActivity(PersonalEditActivity.class);
                break;
            case R.id.block:
                openActivity(BlockFriendsActivity.class);
                break;
            default:
                break;
        }
    }
}
