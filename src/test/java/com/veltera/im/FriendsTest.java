/*
 * Exercises the friend screens (profile, search and the request list) end to end against the
 * backend. open builds an activity from an intent whose string extras come as key/value pairs.
 * profile opens a friend's page and waits for the name to load. confirmMenu walks the menu, popup
 * item, confirm dialog sequence. has asks the server whether a user's friends or block list names
 * another user. Server effects are checked by polling has or the UI through waitFor, because the
 * activities answer through background requests.
 */
package com.veltera.im;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static com.veltera.im.asynchttp.APIUrls.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veltera.im.activity.ApplyFriendActivity;
import com.veltera.im.activity.ChatActivity;
import com.veltera.im.activity.SearchResultActivity;
import com.veltera.im.activity.UserInfoActivity;
import com.veltera.im.model.UserInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class FriendsTest extends ImTestBase {

    /**
     * Extras alternate key then value, so an odd count throws ArrayIndexOutOfBoundsException. With
     * no extras the activity gets a bare intent.
     */
    private <T extends Activity> T open(Class<T> type, String... extras) {
        Intent in = new Intent(app, type);
        for (int i = 0; i < extras.length; i += 2) {
            in.putExtra(extras[i], extras[i + 1]);
        }
        return Robolectric.buildActivity(type, in).setup().get();
    }

    private static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    /** Whether the user's list at url (friends or blocked) holds other. */
    private static boolean has(String url, UserInfo me, UserInfo other) {
        try {
            // Matches the raw JSON text for the exact pair "id":"<id>", so only an id field equal
            // to other's id counts. Checked exceptions are rethrown as AssertionError so the
            // method can sit inside a waitFor lambda, which cannot throw them.
            return post(url, "token", me.getToken()).toString().contains("\"id\":\"" + other.getId() + "\"");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private UserInfoActivity profile(UserInfo friend) {
        UserInfoActivity a = open(UserInfoActivity.class, "friendId", friend.getId());
        // The username view is filled once the profile request returns. Waiting on it keeps later
        // clicks from running against an empty page.
        waitFor(() -> friend.getName().equals(text(a.findViewById(R.id.username))));
        return a;
    }

    private void confirmMenu(Activity a, int item) {
        a.findViewById(R.id.ivmenu).performClick();
        // Each step uses the most recent popup and dialog Robolectric recorded, so the order menu,
        // item, positive button must stay as written.
        shadowOf(app).getLatestPopupWindow().getContentView().findViewById(item).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
    }

    @Test
    public void profileShowsFriendOpensChatBlocksAndDeletes() throws Exception {
        UserInfo me = newUser("me");
        UserInfo fay = newUser("Fay");
        UserInfo gus = newUser("Gus");
        befriend(me, fay);
        befriend(me, gus);
        signIn(me);
        UserInfoActivity a = profile(fay);
        assertEquals("ID: " + fay.getId(), text(a.findViewById(R.id.uid)));
        a.findViewById(R.id.sendMsg).performClick();
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(fay.getId() + " Fay", chat.getStringExtra("otherId") + " " + chat.getStringExtra("otherName"));

        // A fresh profile page is opened for each menu action. The block and delete effects are
        // read back from the server's lists, not from the screen.
        confirmMenu(profile(fay), R.id.block);
        waitFor(() -> has(URL_POST_FRIENDS_GET_BLOCKLIST, me, fay));
        confirmMenu(profile(gus), R.id.delete);
        waitFor(() -> !has(URL_POST_FRIENDS_GET_FRIENDSLIST, me, gus));
        // Without a friendId extra, the profile activity finishes at once.
        assertTrue(open(UserInfoActivity.class).isFinishing());
    }

    @Test
    public void searchShowsCardAndInviteFilesRequest() throws Exception {
        UserInfo me = newUser("me");
        UserInfo sam = newUser("Sam");
        UserInfo fay = newUser("Fay");
        befriend(me, fay);
        signIn(me);
        SearchResultActivity a = open(SearchResultActivity.class);
        EditText id = a.findViewById(R.id.friendId);
        // Each pass types an id, idles the main looper so queued work from the text change runs,
        // then searches. The empty id shows its toast synchronously. The id "0" shows its toast
        // after the request returns. An existing friend's id disables invite. Sam's id is checked
        // after the loop.
        for (String typed : new String[]{"", "0", fay.getId(), sam.getId()}) {
            id.setText(typed);
            ShadowLooper.idleMainLooper();
            a.findViewById(R.id.search).performClick();
            if (typed.isEmpty()) {
                assertEquals("请输入好友", ShadowToast.getTextOfLatestToast());
            } else if (typed.equals("0")) {
                waitFor(() -> "用户不存在".equals(ShadowToast.getTextOfLatestToast()));
            } else if (typed.equals(fay.getId())) {
                waitFor(() -> !a.findViewById(R.id.invite).isEnabled());
            }
        }
        waitFor(() -> text(a.findViewById(R.id.name)).equals("Sam"));
        assertTrue(a.findViewById(R.id.invite).isEnabled());
        assertEquals("Sam ID:" + sam.getId(), text(a.findViewById(R.id.name)) + " " + text(a.findViewById(R.id.uid)));
        ShadowLooper.idleMainLooper();
        a.findViewById(R.id.invite).performClick();
        waitFor(a::isFinishing);
        // Sam's first notice must name me as otherId, which shows that the invite filed a friend
        // request.
        JSONObject notice = post(URL_POST_NOTICE_FRIENDS_NOTICEPAGER, "token", sam.getToken(), "cursor", "0", "size", "9")
                .getJSONArray("data").getJSONObject(0);
        assertEquals(me.getId(), notice.getString("otherId"));
    }

    @Test
    public void requestListAgreesAndOpensSearch() throws Exception {
        UserInfo me = newUser("me");
        UserInfo ann = newUser("Ann");
        // Ann files the request directly through the API, so the list shows one pending entry for
        // me.
        post(URL_POST_FRIENDS_ADD_FRIENDS, "token", ann.getToken(), "friendId", me.getId());
        signIn(me);
        ApplyFriendActivity a = open(ApplyFriendActivity.class);
        ListView list = a.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Ann", text(row.findViewById(R.id.uname)));
        row.findViewById(R.id.agree).performClick();
        // Each poll inflates row 0 anew, so the status is read from the adapter's current data.
        // After that, the server's friends list confirms the agreement.
        waitFor(() -> "已同意".equals(text(list.getAdapter().getView(0, null, list).findViewById(R.id.status))));
        assertTrue(has(URL_POST_FRIENDS_GET_FRIENDSLIST, me, ann));
        a.findViewById(R.id.menu).performClick();
        assertEquals(SearchResultActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void declinedRequestShowsRefusedAndMakesNoFriends() throws Exception {
        UserInfo me = newUser("me");
        UserInfo bob = newUser("Bob");
        post(URL_POST_FRIENDS_ADD_FRIENDS, "token", bob.getToken(), "friendId", me.getId());
        signIn(me);
        ListView list = open(ApplyFriendActivity.class).findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.disagree).performClick();
        waitFor(() -> "已拒绝".equals(text(list.getAdapter().getView(0, null, list).findViewById(R.id.status))));
        // After a refusal, the server's friends list must not hold Bob.
        assertFalse(has(URL_POST_FRIENDS_GET_FRIENDSLIST, me, bob));
    }
}
