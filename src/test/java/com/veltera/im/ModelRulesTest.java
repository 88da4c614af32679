/*
 * Feeds hand-written JSON to the model factories and calls CommonUtil directly, with no server or
 * screen involved. json relies on org.json's lenient parsing, which accepts unquoted keys and
 * single-quoted strings. Each test pairs a full input with a sparse one to pin down what absent
 * fields become.
 */
package com.veltera.im;

import static org.junit.Assert.*;

import com.veltera.im.model.GroupInfoEntity;
import com.veltera.im.model.HomeEntity;
import com.veltera.im.model.MsgCenterEntity;
import com.veltera.im.model.UserInfo;
import com.veltera.im.utils.CommonUtil;

import org.json.JSONObject;
import org.junit.Test;

/** Model parsers and the CommonUtil rules the screens and the socket service rest on. */
public class ModelRulesTest extends ImTestBase {

    private static JSONObject json(String text) throws Exception {
        return new JSONObject(text);
    }

    @Test
    public void homeEntityReadsListsAndCity() throws Exception {
        HomeEntity home = HomeEntity.getInstanceFromJson(json("{success:true,code:200,data:{bannerList:[{id:3,title:'b'}],"
                + "homePlugins:[{name:'p',version:1.5}],advertisingList:[{title:'ad',content:'c'},{}],area:{id:'21',name:'Shanghai'}}}"));
        assertTrue(home.success);
        assertEquals(200, home.code);
        assertEquals(3, home.banners.get(0).id);
        assertEquals("p", home.plugins.get(0).name);
        // An empty advertising object still counts as an entry, so two come back.
        assertEquals(2, home.advertisings.size());
        assertEquals("c", home.advertisings.get(0).content);
        assertEquals("Shanghai", home.city.name);
        HomeEntity bare = HomeEntity.getInstanceFromJson(json("{data:{bannerList:[{}]}}"));
        assertEquals(1, bare.banners.size());
        assertTrue(bare.plugins.isEmpty() && bare.advertisings.isEmpty());
        // Absent lists become empty rather than null, while an absent area leaves city null.
        assertNull(bare.city);
    }

    @Test
    public void msgCenterKeepsPagingWithoutData() throws Exception {
        MsgCenterEntity page = MsgCenterEntity.getInstanceFromJson(json("{cursor:'0',size:'20',nextCursor:'20',hasnext:true}"));
        // Paging fields are kept as given, with messages empty when data is absent.
        assertEquals("0|20|20|true", page.cursor + "|" + page.size + "|" + page.nextCursor + "|" + page.hasnext);
        assertTrue(page.messages.isEmpty());
        page = MsgCenterEntity.getInstanceFromJson(json("{data:[{id:'n1',uname:'Bo',status:'0',applyType:'1'}]}"));
        assertEquals("n1|Bo|0|1", page.messages.get(0).id + "|" + page.messages.get(0).uname + "|"
                + page.messages.get(0).status + "|" + page.messages.get(0).applyType);
        // hasnext is missing from the second page, so it reads as false.
        assertFalse(page.hasnext);
    }

    @Test
    public void groupInfoBasicAndFullForms() throws Exception {
        String basic = "{uid:'1',cgid:'g',name:'Club',type:1,num:'2',announcement:'hi'";
        GroupInfoEntity group = GroupInfoEntity.getInstanceFromJson(json(basic + ",userList:[{id:'1'}]}"));
        assertEquals("1|g|Club|1|2", group.uid + "|" + group.cgid + "|" + group.name + "|" + group.type + "|" + group.num);
        // The basic factory ignores announcement and userList even though the JSON holds them.
        assertNull(group.announcement);
        assertTrue(group.userInfos.isEmpty());
        group = GroupInfoEntity.getInstanceFromJsonInfo(json(basic + ",userList:[{id:'1'},{id:'2'}],creatUser:{id:'1',name:'Al'}}"));
        assertEquals("hi", group.announcement);
        assertEquals("2", group.userInfos.get(1).getId());
        assertEquals("Al", group.userInfo.getName());
        group = GroupInfoEntity.getInstanceFromJsonInfo(json(basic + ",creatUser:{id:'1',name:'Al'}}"));
        assertTrue(group.userInfos.isEmpty());
        // Without userList, the full form leaves userInfo null even though creatUser is present.
        assertNull(group.userInfo);
    }

    /**
     * Parses a user and returns the initial letter CommonUtil assigns to it.
     */
    private static String letter(String user) throws Exception {
        UserInfo info = UserInfo.getInstanceFromJson(json(user));
        CommonUtil.setUserInitialLetter(info);
        return info.getInitialLetter();
    }

    @Test
    public void commonUtilRules() throws Exception {
        assertTrue(CommonUtil.isBlank(null) && CommonUtil.isBlank(" \n"));
        assertFalse(CommonUtil.isBlank(" a "));
        // A Latin name gives its first letter in upper case. A blank name falls back to the
        // phone's first character. The name 张三 gives Z, and a phone starting with a digit gives #.
        assertEquals("B", letter("{name:'bob',phone:'x1'}"));
        assertEquals("X", letter("{name:' ',phone:'x1'}"));
        assertEquals("Z", letter("{name:'张三'}"));
        assertEquals("#", letter("{phone:'13900000000'}"));
        // Stream indexes are stored per id. An unset id reads "0", and setIndex stores 42 for id 7
        // only, so id 8 still reads "0".
        assertEquals("0", CommonUtil.chatMaxStreamIndex(app, "7", "getIndex", null));
        CommonUtil.chatMaxStreamIndex(app, "7", "setIndex", "42");
        assertEquals("42", CommonUtil.chatMaxStreamIndex(app, "7", "getIndex", null));
        assertEquals("0", CommonUtil.chatMaxStreamIndex(app, "8", "getIndex", null));
        String ms = CommonUtil.getStringToDate("2021-03-04 05:06:07");
        assertEquals("2021-03-04 05:06:07", CommonUtil.getDateToString(ms));
        // Dates are "yyyy-MM-dd HH:mm:ss" strings turned into millisecond strings and back, so one
        // second later differs by 1000. Unparsable input gives "" one way and comes back unchanged
        // the other way.
        assertEquals(1000, Long.parseLong(CommonUtil.getStringToDate("2021-03-04 05:06:08")) - Long.parseLong(ms));
        assertEquals("", CommonUtil.getStringToDate("soon"));
        assertEquals("soon", CommonUtil.getDateToString("soon"));
    }
}
