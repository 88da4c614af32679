/*
 * Covers the group screens: the group tabs, creating a group from picked friends, removing and
 * adding members from the chat settings, and publishing an announcement. Groups are created and
 * read straight through the API with group and info. open builds the screen under test from an
 * intent, often one an earlier screen started, so each step feeds the next. list and row read the
 * ListView and a text field of a freshly inflated row. Server state is checked after each activity
 * finishes, since the screens post their changes asynchronously.
 */
package com.veltera.im;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.veltera.im.asynchttp.APIUrls.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veltera.im.activity.ChatActivity;
import com.veltera.im.activity.ChatGroupActivity;
import com.veltera.im.activity.CreateGroupActivity;
import com.veltera.im.activity.UpdateGroupAnnounActivity;
import com.veltera.im.manager.IMChatManager;
import com.veltera.im.model.GroupInfoEntity;
import com.veltera.im.model.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class GroupsTest extends ImTestBase {

    private <T extends Activity> T open(Class<T> type, Intent in) {
        // setClass points the given intent at type in place, so an intent captured from another
        // screen keeps all its extras when reused here.
        return Robolectric.buildActivity(type, in.setClass(app, type)).setup().get();
    }

    private static String group(UserInfo owner, String name, String uids) throws Exception {
        // uids is a comma-separated id list and may be empty for an owner-only group. The new
        // group's cgid comes back under data.
        return post(URL_POST_CHAT_CREATE_CHATGROUP, "token", owner.getToken(), "name", name, "uids", uids)
                .getJSONObject("data").getString("cgid");
    }

    private static JSONObject info(UserInfo me, String cgid) throws Exception {
        return post(URL_POST_CHAT_LOAD_CHATGROUP_INFO, "token", me.getToken(), "cgid", cgid).getJSONObject("data");
    }

    private static String row(ListView list, int position, int id) {
        // Inflates the row with no convert view on each call, so the text reflects the adapter's
        // current data.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.listView);
    }

    @Test
    public void groupTabsListMineAndAllOpenChatAndCreate() throws Exception {
        UserInfo me = newUser("me");
        UserInfo oz = newUser("Oz");
        String mine = group(me, "Mine", oz.getId());
        group(oz, "Theirs", "");
        signIn(me);
        ChatGroupActivity a = open(ChatGroupActivity.class, new Intent());
        // The default tab shows one group even though two exist, because only Mine includes me.
        // Its avatar strip holds two entries, me and Oz.
        waitFor(() -> list(a).getAdapter().getCount() == 1);
        assertEquals("Mine", row(list(a), 0, R.id.groupName));
        RecyclerView avatars = list(a).getAdapter().getView(0, null, list(a)).findViewById(R.id.recyclerView);
        assertEquals(2, avatars.getAdapter().getItemCount());
        list(a).performItemClick(null, 0, 0);
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // Clicking the group opens ChatActivity with type "group" and the cgid as otherId.
        assertEquals("group " + mine, chat.getStringExtra("type") + " " + chat.getStringExtra("otherId"));

        a.findViewById(R.id.tab_all_group).performClick();
        // The all-groups count is taken from the server rather than fixed, because the backend is
        // started once and may hold groups from earlier tests. Theirs, the newest, is expected as
        // the last row.
        int all = post(URL_POST_CHAT_GETCHAT_GROUPLIST, "uid", me.getId(), "token", me.getToken()).getJSONArray("data").length();
        waitFor(() -> list(a).getAdapter().getCount() == all);
        assertEquals("Theirs", row(list(a), all - 1, R.id.groupName));

        a.findViewById(R.id.menu).performClick();
        Intent create = shadowOf(a).getNextStartedActivity();
        assertEquals(CreateGroupActivity.class.getName(), create.getComponent().getClassName());
        assertEquals("type_group", create.getStringExtra("type"));
    }

    @Test
    public void createGroupFromPickedFriendAndRemoveMember() throws Exception {
        UserInfo me = newUser("me");
        UserInfo bo = newUser("Bo");
        befriend(me, bo);
        signIn(me);
        CreateGroupActivity a = open(CreateGroupActivity.class, new Intent().putExtra("type", "type_group"));
        ListView list = a.findViewById(R.id.list);
        // Three entries for one friend, with Bo at position 1.
        waitFor(() -> list.getAdapter().getCount() == 3);
        list.performItemClick(null, 2, 2); // the footer row picks nobody
        // Picking no one leaves the confirm label without a count, and confirming with an empty
        // name only shows a toast.
        assertEquals("确定", ((TextView) a.findViewById(R.id.menu)).getText().toString());
        a.findViewById(R.id.menu).performClick();
        assertEquals("群聊名称不能为空", ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 1, 1);
        assertTrue(((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.check)).isChecked());
        ((EditText) a.findViewById(R.id.groupName)).setText("Team");
        // Idling lets main-thread work queued by setText run before the confirm click reads the
        // name.
        ShadowLooper.idleMainLooper();
        a.findViewById(R.id.menu).performClick();
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        JSONObject made = post(URL_POST_CHAT_JSON_CHATGROUP, "uid", me.getId(), "token", me.getToken()).getJSONArray("data").getJSONObject(0);
        // The first group in my list must be Team with num 2, counting me and Bo.
        assertEquals("Team 2", made.getString("name") + " " + made.getInt("num"));

        UserInfo cy = newUser("Cy");
        String cgid = group(me, "Out", cy.getId() + "," + bo.getId());
        // Exit mode takes its member list from the groupInfo extra built by
        // getInstanceFromJsonInfo, so no waiting is needed before reading rows.
        Intent in = new Intent().putExtra("type", "type_exit").putExtra("cgid", cgid)
                .putExtra("groupInfo", GroupInfoEntity.getInstanceFromJsonInfo(info(me, cgid)));
        CreateGroupActivity exit = open(CreateGroupActivity.class, in);
        ListView members = exit.findViewById(R.id.list);
        assertEquals("Cy", row(members, 2, R.id.name));
        members.performItemClick(null, 2, 2);
        assertTrue(((CheckBox) members.getAdapter().getView(2, null, members).findViewById(R.id.check)).isChecked());
        // The confirm label now carries the number of checked members in parentheses.
        assertEquals("确定(1)", ((TextView) exit.findViewById(R.id.menu)).getText().toString());
        exit.findViewById(R.id.menu).performClick();
        waitFor(exit::isFinishing);
        String left = info(me, cgid).getJSONArray("userList").toString();
        // Checks names in the raw userList JSON: Cy is gone and Bo, the member left unpicked,
        // stays.
        assertFalse(left.contains("\"Cy\""));
        assertTrue(left.contains("\"Bo\""));
    }

    @Test
    public void groupChatSettingsOpenAnnouncementInviteAndRemove() throws Exception {
        UserInfo me = newUser("me");
        UserInfo bo = newUser("Bo");
        befriend(me, bo);
        signIn(me);
        String cgid = group(me, "Crew", newUser("Cy").getId());
        post(URL_POST_GROUP_UPDATE_ANNOUN, "token", me.getToken(), "uid", me.getId(), "cgid", cgid, "announcement", "hello");
        // startChat only starts an intent. That intent is taken from the application's queue and
        // opened as the chat screen.
        IMChatManager.startChat(app, me.getId(), "", "group", cgid, "Crew", "");
        ChatActivity chat = open(ChatActivity.class, shadowOf(app).getNextStartedActivity());
        TextView menu = chat.findViewById(R.id.menu);
        assertEquals("群设置", menu.getText().toString());
        String[] actions = {"群公告", "添加成员", "删除成员"};
        Intent[] opened = new Intent[3];
        for (int i = 0; i < 3; i++) {
            menu.performClick();
            // A menu click may first show a ProgressDialog, so the loop waits until the latest
            // dialog is another kind before reading its items.
            waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
            ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
            assertEquals(String.join(" ", actions), String.join(" ", dialog.getItems()));
            dialog.clickOnItem(i);
            // Item indexes 0, 1 and 2 map to the three labels in actions, and every action must
            // pass the group's cgid on to the screen it starts.
            opened[i] = shadowOf(chat).getNextStartedActivity();
            assertEquals(cgid, opened[i].getStringExtra("cgid"));
        }
        assertEquals(UpdateGroupAnnounActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals("hello", opened[0].getStringExtra("announ"));
        assertEquals("type_exit", opened[2].getStringExtra("type"));
        // The remove screen gets the full member list, me and Cy, which is two users.
        assertEquals(2, ((GroupInfoEntity) opened[2].getSerializableExtra("groupInfo")).userInfos.size());

        assertEquals("type_join", opened[1].getStringExtra("type"));
        CreateGroupActivity join = open(CreateGroupActivity.class, opened[1]);
        ListView friends = join.findViewById(R.id.list);
        // The join screen lists my friends, with Bo at position 1. After confirming, the server's
        // member list must include him.
        waitFor(() -> friends.getAdapter().getCount() == 3);
        friends.performItemClick(null, 1, 1);
        join.findViewById(R.id.menu).performClick();
        waitFor(join::isFinishing);
        assertTrue(info(me, cgid).getJSONArray("userList").toString().contains("\"Bo\""));
    }

    @Test
    public void announcementIsPublishedAndReturned() throws Exception {
        UserInfo me = newUser("me");
        signIn(me);
        String cgid = group(me, "News", "");
        UpdateGroupAnnounActivity a = open(UpdateGroupAnnounActivity.class,
                new Intent().putExtra("cgid", cgid).putExtra("announ", "old"));
        EditText content = a.findViewById(R.id.content);
        assertEquals("old", content.getText().toString());
        content.setText("new text");
        a.findViewById(R.id.menu).performClick();
        // Publishing goes through a confirm dialog. Only its positive button sends the text, after
        // which the activity returns it as the announ result and the server stores it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发布", dialog.getButton(BUTTON_POSITIVE).getText().toString());
        dialog.getButton(BUTTON_POSITIVE).performClick();
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("new text", shadowOf(a).getResultIntent().getStringExtra("announ"));
        assertEquals("new text", info(me, cgid).getString("announcement"));
    }
}
