package com.veltera.im;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;

import android.app.Service;
import android.content.Intent;

import com.veltera.im.manager.IMChatManager;
import com.veltera.im.model.ChatMessage;
import com.veltera.im.model.UserInfo;
import com.veltera.im.service.wawp.ImSocketService;
import com.veltera.im.utils.CommonUtil;
import com.veltera.im.utils.ContentUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/** Socket service rules: protocol frames, push handling and reconnect, against a fake IM server. */
public class SocketServiceRulesTest extends ImTestBase {

    /** Fake IM server on an ephemeral port: counts connections and heartbeats, answers each with ok. */
    private static class Fake implements AutoCloseable {
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        final AtomicInteger connections = new AtomicInteger(), beats = new AtomicInteger();
        volatile boolean ok = true;
        volatile String beat;
        volatile DataOutputStream out;

        Fake() throws Exception {
            new Thread(() -> {
                try {
                    while (true) {
                        Socket s = server.accept();
                        connections.incrementAndGet();
                        new Thread(() -> serve(s)).start();
                    }
                } catch (Exception ignored) { }
            }).start();
        }

        void serve(Socket s) {
            try {
                DataInputStream in = new DataInputStream(s.getInputStream());
                out = new DataOutputStream(s.getOutputStream());
                while (true) {
                    byte[] body = new byte[in.readInt()];
                    in.readFully(body);
                    beat = new String(body, UTF_8);
                    send("{\"type\":1,\"success\":" + ok + "}");
                    beats.incrementAndGet();
                }
            } catch (Exception ignored) { }
        }

        synchronized void send(String json) throws Exception {
            byte[] body = json.getBytes(UTF_8);
            out.writeInt(body.length);
            out.write(body);
            out.flush();
        }

        void push(int type, int max, JSONObject... data) throws Exception {
            send("{\"type\":" + type + ",\"success\":true,\"result\":{\"maxStreamIndex\":" + max + ",\"streams\":[{\"uid\":\"7\","
                    + "\"type\":\"1\",\"thirdId\":\"9\",\"thirdNick\":\"Fay\",\"maxIndex\":" + max + ",\"data\":"
                    + new org.json.JSONArray(java.util.Arrays.asList(data)) + "}]}}");
        }

        @Override
        public void close() throws Exception {
            server.close();
        }
    }

    private ServiceController<ImSocketService> start(Fake fake) {
        Intent intent = new Intent(app, ImSocketService.class).putExtra("HOST", "127.0.0.1")
                .putExtra("PORT", String.valueOf(fake.server.getLocalPort())).putExtra("master", "7");
        return Robolectric.buildService(ImSocketService.class, intent).create().startCommand(0, 1);
    }

    private static JSONObject msg(String id, String author, JSONObject chat) throws Exception {
        return new JSONObject().put("id", id).put("authorId", author).put("authorNick", "Fay").put("clientId", "")
                .put("time", 1000).put("index", 1).put("messageChat", chat);
    }

    private static JSONObject word(String word) throws Exception {
        return new JSONObject().put("word", word);
    }

    private String rows() {
        return IMChatManager.getInstance(app).getChatMsgs("7", "friend", "9").stream()
                .map(m -> m.getServeId() + " " + m.getMsgFrom() + " " + m.getContentType() + " " + m.getContent())
                .sorted().collect(Collectors.joining(", "));
    }

    private static JSONObject read(byte[] frame) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(frame));
        byte[] body = new byte[in.readInt()];
        assertEquals(frame.length - 4, body.length);
        in.readFully(body);
        return new JSONObject(new String(body, UTF_8));
    }

    private static void same(String expected, JSONObject got) throws Exception {
        JSONObject want = new JSONObject(expected);
        assertEquals(want.length(), got.length());
        for (java.util.Iterator<String> k = want.keys(); k.hasNext(); ) {
            String key = k.next();
            assertEquals(key, want.get(key).toString(), got.get(key).toString());
        }
    }

    @Test
    public void framesAreLengthPrefixedProtocolJson() throws Exception {
        same("{type:1,uid:'7',maxStreamIndex:1500000000000}", read(ContentUtils.ImHeartbeat("7", 1.5e12)));
        ChatMessage m = new ChatMessage();
        m.setMaster("7");
        m.setFromuser("7");
        m.setTouser("9");
        m.setType("group");
        m.setClientId("c");
        m.setServeId("s1");
        m.setContentType("txt");
        m.setContent("你好");
        m.setMsgFrom("1");
        same("{type:2,uid:'7',streamType:'2',thirdId:'9',clientId:'c',messageChat:{word:'你好'}}", read(ContentUtils.sendMessage(m)));
        same("{type:3,uid:'7',mid:'s1'}", read(ContentUtils.sendDeleteMessage(m)));
        same("{type:6,uid:'7',mid:'s1',streamType:'2',thirdId:'9'}", read(ContentUtils.sendRecallMessage(m)));
        m.setMsgFrom("2");
        m.setFromuser("5");
        m.setType("friend");
        same("{type:6,uid:'7',mid:'s1',streamType:'1',thirdId:'5'}", read(ContentUtils.sendRecallMessage(m)));
    }

    @Test
    public void pushesStoreIncomingOwnOnceApplyRecallAndKeepIndex() throws Exception {
        try (Fake fake = new Fake()) {
            ServiceController<ImSocketService> service = start(fake);
            waitFor(() -> fake.beats.get() == 1);
            String yesterday = new SimpleDateFormat("yyyy-MM-dd ").format(System.currentTimeMillis() - 86400000L) + "00:00:00";
            assertEquals(CommonUtil.getStringToDate(yesterday), new JSONObject(fake.beat).getString("maxStreamIndex"));

            fake.push(5, 500, msg("s1", "9", word("in")), msg("s2", "7", word("own")));
            waitFor(() -> rows().equals("s1 2 txt in, s2 1 txt own"));
            assertEquals("500", CommonUtil.chatMaxStreamIndex(app, "7", "getIndex", null));

            fake.push(5, 501, msg("s1", "9", word("in")), msg("s3", "9", word("more")));
            waitFor(() -> rows().contains("more"));
            assertEquals("s1 2 txt in, s2 1 txt own, s3 2 txt more", rows());

            JSONObject ext = new JSONObject().put("type", "100").put("extra", new JSONObject().put("mid", "s1").toString());
            fake.push(6, 502, msg("s4", "9", new JSONObject().put("ext", ext.toString())));
            waitFor(() -> rows().startsWith("s1 2 recall_msg 撤回了一条消息,"));
            assertEquals("502", CommonUtil.chatMaxStreamIndex(app, "7", "getIndex", null));

            JSONObject noExtra = new JSONObject().put("type", "2");
            fake.push(5, 503, msg("s5", "9", new JSONObject().put("ext", noExtra.toString())), msg("s6", "9", word("after")));
            waitFor(() -> rows().contains("s6 2 txt after"));
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            waitFor(() -> fake.beats.get() == 2);
            assertEquals("503", new JSONObject(fake.beat).getString("maxStreamIndex"));
            service.destroy();
        }
    }

    @Test
    public void stickyRestartWithoutIntentConnectsAsTheCachedUser() throws Exception {
        try (Fake fake = new Fake()) {
            signIn(UserInfo.getInstanceFromJson(new JSONObject().put("id", "7").put("HOST", "127.0.0.1")
                    .put("PORT", String.valueOf(fake.server.getLocalPort()))));
            ServiceController<ImSocketService> service = Robolectric.buildService(ImSocketService.class).create();
            service.get().onStartCommand(null, Service.START_FLAG_RETRY, 1);
            waitFor(() -> fake.beats.get() == 1);
            assertEquals("7", new JSONObject(fake.beat).getString("uid"));
            service.destroy();
        }
    }

    @Test
    public void threeFailedHeartbeatReceiptsReconnectButOneOrTwoDoNot() throws Exception {
        try (Fake fake = new Fake()) {
            fake.ok = false;
            ServiceController<ImSocketService> service = start(fake);
            for (int n = 1; n <= 3; n++) {
                int beats = n;
                waitFor(() -> fake.beats.get() == beats);
                Thread.sleep(500);
                assertEquals("after " + n + " failed receipts", 1, fake.connections.get());
                ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            }
            waitFor(() -> fake.connections.get() == 2);
            service.destroy();
        }
    }
}
