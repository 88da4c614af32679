package com.veltera.im;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veltera.im.activity.ChatActivity;
import com.veltera.im.manager.IMChatManager;
import com.veltera.im.model.ChatMessage;
import com.veltera.im.model.UserInfo;
import com.veltera.im.service.wawp.ImSocketService;
import com.veltera.im.socketim.SocketThread;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** J14 + J15: A runs the app's socket service and chat screen, B is a raw socket client. */
public class ChatFlowTest extends ImTestBase {

    private DataInputStream in;
    private DataOutputStream out;
    private UserInfo a, b;
    private ChatActivity chat;

    private void frame(String json) throws Exception {
        byte[] body = json.getBytes(UTF_8);
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }

    private JSONObject read() throws Exception {
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        return new JSONObject(new String(body, UTF_8));
    }

    /** Reads B's frames until one of this type holds the text (10 s socket timeout). */
    private void until(int type, String text) throws Exception {
        for (JSONObject o = read(); o.getInt("type") != type || !o.toString().contains(text); o = read()) { }
    }

    private List<ChatMessage> rows() {
        return IMChatManager.getInstance(app).getChatMsgs(a.getId(), "friend", b.getId());
    }

    private String cell(int position, int id) {
        ListView list = chat.findViewById(R.id.chatList);
        if (list.getAdapter().getCount() <= position) return "";
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private void toService(ChatMessage m, String contentType) {
        m.setContentType(contentType);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("send_chatmessage").putExtra("ChatMessage", m));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void sendReceiveRecallAndDeleteThroughTheServer() throws Exception {
        a = newUser("Ann");
        b = newUser("Bob");
        befriend(a, b);
        signIn(a);
        ImSocketService.startImService(app);
        ServiceController<ImSocketService> service = Robolectric.buildService(ImSocketService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        IMChatManager.startChat(app, a.getId(), "", "friend", b.getId(), "Bob", "");
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        chat = screen.get();
        try (Socket s = new Socket(a.getHOST(), Integer.parseInt(a.getPORT()))) {
            s.setSoTimeout(10000);
            in = new DataInputStream(s.getInputStream());
            out = new DataOutputStream(s.getOutputStream());
            String beatB = "{\"type\":1,\"uid\":\"" + b.getId() + "\",\"maxStreamIndex\":0}";
            frame(beatB);
            until(1, "true");
            waitFor(() -> SocketThread.getInstance().isConnected());

            ((EditText) chat.findViewById(R.id.chatInput)).setText("hello Bob");
            chat.findViewById(R.id.chatSend).performClick();
            assertEquals("hello Bob", cell(0, R.id.tvChatRightContent));
            waitFor(() -> rows().get(0).getServeId().length() > 0);
            until(5, "hello Bob");
            assertEquals("succeed", rows().get(0).getSendMsgState());

            frame("{\"type\":2,\"uid\":\"" + b.getId() + "\",\"streamType\":\"1\",\"thirdId\":\"" + a.getId()
                    + "\",\"clientId\":\"b1\",\"messageChat\":{\"word\":\"hi Ann\"}}");
            waitFor(() -> cell(1, R.id.tvChatLeftContent).equals("hi Ann"));
            assertEquals("2", rows().get(1).getMsgFrom());
            assertEquals("Bob", cell(1, R.id.tvChatNick));

            toService(rows().get(0), "recall_msg");
            waitFor(() -> cell(0, R.id.tvChatNotice).equals("撤回了一条消息"));
            assertEquals("recall_msg", rows().get(0).getContentType());

            toService(rows().get(1), "delete_msg");
            long deadline = System.currentTimeMillis() + 10000;
            for (String push = "hi Ann"; push.contains("hi Ann"); Thread.sleep(100)) {
                assertTrue("still pushed", System.currentTimeMillis() < deadline);
                frame(beatB);
                until(1, "true");
                JSONObject next = read();
                assertEquals(5, next.getInt("type"));
                push = next.toString();
            }
        } finally {
            screen.destroy();
            service.destroy();
        }
    }
}
