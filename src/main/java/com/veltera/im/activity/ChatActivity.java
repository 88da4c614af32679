package com.veltera.im.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veltera.im.R;
import com.veltera.im.manager.IMChatManager;
import com.veltera.im.model.ChatMessage;
import com.veltera.im.utils.CommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 聊天界面（由 IMChatManager.startChat 打开）
 */
public class ChatActivity extends BaseActivity implements View.OnClickListener {

    private TextView title;
    private ImageView back;
    private ListView chatList;
    private EditText chatInput;

    private String master = "";
    private String avatar = "";
    private String type = "";// friend 单聊  group 群聊
    private String otherId = "";
    private String otherName = "";
    private String otherIcon = "";

    private List<ChatMessage> items = new ArrayList<>();
    private ChatAdapter adapter;
    private LocalBroadcastManager localBroadcastManager;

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

        adapter = new ChatAdapter();
        chatList.setAdapter(adapter);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("send_chatmessage_success");
        filter.addAction("send_chatmessage_fail");
        filter.addAction("recall_chatmessage_success");
        filter.addAction(IMChatManager.ACTION_NEW_MESSAGE);
        localBroadcastManager.registerReceiver(chatReceiver, filter);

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
        }
    }

    private void sendText() {
        String text = chatInput.getText().toString().trim();
        if (CommonUtil.isBlank(text)) {
            return;
        }
        String nick = getUserInfo().getName();
        ChatMessage msg = new ChatMessage();
        msg.setMaster(master);
        msg.setType(type);
        msg.setFromuser(master);
        msg.setFromusernick(nick == null ? "" : nick);
        msg.setTouser(otherId);
        msg.setTousernick(otherName);
        msg.setClientId(UUID.randomUUID().toString());
        msg.setContent(text);
        msg.setContentType("txt");
        msg.setMsgFrom("1");
        msg.setSendMsgState("sending");
        msg.setTime(CommonUtil.getDateToString(String.valueOf(System.currentTimeMillis())));
        msg.setUserIcon(avatar);
        msg.setAvatar(otherIcon);
        IMChatManager.getInstance(this).save(msg);

        // ImSocketService 收到后发给服务器
        Intent intent = new Intent("send_chatmessage");
        Bundle bundle = new Bundle();
        bundle.putSerializable("ChatMessage", msg);
        intent.putExtras(bundle);
        localBroadcastManager.sendBroadcast(intent);

        chatInput.setText("");
        loadMessages();
    }

    private void loadMessages() {
        items = IMChatManager.getInstance(this).getChatMsgs(master, type, otherId);
        adapter.notifyDataSetChanged();
        if (items.size() > 0) {
            chatList.setSelection(items.size() - 1);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        localBroadcastManager.unregisterReceiver(chatReceiver);
    }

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
                holder.tvState.setVisibility(item.getSendMsgState().equals("fail") ? View.VISIBLE : View.GONE);
            } else {
                holder.tvNick.setText(CommonUtil.isBlank(item.getNickname()) ? item.getFromusernick() : item.getNickname());
                holder.tvLeftContent.setText(showText(item));
            }
            return convertView;
        }

        /**
         * 只显示文本；其它类型显示一个占位
         */
        private String showText(ChatMessage item) {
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

    private static class ViewHolder {
        TextView tvTime, tvNotice, tvNick, tvLeftContent, tvState, tvRightContent;
        LinearLayout llLeft, llRight;
    }
}
