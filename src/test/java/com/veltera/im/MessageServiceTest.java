/*
 * Starts MessageService, feeds messages through IMChatManager.onRevMsg, and reads the title and
 * text of the notification that results.
 */
package com.veltera.im;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.veltera.im.manager.IMChatManager;
import com.veltera.im.model.ChatMessage;
import com.veltera.im.service.wawp.MessageService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** A stored new message posts a notification with the sender's nick and the text. */
public class MessageServiceTest extends ImTestBase {

    private String notified(ChatMessage m) {
        // The second argument, "7", matches the message's master. Idling the main looper delivers
        // the message before the notification is read.
        IMChatManager.getInstance(app).onRevMsg(m, "7");
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        return n.extras.getCharSequence(Notification.EXTRA_TITLE) + "|" + n.extras.getCharSequence(Notification.EXTRA_TEXT);
    }

    @Test
    public void newMessageNotifiesWithNickOrSenderAndText() {
        ServiceController<MessageService> service = Robolectric.buildService(MessageService.class,
                new Intent(app, MessageService.class)).create().startCommand(0, 1);
        ChatMessage m = new ChatMessage();
        m.setMaster("7");
        m.setNickname("Fay");
        m.setFromusernick("Team");
        m.setContent("see you");
        assertEquals("Fay|see you", notified(m));
        m.setNickname("");
        // With the nickname empty, the title falls back to fromusernick. Index 0 is read again and
        // is expected to show this newer message.
        assertEquals("Team|see you", notified(m));
        // The service is destroyed at the end, so it does not outlive the test.
        service.destroy();
    }
}
