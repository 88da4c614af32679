/*
 * Lets the user edit a group's announcement and publish it. onCreate fills the editor from the
 * cgid and announ extras. The menu button asks for confirmation, then a GroupAnnounTask posts the
 * token, uid, group id and text off the main thread. If the JSON reply has a true success flag,
 * the screen returns the new text to its caller as an "announ" extra with RESULT_OK and closes.
 * Otherwise it toasts the server's message or a generic error.
 */
package com.veltera.im.activity;

import android.content.DialogInterface;
import android.content.Intent;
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
import com.veltera.im.manager.DialogManager;
import com.veltera.im.utils.ToastUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateGroupAnnounActivity extends BaseActivity {
    private final static String TAG = "UpdateGroupAnnounActivity";
    /**
     * This is the only task code GroupAnnounTask handles; any other code makes doInBackground
     * return null.
     */
    private static final int TASK_GROUP_ANNOUN = 100;

    @Bind(R.id.title)
    TextView title;
    @Bind(R.id.back)
    ImageView back;
    @Bind(R.id.menu)
    TextView menu;
    @Bind(R.id.content)
    EditText content;

    private String cgid;//群ID
    private String announ;//群公告

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_group_announ);
        addActivity(this);
        // Must come after setContentView, because binding looks the views up in the inflated
        // layout, and the setup lines below need the bound fields.
        ButterKnife.bind(this);

        title.setText("群公告");
        menu.setText("完成");
        menu.setBackgroundResource(R.drawable.bg_text_send_green);
        back.setVisibility(View.VISIBLE);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            cgid = bundle.getString("cgid");
            announ = bundle.getString("announ");

            content.setText("" + announ);
        }
    }

    @OnClick({R.id.back, R.id.menu})
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.menu:
                // Despite its name, gid holds the trimmed announcement text; unlike the profile
                // editor, empty text is still submitted.
                final String gid = content.getText().toString().trim();

                // The request starts only when the positive button is pressed; the cancel button
                // has no listener and only dismisses the dialog.
                DialogManager.showDialog(this, "\n改公告会通知全部群成员，是否发布？\n", "发布", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The arguments are positional: params[0] is the group id and
                                // params[1] is the new text, as doInBackground reads them.
                                new GroupAnnounTask(TASK_GROUP_ANNOUN).execute(cgid,gid);
                            }
                        }, "取消", null, null);
                break;
        }
    }

    private class GroupAnnounTask extends MyLoadingAsyncTask<Object, Void, ResultData> {
        private int task = -1;
        /**
         * Set in the background so that onPostExecute can hand the exact submitted text back to
         * the caller.
         */
        private String announcement = "";

        public GroupAnnounTask(int task) {
            super(UpdateGroupAnnounActivity.this, "正在提交中...");
            this.task = task;
        }

        @Override
        protected ResultData doInBackground(Object... params) {
            ResultData resultData = null;
            switch (task) {
                case TASK_GROUP_ANNOUN:
                    announcement = (String) params[1];
                    HashMap<String, String> map = new HashMap<>();
                    map.put("token", getUserInfo().getToken());
                    map.put("uid", getUserInfo().getId());
                    map.put("cgid", (String) params[0]);
                    map.put("announcement", (String) params[1]);
                    // This is a blocking post on the worker thread, and its result can signal
                    // failure, which onPostExecute checks with ResultManager.isOk.
                    resultData = APIHttp.post(APIUrls.URL_POST_GROUP_UPDATE_ANNOUN, map);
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
                    case TASK_GROUP_ANNOUN:
                        try {
                            // The payload is parsed again from its string form. A reply without
                            // success or msg throws JSONException, which is only printed, so the
                            // screen stays open and shows no toast.
                            JSONObject jsonObject = new JSONObject(resultData.getData().toString());
                            boolean success = jsonObject.getBoolean("success");
                            if (success) {
                                Intent mIntent = new Intent();
                                Bundle mBundle = new Bundle();
                                mBundle.putString("announ", announcement);
                                mIntent.putExtras(mBundle);
                                // setResult has to come before closing so the caller receives
                                // RESULT_OK with the new text.
                                setResult(RESULT_OK, mIntent);
                                onBackPressed();
                            } else {
                                String msg = jsonObject.getString("msg");
                                ToastUtils.showShort(getApplication(), msg + "");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            } else {
                // Any result that ResultManager.isOk rejects ends here with the generic
                // access-error toast.
                ToastUtils.showShort(getApplication(), "访问出错");
            }
        }
    }
}
