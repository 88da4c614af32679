package com.veltera.im;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.veltera.im.activity.LoginActivity;
import com.veltera.im.activity.RegisterActivity;
import com.veltera.im.asynchttp.APIUrls;
import com.veltera.im.model.UserInfo;
import com.veltera.im.service.wawp.ImSocketService;
import com.veltera.im.service.wawp.MessageService;
import com.veltera.im.utils.MsgCache;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SignInTest extends ImTestBase {

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void toastIs(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void signInStoresUserStartsServicesAndOpensMain() throws Exception {
        UserInfo user = newUser("Alice");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.ed_login_username, user.getPhone());
        type(login, R.id.ed_login_password, "pw");
        click(login, R.id.bt_login);
        waitFor(login::isFinishing);

        UserInfo cached = (UserInfo) MsgCache.get(app).getAsObject("user_info");
        assertEquals(user.getId(), cached.getId());
        assertFalse(cached.getToken().isEmpty());
        Intent socket = shadowOf(app).getNextStartedService();
        assertEquals(ImSocketService.class.getName(), socket.getComponent().getClassName());
        assertEquals(user.getHOST(), socket.getStringExtra("HOST"));
        assertEquals(user.getPORT(), socket.getStringExtra("PORT"));
        assertEquals(user.getId(), socket.getStringExtra("master"));
        assertEquals(MessageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginAndRegisterRejectEmptyFieldsAndWrongPassword() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.bt_login);
        assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
        UserInfo user = newUser("Ann");
        type(login, R.id.ed_login_username, user.getPhone());
        click(login, R.id.bt_login);
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        type(login, R.id.ed_login_password, "wrong");
        click(login, R.id.bt_login);
        toastIs("密码错误");
        assertNull(MsgCache.get(app).getAsObject("user_info"));
        assertNull(shadowOf(login).getNextStartedActivity());
        Dialog loading = ShadowDialog.getLatestDialog();

        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        click(reg, R.id.bt_send_code);
        assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.ed_username, newPhone());
        click(reg, R.id.bt_register);
        assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
        type(reg, R.id.ed_password, "pw");
        click(reg, R.id.bt_register);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("验证码不能为"));
        assertSame(loading, ShadowDialog.getLatestDialog());
    }

    @Test
    public void registerSendsCodeCountsDownAndCreatesAccount() throws Exception {
        String phone = newPhone();
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(reg, R.id.ed_username, phone);
        click(reg, R.id.bt_send_code);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.image) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        BitmapDrawable image = (BitmapDrawable) ((ImageView) dialog.findViewById(R.id.image)).getDrawable();
        assertEquals(120, image.getBitmap().getWidth());
        ((EditText) dialog.findViewById(R.id.code)).setText(server.captchaFor(phone));
        dialog.findViewById(R.id.confirm).performClick();
        toastIs("已发验证码，注意查收");
        TextView send = reg.findViewById(R.id.bt_send_code);
        assertFalse(send.isEnabled());
        waitFor(() -> send.getText().toString().endsWith("s"));

        type(reg, R.id.ed_password, "pw");
        type(reg, R.id.ed_code, server.smsCodeFor(phone));
        click(reg, R.id.bt_register);
        toastIs("注册成功");
        assertTrue(post(APIUrls.URL_POST_USER_LOGIN_PHONE, "phone", phone, "password", "pw").getBoolean("success"));
    }
}
