/*
 * Drives the contacts tab of MainActivity and the friend picker in FriendListActivity against
 * users created through the backend, then reads back what the lists show. Each test creates its
 * users and friendships with the base-class helpers, signs one in, builds the activity, and polls
 * with waitFor until the adapter reaches the expected count before asserting. rows flattens the
 * list into a "letter:name" string for one-line comparison. next pops intents that clicks started,
 * so each click has to be checked before the next one.
 */
package com.veltera.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.veltera.im.activity.ApplyFriendActivity;
import com.veltera.im.activity.ChatGroupActivity;
import com.veltera.im.activity.FriendListActivity;
import com.veltera.im.activity.UserInfoActivity;
import com.veltera.im.asynchttp.APIUrls;
import com.veltera.im.model.UserInfo;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ContactsTest extends ImTestBase {

    /**
     * Reads only the rows between header and footer views. A row's letter counts only when it is
     * visible, so a row under a letter already shown appears as ":name". Each row is inflated
     * fresh by getView with no convert view.
     */
    private static String rows(ListView list) {
        StringBuilder s = new StringBuilder();
        ListAdapter a = list.getAdapter();
        for (int i = list.getHeaderViewsCount(); i < a.getCount() - list.getFooterViewsCount(); i++) {
            View row = a.getView(i, null, list);
            TextView letter = row.findViewById(R.id.letter);
            s.append(letter.getVisibility() == View.VISIBLE ? letter.getText() : "").append(':')
                    .append(((TextView) row.findViewById(R.id.name)).getText()).append(' ');
        }
        return s.toString().trim();
    }

    private static String next(Activity a, String extra) {
        // Takes the next started intent from the shadow queue, so each call uses up one. If
        // nothing was started, the intent is null and the call throws NullPointerException.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i.getComponent().getClassName() + (extra == null ? "" : " " + i.getStringExtra(extra));
    }

    @Test
    public void contactsTabSortsFriendsByLetterAndOpensProfileRequestsAndGroups() throws Exception {
        UserInfo me = newUser("me");
        UserInfo alan = newUser("alan");
        UserInfo nameless = newUser("");
        for (String name : new String[]{"张三", "李雷"}) {
            befriend(me, newUser(name));
        }
        befriend(me, alan);
        befriend(me, nameless);
        signIn(me);
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = act.findViewById(R.id.list);
        // The adapter holds six entries for four friends, and the four-name assertion below shows
        // that header and footer take the other two. The nameless friend sorts last under "#" and
        // is shown by phone.
        waitFor(() -> list.getAdapter().getCount() == 6);
        assertEquals("A:alan L:李雷 Z:张三 #:" + nameless.getPhone(), rows(list));

        // Position 1 is the first row after the header, which the sorted order makes alan.
        list.performItemClick(null, 1, 1);
        assertEquals(UserInfoActivity.class.getName() + " " + alan.getId(), next(act, "friendId"));
        View header = list.getAdapter().getView(0, null, list);
        header.findViewById(R.id.newFriend).performClick();
        assertEquals(ApplyFriendActivity.class.getName(), next(act, null));
        header.findViewById(R.id.group).performClick();
        assertEquals(ChatGroupActivity.class.getName(), next(act, null));

        View bar = act.findViewById(R.id.sidebar);
        StringBuilder picked = new StringBuilder();
        for (int letter : new int[]{26, 27, 12, 2, 1}) {
            // Touches the centre of one of 28 equal slots. For a 280-pixel bar, slot 26 gives y =
            // 280 × 26.5 / 28 = 265.
            float y = bar.getHeight() * (letter + 0.5f) / 28;
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, y, 0));
            picked.append(list.getSelectedItemPosition()).append(' ');
        }
        // With rows at 1 alan, 2 李雷, 3 张三 and 4 nameless, the expected positions show that the
        // slot-2 touch leaves the selection at 2, where the slot-12 touch put it.
        assertEquals("3 4 2 2 1 ", picked.toString());
    }

    @Test
    public void friendPickerReturnsTappedFriendAndListsOtherGroupMembers() throws Exception {
        UserInfo me = newUser("me");
        UserInfo cy = newUser("Cy");
        befriend(me, cy);
        signIn(me);
        Intent in = new Intent(app, FriendListActivity.class).putExtra("userType", "type_my_user");
        FriendListActivity act = Robolectric.buildActivity(FriendListActivity.class, in).setup().get();
        ListView list = act.findViewById(R.id.list);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Clicking the friend at position 1 must finish the picker with RESULT_OK and return that
        // friend as a serializable UserInfo under "userInfo".
        list.performItemClick(null, 1, 1);
        assertTrue(act.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertEquals(cy.getId(), ((UserInfo) shadowOf(act).getResultIntent().getSerializableExtra("userInfo")).getId());

        String cgid = post(APIUrls.URL_POST_CHAT_CREATE_CHATGROUP, "token", me.getToken(), "name", "G",
                "uids", cy.getId() + "," + newUser("Dan").getId()).getJSONObject("data").getString("cgid");
        in = new Intent(app, FriendListActivity.class).putExtra("userType", "type_group_user").putExtra("cgid", cgid);
        ListView members = Robolectric.buildActivity(FriendListActivity.class, in).setup().get().findViewById(R.id.list);
        // The list has three adapter entries, yet only Cy and Dan appear among its rows, so the
        // creator, me, is not listed as a member.
        waitFor(() -> members.getAdapter().getCount() == 3);
        assertEquals("C:Cy D:Dan", rows(members));
    }
}
