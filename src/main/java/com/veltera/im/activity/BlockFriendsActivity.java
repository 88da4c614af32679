/*
 * Blacklist screen: onCreate starts one BlockTask with the current token, which posts to the
 * block-list endpoint in the background and, back on the UI thread, turns the "data" array into
 * UserInfo items for a ContactsAdapter. The empty label is updated only after a successful
 * response; a false success flag or a network error shows a toast and leaves the list as it was.
 * The list is loaded once per onCreate, not on resume.
 */
package com.veltera.im.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltera.im.MyLoadingAsyncTask;
import com.veltera.im.R;
import com.veltera.im.adapter.ContactsAdapter;
import com.veltera.im.asynchttp.APIHttp;
import com.veltera.im.asynchttp.APIUrls;
import com.veltera.im.asynchttp.ResultData;
import com.veltera.im.asynchttp.ResultManager;
import com.veltera.im.model.UserInfo;
import com.veltera.im.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 黑名单
 */
public class BlockFriendsActivity extends BaseActivity {

    private static final String TAG = "BlockFriendsActivity";
    /**
     * Only task code; doInBackground's switch has no other case.
     */
    private static final int TASK_GET_BLOCK_LIST = 100;

    private TextView empty;
    private ContactsAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block_friends);
        addActivity(this);

        TextView title = (TextView) findViewById(R.id.title);
        ImageView back = (ImageView) findViewById(R.id.back);
        title.setText("黑名单");
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        empty = (TextView) findViewById(R.id.empty);
        ListView listView = (ListView) findViewById(R.id.listView);
        // Begins with an empty list so the screen shows before the response arrives.
        adapter = new ContactsAdapter(this, new ArrayList<UserInfo>());
        listView.setAdapter(adapter);

        // The token is read on the UI thread and passed as the task parameter, so doInBackground
        // expects params[0] to be a String.
        new BlockTask(TASK_GET_BLOCK_LIST).execute(getUserInfo().getToken());
    }

    private class BlockTask extends MyLoadingAsyncTask<Object, Void, ResultData> {

        private int task = -1;

        public BlockTask(int task) {
            super(BlockFriendsActivity.this);
            this.task = task;
        }

        @Override
        protected ResultData doInBackground(Object... params) {
            // Stays null for any task code other than TASK_GET_BLOCK_LIST.
            ResultData data = null;
            switch (task) {
                case TASK_GET_BLOCK_LIST:
                    HashMap<String, String> values = new HashMap<String, String>();
                    values.put("token", (String) params[0]);
                    data = APIHttp.post(APIUrls.URL_POST_FRIENDS_GET_BLOCKLIST, values);
                    break;
            }
            return data;
        }

        @Override
        protected void onPostExecute(ResultData resultData) {
            super.onPostExecute(resultData);
            if (ResultManager.isOk(resultData)) {
                Log.d(TAG, "onPostExecute: " + resultData.getData());
                try {
                    JSONObject json = new JSONObject(resultData.getData());
                    boolean success = json.getBoolean("success");
                    // Only this branch touches the adapter and the empty label.
                    if (success) {
                        List<UserInfo> list = new ArrayList<>();
                        JSONArray array = json.getJSONArray("data");
                        for (int i = 0; i < array.length(); i++) {
                            // Elements become UserInfo entries in array order, one per element.
                            list.add(UserInfo.getInstanceFromJson(array.optJSONObject(i)));
                        }
                        adapter.setData(list);
                        // An empty "data" array gives a list of size 0, so the adapter is cleared
                        // and the empty label appears.
                        empty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                    } else {
                        ToastUtils.showShort(getApplication(), "" + json.optString("msg"));
                    }
                } catch (JSONException e) {
                    // A missing "success" or "data" key ends here: no toast, and the list and
                    // label stay as they were.
                    e.printStackTrace();
                }
            } else {
                // Reached when ResultManager.isOk rejects the result.
                ToastUtils.showShort(getApplication(), R.string.str_network_not_good);
            }
        }
    }
}
