/*
 * Loads the signed-in user's ak_users row and mirrors it into shared state. After waiting on
 * supaReady it reads the session and queries by user id; when no row is found, it asks
 * ensureUserProfile to create one. Each return path sets state.userProfile and state.loggedIn
 * together, either to the profile and true or to an empty profile and false.
 */
package uni.UNIEC68BC3

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.console

suspend fun getCurrentUserBody(): UserProfile? {
    // 等待 Supabase 准备完成
    try {
        // A failed readiness wait is ignored so the session check below still runs.
        await(supaReady);
    }
     catch (e: Throwable) {}
    val sessionInfo = supaInstance.getSession();
    if (sessionInfo.user == null) {
        state.userProfile = UserProfile(username = "", email = "");
        state.loggedIn = false;
        return null;
    }
    val userId = sessionInfo.user?.getString("id");
    if (userId == null) {
        state.userProfile = UserProfile(username = "", email = "");
        state.loggedIn = false;
        return null;
    }
    // 获取 ak_users 用户资料
    val res = await(supaInstance.from("ak_users").select("*", UTSJSONObject()).eq("id", userId).execute());
    console.log(res, " at utils/store.uts:69");
    if (res.status < 200 || res.status >= 300 || res.data == null) {
        state.userProfile = UserProfile(username = "", email = "");
        state.loggedIn = false;
        return null;
    }
    // 处理 data 可能是数组的情况
    var user: UTSJSONObject? = null;
    val resData = res.data as Any;
    // An empty array leaves user null, which sends control to the create path.
    if (UTSArray.isArray(resData)) {
        if ((resData as UTSArray<Any?>).length > 0) {
            user = resData[0] as UTSJSONObject;
        }
    } else {
        user = resData as UTSJSONObject;
    }
    console.log(user, " at utils/store.uts:79");
    // 如果用户资料不存在，尝试创建基础资料
    if (user == null) {
        console.log("用户资料为空，尝试创建基础资料...", " at utils/store.uts:81");
        val sessionUser = sessionInfo.user!!;
        if (sessionUser == null) {
            console.error("会话用户信息为空", " at utils/store.uts:96");
            state.userProfile = UserProfile(username = "", email = "");
            state.loggedIn = false;
            return null;
        }
        // The profile from ensureUserProfile is stored unchanged; a null result marks the state
        // logged out.
        val newProfile = await(ensureUserProfile(sessionUser));
        if (newProfile != null) {
            state.userProfile = newProfile;
            state.loggedIn = true;
            return newProfile;
        } else {
            console.error("创建用户资料失败", " at utils/store.uts:90");
            state.userProfile = UserProfile(username = "", email = "");
            state.loggedIn = false;
            return null;
        }
    }
    console.log(user, " at utils/store.uts:102");
    // Unlike ensureUserProfile, role has no default here, and the school, grade and class ids are
    // also read; username and email fall back to empty.
    val userProfile = UserProfile(id = user.getString("id"), username = user.getString("username") ?: "", email = user.getString("email") ?: "", gender = user.getString("gender"), birthday = user.getString("birthday"), height_cm = user.getNumber("height_cm"), weight_kg = user.getNumber("weight_kg"), bio = user.getString("bio"), avatar_url = user.getString("avatar_url"), preferred_language = user.getString("preferred_language"), role = user.getString("role"), school_id = user.getString("school_id"), grade_id = user.getString("grade_id"), class_id = user.getString("class_id"));
    state.userProfile = userProfile;
    state.loggedIn = true;
    return userProfile;
}
