/*
 * Chat screen for one friend or one group, identified by the extras master, type and otherId.
 * Messages live in IMChatManager's store: this screen writes new, forwarded and deleted messages
 * there, passes each outgoing action on as a "send_chatmessage" local broadcast, and rereads the
 * whole conversation with loadMessages after its own actions and whenever a local broadcast
 * reports a send result, a recall or a new message. The adapter reads the items field directly, so
 * replacing that list and notifying is how the view refreshes. For groups a menu first loads group
 * info from the server and then offers the notice and member screens.
 */
package com.veltera.im.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veltera.im.MyLoadingAsyncTask;
import com.veltera.im.R;
import com.veltera.im.asynchttp.APIHttp;
import com.veltera.im.asynchttp.APIUrls;
import com.veltera.im.asynchttp.ResultData;
import com.veltera.im.asynchttp.ResultManager;
import com.veltera.im.manager.IMChatManager;
import com.veltera.im.model.ChatMessage;
import com.veltera.im.model.GroupInfoEntity;
import com.veltera.im.model.UserInfo;
import com.veltera.im.utils.CommonUtil;
import com.veltera.im.utils.ToastUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 聊天界面（由 IMChatManager.startChat 打开）
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code for the forward picker; onActivityResult acts only on this code together with
     * RESULT_OK.
     */
    private static final int REQUEST_FORWARD = 100;

    private TextView title;
    private ImageView back;
    private ListView chatList;
    private EditText chatInput;

    /**
     * All start as "" and getString below also defaults to "", so the string checks on type and
     * the broadcast filters never see null from missing extras.
     */
    private String master = "";
    private String avatar = "";
    private String type = "";// friend 单聊  group 群聊
    private String otherId = "";
    private String otherName = "";
    private String otherIcon = "";

    private List<ChatMessage> items = new ArrayList<>();
    private ChatAdapter adapter;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Every registered action is handled the same way: the intent's content is ignored and the
     * conversation is reread from the store.
     */
    private BroadcastReceiver chatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadMessages();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        addActivity(this);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            master = bundle.getString("master", "");
            avatar = bundle.getString("avatar", "");
            type = bundle.getString("type", "");
            otherId = bundle.getString("otherId", "");
            otherName = bundle.getString("otherName", "");
            otherIcon = bundle.getString("otherIcon", "");
        }

        title = (TextView) findViewById(R.id.title);
        back = (ImageView) findViewById(R.id.back);
        chatList = (ListView) findViewById(R.id.chatList);
        chatInput = (EditText) findViewById(R.id.chatInput);

        title.setText(otherName);
        back.setVisibility(View.VISIBLE);
        back.setOnClickListener(this);
        findViewById(R.id.chatSend).setOnClickListener(this);
        // Only group chats give the menu a listener, so the R.id.menu case in onClick is reached
        // only for groups.
        if (type.equals("group")) {
            TextView menu = (TextView) findViewById(R.id.menu);
            menu.setText("群设置");
            menu.setOnClickListener(this);
        }

        adapter = new ChatAdapter();
        chatList.setAdapter(adapter);
        // The position indexes the same items field the adapter shows, so the menu opens for the
        // pressed row.
        chatList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showMessageMenu(items.get(position));
                return true;
            }
        });

        // Registered here and unregistered in onDestroy; the two must stay paired.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("send_chatmessage_success");
        filter.addAction("send_chatmessage_fail");
        filter.addAction("recall_chatmessage_success");
        filter.addAction(IMChatManager.ACTION_NEW_MESSAGE);
        localBroadcastManager.registerReceiver(chatReceiver, filter);

        // First load happens after the receiver is registered, so no broadcast between the two
        // steps is missed.
        loadMessages();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.chatSend:
                sendText();
                break;
            case R.id.menu:
                new GroupInfoTask().execute();
                break;
        }
    }

    private void sendText() {
        // Input is trimmed, so "  hi " sends "hi"; blank input sends nothing and keeps the field
        // as is.
        String text = chatInput.getText().toString().trim();
        if (CommonUtil.isBlank(text)) {
            return;
        }
        ChatMessage msg = new ChatMessage();
        msg.setContent(text);
        msg.setContentType("txt");
        send(msg, type, otherId, otherName, otherIcon);
        // The field is cleared only after the message was saved and broadcast; the reload then
        // shows it in the "sending" state.
        chatInput.setText("");
        loadMessages();
    }

    /**
     * 本人发给 toId 的新消息：保存为正在发送，交给 ImSocketService
     */
    private void send(ChatMessage msg, String toType, String toId, String toName, String toIcon) {
        String nick = getUserInfo().getName();
        // master is both the owner and the sender, which is how the store files the user's own
        // messages under this conversation.
        msg.setMaster(master);
        msg.setType(toType);
        msg.setFromuser(master);
        msg.setFromusernick(nick == null ? "" : nick);
        msg.setTouser(toId);
        msg.setTousernick(toName);
        // Each message, including each forwarded copy, gets its own random client id.
        msg.setClientId(UUID.randomUUID().toString());
        // "1" marks the user's own message: the adapter puts it on the right and the long-press
        // menu checks it before offering recall.
        msg.setMsgFrom("1");
        // Starts as "sending"; this screen later looks for "succeed" to allow recall and "fail" to
        // show the failure marker.
        msg.setSendMsgState("sending");
        msg.setTime(CommonUtil.getDateToString(String.valueOf(System.currentTimeMillis())));
        // userIcon receives the user's own avatar and avatar receives the receiver's icon.
        msg.setUserIcon(avatar);
        msg.setAvatar(toIcon);
        // Saved before the broadcast so the message is already in the store when any result
        // broadcast triggers a reload.
        IMChatManager.getInstance(this).save(msg);
        toService(msg);
    }

    /**
     * ImSocketService 收到后按 contentType 发送、删除（delete_msg）或撤回（recall_msg）
     */
    private void toService(ChatMessage msg) {
        // A local broadcast reaches only receivers in this process registered for
        // "send_chatmessage".
        Intent intent = new Intent("send_chatmessage");
        Bundle bundle = new Bundle();
        bundle.putSerializable("ChatMessage", msg);
        intent.putExtras(bundle);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * 长按消息：转发、删除，本人发送成功的消息还可撤回
     */
    private void showMessageMenu(final ChatMessage item) {
        // Recall is offered only for the user's own messages in state "succeed"; a failed or still
        // sending own message gets just forward and delete.
        boolean recall = item.getMsgFrom().equals("1") && item.getSendMsgState().equals("succeed");
        String[] actions = recall ? new String[]{"转发", "删除", "撤回"} : new String[]{"转发", "删除"};
        new AlertDialog.Builder(this).setItems(actions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which indexes the shown array: 0 forward, 1 delete, 2 recall, and 2 exists only
                // when recall was offered.
                if (which == 0) {
                    Intent intent = new Intent(ChatActivity.this, CreateGroupActivity.class);
                    intent.putExtra("type", "type_zhuanfa");
                    intent.putExtra("ChatMessage", item);
                    startActivityForResult(intent, REQUEST_FORWARD);
                    return;
                }
                // The action is carried by overwriting the item's contentType in place before
                // broadcasting it; delete also removes the stored message, while recall leaves the
                // store untouched here.
                item.setContentType(which == 1 ? "delete_msg" : "recall_msg");
                toService(item);
                if (which == 1) {
                    IMChatManager.getInstance(ChatActivity.this).delete(item);
                }
                loadMessages();
            }
        }).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FORWARD && resultCode == RESULT_OK) {
            // The picker returns the original message under "ChatMessage" along with the chosen
            // friends.
            ChatMessage msg = (ChatMessage) data.getSerializableExtra("ChatMessage");
            // CreateGroupActivity 把选中的好友列表放在 "userList"
            List<UserInfo> friends = (ArrayList<UserInfo>) data.getSerializableExtra("userList");
            for (UserInfo friend : friends) {
                // Only content fields are copied; send fills in sender, receiver, id, state and
                // time, so forwarding to three friends saves three separate messages with three
                // client ids.
                ChatMessage copy = new ChatMessage();
                copy.setContent(msg.getContent());
                copy.setContentType(msg.getContentType());
                copy.setExtra(msg.getExtra());
                copy.setUrl(msg.getUrl());
                copy.setThumbnailUrl(msg.getThumbnailUrl());
                // Copies always go out as single chats, whatever the type of the original
                // conversation.
                send(copy, "friend", friend.getId(), friend.getName(), friend.getIcon());
            }
            // One reload after all copies have been saved.
            loadMessages();
        }
    }

    /**
     * 群设置：群公告、添加成员、删除成员
     */
    private void showGroupMenu(final GroupInfoEntity groupInfo) {
        new AlertDialog.Builder(this).setItems(new String[]{"群公告", "添加成员", "删除成员"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent;
                // 0 opens the notice editor with the current announcement; 1 and 2 open
                // CreateGroupActivity with "type_join" or "type_exit" plus the group info, and
                // every choice passes otherId as cgid.
                if (which == 0) {
                    intent = new Intent(ChatActivity.this, UpdateGroupAnnounActivity.class);
                    intent.putExtra("announ", groupInfo.announcement);
                } else {
                    intent = new Intent(ChatActivity.this, CreateGroupActivity.class);
                    intent.putExtra("type", which == 1 ? "type_join" : "type_exit");
                    intent.putExtra("groupInfo", groupInfo);
                }
                intent.putExtra("cgid", otherId);
                startActivity(intent);
            }
        }).show();
    }

    private void loadMessages() {
        // Replaces the list instance; because the adapter reads this field, notifying is enough to
        // show the new list.
        items = IMChatManager.getInstance(this).getChatMsgs(master, type, otherId);
        adapter.notifyDataSetChanged();
        // Scrolls to the last message; skipped for an empty conversation, where the index would be
        // -1.
        if (items.size() > 0) {
            chatList.setSelection(items.size() - 1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(chatReceiver);
    }

    /**
     * The group menu opens only after this request succeeds, so each tap on the menu fetches fresh
     * group info.
     */
    private class GroupInfoTask extends MyLoadingAsyncTask<Object, Void, ResultData> {

        public GroupInfoTask() {
            super(ChatActivity.this);
        }

        @Override
        protected ResultData doInBackground(Object... params) {
            HashMap<String, String> values = new HashMap<String, String>();
            values.put("token", getUserInfo().getToken());
            values.put("cgid", otherId);
            return APIHttp.post(APIUrls.URL_POST_CHAT_LOAD_CHATGROUP_INFO, values);
        }

        @Override
        protected void onPostExecute(ResultData resultData) {
            super.onPostExecute(resultData);
            if (ResultManager.isOk(resultData)) {
                try {
                    // The group data is read from the "data" object; a false "success" shows the
                    // server's message instead.
                    JSONObject json = new JSONObject(resultData.getData().toString());
                    if (json.getBoolean("success")) {
                        showGroupMenu(GroupInfoEntity.getInstanceFromJsonInfo(json.getJSONObject("data")));
                    } else {
                        // getString throws when "msg" is missing, which ends in the catch below
                        // with no toast.
                        ToastUtils.showShort(getApplication(), "" + json.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                ToastUtils.showShort(getApplication(), "访问出错");
            }
        }
    }

    /**
     * Holds no list of its own; every call reads the activity's items field as last set by
     * loadMessages.
     */
    private class ChatAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public ChatMessage getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Inflated against the parent without attaching so the row keeps its layout
                // params; the holder saves the view lookups for recycled rows.
                convertView = LayoutInflater.from(ChatActivity.this).inflate(R.layout.item_chat_message, parent, false);
                holder = new ViewHolder();
                holder.tvTime = (TextView) convertView.findViewById(R.id.tvChatTime);
                holder.tvNotice = (TextView) convertView.findViewById(R.id.tvChatNotice);
                holder.llLeft = (LinearLayout) convertView.findViewById(R.id.llChatLeft);
                holder.tvNick = (TextView) convertView.findViewById(R.id.tvChatNick);
                holder.tvLeftContent = (TextView) convertView.findViewById(R.id.tvChatLeftContent);
                holder.llRight = (LinearLayout) convertView.findViewById(R.id.llChatRight);
                holder.tvState = (TextView) convertView.findViewById(R.id.tvChatState);
                holder.tvRightContent = (TextView) convertView.findViewById(R.id.tvChatRightContent);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ChatMessage item = getItem(position);
            // A recalled message shows only the centred notice; otherwise msgFrom "1" selects the
            // right side and any other value the left, and all three visibilities are set every
            // time because rows are recycled.
            boolean recall = item.getContentType().equals("recall_msg");
            boolean mine = item.getMsgFrom().equals("1");
            holder.tvTime.setText(item.getTime());
            holder.tvNotice.setVisibility(recall ? View.VISIBLE : View.GONE);
            holder.llLeft.setVisibility(!recall && !mine ? View.VISIBLE : View.GONE);
            holder.llRight.setVisibility(!recall && mine ? View.VISIBLE : View.GONE);
            if (recall) {
                holder.tvNotice.setText(item.getContent());
            } else if (mine) {
                holder.tvRightContent.setText(showText(item));
                // The failure marker appears only for state "fail"; "sending" and "succeed" hide
                // it.
                holder.tvState.setVisibility(item.getSendMsgState().equals("fail") ? View.VISIBLE : View.GONE);
            } else {
                // A blank nickname falls back to the sender's nick stored on the message.
                holder.tvNick.setText(CommonUtil.isBlank(item.getNickname()) ? item.getFromusernick() : item.getNickname());
                holder.tvLeftContent.setText(showText(item));
            }
            return convertView;
        }

        /**
         * 只显示文本；其它类型显示一个占位
         */
        private String showText(ChatMessage item) {
            // For example "pic" shows [图片], while "txt" and any type not listed show the content
            // itself.
            switch (item.getContentType()) {
                case "pic":
                    return "[图片]";
                case "audio":
                    return "[语音]";
                case "video":
                    return "[视频]";
                default:
                    return item.getContent();
            }
        }
    }

    /**
     * One holder per row view, stored as its tag so a recycled row skips findViewById.
     */
    private static class ViewHolder {
        TextView tvTime, tvNotice, tvNick, tvLeftContent, tvState, tvRightContent;
        LinearLayout llLeft, llRight;
    }
}
