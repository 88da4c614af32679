/*
 * Friend-request screen that loads requests from the server, shows each with agree and reject
 * buttons or a status, and sends the user's choice. Every network call goes through NoticeTask,
 * whose task code chooses the endpoint in the background and the handling on the UI thread. A
 * successful agree or reject starts a fresh list task, so rows change state only from server data,
 * never by local edits. The list is also reloaded on every onResume, which covers the return from
 * the search screen opened by the menu.
 */
package com.veltera.im.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltera.im.MyLoadingAsyncTask;
import com.veltera.im.R;
import com.veltera.im.asynchttp.APIHttp;
import com.veltera.im.asynchttp.APIUrls;
import com.veltera.im.asynchttp.ResultData;
import com.veltera.im.asynchttp.ResultManager;
import com.veltera.im.model.MessageEntity;
import com.veltera.im.model.MsgCenterEntity;
import com.veltera.im.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新的朋友（好友申请）
 */
public class ApplyFriendActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ApplyFriendActivity";

    /**
     * Task codes given to NoticeTask; each one selects both the request built in doInBackground
     * and the branch taken in onPostExecute.
     */
    private static final int TASK_NOTICE_LIST = 100;
    private static final int TASK_AGREE_NOTICE = 200;
    private static final int TASK_DISAGREE_NOTICE = 300;

    private ListView listView;
    private ApplyAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply_friend);
        addActivity(this);

        TextView title = (TextView) findViewById(R.id.title);
        ImageView back = (ImageView) findViewById(R.id.back);
        TextView menu = (TextView) findViewById(R.id.menu);
        title.setText("新的朋友");
        menu.setText("添加");
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);
        menu.setOnClickListener(this);

        listView = (ListView) findViewById(R.id.listView);
        adapter = new ApplyAdapter();
        listView.setAdapter(adapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate refreshes the list each time the screen comes back
        // to the foreground.
        new NoticeTask(TASK_NOTICE_LIST).execute();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.menu:
                openActivity(SearchResultActivity.class);
                break;
        }
    }

    /**
     * setData swaps in the list from the latest response as a whole; nothing is merged with
     * earlier rows.
     */
    private class ApplyAdapter extends BaseAdapter {

        /**
         * Starts empty so getCount is 0 until the first response arrives.
         */
        private List<MessageEntity> datas = new ArrayList<>();

        public void setData(List<MessageEntity> data) {
            this.datas = data;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return datas.size();
        }

        @Override
        public Object getItem(int i) {
            return datas.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position serves as the id, so ids refer to rows, not requests, and change after
            // a reload.
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                // Recycled rows come back with the previous item's texts and listeners, which is
                // why every field, visibility and listener below is set again for each position.
                convertView = LayoutInflater.from(ApplyFriendActivity.this).inflate(R.layout.item_apply_friend, null);
            }
            final MessageEntity item = datas.get(position);
            TextView uname = (TextView) convertView.findViewById(R.id.uname);
            TextView info = (TextView) convertView.findViewById(R.id.info);
            TextView agree = (TextView) convertView.findViewById(R.id.agree);
            TextView disagree = (TextView) convertView.findViewById(R.id.disagree);
            TextView status = (TextView) convertView.findViewById(R.id.status);
            uname.setText(item.uname);
            info.setText(item.info);

            // A status of "0" means pending: buttons shown, status text hidden; "1" and "2" hide
            // the buttons and show the matching text.
            boolean pending = "0".equals(item.status);
            agree.setVisibility(pending ? View.VISIBLE : View.GONE);
            disagree.setVisibility(pending ? View.VISIBLE : View.GONE);
            status.setVisibility(pending ? View.GONE : View.VISIBLE);
            if ("1".equals(item.status)) {
                status.setText("已同意");
            } else if ("2".equals(item.status)) {
                status.setText("已拒绝");
            }
            // The listener captures this row's item, so the click sends that request's id; setting
            // new listeners replaces those of a recycled row.
            agree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new NoticeTask(TASK_AGREE_NOTICE).execute(item.id);
                }
            });
            disagree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new NoticeTask(TASK_DISAGREE_NOTICE).execute(item.id);
                }
            });
            return convertView;
        }
    }

    /**
     * An AsyncTask runs only once, so every request and every reload creates a new NoticeTask.
     */
    private class NoticeTask extends MyLoadingAsyncTask<Object, Void, ResultData> {

        private int task = -1;

        public NoticeTask(int task) {
            super(ApplyFriendActivity.this);
            this.task = task;
        }

        @Override
        protected ResultData doInBackground(Object... params) {
            ResultData data = null;
            HashMap<String, String> values = new HashMap<String, String>();
            // Every call sends the cached token; when no user is cached, getUserInfo supplies an
            // empty UserInfo.
            values.put("token", getUserInfo().getToken());
            switch (task) {
                case TASK_NOTICE_LIST:
                    // Always asks for the first page: 20 entries from cursor 0.
                    values.put("cursor", "0");
                    values.put("size", "20");
                    data = APIHttp.post(APIUrls.URL_POST_NOTICE_FRIENDS_NOTICEPAGER, values);
                    break;
                case TASK_AGREE_NOTICE:
                    // params[0] must be the request id as a String, as passed by execute(item.id)
                    // in the row listeners; the list task passes no parameters and never reads
                    // them.
                    values.put("id", (String) params[0]);
                    data = APIHttp.post(APIUrls.URL_POST_NOTICE_AGREE_NOTICE, values);
                    break;
                case TASK_DISAGREE_NOTICE:
                    values.put("id", (String) params[0]);
                    data = APIHttp.post(APIUrls.URL_POST_NOTICE_DISAGREE_NOTICE, values);
                    break;
            }
            // Stays null when the code matches no case.
            return data;
        }

        @Override
        protected void onPostExecute(ResultData resultData) {
            // The superclass call closes the loading dialog first, so it is closed on every
            // outcome.
            super.onPostExecute(resultData);
            if (ResultManager.isOk(resultData)) {
                Log.d(TAG, "onPostExecute: " + resultData.getData());
                try {
                    JSONObject json = new JSONObject(resultData.getData());
                    // Transport success from isOk is not enough; the JSON "success" flag decides,
                    // and a missing flag throws JSONException, which is only printed below.
                    boolean success = json.getBoolean("success");
                    if (!success) {
                        // optString gives an empty string when "msg" is absent, so the toast may
                        // be empty.
                        ToastUtils.showShort(getApplication(), "" + json.optString("msg"));
                    } else if (task == TASK_NOTICE_LIST) {
                        MsgCenterEntity entity = MsgCenterEntity.getInstanceFromJson(json);
                        adapter.setData(entity.messages);
                    } else {
                        // After an agree or reject succeeds, the list is fetched again to show the
                        // new status.
                        new NoticeTask(TASK_NOTICE_LIST).execute();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                ToastUtils.showShort(getApplication(), R.string.str_network_not_good);
            }
        }
    }
}
