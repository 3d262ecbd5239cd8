package uni.UNIEC68BC3

import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.await
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals
import io.dcloud.uts.utsArrayOf
import io.dcloud.uts.wrapUTSPromise

open class SupabaseService : IUTSSourceMap {
	// 通知相关函数
	open fun getUserNotifications(type: String? = null): UTSPromise<UTSArray<Notification>> {
		// Every failure path, including thrown errors, resolves with an empty array rather than
		// rejecting, so callers cannot tell a failed request from having no notifications.
		return wrapUTSPromise(suspend w@{
			try {
				console.log("[getUserNotifications] 开始获取通知", " at utils/supabaseService.uts:2299")
				
				val userId = this.getCurrentUserId()
				// Without a signed-in user no query is sent and the result is empty.
				if (userId == null) {
					return@w utsArrayOf()
				}

				var query = supaInstance.from("ml_notifications").select("*")
					.eq("user_id", userId)
				
				// A null type leaves the filter off, returning notifications of every type.
				if (type != null) {
					query = query.eq("type", type)
				}
				val response = await(query
					.order("created_at", OrderOptions(ascending = false))
					.execute()
				)

				if (response.error != null) {
					console.error("获取通知失败:", response.error, " at utils/supabaseService.uts:2315")
					return@w utsArrayOf()
				}
				
				val data = response.data
				if (data == null) {
					return@w utsArrayOf()
				}
				
				val notifications: UTSArray<Notification> = utsArrayOf()
				val rawList = data as UTSArray<Any?>
				console.log("[getUserNotifications] 获取到通知数量:", rawList.length, " at utils/supabaseService.uts:2324")
				
				// Each row is round-tripped through JSON so it can be read as a UTSJSONObject,
				// whatever shape the client returned.
				for (item in rawList) {
					// 强转数据为标准通知对象
					val noteObj = JSON.parse(JSON.stringify(item)) as UTSJSONObject
					
					// A missing or non-string value, such as a number or nested object, becomes an
					// empty string.
					fun getSafeString(key: String): String {
						val kVal = noteObj.get(key)
						return if (kVal == null) ""
							else if (UTSAndroid.`typeof`(kVal) == "string") kVal as String
							else ""
					}
					
					// Only a boolean true or the number 1 count as true; 0, 2, strings and missing
					// keys give false.
					fun getSafeBoolean(key: String): Boolean {
						val kVal = noteObj.get(key)
						return if (kVal == null) false
							else if (UTSAndroid.`typeof`(kVal) == "boolean") kVal as Boolean
							else if (UTSAndroid.`typeof`(kVal) == "number") numberEquals(kVal as Number, 1)
							else false
					}

					// Arguments are positional, so this order must match the Notification
					// constructor.
					notifications.push(Notification(
						getSafeString("id"),
						getSafeString("user_id"),
						getSafeString("type"),
						getSafeString("title"),
						getSafeString("content"),
						getSafeString("icon_url"),
						getSafeString("link_url"),
						getSafeBoolean("is_read"),
						getSafeString("extra_data"),
						getSafeString("created_at")
					))
				}
				return@w notifications
			} catch (e: Throwable) {
				console.error("获取通知异常:", e, " at utils/supabaseService.uts:2368")
				return@w utsArrayOf()
			}
		})
	}

	// 聊天相关函数
	open fun getChatRooms(): UTSPromise<UTSArray<ChatRoom>> {
		return wrapUTSPromise(suspend w@{
			try {
				console.log("[getChatRooms] 开始获取聊天会话", " at utils/supabaseService.uts:2376")
				
				val userId = this.getCurrentUserId()
				if (userId == null) {
					return@w utsArrayOf()
				}

				// Rooms are ordered by updated_at, newest first.
				val response = await(supaInstance.from("ml_chat_rooms").select("*")
					.eq("user_id", userId)
					.order("updated_at", OrderOptions(ascending = false))
					.execute()
				)

				if (response.error != null) {
					console.error("获取聊天会话失败:", response.error, " at utils/supabaseService.uts:2388")
					return@w utsArrayOf()
				}

				val data = response.data
				if (data == null) {
					return@w utsArrayOf()
				}

				val rooms: UTSArray<ChatRoom> = utsArrayOf()
				val rawList = data as UTSArray<Any?>
				console.log("[getChatRooms] 获取到会话数量:", rawList.length, " at utils/supabaseService.uts:2397")
				
				for (item in rawList) {
					// 将每一项转为 JSON 对象并安全提取
					val roomObj = JSON.parse(JSON.stringify(item)) as UTSJSONObject
					
					// 内部辅助函数：安全获取字符串，防止 null 报错
					fun getSafeString(key: String): String {
						val kVal = roomObj.get(key)
						return if (kVal == null) ""
							else if (UTSAndroid.`typeof`(kVal) == "string") kVal as String
							else ""
					}
					
					// 内部辅助函数：安全获取数字
					fun getSafeNumber(key: String): Number {
						val kVal = roomObj.get(key)
						return if (kVal == null) 0
							else if (UTSAndroid.`typeof`(kVal) == "number") kVal as Number
							else 0
					}
					
					// 内部辅助函数：安全获取布尔值
					fun getSafeBoolean(key: String): Boolean {
						val kVal = roomObj.get(key)
						return if (kVal == null) false
							else if (UTSAndroid.`typeof`(kVal) == "boolean") kVal as Boolean
							else if (UTSAndroid.`typeof`(kVal) == "number") numberEquals(kVal as Number, 1)
							else false
					}

					rooms.push(ChatRoom(
						getSafeString("id"),
						getSafeString("user_id"),
						getSafeString("merchant_id"),
						getSafeString("shop_name"),
						getSafeString("shop_logo"),
						getSafeString("last_message"),
						getSafeString("last_message_at"),
						getSafeNumber("unread_count"),
						getSafeBoolean("is_top"),
						getSafeString("created_at"),
						getSafeString("updated_at")
					))
				}
				return@w rooms
			} catch (e: Throwable) {
				console.error("获取聊天会话异常:", e, " at utils/supabaseService.uts:2442")
				return@w utsArrayOf()
			}
		})
	}

	open fun getUserChatMessages(): UTSPromise<UTSArray<ChatMessage>> {
		return wrapUTSPromise(suspend w@{
			try {
				val userId = this.getCurrentUserId()
				if (userId == null) {
					return@w utsArrayOf()
				}

				// Matches messages where the user is sender or receiver, keeping only the 50
				// newest.
				val response = await(supaInstance.from("ml_chat_messages").select("*")
					.or("sender_id.eq." + userId + ",receiver_id.eq." + userId)
					.order("created_at", OrderOptions(ascending = false)).limit(50)
					.execute()
				)

				if (response.error != null) {
					console.error("获取聊天记录失败:", response.error, " at utils/supabaseService.uts:2462")
					return@w utsArrayOf()
				}

				return@w response.data as UTSArray<ChatMessage>
			} catch (e: Throwable) {
				console.error("获取聊天记录异常:", e, " at utils/supabaseService.uts:2467")
				return@w utsArrayOf()
			}
		})
	}

	open fun getChatMessages(merchantId: String, page: Number = 1, pageSize: Number = 20): UTSPromise<UTSArray<ChatMessage>> {
		return wrapUTSPromise(suspend w@{
			// Paging is handled by loadChatMessages; only its "messages" field is returned, with
			// page 1 and 20 items by default.
			val res = await<UTSJSONObject>(loadChatMessages(merchantId, page, pageSize))
			return@w res.get("messages") as UTSArray<ChatMessage>
		})
	}

}
