/*
 * Phone-and-password login screen. onCreate looks up the form views and routes their clicks to
 * onClick, which checks both trimmed fields and starts UserLoginTask. The task posts the
 * credentials in the background and, on a successful reply, stores the returned user, starts the
 * IM socket and message services, opens MainActivity and finishes this screen. onResume skips the
 * form by opening MainActivity whenever a stored token is already present, and the register link
 * opens RegisterActivity.
 */
package com.veltera.im.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.veltera.im.MainActivity;
import com.veltera.im.MyLoadingAsyncTask;
import com.veltera.im.R;
import com.veltera.im.asynchttp.APIHttp;
import com.veltera.im.asynchttp.APIUrls;
import com.veltera.im.asynchttp.ResultData;
import com.veltera.im.asynchttp.ResultManager;
import com.veltera.im.model.UserInfo;
import com.veltera.im.service.wawp.ImSocketService;
import com.veltera.im.service.wawp.MessageService;
import com.veltera.im.utils.CommonUtil;
import com.veltera.im.utils.ToastUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户登录
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "LoginActivity";

    private static final int TASK_USER_LOGIN_PASSWORD = 100;

    @Bind(R.id.title)
    TextView title;

    private EditText username = null;
    private EditText password = null;
    private Button bt_login;
    private TextView tv_forgot;
    private TextView tv_regester;
    private ImageView iv_weixin;
    private ImageView iv_phone;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);

        title.setText("登录");

        finishAllActivity();

        username = (EditText) findViewById(R.id.ed_login_username);
        password = (EditText) findViewById(R.id.ed_login_password);
        bt_login = (Button) findViewById(R.id.bt_login);
        tv_forgot = (TextView) findViewById(R.id.forgot_password);
        tv_regester = (TextView) findViewById(R.id.tv_goto_regester);
        iv_weixin = (ImageView) findViewById(R.id.iv_weixin);
        iv_phone = (ImageView) findViewById(R.id.iv_phone);

        // Every listener is this activity, so onClick dispatches on the view id.
        bt_login.setOnClickListener(this);
        tv_forgot.setOnClickListener(this);
        tv_regester.setOnClickListener(this);
        iv_weixin.setOnClickListener(this);
        iv_phone.setOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, not just at creation, so returning here with a non-blank stored
        // token goes straight to MainActivity.
        if (!CommonUtil.isBlank(getUserInfo().getToken())) {
            openActivity(MainActivity.class);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_login:
                // Both values are trimmed before the blank check and before they are sent.
                String name = username.getText().toString().trim();
                String pwd = password.getText().toString().trim();

                // The name is checked first, so at most one warning toast appears per tap, and the
                // request starts only when both fields are filled.
                if (CommonUtil.isBlank(name)) {
                    ToastUtils.showShort(getApplication(), "用户名不能为空");
                } else if (CommonUtil.isBlank(pwd)) {
                    ToastUtils.showShort(getApplication(), "密码不能为空");
                } else {
                    // The argument order matters: doInBackground reads the name as params[0] and
                    // the password as params[1].
                    new UserLoginTask(TASK_USER_LOGIN_PASSWORD).execute(name, pwd);
                }
                break;
            case R.id.tv_goto_regester:
                openActivity(RegisterActivity.class);
                break;
            default:
                break;
        }
    }

    private class UserLoginTask extends MyLoadingAsyncTask<Object, Void, ResultData> {

        private int task = -1;

        public UserLoginTask(int task) {
            super(LoginActivity.this);
            this.task = task;
        }

        @Override
        protected ResultData doInBackground(Object... params) {

            ResultData data = null;

            switch (task) {
                case TASK_USER_LOGIN_PASSWORD:
                    HashMap<String, String> values = new HashMap<String, String>();
                    // The username field is sent under the "phone" key.
                    values.put("phone", (String) params[0]);
                    values.put("password", (String) params[1]);
                    data = APIHttp.post(APIUrls.URL_POST_USER_LOGIN_PHONE, values);
                    break;
            }

            return data;
        }

        @Override
        protected void onPostExecute(ResultData resultData) {
            super.onPostExecute(resultData);
            // Only a result accepted by ResultManager is parsed; otherwise the screen stays as it
            // is.
            if (ResultManager.isOk(resultData)) {

                Log.d(TAG, "onPostExecute: " + resultData.getData().toString());

                switch (task) {
                    case TASK_USER_LOGIN_PASSWORD:
                        try {
                            JSONObject json = new JSONObject(resultData.getData().toString());
                            boolean success = json.getBoolean("success");
                            // On success the reply's user object becomes the stored user before
                            // the services start and the main screen opens.
                            if (success) {
                                JSONObject obj = json.getJSONObject("user");
                                UserInfo userInfo = UserInfo.getInstanceFromJson(obj);
                                setUserInfo(userInfo);
                                ImSocketService.startImService(LoginActivity.this);
                                startService(new Intent(LoginActivity.this, MessageService.class));

                                // Finishing after starting MainActivity removes the login screen
                                // from the back stack, so Back from the main screen does not
                                // return here.
                                startActivity(new Intent(LoginActivity.this, MainActivity.class));
                                LoginActivity.this.finish();
                            } else {
                                // A false success flag shows the server's msg as a toast and keeps
                                // the form for another try.
                                String msg = json.getString("msg");
                                ToastUtils.showShort(getApplication(), "" + msg);
                            }
                        } catch (JSONException e) {
                            // Malformed JSON or a missing key is only printed, and the user stays
                            // on the login screen.
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }
    }
}
