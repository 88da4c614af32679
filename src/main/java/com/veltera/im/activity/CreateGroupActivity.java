/*
 * Shows a contact picker that serves four flows, chosen by the "type" extra: creating a group,
 * adding members to a group, removing members, and picking recipients for type_zhuanfa along with
 * a ChatMessage. For removal, contacts come from the passed group's userInfos; otherwise they come
 * from a friends-list request. Either way they are sorted by initial letter into mList and shown
 * in a ListView with a sidebar. Tapping a row toggles its check flag and rebuilds both the
 * comma-joined selectUids and the horizontal avatar row. The menu button then either sends
 * selectUids through FriendsListTask or returns the chosen users as the activity result.
 */
package com.veltera.im.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.veltera.im.MyLoadingAsyncTask;
import com.veltera.im.R;
import com.veltera.im.adapter.GroupContactsAdapter;
import com.veltera.im.asynchttp.APIHttp;
import com.veltera.im.asynchttp.APIUrls;
import com.veltera.im.asynchttp.ResultData;
import com.veltera.im.asynchttp.ResultManager;
import com.veltera.im.model.ChatMessage;
import com.veltera.im.model.GroupInfoEntity;
import com.veltera.im.model.UserInfo;
import com.veltera.im.utils.CommonUtil;
import com.veltera.im.utils.GlideLoader;
import com.veltera.im.utils.ToastUtils;
import com.veltera.im.view.GroupSidebar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CreateGroupActivity extends BaseActivity {

    private static final String TAG = "CreateGroupActivity";
    /**
     * Task codes that tell FriendsListTask which endpoint to call in doInBackground and how to
     * read the reply in onPostExecute.
     */
    private static final int TASK_GET_FRIENDS_LIST = 100;
    private static final int TASK_CREATE_GROUP = 200;
    private static final int TASK_EXIT_GROUP = 300;
    private static final int TASK_JOIN_GROUP = 400;
    @Bind(R.id.title)
    TextView title;
    @Bind(R.id.back)
    ImageView back;
    @Bind(R.id.menu)
    TextView menu;
    @Bind(R.id.et_search)
    EditText search;
    @Bind(R.id.groupName)
    EditText groupName;
    @Bind(R.id.rlUser)
    View rlUser;
    @Bind(R.id.emptyView)
    View emptyView;

    private RecyclerView recyclerView;

    /**
     * Full sorted contact list, replaced by the result of loadLocalContact; its UserInfo objects
     * carry the check flag that marks a selection.
     */
    private List<UserInfo> mList = new ArrayList<UserInfo>();
    private ListView mListView;
    private GroupContactsAdapter adapter;
    /**
     * Reused by the search watcher: cleared on every text change, then filled with the names that
     * start with the typed text.
     */
    private List<UserInfo> searchList = new ArrayList<UserInfo>();
    private GroupSidebar sidebar;

    /**
     * type selects the flow and cgid names the target group for join and removal. groupInfo
     * supplies the current members: joining excludes them, and removal lists them.
     */
    private String type;
    private String cgid;
    private GroupInfoEntity groupInfo;
    private ChatMessage msg;

    /**
     * Checked contacts in mList order, rebuilt on every toggle and returned as the result in the
     * type_zhuanfa flow.
     */
    private List<UserInfo> userList;
    private UserListAdapter mAdapter;

    private LinearLayoutManager linearLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_group);
        addActivity(this);
        ButterKnife.bind(this);

        back.setVisibility(View.VISIBLE);

        // The extras decide the title, the menu label and the flow; every later branch reads type,
        // so it must be set here first.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            type = bundle.getString("type");
            cgid = bundle.getString("cgid");
            groupInfo = (GroupInfoEntity) bundle.getSerializable("groupInfo");
            // Only the create flow shows the group name field, because only TASK_CREATE_GROUP
            // sends a name.
            if (type.equals("type_group")) {
                title.setText("创建群聊");
                menu.setText("确定");
                groupName.setVisibility(View.VISIBLE);
            } else if (type.equals("type_join")) {
                title.setText("选择联系人");
                menu.setText("确定");
            } else if (type.equals("type_exit")) {
                title.setText("聊天成员");
                menu.setText("删除");
            } else if (type.equals("type_zhuanfa")) {
                // The ChatMessage is kept only so it can be handed back unchanged with the chosen
                // users.
                msg = (ChatMessage) bundle.getSerializable("ChatMessage");
                title.setText("选择");
                menu.setText("确定");
            }
        } else {
            onBackPressed();
        }

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        mAdapter = new UserListAdapter();
        linearLayoutManager = new LinearLayoutManager(getApplication());
        // Horizontal orientation lays the selected avatars out as a single scrolling row.
        linearLayoutManager.setOrientation(OrientationHelper.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(mAdapter);

        sidebar = (GroupSidebar) findViewById(R.id.sidebar);

        mListView = (ListView) findViewById(R.id.list);
        View headerView = LayoutInflater.from(getApplication()).inflate(R.layout.item_contact_list_header, null);
        View footerView = LayoutInflater.from(getApplication()).inflate(R.layout.item_contact_list_footer, null);
        // The header's inner view is hidden, but the header still takes ListView position 0, which
        // the click handler skips.
        headerView.findViewById(R.id.header).setVisibility(View.GONE);
        mListView.addHeaderView(headerView);
        mListView.addFooterView(footerView);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions are shifted by one because of the header. Position 0 is ignored, and
                // positions past getCount(), such as the footer, are rejected. For example, with 5
                // contacts, position 5 maps to item 4 and position 6 is the footer.
                if (position != 0 && position <= adapter.getCount()) {
                    UserInfo mUserInfo = adapter.getItem(position - 1);
                    updateJoinFriends(mUserInfo);
                }
            }
        });

        // initData has to run before the search watcher and the loading below, since both call
        // adapter.setData.
        initData();

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filtering always starts again from mList, so deleting characters widens the
                // results.
                searchList.clear();
                if (s != null) {
                    String chatText = s.toString();
                    if (s.toString().equals("")) {
                        // Empty text restores the full sorted list.
                        adapter.setData(mList);
                    } else {
                        // With an empty mList the adapter keeps whatever it already shows.
                        if (mList.size() > 0) {
                            for (UserInfo info : mList) {
                                // A case-sensitive prefix test on the name: typing "Li" keeps
                                // "Lin" but not "Olivia".
                                if (info.getName().startsWith(chatText)) {
                                    searchList.add(info);
                                }
                            }
                            adapter.setData(searchList);
                        }
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Removal lists the group's own members minus the current user, instead of fetching
        // friends.
        if (type.equals("type_exit")) {
            List<UserInfo> uList = new ArrayList<UserInfo>();
            // With one member or fewer nothing is listed and the empty view is shown.
            if (groupInfo.userInfos.size() > 1) {
                for (UserInfo info : groupInfo.userInfos) {
                    if (!info.getId().equals(getUserInfo().getId())) {
                        uList.add(info);
                    }
                }
                mList = loadLocalContact(uList);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        } else {
            new FriendsListTask(TASK_GET_FRIENDS_LIST).execute(getUserInfo().getToken());
        }

    }


    /**
     * A check value of 2 marks a selected contact; a value of 1 becomes 2 and any other value
     * becomes 1. The whole selection is then recomputed from mList rather than adjusted in place,
     * so selectUids and userList always follow the sorted list order.
     */
    private void updateJoinFriends(UserInfo mUserInfo) {
        userList = new ArrayList<UserInfo>();
        if (mUserInfo.check == 1) {
            mUserInfo.check = 2;
        } else {
            mUserInfo.check = 1;
        }
        int number = 0;
        String uids = null;
        // Worked example: checking ids a, b and c in that list order gives number 3, uids "a,b,c"
        // and the menu label with "(3)" appended. With nothing checked, uids stays null.
        for (UserInfo info : mList) {
            if (info.check == 2) {
                number++;
                if (number == 1) {
                    uids = info.id;
                } else {
                    uids += "," + info.id;
                }
                userList.add(info);
            }
        }
        selectUids = uids;
        if (number > 0) {
            menu.setEnabled(true);
            menu.setText("确定" + "(" + number + ")");

        } else {
            // With no selection the menu is disabled and its plain label is restored.
            menu.setEnabled(false);
            menu.setText("确定");

        }
        adapter.notifyDataSetChanged();
        mAdapter.refreshData(userList);
        // Scrolls toward the end of the row so the newest avatar comes into view.
        recyclerView.smoothScrollToPosition(mAdapter.getItemCount());
        // Clearing the search fires the text watcher, which restores the full list after each
        // pick.
        search.setText("");
    }

    /**
     * Starts the adapter with an empty list; rows arrive later through setData from
     * loadLocalContact or the search filter. The sidebar is linked to the ListView here.
     */
    private void initData() {
        List<UserInfo> friends = new ArrayList<UserInfo>();
        adapter = new GroupContactsAdapter(getApplication(), friends);
        mListView.setAdapter(adapter);

        sidebar.setListView(mListView);

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ButterKnife.unbind(this);
    }

    /**
     * Sorts contacts into alphabetical buckets. For each entry of the index array in turn, it
     * scans the whole input and keeps the users whose initial letter, set by
     * CommonUtil.setUserInitialLetter, equals that entry. Users whose letter is not in the array
     * are dropped. For example, users with letters C, A and # come out as A, C, #. The sorted list
     * is also pushed to the adapter.
     */
    private List<UserInfo> loadLocalContact(List<UserInfo> mList) {
        List<UserInfo> localContact = new ArrayList<UserInfo>();
        String[] i = new String[]{"↑", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
        for (int j = 0; j < i.length; j++) {
            for (int k = 0; k < mList.size(); k++) {
                UserInfo info = mList.get(k);
                CommonUtil.setUserInitialLetter(info);
                if (i[j].equals(info.getInitialLetter())) {
                    localContact.add(info);
                }
            }
        }
        adapter.setData(localContact);
        return localContact;
    }


    /**
     * The back view leaves the screen; the menu view acts according to type.
     */
    @OnClick({R.id.back, R.id.menu})
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.menu:
                if (type.equals("type_group")) {
                    String name = groupName.getText().toString().trim();
                    // A blank name only shows a toast, and no request is sent.
                    if (!CommonUtil.isBlank(name)) {
                        new FriendsListTask(TASK_CREATE_GROUP).execute(name, selectUids);
                    } else {
                        ToastUtils.showShort(getApplication(), "群聊名称不能为空");
                    }
                } else if (type.equals("type_join")) {
                    // Join and removal send cgid together with the comma-joined ids built by
                    // updateJoinFriends.
                    new FriendsListTask(TASK_JOIN_GROUP).execute(cgid, selectUids);
                } else if (type.equals("type_exit")) {
                    new FriendsListTask(TASK_EXIT_GROUP).execute(cgid, selectUids);
                } else if (type.equals("type_zhuanfa")) {
                    Intent mIntent = new Intent();
                    Bundle mBundle = new Bundle();
                    // Copies userList into a new ArrayList so it can be stored as a Serializable;
                    // if no row was ever tapped, userList is null and an empty list is returned.
                    ArrayList mlist = new ArrayList();
                    if (userList != null) {
                        mlist.addAll(userList);
                    }
                    mBundle.putSerializable("userList", mlist);
                    mBundle.putSerializable("ChatMessage", msg);
                    mIntent.putExtras(mBundle);
                    setResult(RESULT_OK, mIntent);
                    onBackPressed();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Feeds the horizontal avatar row from the list last passed to refreshData.
     */
    public class UserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<UserInfo> datas = new ArrayList<UserInfo>();

        /**
         * A null list is ignored and the previous data kept; otherwise the given list reference
         * itself is stored.
         */
        public void refreshData(List<UserInfo> datas) {
            if (null != datas) {
                this.datas = datas;
                notifyDataSetChanged();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = getLayoutInflater().inflate(R.layout.view_image_item, null);
            return new ItemHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ItemHolder itemHolder = (ItemHolder) holder;
            UserInfo info = datas.get(position);
            // Only the icon is bound, drawn as a circle by GlideLoader.
            GlideLoader.LoadCircleAvatar(getApplication(), info.icon, itemHolder.icon);
        }

        @Override
        public int getItemCount() {
            return datas.size();
        }

        private class ItemHolder extends RecyclerView.ViewHolder {
            ImageView icon;

            public ItemHolder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.icon);
            }
        }
    }

    /**
     * Comma-joined ids of the checked contacts; set by updateJoinFriends and null until it first
     * runs.
     */
    private String selectUids;


    /**
     * Runs one of four requests, chosen by task, in doInBackground and handles the reply in
     * onPostExecute, with the loading dialog turned on in the constructor.
     */
    private class FriendsListTask extends MyLoadingAsyncTask<Object, Void, ResultData> {

        private int task = -1;

        public FriendsListTask(int task) {
            super(CreateGroupActivity.this);
            this.task = task;
            setShowLoadingDialog(true);
        }

        @Override
        protected ResultData doInBackground(Object... arg0) {
            ResultData resultData = null;
            switch (task) {
                case TASK_GET_FRIENDS_LIST:
                    HashMap<String, String> values = new HashMap<String, String>();
                    values.put("uid", getUserInfo().id);
                    Log.d(TAG, "doInBackground");
                    resultData = APIHttp.post(APIUrls.URL_POST_FRIENDS_GET_FRIENDSLIST, values);
                    break;
                case TASK_CREATE_GROUP:
                    HashMap<String, String> v2 = new HashMap<String, String>();
                    v2.put("token", getUserInfo().getToken());
                    v2.put("name", (String) arg0[0]);
                    v2.put("uids", (String) arg0[1]);
                    Log.d(TAG, "doInBackground: " + arg0[1]);
                    resultData = APIHttp.post(APIUrls.URL_POST_CHAT_CREATE_CHATGROUP, v2);
                    break;
                case TASK_EXIT_GROUP:
                    HashMap<String, String> v3 = new HashMap<String, String>();
                    v3.put("token", getUserInfo().getToken());
                    v3.put("cgid", (String) arg0[0]);
                    v3.put("uids", (String) arg0[1]);
                    resultData = APIHttp.post(APIUrls.URL_POST_CHAT_EXIT_USER_LIST, v3);
                    break;
                case TASK_JOIN_GROUP:
                    HashMap<String, String> v4 = new HashMap<String, String>();
                    v4.put("token", getUserInfo().getToken());
                    v4.put("cgid", (String) arg0[0]);
                    v4.put("uids", (String) arg0[1]);
                    resultData = APIHttp.post(APIUrls.URL_POST_CHAT_JOIN_CHATGROUP, v4);
                    break;
            }
            return resultData;
        }

        @Override
        protected void onPostExecute(ResultData result) {
            super.onPostExecute(result);
            // Results that are not ok match no branch, so nothing on screen changes.
            if (ResultManager.isOk(result)) {
                Log.d(TAG, "onPostExecute: " + result.getData().toString());
                switch (task) {
                    case TASK_GET_FRIENDS_LIST:
                        try {
                            JSONArray jsonArray1 = new JSONArray(result.getData().toString());
                            int length = jsonArray1.length();
                            if (length > 0) {
                                // When joining, friends already in groupInfo.userInfos are
                                // skipped, so only non-members can be picked; the inner loop
                                // compares every member by id.
                                if (type.equals("type_join")) {
                                    for (int i = 0; i < length; i++) {
                                        UserInfo info = UserInfo.getInstanceFromJsonWAWP(jsonArray1.optJSONObject(i));
                                        if (groupInfo.userInfos.size() > 0) {
                                            boolean isAdd = true;
                                            for (UserInfo info2 : groupInfo.userInfos) {
                                                if (info2.getId().equals(info.getId())) {
                                                    isAdd = false;
                                                }
                                            }
                                            if(isAdd){
                                                mList.add(info);
                                            }
                                        } else {
                                            mList.add(info);
                                        }
                                    }
                                } else {
                                    for (int i = 0; i < length; i++) {
                                        UserInfo info = UserInfo.getInstanceFromJsonWAWP(jsonArray1.optJSONObject(i));
                                        mList.add(info);
                                    }
                                }
                            }
                            // Sorting runs even when the array is empty, and an empty result then
                            // shows the empty view.
                            mList = loadLocalContact(mList);
                            if (mList.size() == 0) {
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case TASK_CREATE_GROUP:
                        try {
                            // The reply is parsed only to check that it is a JSON object; if
                            // parsing fails, the screen stays open and no toast is shown.
                            new JSONObject(result.getData().toString());
                            setResult(RESULT_OK);
                            onBackPressed();
                            ToastUtils.showShort(getApplication(), "创建群聊成功");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case TASK_EXIT_GROUP:
                        try {
                            JSONObject jsonObject = new JSONObject(result.getData().toString());
                            // If success is false the screen stays open and the server's msg text
                            // is shown.
                            boolean success = jsonObject.getBoolean("success");
                            if (success) {
                                setResult(RESULT_OK);
                                onBackPressed();
                                ToastUtils.showShort(getApplication(), "删除成功");
                            } else {
                                String str = jsonObject.getString("msg");
                                ToastUtils.showShort(getApplication(), "" + str);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case TASK_JOIN_GROUP:
                        try {
                            JSONObject jsonObject = new JSONObject(result.getData().toString());
                            // Same reply handling as removal: close with RESULT_OK on success,
                            // otherwise show msg.
                            boolean success = jsonObject.getBoolean("success");
                            if (success) {
                                setResult(RESULT_OK);
                                onBackPressed();
                                ToastUtils.showShort(getApplication(), "添加成功");
                            } else {
                                String str = jsonObject.getString("msg");
                                ToastUtils.showShort(getApplication(), "" + str);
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
