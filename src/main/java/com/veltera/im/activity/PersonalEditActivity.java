package com.veltera.im.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltera.im.R;
import com.veltera.im.model.UserInfo;
import com.veltera.im.utils.GlideLoader;

/**
 * 个人信息
 */
public class PersonalEditActivity extends BaseActivity implements View.OnClickListener {

    private ImageView avatar;
    private TextView name;
    private TextView uid;
    private TextView info;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_edit);
        addActivity(this);

        TextView title = (TextView) findViewById(R.id.title);
        ImageView back = (ImageView) findViewById(R.id.back);
        title.setText("个人信息");
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);
        findViewById(R.id.rl_name).setOnClickListener(this);
        findViewById(R.id.rl_info).setOnClickListener(this);

        avatar = (ImageView) findViewById(R.id.avatar);
        name = (TextView) findViewById(R.id.name);
        uid = (TextView) findViewById(R.id.uid);
        info = (TextView) findViewById(R.id.info);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserInfo userInfo = getUserInfo();
        GlideLoader.LoadAvatar(getApplication(), userInfo.getIcon(), avatar);
        name.setText(userInfo.getName());
        uid.setText(userInfo.getId());
        info.setText(userInfo.getInfo());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.rl_name:
                updateInfo("name");
                break;
            case R.id.rl_info:
                updateInfo("info");
                break;
        }
    }

    private void updateInfo(String type) {
        Intent intent = new Intent(this, UpdateInfoActivity.class);
        intent.putExtra("type", type);
        startActivity(intent);
    }
}
