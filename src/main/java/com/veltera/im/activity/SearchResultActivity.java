/*
 * Searches for another user by id and sends that user a friend request; both are posts run on
 * SearchTask with the current user's token. A successful search parses the returned user into
 * userInfo and fills the result panel. The invite click then sends userInfo.id, so it depends on a
 * search having succeeded first. A successful invite leaves the screen.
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
import com.veltera.im.utils.GlideLoader;
import com.veltera.im.utils.ToastUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultActivity extends BaseActivity {

    private static final int TASK_GET_FRIEND_INFO = 100;
    private static final int TASK_ADD_FRIENDS = 200;
    private static final String TAG = "SearchResultActivity";

    @Bind(R.id.title)
    TextView title;
    @Bind(R.id.menu)
    TextView menu;
    @Bind(R.id.back)
    ImageView back;
    @Bind(R.id.search)
    ImageView search;
    @Bind(R.id.friendId)
    EditText friendId;
    @Bind(R.id.invite)
    TextView invite;
    @Bind(R.id.center)
    View center;
    @Bind(R.id.icon)
    ImageView icon;
    @Bind(R.id.name)
    TextView name;
    @Bind(R.id.uid)
    TextView uid;

    private UserInfo userInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
        addActivity(this);
        ButterKnife.bind(this);
        title.setText("添加好友");
        back.setVisibility(View.VISIBLE);

        icon = (ImageView) findViewById(R.id.icon);
        name = (TextView) findViewById(R.id.name);
        uid = (TextView) findViewById(R.id.uid);
    }

    /**
     * The generated binder wires these three ids to this method, so clicks arrive here already
     * debounced.
     */
    @OnClick({R.id.back, R.id.search, R.id.invite})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;

            case R.id.search:
                String content = friendId.getText().toString().trim();
                // Blank input shows a toast; otherwise the trimmed text is sent as the uid to look
                // up.
                if (!CommonUtil.isBlank(content)) {
                    new SearchTask(TASK_GET_FRIEND_INFO).execute(content);
                } else {
                    ToastUtils.showShort(getApplication(), "请输入好友");
                }
                break;

            case R.id.invite:
                // userInfo is set only by a successful search reply, so this sends that user's id
                // and not the text now in the search field.
                new SearchTask(TASK_ADD_FRIENDS).execute(userInfo.id);
                break;
        }
    }

    /**
     * Shows the result panel and fills it from info: the name, or the phone when the name is
     * blank, the id with an "ID:" prefix, and the invite button state.
     */
    private void showFriendView(UserInfo info) {
        center.setVisibility(View.VISIBLE);
        if(!CommonUtil.isBlank(info.getName())){
            name.setText(""+info.getName());
        }else{
            name.setText(""+info.getPhone());
        }
        uid.setText("ID:" + info.getId());
        // 0 enables invite with the gray background and the selected title color, and 1 disables
        // it. Any other value leaves the button as the previous search set it.
        if (info.getIsFriends() == 0) {
            invite.setText("邀请");
            invite.setEnabled(true);
            invite.setBackgroundResource(R.drawable.bg_text_invite_gray);
            invite.setTextColor(getResources().getColor(R.color.title_color_select));
        } else if (info.getIsFriends() == 1){
            invite.setEnabled(false);
        }

        GlideLoader.LoadAvatar(getApplication(), info.getIcon(), icon);
    }


    /**
     * The constructor's task code selects the request in doInBackground and the branch in
     * onPostExecute; an unknown code returns null.
     */
    private class SearchTask extends MyLoadingAsyncTask<Object, Void, ResultData> {


        private int task = -1;

        public SearchTask(int TASK) {
            super(SearchResultActivity.this);
            this.task = TASK;
        }

        @Override
        protected ResultData doInBackground(Object... objs) {

            ResultData resultData = null;
            switch (task) {

                case TASK_GET_FRIEND_INFO:
                    Map<String, String> params = new HashMap<>();
                    // Both requests send the token from getUserInfo() along with the single
                    // argument passed to execute.
                    params.put("token", getUserInfo().getToken());
                    params.put("uid", (String) objs[0]);
                    Log.d(TAG, "doInBackground: " + objs[0]);
                    Log.d(TAG, "doInBackground: " + APIUrls.URL_POST_USER_LOAD_OTHER_USERINFO);
                    resultData = APIHttp.post(APIUrls.URL_POST_USER_LOAD_OTHER_USERINFO, params);
                    return resultData;

                case TASK_ADD_FRIENDS:
                    Map<String, String> param = new HashMap<>();
                    param.put("token", getUserInfo().getToken());
                    param.put("friendId", (String) objs[0]);
                    Log.d(TAG, "doInBackground: " + objs[0]);
                    Log.d(TAG, "doInBackground: " + APIUrls.URL_POST_FRIENDS_ADD_FRIENDS);
                    resultData = APIHttp.post(APIUrls.URL_POST_FRIENDS_ADD_FRIENDS, param);
                    return resultData;

                default:
                    break;
            }

            return resultData;
        }

        @Override
        protected void onPostExecute(ResultData resultData) {
            super.onPostExecute(resultData);

            // One isOk check covers both tasks, so a rejected reply does nothing here; an accepted
            // one is logged before it is parsed.
            if (ResultManager.isOk(resultData)) {
                Log.d(TAG, "onPostExecute: " + resultData.getData().toString());
                switch (task) {
                    case TASK_GET_FRIEND_INFO:
                        try {
                            JSONObject json = new JSONObject(resultData.getData().toString());
                            boolean success = json.getBoolean("success");
                            if (success) {
                                // optJSONObject returns null instead of throwing when user is
                                // absent, and that null is passed on to getInstanceFromJson.
                                JSONObject object = json.optJSONObject("user");
                                userInfo = UserInfo.getInstanceFromJson(object);
                                showFriendView(userInfo);
                            } else {
                                String msg = json.getString("msg");
                                ToastUtils.showShort(getApplication(), msg + "");
                            }
                        } catch (JSONException e) {
                            // A reply that has no boolean success, or that fails without a msg,
                            // ends here with only a printed stack trace.
                            e.printStackTrace();
                        }
                        break;

                    case TASK_ADD_FRIENDS:
                        try {
                            JSONObject json = new JSONObject(resultData.getData().toString());
                            boolean success = json.getBoolean("success");
                            if (success) {
                                // The toast uses the application context, so it is not tied to the
                                // activity that onBackPressed leaves.
                                SearchResultActivity.this.onBackPressed();
                                ToastUtils.showShort(getApplication(), "请求发送成功");
                            } else {
                                String msg = json.getString("msg");
                                ToastUtils.showShort(getApplication(), msg + "");
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }
    }

}
