/*
 * Holds the server endpoint addresses as string constants built once when the class loads. The
 * host comes from the im.url.main system property, or from a fixed default when that property is
 * unset. Two base addresses add different ports to it: URL_DOMAIN serves the user, friends,
 * notice, alliance, room, charge, area, plugin and upload paths, and URL_CHAT_DOMAIN serves the
 * chat paths. Each endpoint is its base plus a path, so changing a base moves every endpoint built
 * on it. UserInfoActivity posts to the load-other-user, block-friend and delete-friend endpoints
 * through APIHttp.post.
 */
package com.veltera.im.asynchttp;

/**
 * All fields are static final and are computed in declaration order, so URL_MAIN must come before
 * the two bases and the bases before the endpoints. The property is read only once, so setting
 * im.url.main after the class has loaded has no effect. Both bases end with a slash and the paths
 * are appended without one. For example, with host H, URL_POST_FRIENDS_DEL_FRIENDS becomes H +
 * ":20078/friends/delFriends".
 */
public class APIUrls {
	/**
	 * 主域名
	 */
	public static final String URL_MAIN = System.getProperty("im.url.main", "http://203.0.113.10");
	/**
	 * 主域名端口
	 */
	public static final String URL_DOMAIN = URL_MAIN + ":" + 20078 + "/";
	/**
	 * 聊天端口
	 */
	public static final String URL_CHAT_DOMAIN = URL_MAIN + ":" + 20098 + "/";
	/**
	 * 上传文件文件
	 */
	public static final String URL_UPLOAD_FILES = URL_DOMAIN + "storage/handle";
	/**
	 * 个人信息模块 (User)
	 */
	/**
	 * 根据手机号密码登录或注册
	 */
	public static final String URL_POST_USER_LOGIN_PHONE = URL_DOMAIN + "user/loginByPassword";
	/**
	 * 微信登陆或注册
	 */
	public static final String URL_POST_USER_WEIXIN_REGISTER = URL_DOMAIN + "user/loginByWeixin";
	/**
	 * 注册
	 */
	public static final String URL_POST_USER_PHONE_REGISTER = URL_DOMAIN + "user/register";
	/**
	 * 创建验证码
	 */
	public static final String URL_POST_USER_CREATE_AUTHCODE = URL_DOMAIN + "user/createAuthCode";
	/**
	 * 验证验证码
	 */
	public static final String URL_POST_USER_VERIFY_CODE = URL_DOMAIN + "user/verifyCode";
	/**
	 * 忘记密码
	 */
	public static final String URL_POST_USER_FORGOT_PASSWORD = URL_DOMAIN + "user/forgotPassword";
	/**
	 * 更新用户详细信息
	 */
	public static final String URL_POST_USER_UPDATE_USERINFO = URL_DOMAIN + "user/updateUserInfo";
	/**
	 * 获取用户详细信息
	 */
	public static final String URL_POST_USER_LOAD_USERINFO = URL_DOMAIN + "user/loadUserInfo";
	/**
	 * 获取加入的频道
	 */
	public static final String URL_POST_CHAT_JSON_CHATGROUP = URL_CHAT_DOMAIN + "chat/myJoinChatGroup";

	/**
	 * 获取其他用户详细信息
	 */
	public static final String URL_POST_USER_LOAD_OTHER_USERINFO = URL_DOMAIN + "user/loadOtherUserInfo";
	/**
	 * 获取所有好友列表
	 */
	public static final String URL_POST_FRIENDS_GET_FRIENDSLIST = URL_DOMAIN + "user/getFriendList";
	/**
	 * 我的历史战绩
	 */
	public static final String URL_POST_RECORD_RECORDPAGER = URL_DOMAIN + "record/getRecordPager";
	/**
	 * 好友申请分页查询
	 */
	public static final String URL_POST_NOTICE_FRIENDS_NOTICEPAGER = URL_DOMAIN + "notice/friendsNoticePager";
	/**
	 * 群申请分页查询
	 */
	public static final String URL_POST_NOTICE_GROUP_NOTICEPAGER = URL_DOMAIN + "notice/applayChatGroupPager";
	/**
	 * 联盟申请分页查询
	 */
	public static final String URL_POST_NOTICE_ALIANCE_NOTICEPAGER = URL_DOMAIN + "notice/allianceNoticePager";
	/**
	 * 提交的申请分页查询
	 */
	public static final String URL_POST_NOTICE_APPLY_NOTICEPAGER = URL_DOMAIN + "notice/applyNoticePager";
	/**
	 * 系统消息分页查询
	 */
	public static final String URL_POST_NOTICE_SYSTEM_NOTICEPAGER = URL_DOMAIN + "notice/systemNoticePager";
	/**
	 * 好友模块 (Friends)
	 */
	/**
	 * 发送添加好友的申请
	 */
	public static final String URL_POST_FRIENDS_ADD_FRIENDS = URL_DOMAIN + "friends/addFriends";
	/**
	 * 搜索添加好友
	 */
	public static final String URL_POST_FRIENDS_SEARCH_FRIENDS = URL_DOMAIN + "friends/searchFriends";

	/**
	 * 接受好友申请
	 */
	public static final String URL_POST_FRIENDS_AGREE_FRIENDS = URL_DOMAIN + "friends/agreeFriends";

	/**
	 * 恢复上次拒绝好友的申请
	 */
	public static final String URL_POST_FRIENDS_RESTORE_FRIENDS = URL_DOMAIN + "friends/restoreFriends";
	/**
	 * 拉黑好友
	 */
	public static final String URL_POST_FRIENDS_BLOCK_FRIENDS = URL_DOMAIN + "friends/blockFriends";
	/**
	 * 获取拉黑列表
	 */
	public static final String URL_POST_FRIENDS_GET_BLOCKLIST = URL_DOMAIN + "friends/getBlockList";
	/**
	 * 删除好友
	 */
	public static final String URL_POST_FRIENDS_DEL_FRIENDS = URL_DOMAIN + "friends/delFriends";

	/**
	 * 聊天模块 (Chat)
	 */
	/**
	 * 搜索全部用户
	 */
	public static final String  URL_POST_CHAT_GETALLUSER = URL_CHAT_DOMAIN +"chat/getAllUser";

	/**
	 * 搜索全部频道
	 */
	public static final String  URL_POST_CHAT_GETCHAT_GROUPLIST = URL_CHAT_DOMAIN +"chat/getChatGroupList";
	/**
	 * 新建频道
	 */
	public static final String  URL_POST_CHAT_CREATE_CHATGROUP = URL_CHAT_DOMAIN +"chat/createChatGroup";

	/**
	 * 邀请好友进入频道
	 */
	public static final String  URL_POST_CHAT_JOIN_CHATGROUP = URL_CHAT_DOMAIN +"chat/joinChatGroup";

	/**
	 * 设置频道公告
	 */
	public static final String URL_POST_GROUP_UPDATE_ANNOUN = URL_CHAT_DOMAIN + "chat/updateAnnouncement";

	/**
	 * 申请加入频道
	 */
	public static final String URL_POST_CHAT_APPLYJOIN_CHATGROUP = URL_CHAT_DOMAIN+"chat/applyJoinChatGroup";

	/**
	 * 获取聊天室详情
	 */
	public static final String URL_POST_CHAT_LOAD_CHATGROUP_INFO = URL_CHAT_DOMAIN+"chat/loadChatGroupInfo";


	/**
	 * 获取群所有成员列表
	 */
	public static final String URL_POST_CHAT_EXIT_USER_LIST = URL_CHAT_DOMAIN+"chat/exitUserList";

	/**
	 * 退出群聊
	 */
	public static final String URL_POST_CHAT_EXIT_GROUP = URL_CHAT_DOMAIN+"chat/exitGroup";


	/**
	 * 公共模块 (Common)
	 */
	/**
	 * 请求地区列表数据
	 */
	public static final String URL_GET_AREA_GET_ALLAREA_LIST = URL_DOMAIN + "area/getAllAreaList";

	// 首页插件列表
	public static final String URL_POST_PLUGINS_LIST_HOME = URL_DOMAIN + "plugins/getPluginsListByHome";

	/**
	 * 接受申请
	 */
	public static final String URL_POST_NOTICE_AGREE_NOTICE=URL_DOMAIN+"notice/agreeNotice";
	/**
	 * 拒绝申请
	 */
	public static final String URL_POST_NOTICE_DISAGREE_NOTICE=URL_DOMAIN+"notice/disagreeNotice";

	/**
	 * 充值入口（充值列表）
	 */
	public static final String URL_POST_CHARGE_CHARGER_LIST=URL_DOMAIN+"charge/getChargerList";

	/**
	 * 联盟系列 Aliance
	 */
	/**
	 * 根据群获取联盟
	 */
	public static final String URL_POST_ALIANCE_GETALLIANCE_GROUPID=URL_DOMAIN+"aliance/getAllianceByGroupId";
	/**
	 * 获取联盟群系列
	 */
	public static final String URL_POST_ALIANCE_GETALLIANCE_CHATGROUPID=URL_DOMAIN+"aliance/getChatGroupByAllianceId";
	/**
	 * 获取我的联盟
	 */
	public static final String URL_POST_ALIANCE_GETMY_ALIANCE=URL_DOMAIN+"aliance/getMyAliance";
	/**
	 * 退出联盟
	 */
	public static final String URL_POST_ALIANCE_EXIT_ALIANCE=URL_DOMAIN+"aliance/exitAliance";

	/**
	 * 加入一个联盟
	 */
	public static final String URL_POST_ALIANCE_JION_ALIANCE=URL_DOMAIN+"aliance/jionAliance";

	/**
	 * 获取主页房间
	 */
	public static final String URL_POST_ROOM_GET_ROOMBYHOME=URL_DOMAIN + "room/getRoomByHome";


	/**
	 *  新建联盟
	 */
	public static final String URL_POST_ALIANCE_ADD_ALIANCE=URL_DOMAIN + "aliance/addAliance";

	/**
	 * 根据所属频道号获取联盟聊天群消息列表
	 */
	public static final String URL_POST_ROOM_LIST_BYCGID=URL_DOMAIN + "room/getRoomListByCgid";


	/**
	 * 联盟新建聊天群
	 */
	public static final String URL_POST_ROOM_CREATE_ROOM_ALLIANCE=URL_DOMAIN + "room/createRoomByAlliance";


	/**
	 *  申请代理
	 */
	public static final String URL_POST_ROOM_APPLY_DAIRU=URL_DOMAIN + "room/applyDairu";

	/**
	 * 新建聊天群
	 */
	public static final String URL_POST_ROOM_CREATE_ROOM=URL_DOMAIN + "room/createRoom";

	/**
	 * 申请结算
	 */
	public static final String URL_POST_ROOM_APPLY_JIESUAN=URL_DOMAIN + "room/applyJiesuan";


}
