/*
 * Shows a friend's profile, loaded by id from the server, and lets the user start a chat with that
 * friend, block them or delete them. onCreate reads the signed-in user's id, token and icon from
 * MsgCache and the friendId extra. It closes the screen if friendId is blank and otherwise starts
 * a fetch. Every network call goes through FriendInfoTask, whose task code picks the endpoint in
 * doInBackground and the result handling in onPostExecute. The fetched UserInfo is kept in
 * userInfo, which initView renders and the send-message button needs. Block and delete run from a
 * bottom popup menu after a confirm dialog and leave the screen on success.
 */
package com.veltera.im.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.veltera.im.MyLoadingAsyncTask;
import com.veltera.im.R;
import com.veltera.im.asynchttp.APIHttp;
import com.veltera.im.asynchttp.APIUrls;
import com.veltera.im.asynchttp.ResultData;
import com.veltera.im.asynchttp.ResultManager;
import com.veltera.im.manager.DialogManager;
import com.veltera.im.manager.IMChatManager;
import com.veltera.im.model.UserInfo;
import com.veltera.im.utils.CommonUtil;
import com.veltera.im.utils.GlideLoader;
import com.veltera.im.utils.MsgCache;
import com.veltera.im.utils.ToastUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoActivity extends BaseActivity implements View.OnClickListener{
    private final static String TAG = "UserInfoActivity";

    @Bind(R.id.title)
    TextView title;
    @Bind(R.id.back)
    ImageView back;
    @Bind(R.id.ivmenu)
    ImageView ivmenu;
    private ImageView avatar;
    private TextView username;
    private TextView uid;
    private TextView phone;
    private TextView sex;
    private TextView diamond;
    private TextView info;
    private Button sendMsg;
    private View rlPopup;

    /**
     * The signed-in user's id, token and icon, copied from the cached user_info. They stay empty
     * strings when nothing is cached, and token is sent with every request this screen makes.
     */
    private String master = "";
    /**
     * Id of the profile being shown, taken from the friendId extra; a blank value ends the
     * activity in onCreate.
     */
    private String friendId = "";
    private String token = "";
    private String avator = "";

    /**
     * Set only after a successful fetch; it stays null until then, which makes the send-message
     * button do nothing.
     */
    private UserInfo userInfo;

    /**
     * Task codes handed to FriendInfoTask; each one selects a single endpoint and a single branch
     * of result handling.
     */
    private final static int TASK_GET_FRIEND_INFO = 100;
    private final static int TASK_BLOCK_FRIEND = 200;
    private final static int TASK_DELETE_FRIEND = 300;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info_preview);
        addActivity(this);
        // Binding must come after setContentView so the annotated views exist, and before title,
        // back and ivmenu are used below.
        ButterKnife.bind(this);
        title.setText("通讯录");
        back.setVisibility(View.VISIBLE);
        ivmenu.setBackgroundResource(R.mipmap.ic_menu);
        UserInfo userinfo = (UserInfo) MsgCache.get(getApplication()).getAsObject("user_info");
        if (!CommonUtil.isBlank(userinfo)) {
            master = userinfo.getId();
            token = userinfo.getToken();
            avator = userinfo.getIcon();
        }
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            friendId = bundle.getString("friendId");
        }
        // Without a friend id there is nothing to load, so the screen closes before any views are
        // looked up or any request is made.
        if (CommonUtil.isBlank(friendId)) {
            finish();
        } else {
            avatar = findViewById(R.id.avatar);
            username = findViewById(R.id.username);
            uid = findViewById(R.id.uid);
            phone = findViewById(R.id.phone);
            sex = findViewById(R.id.sex);
            diamond = findViewById(R.id.diamond);
            info = findViewById(R.id.info);
            sendMsg = findViewById(R.id.sendMsg);
            rlPopup = findViewById(R.id.rlPopup);

            back.setOnClickListener(this);
            sendMsg.setOnClickListener(this);
            ivmenu.setOnClickListener(this);
            // Arguments are positional: params[0] is the token and params[1] is the friend id in
            // every task branch.
            new FriendInfoTask(TASK_GET_FRIEND_INFO).execute(token,friendId);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back:
                onBackPressed();
                break;
            case R.id.sendMsg:
                // the friend's info has not been loaded yet
                if (userInfo == null) {
                    break;
                }
                // Opens a friend chat from master to this user, passing both users' icons, then
                // leaves this profile screen.
                IMChatManager.startChat(this,master,avator, "friend",userInfo.getId(),userInfo.getName(),userInfo.getIcon());
                onBackPressed();
                break;
            case R.id.ivmenu:
                createMenuPopup();
                break;
        }
    }

    /**
     * Builds a new popup each time the menu icon is tapped and shows block, delete and cancel at
     * the bottom of the window. rlPopup is made visible while the popup is open and is hidden
     * again by the dismiss listener, so every way of closing the popup restores it.
     */
    private void createMenuPopup() {
        rlPopup.setVisibility(View.VISIBLE);
        final PopupWindow popupWindow = new PopupWindow(this);
        View contentView = getLayoutInflater().inflate(R.layout.view_user_info_menu_list, null);
        TextView block = (TextView) contentView.findViewById(R.id.block);
        TextView delete = (TextView) contentView.findViewById(R.id.delete);
        TextView cancel = (TextView) contentView.findViewById(R.id.cancel);
        block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The block request starts only when the dialog's confirm button is pressed, while
                // the popup is dismissed straight away whatever the choice.
                DialogManager.showDialog(UserInfoActivity.this, "\n加入黑名单", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        new FriendInfoTask(TASK_BLOCK_FRIEND).execute(token, friendId);
                    }
                }, null, null);
                popupWindow.dismiss();
            }
        });
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogManager.showDialog(UserInfoActivity.this, "\n删除联系人", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        new FriendInfoTask(TASK_DELETE_FRIEND).execute(token, friendId);
                    }
                }, null, null);
                popupWindow.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });
        popupWindow.setContentView(contentView);
        popupWindow.setAnimationStyle(R.style.PopupAnimation);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Being focusable and outside-touchable with a background set lets a tap outside the popup
        // or the back key dismiss it, which fires the listener below.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(android.R.color.white));
        popupWindow.showAtLocation(getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                rlPopup.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Fills the profile views from the fetched user. The name falls back to the phone number when
     * blank, and any sex value other than 1 shows the second label. The diamond count is turned
     * into text by concatenation so setText does not take the int as a resource id.
     */
    private void initView(UserInfo userInfo){
        if(!CommonUtil.isBlank(userInfo.getName())){
            username.setText(userInfo.getName());
        }else {
            username.setText(userInfo.getPhone());
        }
        uid.setText("ID: "+userInfo.getId());
        phone.setText(userInfo.getPhone());
        if(userInfo.getSex()==1){
            sex.setText("男");
        }else {
            sex.setText("女");
        }
        diamond.setText(""+userInfo.getDiamond());
        info.setText(userInfo.getInfo());
        GlideLoader.LoadAvatar(getApplication(),userInfo.getIcon(),avatar);
    }

    /**
     * Runs the request chosen by the task code off the main thread and handles its reply on the
     * main thread, passing the activity to MyLoadingAsyncTask. An unknown code makes no request
     * and returns null.
     */
    private class FriendInfoTask extends MyLoadingAsyncTask<Object, Void, ResultData> {

        private int task = -1;

        public FriendInfoTask(int task) {
            super(UserInfoActivity.this);
            this.task = task;
        }

        @Override
        protected ResultData doInBackground(Object... params) {
            // Stays null for an unrecognised task code, and onPostExecute receives that null.
            ResultData resultData = null;
            switch (task) {
                case TASK_GET_FRIEND_INFO:
                    HashMap<String, String> values = new HashMap<>();
                    values.put("token", (String) params[0]);
                    values.put("uid", (String) params[1]);
                    resultData = APIHttp.post(APIUrls.URL_POST_USER_LOAD_OTHER_USERINFO, values);
                    break;
                case TASK_BLOCK_FRIEND:
                    values = new HashMap<>();
                    values.put("token", (String) params[0]);
                    values.put("friendId", (String) params[1]);
                    resultData = APIHttp.post(APIUrls.URL_POST_FRIENDS_BLOCK_FRIENDS, values);
                    break;
                case TASK_DELETE_FRIEND:
                    values = new HashMap<>();
                    values.put("token", (String) params[0]);
                    values.put("friendId", (String) params[1]);
                    resultData = APIHttp.post(APIUrls.URL_POST_FRIENDS_DEL_FRIENDS, values);
                    break;
            }
            return resultData;
        }

        @Override
        protected void onPostExecute(ResultData results) {
            // The base class runs first. A reply is then used only when ResultManager.isOk accepts
            // it; otherwise a network error toast is shown.
            super.onPostExecute(results);
            if (ResultManager.isOk(results)) {
                Log.d(TAG, "onPostExecute: " + results.getData().toString());
                JSONObject json = null;
                switch (task) {
                    case TASK_GET_FRIEND_INFO:
                        try {

                            // The payload is parsed again as JSON text. A reply with success false
                            // carries a msg that is shown as a toast, while a missing key or bad
                            // JSON is only printed and leaves the screen unchanged.
                            json = new JSONObject(results.getData().toString());
                            boolean success = json.getBoolean("success");
                            if (success) {
                                JSONObject obj = json.getJSONObject("user");
                                // Storing userInfo here is what makes the send-message button
                                // start a chat.
                                userInfo = UserInfo.getInstanceFromJson(obj);

                                initView(userInfo);
                            } else {
                                String msg = json.getString("msg");
                                ToastUtils.showShort(getApplication(), "" + msg);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case TASK_BLOCK_FRIEND:
                        try {
                            json = new JSONObject(results.getData().toString());
                            boolean success = json.getBoolean("success");
                            if (success) {
                                // Leaves the profile first and then toasts with the application
                                // context rather than the activity that is closing.
                                onBackPressed();
                                ToastUtils.showShort(getApplication(),"拉黑成功");
                            } else {
                                String msg = json.getString("msg");
                                ToastUtils.showShort(getApplication(), "" + msg);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case TASK_DELETE_FRIEND:
                        try {
                            json = new JSONObject(results.getData().toString());
                            boolean success = json.getBoolean("success");
                            if (success) {
                                onBackPressed();
                                ToastUtils.showShort(getApplication(),"删除成功");
                            } else {
                                String msg = json.getString("msg");
                                ToastUtils.showShort(getApplication(), "" + msg);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            } else {
                ToastUtils.showShort(getApplication(), R.string.str_network_not_good);
            }
        }

    }
}
