/*
 * Shared setup for the Robolectric tests: each test gets the running backend and the application.
 * After each test, the socket threads are closed and the IMChatManager and SocketThread singletons
 * are cleared, so the next test starts fresh. Helpers create users through the full phone
 * registration flow, make them friends, sign one in locally, send form posts, and poll the main
 * looper until a condition holds.
 */
package com.veltera.im;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.veltera.im.asynchttp.APIHttp;
import com.veltera.im.asynchttp.APIUrls;
import com.veltera.im.manager.IMChatManager;
import com.veltera.im.model.UserInfo;
import com.veltera.im.socketim.SocketThread;
import com.veltera.im.stub.StubBackend;
import com.veltera.im.utils.MsgCache;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the stand-in backend on 127.0.0.1 and signs users up through the app's own HTTP client. */
@RunWith(RobolectricTestRunner.class)
public abstract class ImTestBase {

    /**
     * Seeds from the current second mod 100000, times 1000, so runs start in different blocks. A
     * second count ending in 12345 seeds 12345000, and the first phone is then 13912345001.
     */
    private static final AtomicInteger PHONES = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 100000) * 1000);

    protected StubBackend server;
    protected Application app;

    @Before
    public void startBackend() {
        server = StubBackend.startOnce();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void dropSingletons() throws Exception {
        SocketThread.getInstance().AllClose();
        for (Class<?> type : new Class<?>[]{IMChatManager.class, SocketThread.class}) {
            for (Field field : type.getDeclaredFields()) {
                // Only static fields typed as the class itself are nulled. Other static fields are
                // left as they are.
                if (field.getType() == type && java.lang.reflect.Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    /** Turns the main looper until done holds, for at most 10 s. */
    protected static void waitFor(BooleanSupplier done) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            // The condition is checked before any idle, so one that is already true returns at
            // once. Past the deadline the test fails with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // The short sleep gives work off the main thread time to post results, which the
                // next idle then runs.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static JSONObject post(String url, String... keysAndValues) throws Exception {
        Map<String, String> values = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // Pairs are key then value. A repeated key keeps its last value, and an odd count
            // throws ArrayIndexOutOfBoundsException.
            values.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new JSONObject(APIHttp.post(url, values).getData());
    }

    protected static String newPhone() {
        // Pads the counter to eight digits after the 139 prefix.
        return "139" + String.format("%08d", PHONES.incrementAndGet());
    }

    /** Registers a user with captcha and SMS code, names it and signs it in (not cached). */
    protected UserInfo newUser(String name) throws Exception {
        String phone = newPhone();
        // The order is required. The captcha from the server unlocks the SMS code, and that code
        // registers the user. Login gives the token used to set the name, and a second login
        // returns the profile carrying that name. This first call's response is not parsed.
        APIHttp.post(APIUrls.URL_POST_USER_VERIFY_CODE, Map.of("phone", phone));
        post(APIUrls.URL_POST_USER_CREATE_AUTHCODE, "phone", phone, "verifyCode", server.captchaFor(phone));
        post(APIUrls.URL_POST_USER_PHONE_REGISTER, "phone", phone, "password", "pw", "code", server.smsCodeFor(phone));
        String token = post(APIUrls.URL_POST_USER_LOGIN_PHONE, "phone", phone, "password", "pw").getJSONObject("user").getString("token");
        post(APIUrls.URL_POST_USER_UPDATE_USERINFO, "token", token, "name", name, "info", "", "sex", "1", "icon", "");
        return UserInfo.getInstanceFromJson(post(APIUrls.URL_POST_USER_LOGIN_PHONE, "phone", phone, "password", "pw").getJSONObject("user"));
    }

    /** Caches the user as the signed-in one, as LoginActivity does. */
    protected void signIn(UserInfo user) {
        MsgCache.get(app).put("user_info", user);
    }

    protected static void befriend(UserInfo a, UserInfo b) throws Exception {
        post(APIUrls.URL_POST_FRIENDS_ADD_FRIENDS, "token", a.getToken(), "friendId", b.getId());
        // Relies on b's first notice being the request a just filed, which b then agrees to.
        String notice = post(APIUrls.URL_POST_NOTICE_FRIENDS_NOTICEPAGER, "token", b.getToken(), "cursor", "0", "size", "20")
                .getJSONArray("data").getJSONObject(0).getString("id");
        post(APIUrls.URL_POST_NOTICE_AGREE_NOTICE, "token", b.getToken(), "id", notice);
    }
}
