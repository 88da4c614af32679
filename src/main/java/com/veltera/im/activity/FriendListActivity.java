/*
 * Lets the user pick one contact from a list and hands it back to the calling screen. The caller's
 * "userType" extra chooses the source: either the current user's friends or the members of the
 * chat group named by "cgid". initData installs an empty adapter and starts FriendsListTask, which
 * posts the stored token, plus cgid for a group, in the background. onPostExecute parses the JSON
 * reply into UserInfo objects, and loadLocalContact sorts them by initial letter and pushes them
 * into the adapter. A tap returns the chosen UserInfo as the "userInfo" extra with RESULT_OK and
 * closes the screen.
 */
package com.veltera.im.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.veltera.im.MyLoadingAsyncTask;
import com.veltera.im.R;
import com.veltera.im.adapter.ContactsAdapter;
import com.veltera.im.asynchttp.APIHttp;
import com.veltera.im.asynchttp.APIUrls;
import com.veltera.im.asynchttp.ResultData;
import com.veltera.im.asynchttp.ResultManager;
import com.veltera.im.model.GroupInfoEntity;
import com.veltera.im.model.UserInfo;
import com.veltera.im.utils.CommonUtil;
import com.veltera.im.utils.ToastUtils;
import com.veltera.im.view.Sidebar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendListActivity extends BaseActivity {

    private static final String TAG = "FriendListActivity";

    /**
     * Request codes telling FriendsListTask which endpoint to call and how to parse its reply;
     * their values only need to differ.
     */
    private static final int TASK_GET_MY_FRIENDS_LIST = 100;
    private static final int TASK_GET_GROUP_FRIENDS_LIST = 200;

    @Bind(R.id.title)
    TextView title;
    @Bind(R.id.back)
    ImageView back;
    @Bind(R.id.sidebar)
    Sidebar sidebar;
    @Bind(R.id.list)
    ListView mListView;
    /**
     * Made visible once a request comes back OK; its starting visibility comes from the layout.
     */
    @Bind(R.id.rlview)
    View rlView;

    private List<UserInfo> mList;
    private String userType;
    private String cgid;
    private ContactsAdapter adapter;
    private GroupInfoEntity groupInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_list);
        addActivity(this);
        ButterKnife.bind(this);
        title.setText("选择好友");
        // An empty header takes list position 0, so the click handler below receives the first
        // contact at position 1.
        mListView.addHeaderView(new View(this));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // position is offset by the header view
                UserInfo user = adapter.getItem(position - 1);
                Bundle bundle = new Bundle();
                bundle.putSerializable("userInfo", user);
                Intent intent = new Intent();
                intent.putExtras(bundle);
                // The result is set before onBackPressed finishes the activity, so the caller
                // receives RESULT_OK with the chosen user rather than a cancel.
                setResult(RESULT_OK, intent);
                onBackPressed();
            }
        });
        initData();
    }

    private void initData() {
        List<UserInfo> contactList = new ArrayList<UserInfo>();
        // The adapter starts empty and is filled later by loadLocalContact, so the list and
        // sidebar can be wired before any data arrives.
        adapter = new ContactsAdapter(getApplication(), contactList);
        mListView.setAdapter(adapter);
        sidebar.setListView(mListView);

        Bundle bundle = getIntent().getExtras();
        // Without extras, or with a userType other than the two handled values, no request is made
        // and the list stays empty.
        if (bundle != null) {
            userType = bundle.getString("userType");
            if (userType.equals("type_my_user")) {
                new FriendsListTask(TASK_GET_MY_FRIENDS_LIST).execute();
            } else if (userType.equals("type_group_user")) {
                cgid = bundle.getString("cgid");
                // The group id goes in as the task's first execute argument, which doInBackground
                // reads as params[0].
                new FriendsListTask(TASK_GET_GROUP_FRIENDS_LIST).execute(cgid);
            }
        }
    }

    /**
     * Orders contacts into the sidebar's sections, installs the result in the adapter and also
     * returns it. For each of the 28 section labels in turn the whole input is scanned, so users
     * keep their input order inside a section; for example, users with initials B, A, A come out
     * as the two A users in their original order, then B. A user whose computed initial matches no
     * label is left out, and an empty input gives an empty adapter.
     */
    private List<UserInfo> loadLocalContact(List<UserInfo> mList) {
        List<UserInfo> localContact = new ArrayList<>();
        String[] sections = new String[]{"↑", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q"
                , "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

        // order contacts by the section of their initial letter
        for (int j = 0; j < sections.length; j++) {
            for (int i = 0; i < mList.size(); i++) {
                UserInfo user = mList.get(i);
                // Sets the user's initial letter before the comparison; because of the loop
                // nesting this runs once per section for every user.
                CommonUtil.setUserInitialLetter(user);
                if (sections[j].equals(user.getInitialLetter())) {
                    localContact.add(user);
                }
            }
        }
        adapter.setData(localContact);
        return localContact;
    }

    @OnClick(R.id.back)
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
        }
    }

    private class FriendsListTask extends MyLoadingAsyncTask<Object, Void, ResultData> {

        private int task = -1;

        public FriendsListTask(int task) {
            super(FriendListActivity.this, getString(R.string.str_loading_wait));
            this.task = task;
        }

        @Override
        protected ResultData doInBackground(Object... params) {

            ResultData data = null;

            // Both requests authenticate with the stored user's token; the group request also
            // sends the cgid passed to execute, and any other task value returns null.
            switch (task) {
                case TASK_GET_MY_FRIENDS_LIST:
                    HashMap<String, String> values = new HashMap<String, String>();
                    values.put("token", getUserInfo().getToken());
                    data = APIHttp.post(APIUrls.URL_POST_FRIENDS_GET_FRIENDSLIST, values);
                    break;
                case TASK_GET_GROUP_FRIENDS_LIST:
                    HashMap<String, String> values1 = new HashMap<String, String>();
                    values1.put("token", getUserInfo().getToken());
                    values1.put("cgid", (String) params[0]);

                    Log.d(TAG, "doInBackground: cgid " + params[0]);

                    data = APIHttp.post(APIUrls.URL_POST_CHAT_LOAD_CHATGROUP_INFO, values1);
                    break;
            }

            return data;
        }

        @Override
        protected void onPostExecute(ResultData resultData) {
            super.onPostExecute(resultData);
            // Nothing is shown or changed unless ResultManager accepts the result, so a failed
            // request leaves the list empty and rlView as it was.
            if (ResultManager.isOk(resultData)) {
                rlView.setVisibility(View.VISIBLE);
                Log.d(TAG, "onPostExecute: " + resultData.getData().toString());
                switch (task) {
                    case TASK_GET_MY_FRIENDS_LIST:
                        try {
                            // Expected shape: an outer success flag whose data object carries its
                            // own success flag and a data array of users; the list is replaced
                            // only when both flags are true.
                            JSONObject json = new JSONObject(resultData.getData().toString());
                            boolean success = json.getBoolean("success");
                            if (success) {
                                JSONObject obj = json.getJSONObject("data");
                                boolean succ = obj.getBoolean("success");
                                if (succ) {

                                    mList = new ArrayList<UserInfo>();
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
                                // When the outer flag is false the server's msg text is shown as a
                                // toast; a false inner flag shows nothing.
                                String msg = json.getString("msg");
                                ToastUtils.showShort(getApplication(), "" + msg);
                            }

                        } catch (JSONException e) {
                            // A missing key or malformed reply is only printed, and the adapter
                            // keeps whatever it showed before.
                            e.printStackTrace();
                        }
                        break;
                    case TASK_GET_GROUP_FRIENDS_LIST:
                        try {
                            JSONObject json = new JSONObject(resultData.getData().toString());
                            boolean success = json.getBoolean("success");
                            if (success) {
                                JSONObject object = json.getJSONObject("data");
                                groupInfo = GroupInfoEntity.getInstanceFromJsonInfo(object);

                                // group members except the current user
                                List<UserInfo> list = new ArrayList<>();
                                // Filtering and display happen only when the group has more than
                                // one member; with one member or none the list stays as it was.
                                // The current user is excluded by comparing ids.
                                if (groupInfo.userInfos.size() > 1) {
                                    for (UserInfo user : groupInfo.userInfos) {
                                        if (!user.getId().equals(getUserInfo().getId())) {
                                            list.add(user);
                                        }
                                    }
                                    mList = loadLocalContact(list);
                                }
                            } else {
                                String msg = json.getString("msg");
                                ToastUtils.showShort(getApplication(), "" + msg);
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
