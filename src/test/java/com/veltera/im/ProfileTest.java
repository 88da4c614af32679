package com.veltera.im;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.veltera.im.activity.BlockFriendsActivity;
import com.veltera.im.activity.LoginActivity;
import com.veltera.im.activity.PersonalEditActivity;
import com.veltera.im.activity.UpdateInfoActivity;
import com.veltera.im.asynchttp.APIUrls;
import com.veltera.im.model.UserInfo;
import com.veltera.im.utils.MsgCache;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends ImTestBase {

    private static void click(View v) {
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void centerTabShowsUserWalletIsTodoAndLogoutSignsOut() throws Exception {
        UserInfo user = newUser("Carol");
        signIn(user);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main.findViewById(R.id.tab_center));
        View center = main.getSupportFragmentManager().getFragments().get(1).getView();
        assertEquals("Carol", ((TextView) center.findViewById(R.id.username)).getText().toString());
        assertEquals("ID: " + user.getId(), ((TextView) center.findViewById(R.id.userId)).getText().toString());
        click(center.findViewById(R.id.wallet));
        assertEquals("todo", ShadowToast.getTextOfLatestToast());
        click(center.findViewById(R.id.logout));
        assertNull(MsgCache.get(app).getAsObject("user_info"));
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editNameSavesOnServerAndInCache() throws Exception {
        UserInfo user = newUser("Dave");
        signIn(user);
        PersonalEditActivity edit = Robolectric.buildActivity(PersonalEditActivity.class).setup().get();
        click(edit.findViewById(R.id.rl_name));
        Intent intent = shadowOf(edit).getNextStartedActivity();
        assertEquals(UpdateInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("name", intent.getStringExtra("type"));

        UpdateInfoActivity update = Robolectric.buildActivity(UpdateInfoActivity.class, intent).setup().get();
        EditText content = update.findViewById(R.id.content);
        assertEquals("Dave", content.getText().toString());
        content.setText("Dave Two");
        click(update.findViewById(R.id.menu));
        waitFor(update::isFinishing);
        assertEquals("Dave Two", post(APIUrls.URL_POST_USER_LOAD_USERINFO, "token", user.getToken())
                .getJSONObject("user").getString("name"));
        assertEquals("Dave Two", ((UserInfo) MsgCache.get(app).getAsObject("user_info")).getName());

        // a session the server no longer knows: the refused update shows its msg and the screen stays
        signIn(UserInfo.getInstanceFromJson(new JSONObject().put("id", user.getId()).put("name", "Dave Two").put("token", "gone")));
        UpdateInfoActivity refused = Robolectric.buildActivity(UpdateInfoActivity.class, intent).setup().get();
        ((EditText) refused.findViewById(R.id.content)).setText("Dave Three");
        click(refused.findViewById(R.id.menu));
        waitFor(() -> "请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(refused.isFinishing());
    }

    @Test
    public void blockListShowsEmptyTextThenBlockedUser() throws Exception {
        UserInfo me = newUser("Erin");
        UserInfo other = newUser("Frank");
        signIn(me);
        BlockFriendsActivity none = Robolectric.buildActivity(BlockFriendsActivity.class).setup().get();
        waitFor(() -> none.findViewById(R.id.empty).getVisibility() == View.VISIBLE);

        post(APIUrls.URL_POST_FRIENDS_BLOCK_FRIENDS, "token", me.getToken(), "friendId", other.getId());
        BlockFriendsActivity list = Robolectric.buildActivity(BlockFriendsActivity.class).setup().get();
        ListView listView = list.findViewById(R.id.listView);
        waitFor(() -> listView.getAdapter().getCount() == 1);
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("Frank", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals(View.GONE, list.findViewById(R.id.empty).getVisibility());
    }
}
