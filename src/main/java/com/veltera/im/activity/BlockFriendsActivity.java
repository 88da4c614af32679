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
import com.veltera.im.model.UserInfo;
import com.veltera.im.utils.CommonUtil;
import com.veltera.im.utils.GlideLoader;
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
    private static final int TASK_GET_BLOCK_LIST = 100;

    private TextView empty;
    private BlockAdapter adapter;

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
        adapter = new BlockAdapter();
        listView.setAdapter(adapter);

        new BlockTask(TASK_GET_BLOCK_LIST).execute(getUserInfo().getToken());
    }

    private class BlockAdapter extends BaseAdapter {

        private List<UserInfo> datas = new ArrayList<>();

        public void setData(List<UserInfo> data) {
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
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                convertView = LayoutInflater.from(BlockFriendsActivity.this).inflate(R.layout.item_block_friend, null);
            }
            UserInfo user = datas.get(position);
            ImageView avatar = (ImageView) convertView.findViewById(R.id.avatar);
            TextView name = (TextView) convertView.findViewById(R.id.name);
            name.setText(CommonUtil.isBlank(user.getName()) ? user.getPhone() : user.getName());
            GlideLoader.LoderAvatar(getApplication(), user.getIcon(), avatar);
            return convertView;
        }
    }

    private class BlockTask extends MyLoadingAsyncTask<Object, Void, ResultData> {

        private int task = -1;

        public BlockTask(int task) {
            super(BlockFriendsActivity.this);
            this.task = task;
        }

        @Override
        protected ResultData doInBackground(Object... params) {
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
                    if (success) {
                        List<UserInfo> list = new ArrayList<>();
                        JSONArray array = json.getJSONArray("data");
                        for (int i = 0; i < array.length(); i++) {
                            list.add(UserInfo.getInstanceFromJson(array.optJSONObject(i)));
                        }
                        adapter.setData(list);
                        empty.setVisibility(list.isEmpty() ? View.VISIBLE : View.GONE);
                    } else {
                        ToastUtils.showShort(getApplication(), "" + json.optString("msg"));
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
