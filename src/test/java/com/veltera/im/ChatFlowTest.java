/*
 * Runs a full chat round trip between user A, driven by the real ImSocketService and ChatActivity
 * under Robolectric, and user B, a raw socket speaking the length-prefixed JSON protocol. B signs
 * in with a type-1 heartbeat and waits for a reply containing "true". The test then checks A's
 * send, B's reply, forwarding through CreateGroupActivity, recall and delete, both in A's list
 * view and in the frames the server pushes. The same raw socket also sends heartbeats for Cy and
 * Di to receive the forwarded copies. Each step waits on the frame stream or on waitFor, because
 * the app's socket work runs on other threads.
 */
package com.veltera.im;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veltera.im.activity.ChatActivity;
import com.veltera.im.activity.CreateGroupActivity;
import com.veltera.im.manager.IMChatManager;
import com.veltera.im.model.ChatMessage;
import com.veltera.im.model.UserInfo;
import com.veltera.im.service.wawp.ImSocketService;
import com.veltera.im.socketim.SocketThread;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** A runs the app's socket service and chat screen, B is a raw socket client. */
public class ChatFlowTest extends ImTestBase {

    private DataInputStream in;
    private DataOutputStream out;
    private UserInfo a, b;
    private ChatActivity chat;

    /**
     * Writes the same layout as ContentUtils.frame: a 4-byte big-endian length, then the UTF-8
     * body.
     */
    private void frame(String json) throws Exception {
        byte[] body = json.getBytes(UTF_8);
        out.writeInt(body.length);
        out.write(body);
        out.flush();
    }

    private JSONObject read() throws Exception {
        // readFully blocks until the whole body has arrived, since one read can return fewer
        // bytes.
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        return new JSONObject(new String(body, UTF_8));
    }

    /** Reads B's frames until one of this type holds the text (10 s socket timeout). */
    private void until(int type, String text) throws Exception {
        // The loop body is empty and frames that do not match are discarded. If none arrives, the
        // socket timeout throws and fails the test.
        for (JSONObject o = read(); o.getInt("type") != type || !o.toString().contains(text); o = read()) { }
    }

    private List<ChatMessage> rows() {
        // A's stored messages in the friend thread with B; row 0 is A's sent message and row 1 is
        // B's reply.
        return IMChatManager.getInstance(app).getChatMsgs(a.getId(), "friend", b.getId());
    }

    private String cell(int position, int id) {
        ListView list = chat.findViewById(R.id.chatList);
        // Gives "" for rows not yet present, so waitFor conditions can poll before the row
        // appears.
        if (list.getAdapter().getCount() <= position) return "";
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    /** Long-presses a message row and picks the action; gives the menu's actions. */
    private String longPress(int position, String action) {
        ListView list = chat.findViewById(R.id.chatList);
        // The listener is called directly with a null view, and the position doubles as the row
        // ID.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        String actions = String.join(" ", menu.getItems());
        menu.clickOnItem(Arrays.asList(menu.getItems()).indexOf(action));
        // Idling the main looper runs work posted by the menu action before the caller checks the
        // result.
        shadowOf(Looper.getMainLooper()).idle();
        return actions;
    }

    private static String beat(UserInfo u) {
        // maxStreamIndex 0 makes the server treat B as having received nothing yet.
        return "{\"type\":1,\"uid\":\"" + u.getId() + "\",\"maxStreamIndex\":0}";
    }

    @Test
    public void sendReceiveForwardRecallAndDeleteThroughTheServer() throws Exception {
        a = newUser("Ann");
        b = newUser("Bob");
        UserInfo cy = newUser("Cy"), di = newUser("Di");
        befriend(a, b);
        befriend(a, cy);
        befriend(a, di);
        signIn(a);
        ImSocketService.startImService(app);
        // The service is built from the intent that startImService issued, and it receives one
        // start command.
        ServiceController<ImSocketService> service = Robolectric.buildService(ImSocketService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        IMChatManager.startChat(app, a.getId(), "", "friend", b.getId(), "Bob", "");
        ActivityController<ChatActivity> screen = Robolectric.buildActivity(ChatActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        chat = screen.get();
        try (Socket s = new Socket(a.getHOST(), Integer.parseInt(a.getPORT()))) {
            // Every blocking read on B fails after 10 seconds instead of hanging the test.
            s.setSoTimeout(10000);
            in = new DataInputStream(s.getInputStream());
            out = new DataOutputStream(s.getOutputStream());
            String beatB = beat(b);
            frame(beatB);
            // Waits for the server's type-1 answer to B's heartbeat before A sends, so B is online
            // when the message goes out.
            until(1, "true");
            waitFor(() -> SocketThread.getInstance().isConnected());

            ((EditText) chat.findViewById(R.id.chatInput)).setText("hello Bob");
            chat.findViewById(R.id.chatSend).performClick();
            assertEquals("hello Bob", cell(0, R.id.tvChatRightContent));
            // A non-empty serveId shows the server acknowledged A's message; the type-5 push to B
            // must carry the text.
            waitFor(() -> rows().get(0).getServeId().length() > 0);
            until(5, "hello Bob");
            assertEquals("succeed", rows().get(0).getSendMsgState());

            // B sends as a type-2 frame in the same shape ContentUtils.sendMessage builds.
            frame("{\"type\":2,\"uid\":\"" + b.getId() + "\",\"streamType\":\"1\",\"thirdId\":\"" + a.getId()
                    + "\",\"clientId\":\"b1\",\"messageChat\":{\"word\":\"hi Ann\"}}");
            waitFor(() -> cell(1, R.id.tvChatLeftContent).equals("hi Ann"));
            // "2" marks a received message, the same value ContentUtils.sendRecallMessage checks.
            assertEquals("2", rows().get(1).getMsgFrom());
            assertEquals("Bob", cell(1, R.id.tvChatNick));
            until(5, "hi Ann");

            // A received message offers only forward and delete; choosing forward starts the
            // picker for a result.
            assertEquals("转发 删除", longPress(1, "转发"));
            Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
            CreateGroupActivity picker = Robolectric.buildActivity(CreateGroupActivity.class, pick).setup().get();
            ListView friends = picker.findViewById(R.id.list);
            // Waits for the friend list to load before clicking positions 2 and 3, which the loop
            // below expects to be Cy and Di.
            waitFor(() -> friends.getAdapter().getCount() == 5);
            friends.performItemClick(null, 2, 2);
            friends.performItemClick(null, 3, 3);
            picker.findViewById(R.id.menu).performClick();
            // Hands the picker's result intent back to the chat screen as if the picker had
            // finished.
            shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
            for (UserInfo to : List.of(cy, di)) {
                waitFor(() -> IMChatManager.getInstance(app).getChatMsgs(a.getId(), "friend", to.getId()).stream()
                        .anyMatch(m -> m.getSendMsgState().equals("succeed")));
                // The raw socket takes on each recipient's identity with its heartbeat, to read
                // the copy forwarded to it.
                frame(beat(to));
                until(5, "hi Ann");
            }
            // Switches the raw socket back to B before the recall and delete checks.
            frame(beatB);
            until(1, "true");

            // A's own message additionally offers recall; B then gets a type-6 frame naming the
            // message ID.
            assertEquals("转发 删除 撤回", longPress(0, "撤回"));
            until(6, "mid");
            waitFor(() -> cell(0, R.id.tvChatNotice).equals("撤回了一条消息"));
            assertEquals("recall_msg", rows().get(0).getContentType());

            // Deleting removes the row both from storage and from the adapter.
            longPress(1, "删除");
            assertEquals(1, rows().size());
            assertEquals(1, ((ListView) chat.findViewById(R.id.chatList)).getAdapter().getCount());
            long deadline = System.currentTimeMillis() + 10000;
            // After the delete, keeps re-sending B's heartbeat every 100 ms until the type-5 push
            // that follows the heartbeat reply no longer contains "hi Ann". The assertion fails if
            // that has not happened within 10 seconds.
            for (String push = "hi Ann"; push.contains("hi Ann"); Thread.sleep(100)) {
                assertTrue("still pushed", System.currentTimeMillis() < deadline);
                frame(beatB);
                until(1, "true");
                JSONObject next = read();
                assertEquals(5, next.getInt("type"));
                push = next.toString();
            }
        } finally {
            // Destroying the screen and service in finally stops the app's socket threads even
            // when an assertion failed.
            screen.destroy();
            service.destroy();
        }
    }
}
