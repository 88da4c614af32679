/*
 * Keeps one long-lived socket connection to an IM server for the cached user and turns the
 * server's replies into stored chat messages. A start gives the service a host, port and user id,
 * and connect() then runs on a worker thread. It writes an opening heartbeat, starts a reader
 * thread and begins a 3000 ms heartbeat chain; failures post a delayed CONNECT_SERVICE_ACTION to
 * handler, which runs connect() again. Outgoing sends, deletes and recalls arrive as local
 * "send_chatmessage" broadcasts and are written by sendMsg on their own threads. Incoming
 * length-prefixed JSON frames are read by ReceiveMsg, and its type 5 and 6 pushes go to
 * ConnectResponse, which stores messages through IMChatManager and rebroadcasts the results
 * locally. The saved maximum stream index links the two directions: heartbeats send it, and
 * ConnectResponse advances it.
 */
package com.veltera.im.service.wawp;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.veltera.im.manager.ChatASRManager;
import com.veltera.im.manager.IMChatManager;
import com.veltera.im.model.ChatMessage;
import com.veltera.im.model.UserInfo;
import com.veltera.im.socketim.SocketThread;
import com.veltera.im.utils.CommonUtil;
import com.veltera.im.utils.ContentUtils;
import com.veltera.im.utils.FileUtils;
import com.veltera.im.utils.LogUtil;
import com.veltera.im.utils.MsgCache;
import com.veltera.im.utils.ToastUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImSocketService extends Service {

    /**
     * Fully qualified class name. It is passed to CommonUtil.isWorked to tell whether the service
     * already runs, and it is reused as the log tag.
     */
    public static final String IM_SERVICE_PACKAGE = "com.veltera.im.service.wawp.ImSocketService";

    private static final String TAG = IM_SERVICE_PACKAGE;

    /**
     * These are static, so every instance shares them. onStartCommand sets them, onDestroy clears
     * them, and the reconnect handler reads them again before each connect().
     */
    private static String HOST = "";
    private static String PORT = "";

    /**
     * Taken from SocketThread.getInstance on every connect(). sendMsg, ReceiveMsg and onDestroy
     * all work through it.
     */
    private SocketThread socket;
    private SocketThread ws;

    /**
     * Reassigned from socket on each sendMsg call; only dos is written to.
     */
    private DataInputStream dis = null;
    private DataOutputStream dos = null;

    private DataInputStream wdis = null;
    private DataOutputStream wdos = null;

    private Thread thread = null;
    private Thread threadwait = null;

    private Boolean isConnect = false;
    private Boolean iswConnect = false;

    /**
     * User id from the cached user info. It goes into heartbeats, keys the saved stream index, and
     * names the attachment folders.
     */
    private String master = "";

    // 心跳间隔时间
    private static final long HEART_BEAT_RATE = 3 * 1000;

    public ImSocketReceiver imReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Holds the message the receiver handled last. A type 2 receipt in ReceiveMsg is applied to
     * whatever this holds when the receipt arrives.
     */
    private ChatMessage chatMessage;

    /**
     * 启动服务
     */
    public static void startImService(Context context) {
        // 判断服务是否正在运行
        if (!CommonUtil.isWorked(context, IM_SERVICE_PACKAGE)) {
            // The server address and user id come from the cached user_info object, and no service
            // starts when that object is blank.
            UserInfo userinfo = (UserInfo) MsgCache.get(context).getAsObject(
                    "user_info");
            if (!CommonUtil.isBlank(userinfo)) {
                Intent intent = new Intent(context, ImSocketService.class);
                intent.putExtra("HOST", userinfo.getHOST());
                intent.putExtra("PORT", userinfo.getPORT());
                intent.putExtra("master", userinfo.getId());
                context.startService(intent);
            }
        }
    }

    /**
     * Runs on the thread that created the service and only launches connect() on a new thread,
     * because Android does not allow network work on the main thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case CONNECT_SERVICE_ACTION:
                    //重连
                    if (!CommonUtil.isBlank(HOST) && !CommonUtil.isBlank(PORT) && !CommonUtil.isBlank(master)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                connect();
                            }
                        }).start();
                    }
                    break;
            }
        }
    };
    /**
     * Bound to the main looper so that worker threads can show toasts through it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    //发送心跳
    public class HeartBeatThread extends Thread {
        @Override
        public void run() {
            super.run();
            // Each beat writes one heartbeat frame off the looper thread. On success the next beat
            // is posted 3000 ms later; on failure the chain stops and handler is asked to
            // reconnect after 3000 ms, and that connect() starts a new chain.
            if (sendMsg(1,new ChatMessage())){
                mHandler.removeCallbacks(heartBeatRunnable);
                mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);
                Log.d(TAG, "run: 发送心跳成功");
            }else {
                mHandler.removeCallbacks(heartBeatRunnable);
                handler.sendEmptyMessageDelayed(CONNECT_SERVICE_ACTION, HEART_BEAT_RATE);
                Log.d(TAG, "run: 发送心跳失败");
            }
        }
    }

    public static final int HEART_BEAT_ACTION = 200;
    /**
     * 重连服务器消息码
     */
    public static final int CONNECT_SERVICE_ACTION = 100;

    /**
     * Holds the pending heartbeat. Every postDelayed on it is preceded by removeCallbacks, so an
     * earlier pending beat is dropped rather than doubled.
     */
    private Handler mHandler = new Handler();

    /**
     * Runs on mHandler's looper and only starts a HeartBeatThread, so the socket write does not
     * happen on that looper.
     */
    private Runnable heartBeatRunnable = new Runnable() {
        @Override
        public void run() {
            HeartBeatThread heartBeatThread = new HeartBeatThread ();
            heartBeatThread.start();
        }
    };

    /**
     * Binding is not offered: throw null raises a NullPointerException, so the service is only run
     * through startService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate: ");
        // The receiver is registered with the local broadcast manager only, so only this app's
        // "send_chatmessage" intents reach it. onDestroy unregisters it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        imReceiver = new ImSocketReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("send_chatmessage");
        localBroadcastManager.registerReceiver(imReceiver,intentFilter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand: ");
        // START_STICKY below lets the system restart the service after it is killed, and that
        // restart passes a null intent: the values then come from the cached user, as in
        // startImService.
        if (intent != null) {
            HOST = intent.getStringExtra("HOST");
            PORT = intent.getStringExtra("PORT");
            master = intent.getStringExtra("master");
        } else {
            UserInfo userinfo = (UserInfo) MsgCache.get(this).getAsObject("user_info");
            if (!CommonUtil.isBlank(userinfo)) {
                HOST = userinfo.getHOST();
                PORT = userinfo.getPORT();
                master = userinfo.getId();
            }
        }
        // If any of the three values is blank, nothing connects here and no retry is queued
        // either.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!CommonUtil.isBlank(HOST) && !CommonUtil.isBlank(PORT) && !CommonUtil.isBlank(master)) {
                    connect();
                }
            }
        }).start();
        return START_STICKY;
    }


    private void connect() {
        // Drops any beat still pending from an earlier connection before the socket is fetched
        // again.
        mHandler.removeCallbacks(heartBeatRunnable);

        socket = SocketThread.getInstance();
        Log.d(TAG, "connect: " + HOST + " " + PORT + " " + master);
        // The reader thread and the 3 s heartbeat start only after the opening heartbeat is
        // written. If the socket reports not connected, or that first write fails, a retry is
        // posted instead, as when the socket does not start.
        if (socket.SocketStart(HOST, PORT, master)) {
            if (socket.isConnected()) {
                if (sendMsg(1, new ChatMessage())) {
                    // Each successful connect() starts one more reader thread, named Message, that
                    // runs ReceiveMsg.
                    thread = new Thread(null, doThread, "Message");
                    thread.start();

                    mHandler.removeCallbacks(heartBeatRunnable);
                    mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);
                    isConnect = true;
                } else {
                    handler.sendEmptyMessageDelayed(CONNECT_SERVICE_ACTION, HEART_BEAT_RATE);
                }
            } else {
                handler.sendEmptyMessageDelayed(CONNECT_SERVICE_ACTION, HEART_BEAT_RATE);
            }
        } else {
            Log.d(TAG, "connect: 重新连接服务器 ");
            // This retries connect() after HEART_BEAT_RATE (3000 ms).
            handler.sendEmptyMessageDelayed(CONNECT_SERVICE_ACTION, HEART_BEAT_RATE);
        }
    }

    private Runnable doThread = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "run: running! ");
            ReceiveMsg();
        }
    };

    /**
     * 心跳--type=1
     * 发送消息--type=2
     * 删除消息--type=3
     * 撤回消息--type=6
     */
    private boolean sendMsg(int type, ChatMessage cm) {
        // Writes one frame built by ContentUtils for the given type and returns true once it is
        // written; for example, type 2 writes ContentUtils.sendMessage(cm). A type other than 1,
        // 2, 3 or 6 writes nothing yet still returns true. False comes back when socket is null or
        // not connected, or when building or writing throws.
        boolean flag = false;
        if (socket != null) {
            try {
                if (socket.isConnected()) {
                    dis = socket.getDIS();
                    dos = socket.getDOS();

                    if (type == 1) {//心跳
                        Log.d(TAG, "sendMsg: " + "心跳");
                        try {
                            // A heartbeat carries the highest stream index saved for master, so
                            // the server learns where this client stopped; ConnectResponse moves
                            // that index forward.
                            String maxStreamIndex = CommonUtil.chatMaxStreamIndex(this, master, "getIndex", null);
                            // With no index saved yet ("0"), the beat carries a time value
                            // instead. Now minus 86,400,000 ms is formatted as "yyyy-MM-dd " and
                            // "00:00:00" is appended, so a beat at any hour of day D asks from the
                            // midnight that starts day D-1.
                            if (maxStreamIndex.equals("0")) {
                                DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd ");
                                Date curDate = new Date(System.currentTimeMillis());// 获取当前时间
                                long currentTimeMillis = curDate.getTime() - (1000 * 60 * 60 * 24);
                                String s = formatter.format(currentTimeMillis);
                                String date = s + "00:00:00";
                                String dateToLong = CommonUtil.getStringToDate(date);
                                // CommonUtil.getStringToDate returns a string that is then parsed
                                // to double, so a non-numeric result throws, and the beat counts
                                // as failed.
                                dos.write(ContentUtils.ImHeartbeat(master, Double.parseDouble(dateToLong)));
                            } else {
                                dos.write(ContentUtils.ImHeartbeat(master, Double.parseDouble(maxStreamIndex)));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d(TAG, "sendMsg: e " + e.getMessage());
                            // A false result makes HeartBeatThread or connect() queue a reconnect.
                            return false;
                        }
                    } else if (type == 2) {//发送消息
                        Log.d(TAG, "sendMsg: " + "发消息");
                        try {
                            dos.write(ContentUtils.sendMessage(cm));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d(TAG, "sendMsg: e " + e.getMessage());
                            return false;
                        }
                    } else if (type == 3) {//删除消息
                        Log.d(TAG, "sendMsg: " + "发消息");
                        try {
                            dos.write(ContentUtils.sendDeleteMessage(cm));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d(TAG, "sendMsg: e " + e.getMessage());
                            return false;
                        }
                    } else if (type == 6) {//撤回消息
                        Log.d(TAG, "sendMsg: " + "发消息");
                        try {
                            dos.write(ContentUtils.sendRecallMessage(cm));
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.d(TAG, "sendMsg: e " + e.getMessage());
                            return false;
                        }
                    }
                    // Reached after a successful write, or for a type that writes nothing.
                    flag = true;
                    isConnect = true;
                } else {
                    Log.d(TAG, "sendMsg: ");
                }
            } catch (IOException e) {
                e.printStackTrace();
                Log.d(TAG, "sendMsg: e " + e.getMessage());
                flag = false;
            }
        }
        return flag;
    }

    /**
     * 读取消息
     */
    private void ReceiveMsg() {
        // Counts heartbeat replies with success false since the last successful one.
        int ping = 0;
        try {
            byte[] buffer = new byte[1024];
            // Each frame is a 4-byte big-endian length, read by readInt, followed by that many
            // bytes of UTF-8 JSON.
            DataInputStream wdis = new DataInputStream(socket.getDIS());
            // This loop only ends by an exception, and every catch below posts
            // CONNECT_SERVICE_ACTION after 3 s.
            for (; ; ) {
                int length = wdis.readInt();
                // A frame longer than 5 MiB (5,242,880 bytes) throws. The generic catch turns that
                // into a queued reconnect and ends this reader.
                if (length > 1024 * 1024 * 5) {
                    throw new IllegalStateException("oom");
                }
                // The buffer only grows. A 1,500-byte frame replaces the 1,024-byte array with a
                // 1,500-byte one, which is kept for later frames.
                if (buffer.length < length) {
                    buffer = new byte[length];
                }
                int at = 0;
                // read may return fewer bytes than asked, so this loops until length bytes have
                // arrived. At end of stream (-1) it stops and decodes only the "at" bytes read so
                // far; the next readInt then throws EOFException, which the IOException catch
                // turns into a reconnect.
                while (at < length) {
                    int num = wdis.read(buffer, at, length - at);
                    if (num == -1) {
                        break;
                    }
                    at += num;
                }
                String command = new String(buffer, 0, at, "UTF-8");
                try {
                    Log.d(TAG, "ReceiveMsg: command " + command);
                    JSONObject jsonObject = new JSONObject(command);
                    // Every frame must carry "type" and "success". A missing field throws
                    // JSONException, which queues a reconnect while this loop keeps reading.
                    int type = jsonObject.getInt("type");
                    boolean success = jsonObject.getBoolean("success");
                    if (type == 1) {//心跳返回
                        if (success) {
                            Log.d(TAG, "ReceiveMsg: 心跳回执成功\n ");
                            ping = 0;
                        } else {
                            ping += 1;
                            Log.d(TAG, "ReceiveMsg: 心跳回执失败 ： \n ping " + ping);
                        }
                        // The third failed reply in a row queues a reconnect, and so does each
                        // further failed reply until one succeeds. For example, replies false,
                        // false, true, false give ping 1, 2, 0, 1, and no reconnect.
                        if (ping >= 3) {
                            handler.sendEmptyMessageDelayed(CONNECT_SERVICE_ACTION, HEART_BEAT_RATE);
                        }
                    } else if (type == 2) {//发送消息回执
                        // The receipt names no message. It is applied to the chatMessage field,
                        // which holds the message the receiver handled last.
                        if (success) {
                            Log.d(TAG, "ReceiveMsg: 发送消息回执成功\n ");
                            //正在发送->发送完成
                            IMChatManager.getInstance(getApplicationContext()).updateSendSuccess(chatMessage);
                            sendBroadcast(chatMessage, "send_chatmessage_success");
                        } else {
                            Log.d(TAG, "ReceiveMsg: 发送消息回执失败 ： ");
                            //发送失败
                            sendBroadcast(chatMessage, "send_chatmessage_fail");
                        }
                    } else if (type == 3) {//删除消息
                        if (success) {
                            Log.d(TAG, "ReceiveMsg: 删除消息回执成功\n ");
                        } else {
                            Log.d(TAG, "ReceiveMsg: 删除消息回执失败 ： ");
                        }
                    } else if (type == 5) {//新消息
                        if (success) {
                            Log.d(TAG, "ReceiveMsg: 新消息接受成功\n ");
                            // New-message pushes and recall pushes both carry a "result" object
                            // with the same layout, and both are handled by ConnectResponse.
                            JSONObject result = jsonObject.getJSONObject("result");
                            ConnectResponse(result);
                        } else {
                            Log.d(TAG, "ReceiveMsg: 新消息接受失败 ： ");
                        }
                    }else if(type == 6){//撤回
                        if (success) {
                            Log.d(TAG, "ReceiveMsg: 删除消息回执成功\n ");
                            JSONObject result = jsonObject.getJSONObject("result");
                            ConnectResponse(result);
                        } else {
                            Log.d(TAG, "ReceiveMsg: 删除消息回执失败 ： ");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.d(TAG, "ReceiveMsg: e json " + e.getMessage());
                    // The loop goes on after this. When the queued reconnect succeeds, connect()
                    // starts a further reader thread next to this one.
                    handler.sendEmptyMessageDelayed(CONNECT_SERVICE_ACTION, HEART_BEAT_RATE);
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
            handler.sendEmptyMessageDelayed(CONNECT_SERVICE_ACTION, HEART_BEAT_RATE);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            handler.sendEmptyMessageDelayed(CONNECT_SERVICE_ACTION, HEART_BEAT_RATE);
            throw new OutOfMemoryError("oom");
        } catch (IOException e) {
            e.printStackTrace();

            handler.sendEmptyMessageDelayed(CONNECT_SERVICE_ACTION, HEART_BEAT_RATE);
        } catch (Exception e) {
            e.printStackTrace();

            handler.sendEmptyMessageDelayed(CONNECT_SERVICE_ACTION, HEART_BEAT_RATE);
        }
    }

    /**
     * 处理服务器推送的消息（type=5, type=6）
     *
     * @param result
     */
    private synchronized void ConnectResponse(JSONObject result) {
        // synchronized keeps two pushes from being processed at once. Stream indexes are compared
        // as strings. For example, with local index "120", a push with maxStreamIndex "125" saves
        // "125" and is processed, while a later push still saying "125" is ignored as a whole.
        String maxIndex = result.optString("maxStreamIndex");//从服务器端获取 STREAM 最大序号
        String localMaxIndex = CommonUtil.chatMaxStreamIndex(ImSocketService.this, master, "getIndex", null);//本地保存的 STREAM 最大序号
        Log.d(TAG, "ConnectResponse: " + maxIndex + "===" + localMaxIndex);
        if (!maxIndex.equals(localMaxIndex)) {
            // The new index is saved before the streams are processed. localMaxIndex keeps the
            // earlier value, which is used below to choose between saving and updating.
            CommonUtil.chatMaxStreamIndex(ImSocketService.this, master, "setIndex", maxIndex);
            // Duplicates are found only against this recent local list, by server id and content
            // type, so a recall of a listed message still applies. A message already stored but
            // outside the list is added again.
            final List<ChatMessage> oldMessages = IMChatManager.getInstance(getApplicationContext()).getNewChatMsg10(master);
            Log.d(TAG, "ConnectResponse: size " + oldMessages.size());
            try {
                //获取需要监听的STREAM列表
                JSONArray jsonArray = result.getJSONArray("streams");
                // A JSONException in a stream jumps to the outer catch, so the remaining streams of
                // this push are dropped; one in a message skips only that message.
                for (int j = 0; j < jsonArray.length(); j++) {
                    // Messages are collected per stream, so each stream's messages are stored
                    // before the next stream is read.
                    List<ChatMessage> addMessages = new ArrayList<>();
                    JSONObject streamsObj = jsonArray.getJSONObject(j);
                    String uid = streamsObj.optString("uid");//监听的STREAM 用户ID
                    String type = streamsObj.optString("type");//监听的STREAM类型(1人,2群)
                    String thirdId = streamsObj.optString("thirdId");//第三方ID(1人=对方ID,2群=群ID)
                    String thirdNick = streamsObj.optString("thirdNick");//第三方名字(1人,2群)
                    String thirdIcon = streamsObj.optString("thirdIcon");//第三方头像(1人,2群)
                    String maxIndex1 = streamsObj.optString("maxIndex");//该STREAM下对应的最新序号
                    //该STREAM下的消息列表
                    JSONArray messages = streamsObj.getJSONArray("data");
                    for (int k = 0; k < messages.length(); k++) {
                        try {
                            ChatMessage newMessage = null;
                            boolean isAdd = true;
                            JSONObject messagesObj = messages.getJSONObject(k);
                            String id = messagesObj.optString("id");//唯一标识
                            String authorId = messagesObj.optString("authorId");//消息发送人Id
                            String authorNick = messagesObj.optString("authorNick");//发送人昵称
                            String authorIcon = messagesObj.optString("authorIcon");//发送人头像
                            String clientId = messagesObj.optString("clientId");//客户端唯一标识
                            String msgType = messagesObj.optString("type");
                            String time = messagesObj.optString("time");//发送时间
                            String index = messagesObj.optString("index");//消息序号
                            JSONObject messageChatObj = messagesObj.getJSONObject("messageChat");//消息详情
                            String word = messageChatObj.optString("word");//文本消息
                            String picture = messageChatObj.optString("picture");//图片链接
                            String voice = messageChatObj.optString("voice");//语音链接
                            String voiceDuration = messageChatObj.optString("voiceDuration");//语音时长
                            String video = messageChatObj.optString("video");//视频链接
                            String videoDuration = messageChatObj.optString("videoDuration");//视频时长
                            String ext = messageChatObj.optString("ext");//扩展字段

                            newMessage = new ChatMessage();
                            // The stored message's master is the stream's uid, not the service's
                            // master field.
                            newMessage.setMaster(uid);
                            newMessage.setTime(CommonUtil.getDateToString(time));
                            newMessage.setServeId(id);
                            newMessage.setClientId(clientId);

                            // The first non-blank field wins, in the order word, picture, voice,
                            // video, ext; a text message that also has ext keeps ext as its extra.
                            // If all of them are blank, no content or content type is set, but the
                            // message still goes on to the duplicate check below.
                            if (!CommonUtil.isBlank(word)) {//文本消息
                                newMessage.setContent(word);
                                newMessage.setContentType("txt");
                                newMessage.setExtra(ext);
                            } else if (!CommonUtil.isBlank(picture)) {//图片消息
                                // When CommonUtil.isPicture accepts the link, a local thumbnail
                                // named from clientId is fetched into master's attachment folder
                                // and its path is stored. Otherwise the remote link itself is used
                                // as the thumbnail.
                                if (CommonUtil.isPicture(picture)) {
                                    // getName keeps only the last path segment, so a clientId like
                                    // a/b yields b_PIC_Thumbnail.jpg.
                                    String thumbnailName = new File(clientId + "_PIC_Thumbnail.jpg").getName();
                                    File thumbnailfile = FileUtils.createAttachmentFile(master, thumbnailName);
                                    FileUtils.getHttpBitmap(picture, thumbnailfile);
                                    try {
                                        newMessage.setThumbnailUrl(thumbnailfile.getPath());
                                    } catch (Exception e) {
                                        e.getMessage();
                                    }
                                } else {
                                    newMessage.setThumbnailUrl(picture);
                                }
                                newMessage.setUrl(picture);
                                newMessage.setContentType("pic");
                            } else if (!CommonUtil.isBlank(voice)) {//语音消息
                                newMessage.setUrl(voice);
                                newMessage.setExtra(voiceDuration);
                                newMessage.setContentType("audio");

                                try {
                                    String myAsr = "";
                                    // The local file name is the text after the last slash of the
                                    // link; for example, .../v/123.amr becomes 123.amr under
                                    // master's chat path. The file is downloaded only when missing
                                    // and is then passed to ChatASRManager.chatASR.
                                    String filePath = FileUtils.getChatPath() + master + File.separator;
                                    String filename = voice.substring(voice.lastIndexOf("/") + 1);
                                    File file = new File(filePath + filename);
                                    if (!file.exists()) {
                                        LogUtil.i(TAG, "file not found, start download...");
                                        FileUtils.DownLoadSound(voice, filePath);
                                    }
                                    myAsr = ChatASRManager.chatASR(filePath + filename);
                                    newMessage.setSoundAsr(myAsr + "");
                                    Log.d(TAG, "ConnectResponse: asrString " + myAsr);
                                } catch (Exception e) {
                                    e.getMessage();
                                }
                            } else if (!CommonUtil.isBlank(video)) {//视频消息
                                String thumbnailName = new File(clientId + "_VIDEO_Thumbnail.jpg").getName();
                                File thumbnailfile = FileUtils.createAttachmentFile(master, thumbnailName);
                                // A 480 by 800 thumbnail is made from the video link into master's
                                // attachment folder.
                                FileUtils.createVideoThumbnail(video, thumbnailfile, 480, 800);

                                try {
                                    newMessage.setThumbnailUrl(thumbnailfile.getPath());
                                } catch (Exception e) {
                                    e.getMessage();
                                }
                                newMessage.setUrl(video);
                                newMessage.setExtra(videoDuration);
                                newMessage.setContentType("video");
                            } else if (!CommonUtil.isBlank(ext)){//extra存在的时候->处理扩展消息
                                //同时设置extra和content和contentype
                                    JSONObject exJson = new JSONObject(ext);
                                    //解析获取对应字段
                                    String ext_type = exJson.optString("type");//扩展消息业务类型
                                    // "extra" inside ext is itself a JSON object encoded as a string,
                                    // so it is parsed a second time. If it is not valid JSON, this
                                    // message is skipped.
                                    JSONObject extra = new JSONObject(exJson.optString("extra"));
                                    // Business types 1 to 6 and 100 each map to a content type;
                                    // any other value leaves content and content type unset. Type
                                    // 5 keeps the whole extra string as extra, while types 1 and 6
                                    // keep one field of it.
                                    if (ext_type.equals("1")){//红包消息
                                        newMessage.setContent(extra.optString("title"));
                                        newMessage.setExtra(extra.optString("redId"));
                                        newMessage.setContentType("red");
                                    }else if(ext_type.equals("2")){//截屏消息
                                        newMessage.setContent(extra.optString("content"));
                                        newMessage.setContentType("screen");
                                    }else if(ext_type.equals("3")){//截屏消息
                                        newMessage.setContent(extra.optString("content"));
                                        newMessage.setContentType("user_screen");
                                    }else if(ext_type.equals("4")){//销毁消息
                                        newMessage.setContent(extra.optString("content"));
                                        newMessage.setContentType("destroy");
                                    }else if(ext_type.equals("5")){//位置消息
                                        newMessage.setContent(extra.optString("content"));
                                        newMessage.setUrl(extra.optString("picture"));
                                        newMessage.setExtra(exJson.optString("extra"));
                                        newMessage.setContentType("location");
                                    }else if(ext_type.equals("6")){//名片消息
                                        newMessage.setContent(extra.optString("content"));
                                        newMessage.setUrl(extra.optString("icon"));
                                        newMessage.setExtra(extra.optString("uid"));
                                        newMessage.setContentType("nameCard");
                                    }else if(ext_type.equals("100")){//撤销消息
                                        newMessage.setContent("撤回了一条消息");
                                        newMessage.setServeId(extra.optString("mid"));
                                        newMessage.setContentType("recall_msg");
                                    }
                            }

                            // Stream type "1" gives friend and "2" gives group; any other value
                            // leaves the type unset.
                            if (type.equals("1")) {//1人
                                newMessage.setType("friend");
                            } else if (type.equals("2")) {//2群
                                newMessage.setType("group");
                            }
                            newMessage.setAvatar(thirdIcon);
                            // A message whose author is not the stream's uid is incoming: the peer
                            // or group is the sender, the message is marked unread, and msgFrom is
                            // "2". Otherwise it is this user's own message, marked read and
                            // succeeded, with msgFrom "1".
                            if (!uid.equals(authorId)) {//对方------->本人
                                newMessage.setFromuser(thirdId);
                                newMessage.setFromusernick(thirdNick);
                                newMessage.setTouser(uid);
                                newMessage.setTousernick(uid);
                                newMessage.setUsername(authorId);
                                newMessage.setNickname(authorNick);
                                newMessage.setUserIcon(authorIcon);
                                newMessage.setMsgState("unread");
                                newMessage.setAudioState("unread");
                                if (isAdd) {
                                    newMessage.setMsgFrom("2");
                                    // A message is dropped when a local message has the same
                                    // server id and content type. With no local messages, every
                                    // message is kept.
                                    if (oldMessages.size() > 0) {
                                        boolean isExist = false;
                                        for (ChatMessage messages1 : oldMessages) {
                                            if (messages1.getServeId().equals(newMessage.getServeId())
                                                    && messages1.getContentType().equals(newMessage.getContentType())) {
                                                isExist = true;
                                                break;
                                            }
                                        }
                                        if (!isExist) {
                                            addMessages.add(newMessage);
                                        }
                                    } else {
                                        addMessages.add(newMessage);
                                    }
                                }

                            } else {//本人------->对方
                                newMessage.setFromuser(uid);
                                newMessage.setFromusernick(uid);
                                newMessage.setTouser(thirdId);
                                newMessage.setTousernick(thirdNick);
                                newMessage.setUsername(authorId);
                                newMessage.setNickname(authorNick);
                                newMessage.setUserIcon(authorIcon);
                                newMessage.setMsgState("read");
                                newMessage.setPrompt("false");
                                newMessage.setSendMsgState("succeed");
                                if (isAdd) {
                                    newMessage.setMsgFrom("1");
                                    if (oldMessages.size() > 0) {
                                        boolean isExist = false;
                                        for (ChatMessage messages1 : oldMessages) {
                                            if (messages1.getServeId().equals(newMessage.getServeId())
                                                    && messages1.getContentType().equals(newMessage.getContentType())) {
                                                isExist = true;
                                                break;
                                            }
                                        }
                                        if (!isExist) {
                                            addMessages.add(newMessage);
                                        }
                                    } else {
                                        addMessages.add(newMessage);
                                    }
                                }
                            }
                        } catch (JSONException e) {
                            // A message that fails to parse is skipped, and the rest of the push is still stored.
                            e.printStackTrace();
                        }
                    }
                    // Messages are handed over from the last one collected to the first, which is
                    // the reverse of their order in "data".
                    if (addMessages.size() > 0) {
                        //从最后开始插入
                        for (int k = addMessages.size() - 1; k >= 0; k--) {
                            // An incoming recall updates the stored message and is broadcast as
                            // "recall_chatmessage_success". Other incoming messages go to
                            // onRevMsg, with no broadcast sent here.
                            if (addMessages.get(k).getMsgFrom().equals("2")) {
                                if (addMessages.get(k).getContentType().equals("recall_msg")) {
                                    //更新本地数据库撤回成功
                                    IMChatManager.getInstance(getApplicationContext()).updateRecallSuccess(addMessages.get(k));
                                    //发送广播撤回消息
                                    sendBroadcast(addMessages.get(k), "recall_chatmessage_success");
                                } else {
                                    IMChatManager.getInstance(getApplicationContext()).onRevMsg(addMessages.get(k), master);
                                }
                            } else if (addMessages.get(k).getMsgFrom().equals("1")) {
                                // For own messages, a recall updates the stored message. If no
                                // index was saved before this push (localMaxIndex "0"), other
                                // messages are saved as new rows; otherwise updateSendSuccess
                                // marks them as sent. Every branch then broadcasts
                                // "send_chatmessage_success".
                                if (addMessages.get(k).getContentType().equals("recall_msg")) {
                                    //更新本地数据库撤回成功
                                    IMChatManager.getInstance(getApplicationContext()).updateRecallSuccess(addMessages.get(k));
                                } else if (localMaxIndex.equals("0")) {
                                    IMChatManager.getInstance(getApplicationContext()).save(addMessages.get(k));
                                } else {
                                    //更新本地数据库发送成功
                                    IMChatManager.getInstance(getApplicationContext()).updateSendSuccess(addMessages.get(k));
                                }
                                //发送广播发送消息
                                sendBroadcast(addMessages.get(k), "send_chatmessage_success");
                            }
                        }

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 发送本地广播
     */
    private void sendBroadcast(ChatMessage chatMessage, String type) {
        // The action is the given type string, and the message travels as the serializable extra
        // "ChatMessage". The local broadcast manager keeps the intent inside this app.
        Intent intent = new Intent(type);
        Bundle bundle = new Bundle();
        bundle.putSerializable("ChatMessage", chatMessage);
        intent.putExtras(bundle);
        localBroadcastManager.sendBroadcast(intent);
    }

    private class ImSocketReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive: ");
            // Only the "send_chatmessage" action registered in onCreate is delivered here.
            if (intent != null) {
                String action = intent.getAction();
                Log.d(TAG, "onReceive: action " + action);
                if (action.equals("send_chatmessage")) {//发送消息
                    Bundle bundle = intent.getExtras();
                    if (bundle != null) {
                        // Each send thread keeps its own message: the field is overwritten by the next broadcast.
                        final ChatMessage chatMessage = (ChatMessage) bundle
                                .getSerializable("ChatMessage");
                        ImSocketService.this.chatMessage = chatMessage;
                        if (chatMessage != null) {
                            // Sending runs on its own thread because sendMsg writes to the socket.
                            // Content type "delete_msg" maps to type 3, "recall_msg" maps to 6,
                            // and anything else maps to 2.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (chatMessage.getContentType().equals("delete_msg")) {
                                        if (sendMsg(3, chatMessage)) {
                                            Log.d(TAG, "run: 删除消息成功");
                                        } else {
                                            Log.d(TAG, "run: 删除消息失败");
                                        }
                                    } else if (chatMessage.getContentType().equals("recall_msg")) {
                                        if (sendMsg(6, chatMessage)) {
                                            Log.d(TAG, "run: 撤回消息成功");
                                        } else {
                                            // A failed recall changes no stored data; the user
                                            // only sees a toast.
                                            ToastShowShort("撤回消息失败");
                                        }
                                    } else {
                                        if (sendMsg(2, chatMessage)) {
                                            Log.d(TAG, "run: 发送消息成功");
                                        } else {
                                            // A failed send is marked failed, stored and
                                            // broadcast. Then the heartbeat chain stops and a
                                            // reconnect is queued after 3000 ms.
                                            chatMessage.setPrompt("true");
                                            chatMessage.setResend("false");
                                            chatMessage.setProgress("false");
                                            chatMessage.setSendMsgState("fail");
                                            IMChatManager.getInstance(getApplicationContext()).updateSendFail(chatMessage);
                                            sendBroadcast(chatMessage,"send_chatmessage_fail");//正在发送-->发送失败
                                            mHandler.removeCallbacks(heartBeatRunnable);
                                            handler.sendEmptyMessageDelayed(CONNECT_SERVICE_ACTION, HEART_BEAT_RATE);
                                            Log.d(TAG, "run: 发送消息失败");
                                        }
                                    }
                                }
                            }).start();
                        }
                    }
                }
            }
        }
    }

    /**
     * Its callers run on worker threads, so the toast is posted through mainHandler.
     */
    private void ToastShowShort(final String content) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ToastUtils.showShort(getApplicationContext(), "" + content);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: ");
        // Unregistering first means no new send threads start while the connection is torn down.
        if (imReceiver != null) {
            localBroadcastManager.unregisterReceiver(imReceiver);
        }
        // These are the static values the reconnect path checks before calling connect(). They
        // stay cleared until onStartCommand sets them again.
        master = "";
        HOST = "";
        PORT = "";

        // Stops the heartbeat chain. Reconnect messages already queued on handler are not removed
        // here.
        mHandler.removeCallbacks(heartBeatRunnable);
        if (socket != null) {
            // The close runs on a new thread, so onDestroy on the main thread does not wait on
            // socket I/O.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        socket.AllClose();
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }).start();
        }
    }
}
