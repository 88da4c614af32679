package com.veltera.im.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltera.im.R;
import com.veltera.im.fragment.GroupListFragment;

/**
 * 群聊：我的群、全部群
 */
public class ChatGroupActivity extends BaseActivity implements View.OnClickListener {

    private TextView tabMyGroup;
    private TextView tabAllGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_group);
        addActivity(this);

        TextView title = (TextView) findViewById(R.id.title);
        ImageView back = (ImageView) findViewById(R.id.back);
        TextView menu = (TextView) findViewById(R.id.menu);
        tabMyGroup = (TextView) findViewById(R.id.tab_my_group);
        tabAllGroup = (TextView) findViewById(R.id.tab_all_group);
        title.setText("群聊");
        menu.setText("创建");
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);
        menu.setOnClickListener(this);
        tabMyGroup.setOnClickListener(this);
        tabAllGroup.setOnClickListener(this);

        showGroupList(0);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.menu:
                Intent intent = new Intent(this, CreateGroupActivity.class);
                intent.putExtra("type", "type_group");
                startActivity(intent);
                break;
            case R.id.tab_my_group:
                showGroupList(0);
                break;
            case R.id.tab_all_group:
                showGroupList(1);
                break;
        }
    }

    /**
     * @param type 0我加入的群组  1群组列表
     */
    private void showGroupList(int type) {
        Bundle bundle = new Bundle();
        bundle.putString("uid", getUserInfo().getId());
        bundle.putString("token", getUserInfo().getToken());
        bundle.putInt("type", type);
        GroupListFragment fragment = new GroupListFragment();
        fragment.setArguments(bundle);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        tabMyGroup.setTextColor(getResources().getColor(type == 0 ? R.color.green : R.color.text_main));
        tabAllGroup.setTextColor(getResources().getColor(type == 1 ? R.color.green : R.color.text_main));
    }
}
