/*
 * Fetches one page of the conversation between the signed-in user and a merchant from
 * ml_chat_messages, newest first, and converts each raw row with chatMessageFromRaw. It returns an
 * empty array when there is no current user id, on a query error, on a null payload or on any
 * exception. chatMessageFromRaw stringifies fields and reads the two flags loosely, so a row with
 * missing columns still becomes a ChatMessage with empty strings and false flags.
 */
package uni.UNIEC68BC3

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.await
import io.dcloud.uts.console
import io.dcloud.uts.minus
import io.dcloud.uts.plus
import io.dcloud.uts.times
import io.dcloud.uts.toString
import io.dcloud.uts.utsArrayOf

/**
 * 获取聊天记录
 * 
 * @param merchantId 商家ID
 * @param page 页码
 * @param pageSize 每页数量
 * @returns 聊天记录数组（按时间倒序）
 */
internal suspend fun SupabaseService.fetchChatMessages(
    merchantId: String,
    page: Number,
    pageSize: Number
): UTSArray<ChatMessage> {
    try {
        console.log("[getChatMessages] 开始获取聊天记录，merchantId:", merchantId, "page:", page, " at utils/supabaseService.uts:2475");
        
        val userId = getCurrentUserId();
        if (userId == null) {
            // 用户未登录，返回空数组
            return utsArrayOf();
        }
        
        // Pages are 1-based and the range bounds are inclusive. Page 1 with pageSize 20 gives rows
        // 0 to 19, and page 2 gives rows 20 to 39.
        val fromIdx = (page - 1) * pageSize;
        val toIdx = fromIdx + pageSize - 1;
        
        val response = await(
            supaInstance.from("ml_chat_messages")
                .select("*")
                .or("and(sender_id.eq.${userId},receiver_id.eq.${merchantId}),and(sender_id.eq.${merchantId},receiver_id.eq.${userId})")
                .order("created_at", OrderOptions(false)) // 倒序
                .range(fromIdx, toIdx)
                .execute()
        );
        
        if (response.error != null) {
            console.error("getChatMessages error:", response.error, " at utils/supabaseService.uts:2494");
            return utsArrayOf();
        }
        
        val rawData = response.data;
        if (rawData == null) return utsArrayOf();
        
        val messages = utsArrayOf<ChatMessage>();
        val rawList = rawData as UTSArray<Any?>;
        console.log("[getChatMessages] 获取到消息数量:", rawList.length, " at utils/supabaseService.uts:2503");
        
        rawList.forEach { item ->
            messages.push(chatMessageFromRaw(item));
        }
        
        return messages;
    } catch (e: Throwable) {
        console.error("获取聊天记录异常:", e, " at utils/supabaseService.uts:2538");
        return utsArrayOf();
    }
}

// One ml_chat_messages row as a ChatMessage
internal fun chatMessageFromRaw(item: Any?): ChatMessage {
    // 深拷贝为 JSON 对象后再读取字段
    val msgObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(item)), " at utils/supabaseService.uts:2361") as UTSJSONObject;

    // 安全取值
    val getSafeString = fun(key: String): String {
        val kVal = msgObj.get(key);
        // Any non-null value is turned into text with toString(10), so a numeric id such as 42
        // becomes "42" and a missing key becomes "".
        return if (kVal == null) "" else kVal.toString(10);
    };

    val getSafeBoolean = fun(key: String): Boolean {
        val kVal = msgObj.get(key);
        if (kVal == null) return false;
        if (UTSAndroid.`typeof`(kVal) == "boolean") return kVal as Boolean;
        // Non-boolean values count as true only when their text is exactly "1" or "true". For
        // example, 0, "false" and "yes" all give false.
        val k = kVal.toString(10);
        return k == "1" || k == "true";
    };

    val msg: ChatMessage = ChatMessage(
        id = getSafeString("id"),
        sessionId = getSafeString("session_id"),
        senderId = getSafeString("sender_id"),
        receiverId = getSafeString("receiver_id"),
        content = getSafeString("content"),
        msgType = getSafeString("msg_type"),
        isRead = getSafeBoolean("is_read"),
        isFromUser = getSafeBoolean("is_from_user"),
        extraData = getSafeString("extra_data"),
        createdAt = getSafeString("created_at")
    );

    return msg;
}
