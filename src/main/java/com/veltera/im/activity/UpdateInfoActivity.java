/*
 * Edits one field of the signed-in user's profile, either the name or the signature, chosen by the
 * "type" extra. onCreate sets the title and prefills the editor from getUserInfo. The menu button
 * sends non-blank text through UserInfoTask, which posts the whole profile with only that one
 * field replaced. On a successful update it reloads the profile from the server and stores it in
 * MsgCache under "user_info". The screen closes when the update reply reports success; otherwise
 * it toasts the server message.
 */
package com.veltera.im.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.veltera.im.MyLoadingAsyncTask;
import com.veltera.im.R;
import com.veltera.im.asynchttp.APIHttp;
import com.veltera.im.asynchttp.APIUrls;
import com.veltera.im.asynchttp.ResultData;
import com.veltera.im.asynchttp.ResultManager;
import com.veltera.im.model.UserInfo;
import com.veltera.im.utils.CommonUtil;
import com.veltera.im.utils.MsgCache;
import com.veltera.im.utils.ToastUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateInfoActivity extends BaseActivity {
    private final static String TAG = "UpdateInfoActivity";
    private static final int TASK_USER_UPDATE_INFO = 100;

    @Bind(R.id.title)
    TextView title;
    @Bind(R.id.back)
    ImageView back;
    @Bind(R.id.menu)
    TextView menu;
    @Bind(R.id.content)
    EditText content;

    /**
     * Read in onCreate and again on the worker thread to choose which field the submitted text
     * replaces; any value other than name or info leaves both name and info out of the request.
     */
    private String type;//类型（名字、个性签名）

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_info);
        addActivity(this);
        ButterKnife.bind(this);

        menu.setText("保存");
        menu.setBackgroundResource(R.drawable.bg_text_send_green);
        back.setVisibility(View.VISIBLE);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            type = bundle.getString("type");
            // Any type other than name or info leaves the title and the editor unset.
            if (type.equals("name")) {
                title.setText("更改名字");
                content.setText("" + getUserInfo().getName());
            } else if (type.equals("info")) {
                title.setText("更改签名");
                content.setText("" + getUserInfo().getInfo());
            }
        }
    }

    @OnClick({R.id.back, R.id.menu})
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.menu:
                final String gid = content.getText().toString().trim();
                // Blank input is ignored with no message, so tapping save on empty text keeps the
                // screen open.
                if (!CommonUtil.isBlank(gid)) {
                    new UserInfoTask(TASK_USER_UPDATE_INFO).execute(gid);
                }
                break;
        }
    }

    private class UserInfoTask extends MyLoadingAsyncTask<Object, Void, ResultData> {
        private int task = -1;

        public UserInfoTask(int task) {
            // Uses the base constructor without a loading message, unlike the announcement task.
            super(UpdateInfoActivity.this);
            this.task = task;
        }

        @Override
        protected ResultData doInBackground(Object... params) {
            ResultData resultData = null;
            switch (task) {
                case TASK_USER_UPDATE_INFO:
                    HashMap<String, String> map = new HashMap<>();
                    map.put("token", getUserInfo().getToken());
                    // sex and icon are copied from the current profile, so the update call
                    // receives every profile field and not just the edited one.
                    map.put("sex", getUserInfo().getSex() + "");
                    map.put("icon", getUserInfo().getIcon());
                    // Example: type name with text Ann sends name=Ann plus the stored signature;
                    // type info sends the stored name plus the new signature.
                    if (type.equals("name")) {
                        map.put("name", (String) params[0]);
                        map.put("info", getUserInfo().getInfo());
                    } else if (type.equals("info")) {
                        map.put("name", getUserInfo().getName());
                        map.put("info", (String) params[0]);
                    }
                    resultData = APIHttp.post(APIUrls.URL_POST_USER_UPDATE_USERINFO, map);
                    // The reload runs here, still on the worker thread, because loadUserInfo does
                    // a blocking post. Reassigning the parameter inside it does not affect this
                    // variable, so onPostExecute still receives the update reply.
                    if (ResultManager.isOk(resultData)) {
                        loadUserInfo(resultData);
                    }
                    break;
            }
            return resultData;
        }

        @Override
        protected void onPostExecute(ResultData resultData) {
            super.onPostExecute(resultData);
            if (ResultManager.isOk(resultData)) {
                Log.d(TAG, "onPostExecute: " + resultData.getData().toString());
                switch (task) {
                    case TASK_USER_UPDATE_INFO:
                        try {
                            JSONObject jsonObject = new JSONObject(resultData.getData().toString());
                            boolean success = jsonObject.getBoolean("success");
                            // Only the update's success flag decides whether the screen closes;
                            // the result of the reload is not checked here.
                            if (success) {
                                onBackPressed();
                            } else {
                                String msg = jsonObject.getString("msg");
                                ToastUtils.showShort(getApplication(), "" + msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            } else {
                ToastUtils.showShort(getApplication(), "访问出错");
            }
        }
    }

    /**
     * Fetches the current profile using only the token. The incoming argument is overwritten at
     * once, so the load reply reaches a caller only through the return value.
     */
    private ResultData loadUserInfo(ResultData resultData) {
        HashMap<String, String> map = new HashMap<>();
        map.put("token", getUserInfo().getToken());
        resultData = APIHttp.post(APIUrls.URL_POST_USER_LOAD_USERINFO, map);
        try {
            JSONObject jsonObject = new JSONObject(resultData.getData().toString());
            boolean success = jsonObject.getBoolean("success");
            if (success) {
                JSONObject object = jsonObject.getJSONObject("user");
                UserInfo userInfo = UserInfo.getInstanceFromJson(object);
                // The cached "user_info" entry is replaced only when the reload reports success; a
                // failed or malformed reply leaves the previous cached profile in place.
                MsgCache.get(getApplication()).put("user_info", userInfo);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return resultData;
    }
}
