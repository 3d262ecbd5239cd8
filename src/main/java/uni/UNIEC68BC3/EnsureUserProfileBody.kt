/*
 * Makes sure the session user has an ak_users row and returns it as a UserProfile. The promise
 * wrapper runs a suspend body. The body waits for supaReady and looks up a row by auth_id; if none
 * comes back, it inserts one built from the session id and email and reads it back. Both paths map
 * the row the same way, and a missing id, a non-2xx status or a thrown error all end in null.
 */
package uni.UNIEC68BC3

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.UTSSourceMapPosition
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.split
import io.dcloud.uts.wrapUTSPromise

fun ensureUserProfile(sessionUser: UTSJSONObject): UTSPromise<UserProfile?> = wrapUTSPromise { ensureUserProfileBody(sessionUser) }

suspend fun ensureUserProfileBody(sessionUser: UTSJSONObject): UserProfile? {
    try {
        await(supaReady);
        val supaUserId = sessionUser.getString("id");
        val email = sessionUser.getString("email") ?: "";
        // Both a missing and an empty id stop here, before any query runs.
        if (supaUserId == null || supaUserId == "") {
            console.error("无法获取用户ID", " at utils/sapi.uts:18");
            return null;
        }
        // 1. 检查 ak_users 表中的资料
        val akCheck = await(supaInstance.from("ak_users").select("*", UTSJSONObject()).eq("auth_id", supaUserId).single().execute());
        console.log("ensureUserProfile check ak_users:", object : UTSJSONObject() {
            var status = akCheck.status
            var data = akCheck.data
        }, " at utils/sapi.uts:29");
        // 如果找到了用户资料，直接返回
        if (akCheck.status >= 200 && akCheck.status < 300 && akCheck.data != null) {
            val existingData = akCheck.data;
            // Wraps data that is not already an object so the getters below can read it.
            val ensureExisting = if (existingData is UTSJSONObject) existingData else UTSJSONObject(existingData);
            // Absent fields get defaults: id and username become empty, email becomes the session
            // email and role becomes consumer.
            return UserProfile(id = (ensureExisting.getString("id") ?: ""), username = (ensureExisting.getString("username") ?: ""), email = (ensureExisting.getString("email") ?: email), gender = ensureExisting.getString("gender"), birthday = ensureExisting.getString("birthday"), height_cm = ensureExisting.getNumber("height_cm"), weight_kg = ensureExisting.getNumber("weight_kg"), bio = ensureExisting.getString("bio"), avatar_url = ensureExisting.getString("avatar_url"), preferred_language = ensureExisting.getString("preferred_language"), role = (ensureExisting.getString("role") ?: "consumer"), created_at = ensureExisting.getString("created_at"), updated_at = ensureExisting.getString("updated_at"));
        }
        // 2. 插入新的用户资料
        // 从邮箱提取用户名
        val emailParts = email.split("@");
        // Takes the text before the first @, so a.b@c gives a.b; with no @ the whole email is
        // used.
        val usernameResult: String = emailParts[0] ?: "user";
        val newUserData = UTSJSONObject(UTSSourceMapPosition("newUserData", "utils/sapi.uts", 55, 15));
        newUserData.set("id", supaUserId);
        newUserData.set("email", email);
        newUserData.set("username", usernameResult);
        // 3. 执行插入
        val akInsertRes = await(supaInstance.from("ak_users").insert(newUserData).select("*", UTSJSONObject()).single().execute());
        console.log("ensureUserProfile insert ak_users status:", akInsertRes.status, " at utils/sapi.uts:72");
        // 4. 如果 ak_users 插入成功，返回用户资料
        if (akInsertRes.status >= 200 && akInsertRes.status < 300 && akInsertRes.data != null) {
            // Here data is cast to an array and its first element is used; a failed cast throws
            // and is caught below, giving null.
            val insertedData = (akInsertRes.data as UTSArray<Any?>)[0];
            val ensureNewUser = if (insertedData is UTSJSONObject) insertedData else UTSJSONObject(insertedData);
            return UserProfile(id = (ensureNewUser.getString("id") ?: ""), username = (ensureNewUser.getString("username") ?: ""), email = (ensureNewUser.getString("email") ?: email), gender = ensureNewUser.getString("gender"), birthday = ensureNewUser.getString("birthday"), height_cm = ensureNewUser.getNumber("height_cm"), weight_kg = ensureNewUser.getNumber("weight_kg"), bio = ensureNewUser.getString("bio"), avatar_url = ensureNewUser.getString("avatar_url"), preferred_language = ensureNewUser.getString("preferred_language"), role = (ensureNewUser.getString("role") ?: "consumer"), created_at = ensureNewUser.getString("created_at"), updated_at = ensureNewUser.getString("updated_at"));
        }
        console.error("创建用户资料失败:", akInsertRes.status, " at utils/sapi.uts:95");
        return null;
    }
     catch (e: Throwable) {
        // Any thrown error, including a rejected supaReady or a failed await, is logged and turned
        // into null.
        console.error("ensureUserProfile 异常:", e, " at utils/sapi.uts:99");
        return null;
    }
}
