package air.SmartLog.android.util;

/** URLs of the push/friend/news service (PushService) and of SensDiary (SensdiaryService), by API number. */
public class HttpUrl {
	private static final String PUSH = "https://push.example/";
	private static final String SENSDIARY = "https://sensdiary.example/";

	public static final String[] API = {
		PUSH + "user/create",			// 0 new user: name
		PUSH + "user/delete",			// 1 delete user: user_id
		PUSH + "friend/request",		// 2 ask a friend to share: user_id, friend_id, message
		PUSH + "friend/add",			// 3 accept a friend: user_id, friend_id
		PUSH + "friend/list",			// 4 friends: user_id
		PUSH + "friend/delete",			// 5 end a friendship: user_id, friend_id
		PUSH + "push/send",				// 6 glucose to the friends: user_id, message, glucose, datetime
		SENSDIARY + "login",			// 7 SensDiary login
		PUSH + "push/list",				// 8 pushes received: user_id
		SENSDIARY + "import",			// 9 SensDiary import
		SENSDIARY + "export",			// 10 SensDiary export (smartlog_data)
		SENSDIARY + "export/json",		// 11 SensDiary export (JSON, ver 3)
		PUSH + "news/latest",			// 12 latest news id: last_id
		PUSH + "news/list",				// 13 news: last_id
	};
}
