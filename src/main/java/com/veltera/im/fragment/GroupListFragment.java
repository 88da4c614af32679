/*
 * Lists chat groups, each row showing the group name and a three-column grid of member avatars,
 * and opens a group chat when a row or its inner area is tapped. The fragment arguments supply
 * uid, token and a type that chooses between the user's own groups and the general group list.
 * onResume starts ChatGroupTask, and so does a RESULT_OK return for RESULT_GROUP_CONTROL. The task
 * posts to the endpoint chosen by type, parses the groups into items and hands them to
 * GroupAdapter. UserListAdapter then fills each row's grid from that group's userInfos.
 */
package com.veltera.im.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.veltera.im.MyLoadingAsyncTask;
import com.veltera.im.R;
import com.veltera.im.activity.BaseFragment;
import com.veltera.im.asynchttp.APIHttp;
import com.veltera.im.asynchttp.APIUrls;
import com.veltera.im.asynchttp.ResultData;
import com.veltera.im.asynchttp.ResultManager;
import com.veltera.im.manager.IMChatManager;
import com.veltera.im.model.GroupInfoEntity;
import com.veltera.im.model.UserInfo;
import com.veltera.im.utils.GlideLoader;
import com.veltera.im.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupListFragment extends BaseFragment {

    private static final String TAG = "GroupListFragment";

    private static final int TASK_CLUB_LIST = 100;
    /**
     * Request code checked in onActivityResult; a screen started with it that finishes with
     * RESULT_OK triggers a reload.
     */
    private static final int RESULT_GROUP_CONTROL = 200;

    /**
     * Replaced as a whole by every successful load. Row clicks read from it, while the adapter
     * copies its elements into its own list.
     */
    private List<GroupInfoEntity> items;
    private String token, uid;
    private int type;

    private ListView listView;
    private GroupAdapter myAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_group_list, null);

        //参数
        Bundle bundle = getArguments();
        // Without arguments, uid and token stay null and type stays 0, so the joined-groups
        // endpoint is used.
        if (bundle != null) {
            uid = bundle.getString("uid");
            token = bundle.getString("token");
            type = bundle.getInt("type"); // 0我加入的群组  1群组列表
        }

        listView = (ListView) rootView.findViewById(R.id.listView);
        myAdapter = new GroupAdapter();
        listView.setAdapter(myAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes items directly because this list has no header. The chat
                // opens with the current user's id and icon, type "group", and the group's cgid
                // and name.
                IMChatManager.startChat(getActivity(),
                        getUserInfo().getId(),
                        getUserInfo().getIcon(),
                        "group",
                        items.get(i).cgid,
                        items.get(i).name,
                        "");
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // type is boxed to Integer in the varargs and unboxed again by the int cast in
        // doInBackground.
        new ChatGroupTask(TASK_CLUB_LIST).execute(uid, token, type);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case RESULT_GROUP_CONTROL:
                    new ChatGroupTask(TASK_CLUB_LIST).execute(uid, token, type);
                    break;
                default:
                    break;
            }
        }
    }

    //这是GroupListFragment群组里面的适配器Adapter
    public class GroupAdapter extends BaseAdapter {

        private List<GroupInfoEntity> datas = new ArrayList<>();

        /**
         * A null list is ignored and the current rows stay. Otherwise the rows are copied into the
         * adapter's own list, so later changes to the caller's list do not show here.
         */
        public void setData(List<GroupInfoEntity> data) {
            if (data != null) {
                this.datas.clear();
                this.notifyDataSetChanged();
                this.datas.addAll(data);
            }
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
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = getLayoutInflater(getArguments()).inflate(R.layout.view_chat_group_item, null);
                viewHolder = new ViewHolder();
                viewHolder.abvance = convertView.findViewById(R.id.abvance);
                viewHolder.recyclerView = (RecyclerView) convertView.findViewById(R.id.recyclerView);
                viewHolder.icom = (ImageView) convertView.findViewById(R.id.icom);
                viewHolder.groupName = (TextView) convertView.findViewById(R.id.groupName);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Rows are recycled, so every part is set again here. The icon is reset to the default
            // image, and a new grid layout and member adapter are attached, which keeps a reused
            // row from showing the previous group's members.
            final GroupInfoEntity item = datas.get(position);
            viewHolder.groupName.setText(item.name + "");
            viewHolder.icom.setImageResource(R.mipmap.ic_head_default);
            // Three spans in vertical orientation, so seven members fill rows of 3, 3 and 1.
            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
            layoutManager.setOrientation(OrientationHelper.VERTICAL);
            viewHolder.recyclerView.setLayoutManager(layoutManager);
            UserListAdapter adapter = new UserListAdapter();
            viewHolder.recyclerView.setAdapter(adapter);
            adapter.loadData(item.userInfos);
            // The listener is replaced on each bind and captures this position's item, so a
            // recycled row opens the group it currently shows.
            viewHolder.abvance.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    IMChatManager.startChat(getActivity(),
                            getUserInfo().getId(),
                            getUserInfo().getIcon(),
                            "group",
                            item.cgid,
                            item.name,
                            "");
                }
            });
            return convertView;
        }
    }

    /**
     * Keeps a row's child views in the row's tag, so getView looks them up only when it inflates a
     * new row.
     */
    public static class ViewHolder {
        private TextView groupName;
        private RecyclerView recyclerView;
        private ImageView icom;
        private View abvance;
    }

    private class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private List<UserInfo> datas = new ArrayList<>();

        /**
         * Keeps the caller's list itself rather than a copy; a null list leaves the previous list,
         * empty by default, in place.
         */
        public void loadData(List<UserInfo> list) {
            if (list != null) {
                this.datas = list;
                notifyDataSetChanged();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = getLayoutInflater(getArguments()).inflate(R.layout.view_image_item, null);
            return new ItemHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemHolder itemHolder = (ItemHolder) holder;
            UserInfo userInfo = datas.get(position);
            GlideLoader.LoadAvatar(getActivity(), userInfo.getIcon(), itemHolder.icon);
        }

        @Override
        public int getItemCount() {
            return datas.size();
        }

        private class ItemHolder extends RecyclerView.ViewHolder {

            private ImageView icon;
            private TextView name;

            public ItemHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.icon);
                name = (TextView) itemView.findViewById(R.id.userName);
            }
        }
    }

    //群组
    private class ChatGroupTask extends MyLoadingAsyncTask<Object, Void, ResultData> {
        int task = -1;

        public ChatGroupTask(int task) {
            super(getActivity());
            this.task = task;
        }

        /**
         * params must arrive as uid, token and type in that order, as both execute calls pass
         * them. Type 0 posts to the joined-groups URL and type 1 to the group-list URL.
         */
        @Override
        protected ResultData doInBackground(Object... params) {
            ResultData data = null;
            HashMap<String, String> values;
            switch (task) {
                case TASK_CLUB_LIST:
                    String url = null;
                    values = new HashMap<String, String>();
                    values.put("uid", (String) params[0]); // 当前用户id
                    values.put("token", (String) params[1]); // 当前token
                    int type = (int) params[2];
                    if (type == 0) {
                        url = APIUrls.URL_POST_CHAT_JSON_CHATGROUP;//0我加入的群组
                    } else if (type == 1) {
                        url = APIUrls.URL_POST_CHAT_GETCHAT_GROUPLIST;
                    }
                    data = APIHttp.post(url, values);
                    break;
                default:
                    break;
            }
            return data;
        }

        @Override
        protected void onPostExecute(ResultData resultData) {
            super.onPostExecute(resultData);
            // Unlike the friend list, a failed request here shows an error toast.
            if (ResultManager.isOk(resultData)) {
                Log.d(TAG, "onPostExecute: " + resultData.getData().toString());
                switch (task) {
                    case TASK_CLUB_LIST:
                        try {
                            JSONObject json = new JSONObject(resultData.getData().toString());
                            boolean success = json.getBoolean("success");
                            if (success) {
                                items = new ArrayList<>();
                                // The groups sit directly under data as an array, and each element
                                // becomes a GroupInfoEntity. An empty array yields an empty list,
                                // which clears the adapter.
                                JSONArray array = json.getJSONArray("data");
                                if (array.length() > 0) {
                                    for (int i = 0; i < array.length(); i++) {
                                        JSONObject obj = array.getJSONObject(i);
                                        GroupInfoEntity clubItem = GroupInfoEntity.getInstanceFromJsonInfo(obj);
                                        items.add(clubItem);
                                    }
                                }
                                myAdapter.setData(items);
                            } else {
                                // When success is false, the server's msg is shown; a missing msg
                                // field throws and is caught below.
                                String msg = json.getString("msg");
                                ToastUtils.showShort(getActivity(), "" + msg);
                            }
                        } catch (JSONException e) {
                            // Parse errors are only logged, and the adapter keeps its previous
                            // rows.
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            } else {
                ToastUtils.showShort(getActivity(), "访问出错");
            }
        }
    }
}
