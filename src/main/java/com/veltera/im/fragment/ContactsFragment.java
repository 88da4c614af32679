/*
 * Shows the friend list as contacts grouped by initial letter. onCreateView reads the current
 * user's id and token from the cache, adds a header with new-friend and group entries plus a
 * footer, and installs an empty ContactsAdapter linked to the sidebar. Every onResume starts
 * FriendsListTask with the token. Its result is parsed on the UI thread into UserInfo objects,
 * ordered by letter in loadLocalContact and pushed into the adapter, while mList keeps that same
 * ordered list for item clicks.
 */
package com.veltera.im.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.veltera.im.MyLoadingAsyncTask;
import com.veltera.im.R;
import com.veltera.im.activity.ApplyFriendActivity;
import com.veltera.im.activity.BaseFragment;
import com.veltera.im.activity.ChatGroupActivity;
import com.veltera.im.activity.UserInfoActivity;
import com.veltera.im.adapter.ContactsAdapter;
import com.veltera.im.asynchttp.APIHttp;
import com.veltera.im.asynchttp.APIUrls;
import com.veltera.im.asynchttp.ResultData;
import com.veltera.im.asynchttp.ResultManager;
import com.veltera.im.model.UserInfo;
import com.veltera.im.utils.CommonUtil;
import com.veltera.im.utils.MsgCache;
import com.veltera.im.utils.ToastUtils;
import com.veltera.im.view.Sidebar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 通讯录
 */
public class ContactsFragment extends BaseFragment {

    private static final String TAG = "ContactsFragment";
    private ListView mListView;
    private ContactsAdapter adapter;
    private Sidebar sidebar;
    private String master;
    /**
     * Stays null when no user is cached, and that null is what onResume passes to the task.
     */
    private String token;
    /**
     * Holds the friends in the order the adapter shows them. It is null until the first successful
     * load, which the click handler checks for.
     */
    private List<UserInfo> mList;

    @Bind(R.id.menu)
    TextView menu;
    @Bind(R.id.title)
    TextView title;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contects, null);
        ButterKnife.bind(this, rootView);

        title.setText("通讯录");
        //缓存
        UserInfo userinfo = (UserInfo) MsgCache.get(getActivity()).getAsObject("user_info");
        if (!CommonUtil.isBlank(userinfo)) {
            master = userinfo.getId();
            token = userinfo.getToken();
        }

        sidebar = (Sidebar) rootView.findViewById(R.id.sidebar);
        mListView = (ListView) rootView.findViewById(R.id.list);

        //添加header和footer
        View headView = LayoutInflater.from(getActivity()).inflate(R.layout.item_contact_list_header, null);
        View newFriend = headView.findViewById(R.id.newFriend);
        View group = headView.findViewById(R.id.group);
        newFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(ApplyFriendActivity.class);
            }
        });

        group.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openActivity(ChatGroupActivity.class);
            }
        });

        View footerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_contact_list_footer, null);
        mListView.addHeaderView(headView);
        mListView.addFooterView(footerView);

        //联系人列表点击
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Positions are shifted by the header. With three contacts, 0 is the header, 1 to
                // 3 map to mList indexes 0 to 2, and 4 is the footer, which the size+1 bound
                // rejects. Clicks made before any data has loaded are rejected as well.
                if (position == 0 || mList == null || position >= mList.size() + 1) return;
                UserInfo user = mList.get(position - 1);

                Bundle bundle = new Bundle();
                bundle.putString("friendId", user.getId());
                Intent intent = new Intent(getActivity(), UserInfoActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        initData();
        return rootView;
    }

    /**
     * 初始化数据
     */
    private void initData() {
        List<UserInfo> contactList = new ArrayList<>();
        adapter = new ContactsAdapter(getActivity(), contactList);
        mListView.setAdapter(adapter);

        // The sidebar gets the list view once here; later loads go through the same adapter, so
        // this is not repeated.
        sidebar.setListView(mListView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the page, so the contacts are fetched again each time the
        // fragment resumes.
        new FriendsListTask(TASK_GET_FRIENDS_LIST).execute(token);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ButterKnife.unbind(this);
    }

    /**
     * 按首字母排列联系人
     */
    private List<UserInfo> loadLocalContact(List<UserInfo> mList) {
        // The result is built section by section: the outer loop walks the 28 sections in order
        // and the inner loop scans all users. Users sharing a letter therefore keep their server
        // order; initials B1, A, B2 become A, B1, B2. A user whose initial matches no section is
        // left out.
        List<UserInfo> localContact = new ArrayList<>();
        String[] sections = {"↑", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

        /**
         * 遍历sections，从mList取出对应的数据
         * 将数据加入到localContact
         */
        for (int j = 0; j < sections.length; j++) {
            for (int i = 0; i < mList.size(); i++) {
                UserInfo user = mList.get(i);
                CommonUtil.setUserInitialLetter(user);
                if (sections[j].equals(user.getInitialLetter())) {
                    localContact.add(user);
                }
            }
        }

        // Also updates the adapter, so the caller gets back exactly the list on screen.
        adapter.setData(localContact);
        return localContact;
    }

    /**
     * 常量区
     */
    private static final int TASK_GET_FRIENDS_LIST = 100;

    /**
     * 加载好友列表
     */
    private class FriendsListTask extends MyLoadingAsyncTask<Object, Void, ResultData> {
        /**
         * Chooses the request that doInBackground sends; only TASK_GET_FRIENDS_LIST is handled,
         * and any other value returns null.
         */
        private int task = -1;

        public FriendsListTask(int task) {
            super(getActivity());
            this.task = task;
            setShowLoadingDialog(false);
        }

        @Override
        protected ResultData doInBackground(Object... params) {
            ResultData data = null;
            HashMap<String, String> values;

            switch (task) {
                case TASK_GET_FRIENDS_LIST:
                    values = new HashMap<String, String>();
                    // params[0] is the token given to execute and must be a String or null, or the
                    // cast fails.
                    values.put("token", (String) params[0]); // 当前用户的token
                    data = APIHttp.post(APIUrls.URL_POST_FRIENDS_GET_FRIENDSLIST, values);
                    break;
                default:
                    break;
            }
            return data;
        }

        @Override
        protected void onPostExecute(ResultData resultData) {
            super.onPostExecute(resultData);
            // A failed request is ignored here: no message is shown and the list keeps its
            // contents.
            if (ResultManager.isOk(resultData)) {
                Log.d(TAG, "onPostExecute: " + resultData.getData().toString());
                switch (task) {
                    case TASK_GET_FRIENDS_LIST:
                        try {
                            // The body nests two success flags. The outer one gates the whole
                            // result; data.success gates the friend array under data.data. When
                            // the inner flag is false, nothing changes and no message appears.
                            JSONObject json = new JSONObject(resultData.getData().toString());
                            boolean success = json.getBoolean("success");
                            if (success) {
                                JSONObject obj = json.getJSONObject("data");
                                boolean succ = obj.getBoolean("success");
                                if (succ) {
                                    // A fresh list replaces the old one, so an empty array still
                                    // clears the contacts through loadLocalContact.
                                    mList = new ArrayList<>();
                                    JSONArray array = obj.getJSONArray("data");
                                    int length = array.length();
                                    if (length > 0) {
                                        for (int i = 0; i < length; i++) {
                                            UserInfo userInfo = UserInfo.getInstanceFromJson(array.optJSONObject(i));
                                            mList.add(userInfo);
                                        }
                                    }
                                    mList = loadLocalContact(mList);
                                }
                            } else {
                                String msg = json.getString("msg");
                                ToastUtils.showShort(getActivity(), "" + msg);
                            }
                        } catch (JSONException e) {
                            // Malformed JSON is only logged, and the displayed contacts stay as
                            // they were.
                            e.printStackTrace();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
