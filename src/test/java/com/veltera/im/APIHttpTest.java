/*
 * Runs APIHttp.post against a closed local port, an unknown path and two live endpoints. It checks
 * that ResultManager.isOk depends on the transport answer rather than on the application-level
 * result inside the body.
 */
package com.veltera.im;

import static org.junit.Assert.*;

import com.veltera.im.asynchttp.APIHttp;
import com.veltera.im.asynchttp.APIUrls;
import com.veltera.im.asynchttp.ResultData;
import com.veltera.im.asynchttp.ResultManager;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class APIHttpTest extends ImTestBase {

    @Test
    public void onlyAnAnswerWithStatus200IsOk() throws Exception {
        // Nothing listens on port 1, so the connection fails; the result is not ok and its data is
        // "".
        ResultData closed = APIHttp.post("http://127.0.0.1:1/user/loadUserInfo", Map.of("token", "t"));
        assertFalse(ResultManager.isOk(closed));
        assertEquals("", closed.getData());
        assertFalse(ResultManager.isOk(APIHttp.post(APIUrls.URL_DOMAIN + "no/such", Map.of())));

        // A fresh phone number is not registered, yet the answer counts as ok: the error is
        // reported only in the JSON "msg".
        ResultData json = APIHttp.post(APIUrls.URL_POST_USER_LOGIN_PHONE, Map.of("phone", newPhone(), "password", "pw"));
        assertTrue(ResultManager.isOk(json));
        assertEquals("该手机号未注册", new JSONObject(json.getData()).getString("msg"));
        ResultData png = APIHttp.post(APIUrls.URL_POST_USER_VERIFY_CODE, Map.of("phone", newPhone()));
        assertTrue(ResultManager.isOk(png));
        // The verify-code answer is binary, so it is checked through getMbyte: its first eight
        // bytes must equal this signature.
        byte[] signature = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
        assertArrayEquals(signature, Arrays.copyOf(png.getMbyte(), 8));
    }
}
