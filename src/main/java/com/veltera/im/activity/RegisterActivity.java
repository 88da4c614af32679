/*
 * Lets a user register by phone through three server requests run on RegisterTask. The send-code
 * button posts the phone and gets back an image code, which is shown in a dialog. Confirming that
 * code posts the phone and the image code; on success the send button is disabled for a 60-second
 * countdown. The register button then posts phone, password and code, and leaves the screen on
 * success. A Timer thread drives the countdown and hands each tick back to the main thread through
 * handler.
 */
package com.veltera.im.activity;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.veltera.im.MyLoadingAsyncTask;
import com.veltera.im.R;
import com.veltera.im.asynchttp.APIHttp;
import com.veltera.im.asynchttp.APIUrls;
import com.veltera.im.asynchttp.ResultData;
import com.veltera.im.asynchttp.ResultManager;
import com.veltera.im.utils.CommonUtil;
import com.veltera.im.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Task codes pick both the request and the result branch in RegisterTask; they share values
     * with the WHAT_ codes, but the two sets are never compared with each other.
     */
    private final static int TASK_USER_REGISTER = 100;
    private final static int TASK_VERIFY_CODE = 200;
    private final static int TASK_CREATE_AUTHCODE = 300;

    private static final String TAG = "RegisterActivity";
    private TextView sendCode;
    private Button register;
    private EditText ed_code;
    private EditText ed_username;
    private EditText ed_password;
    /**
     * Trimmed inputs from the last button press; the image-code dialog and the countdown read
     * username later, so they use this stored value rather than the current field text.
     */
    private String username;
    private String password;
    private String code;
    /**
     * Replaced each time a countdown starts, and cancelled by its own task when the count reaches
     * zero.
     */
    private Timer timer;


    /**
     * START carries the starting seconds as a String; UPDATE carries the text to display.
     */
    private static final int WHAT_START_TIME = 100;
    private static final int WHAT_UPDATE_TIME = 200;
    @Bind(R.id.title)
    TextView title;
    private ImageView back;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        addActivity(this);
        ButterKnife.bind(this);
        title.setText("注册账号");

        ed_username = (EditText) findViewById(R.id.ed_username);
        ed_password = (EditText) findViewById(R.id.ed_password);
        ed_code = (EditText) findViewById(R.id.ed_code);
        sendCode = (TextView) findViewById(R.id.bt_send_code);
        register = (Button) findViewById(R.id.bt_register);
        back = (ImageView) findViewById(R.id.back);

        sendCode.setOnClickListener(this);
        register.setOnClickListener(this);
        back.setOnClickListener(this);
        back.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.bt_send_code:
                username = ed_username.getText().toString().trim();
                if (CommonUtil.isBlank(username)) {
                    ToastUtils.showShort(getApplication(), "用户名不能为空");
                } else {
                    new RegisterTask(TASK_VERIFY_CODE).execute(username);
                }
                break;
            case R.id.bt_register:
                // Fields are checked in the order username, password, code, and the first blank
                // one stops with a toast. The request is sent only when all three are present, in
                // the order doInBackground reads them.
                username = ed_username.getText().toString().trim();
                password = ed_password.getText().toString().trim();
                code = ed_code.getText().toString().trim();
                if (CommonUtil.isBlank(username)) {
                    ToastUtils.showShort(getApplication(), "用户名不能为空");
                } else if (CommonUtil.isBlank(password)) {
                    ToastUtils.showShort(getApplication(), "密码不能为空");
                } else if (CommonUtil.isBlank(code)) {
                    ToastUtils.showShort(getApplication(), "验证码不能为");
                } else {
                    new RegisterTask(TASK_USER_REGISTER).execute(username, password, code);
                }
                break;
        }
    }


    /**
     * Created as a field while the activity is built on the main thread, so it runs there; the
     * Timer thread posts here so that button text changes happen on the UI thread.
     */
    private Handler handler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case WHAT_START_TIME:
                    // Only "60" is sent in this class; that value also saves the current time in
                    // milliseconds for this username, and any other start value skips that save.
                    final int time = Integer.parseInt((String) msg.obj);
                    if (time == 60) {
                        CommonUtil.setCountDown(getApplication(), username, String.valueOf(System.currentTimeMillis()));
                    }
                    timer = new Timer();
                    // Fires at once and then every 1000 ms. t starts at the given value and drops
                    // by one per tick, so 60 shows 60, 59 … 1, and on the 61st tick, about 60 s
                    // in, the timer stops and the button resets.
                    timer.schedule(new TimerTask() {
                        int t = time;

                        @Override
                        public void run() {
                            if (t <= 0) {
                                // Cancelling inside run stops further ticks; the reset touches
                                // views, so it goes through runOnUiThread.
                                timer.cancel();
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendCode.setText("获取验证码");
                                        sendCode.setEnabled(true);
                                        // Stores "60" for this username in place of the start time
                                        // saved when the countdown began.
                                        CommonUtil.setCountDown(getApplication(), username, "60");
                                    }
                                });
                            } else {
                                Message message = new Message();
                                message.what = WHAT_UPDATE_TIME;
                                // The post-decrement sends the current value and then lowers it;
                                // the trailing space makes the button read, for example, "59 s".
                                message.obj = (t--) + " ";
                                handler.sendMessage(message);
                            }
                        }
                    }, 0, 1000);
                    break;
                case WHAT_UPDATE_TIME:
                    sendCode.setText(msg.obj + "s");
                    break;
            }

        }
    };


    /**
     * Shows the server's image code in a custom dialog; confirming a non-blank entry sends it with
     * username as TASK_CREATE_AUTHCODE.
     */
    private void getVerifyCode(Bitmap data) {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        // show() runs before setContentView, so the custom layout replaces the dialog's content
        // after that content is installed.
        dialog.show();
        Window window = dialog.getWindow();
        window.setContentView(R.layout.view_verify_code_dialog_alert);
        window.getDecorView().setBackgroundColor(getResources().getColor(R.color.transparent));
        // AlertDialog sets this flag when it has no text input of its own, which blocks the soft
        // keyboard; clearing it lets the code field use the keyboard.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        final ImageView image = (ImageView) window.findViewById(R.id.image);
        final EditText editText = (EditText) window.findViewById(R.id.code);
        TextView cancel = (TextView) window.findViewById(R.id.cancel);
        final TextView confirm = (TextView) window.findViewById(R.id.confirm);

        image.setImageBitmap(data);
        editText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "onClick: ");
            }
        });

        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String code = editText.getText().toString().trim();
                // A blank entry keeps the dialog open and shows a toast; otherwise the request
                // starts and the dialog closes without waiting for the reply.
                if (!CommonUtil.isBlank(code)) {
                    new RegisterTask(TASK_CREATE_AUTHCODE).execute(username, code);
                    dialog.cancel();
                } else {
                    ToastUtils.showShort(getApplication(), "验证码不能为空");
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
    }

    /**
     * Runs one request off the main thread and handles the reply on it; the constructor's task
     * code selects both steps.
     */
    private class RegisterTask extends MyLoadingAsyncTask<Object, Void, ResultData> {

        private int task = -1;

        public RegisterTask(int task) {
            super(RegisterActivity.this);
            this.task = task;
        }


        @Override
        protected ResultData doInBackground(Object... objects) {

            // Each case returns its own result; an unknown task code returns null.
            ResultData resultData = null;
            switch (task) {

                case TASK_USER_REGISTER:
                    Map<String, String> params = new HashMap<>();
                    // Arguments are phone, password and code at indexes 0, 1 and 2; the log writes
                    // only the phone and the code.
                    params.put("phone", (String) objects[0]);
                    params.put("password", (String) objects[1]);
                    params.put("code", (String) objects[2]);
                    Log.d(TAG, "doInBackground: " + objects[0] + " " + objects[2]);
                    resultData = APIHttp.post(APIUrls.URL_POST_USER_PHONE_REGISTER, params);
                    return resultData;

                case TASK_VERIFY_CODE:
                    Map<String, String> param = new HashMap<>();
                    param.put("phone", (String) objects[0]);
                    // Sends only the phone; onPostExecute reads the reply as raw image bytes.
                    resultData = APIHttp.post(APIUrls.URL_POST_USER_VERIFY_CODE, param);
                    return resultData;

                case TASK_CREATE_AUTHCODE:
                    Map<String, String> para = new HashMap<>();
                    para.put("phone", (String) objects[0]);
                    para.put("verifyCode", (String) objects[1]);
                    resultData = APIHttp.post(APIUrls.URL_POST_USER_CREATE_AUTHCODE, para);
                    return resultData;
                default:
                    break;
            }
            return resultData;
        }


        @Override
        protected void onPostExecute(ResultData resultData) {
            // In every branch, a reply rejected by ResultManager.isOk is dropped without a message
            // to the user.
            super.onPostExecute(resultData);
            switch (task) {
                case TASK_USER_REGISTER:
                    if (ResultManager.isOk(resultData)) {
                        try {
                            String msg = null;
                            // The data must hold a boolean success. getBoolean throws
                            // JSONException if it is missing, and that exception is only printed.
                            // Otherwise success leaves the screen and failure shows the server's
                            // msg.
                            JSONObject json = new JSONObject(resultData.getData().toString());
                            boolean success = json.getBoolean("success");
                            if (success) {
                                ToastUtils.showShort(getApplication(), "注册成功");
                                onBackPressed();
                            } else {
                                msg = json.getString("msg");
                                ToastUtils.showShort(getApplication(), msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case TASK_VERIFY_CODE:
                    if (ResultManager.isOk(resultData)) {
                        byte[] mbyte = resultData.getMbyte();
                        // BitmapFactory returns null for bytes it cannot decode, and that null
                        // goes to the dialog.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(mbyte, 0, mbyte.length);
                        getVerifyCode(bitmap);
                    }
                    break;

                case TASK_CREATE_AUTHCODE:
                    if (ResultManager.isOk(resultData)) {
                        try {
                            JSONObject json = new JSONObject(resultData.getData().toString());
                            boolean success = json.getBoolean("success");
                            if (success) {
                                ToastUtils.showShort(getApplication(), "已发验证码，注意查收");
                                // The button stays disabled until the countdown resets it; the
                                // "60" message starts that countdown and records its start time.
                                sendCode.setEnabled(false);
                                Message message = new Message();
                                message.what = WHAT_START_TIME;
                                message.obj = "60";
                                handler.sendMessage(message);
                            } else {
                                String msg = json.getString("msg");
                                ToastUtils.showShort(getApplication(), msg);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
            }
        }
    }

}
