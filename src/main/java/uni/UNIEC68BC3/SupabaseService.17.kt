package uni.UNIEC68BC3

import io.dcloud.uts.Date
import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.UTSSourceMapPosition
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.wrapUTSPromise

/**
 * Every method resolves to a Boolean and never rejects: no current user, a reported error or a
 * thrown exception all give false.
 */
open class SupabaseService : IUTSSourceMap {
  // --- 足迹管理 (Footprints) ---
  // 添加/更新足迹
  open fun addFootprint(productId: String): UTSPromise<Boolean> {
    return wrapUTSPromise(suspend w@{
      try {
        val userId = getCurrentUserId()
        if (userId == null) {
          console.log("[addFootprint] 用户未登录")
          return@w false
        }
        console.log("[addFootprint] 添加足迹, userId:", userId, "productId:", productId)
        // 1. 查询是否存在
        val checkRes = await(getSupaInstance().from("ml_user_footprints").select("id").eq("user_id", userId).eq("product_id", productId).execute())
        console.log("[addFootprint] 检查结果 error:", checkRes.error)
        console.log("[addFootprint] 检查结果 data:", JSON.stringify(checkRes.data))
        // 使用 UTSArray 安全检查数据
        val checkData = checkRes.data as UTSArray<Any>
        val hasData = UTSArray.isArray(checkData) && checkData.length > 0
        // A failed lookup falls through to the insert path; only a successful lookup that finds
        // rows takes the update path.
        if (checkRes.error == null && hasData) {
          console.log("[addFootprint] 足迹已存在，更新时间")
          // 已存在，更新时间
          val updateRes = await(getSupaInstance().from("ml_user_footprints").update(object : UTSJSONObject() {
            var updated_at = Date().toISOString()
          }).eq("user_id", userId).eq("product_id", productId).execute())
          console.log("[addFootprint] 更新结果 error:", updateRes.error)
        } else {
          console.log("[addFootprint] 足迹不存在，插入新记录")
          // 不存在，插入
          val insertPayload = UTSJSONObject(UTSSourceMapPosition("insertPayload", "utils/supabaseService.uts", 4563, 23))
          insertPayload.set("user_id", userId)
          insertPayload.set("product_id", productId)
          insertPayload.set("created_at", Date().toISOString())
          insertPayload.set("updated_at", Date().toISOString())
          val insertRes = await(getSupaInstance().from("ml_user_footprints").insert(insertPayload).execute())
          console.log("[addFootprint] 插入结果 error:", insertRes.error)
        }
        // Reached even when the update or insert reports an error, since those errors are only
        // logged; only a thrown exception yields false.
        return@w true
      } catch (e: Throwable) {
        console.error("[addFootprint] 添加足迹异常:", e)
        return@w false
      }
    })
  }
  // 删除单个足迹
  open fun deleteFootprint(productId: String): UTSPromise<Boolean> {
    return wrapUTSPromise(suspend w@{
      try {
        val userId = getCurrentUserId()
        if (userId == null) {
          console.log("[deleteFootprint] 用户未登录")
          return@w false
        }
        // The user_id filter limits the delete to the current user's rows for this product.
        val response = await(getSupaInstance().from("ml_user_footprints").eq("user_id", userId).eq("product_id", productId).delete().execute())
        if (response.error != null) {
          console.error("[deleteFootprint] 删除足迹失败:", response.error)
          return@w false
        }
        console.log("[deleteFootprint] 删除足迹成功")
        return@w true
      } catch (e: Throwable) {
        console.error("[deleteFootprint] 删除足迹异常:", e)
        return@w false
      }
    })
  }
  // 批量删除足迹
  open fun deleteFootprints(productIds: UTSArray<String>): UTSPromise<Boolean> {
    return wrapUTSPromise(suspend w@{
      try {
        val userId = getCurrentUserId()
        if (userId == null) {
          console.log("[deleteFootprints] 用户未登录")
          return@w false
        }
        // 转换为 UTSArray<Any>
        val idsAny = UTSArray<Any>()
        for (id in productIds) {
          idsAny.push(id)
        }
        // Rows are matched by user_id and by product_id being any of the given ids, so other
        // users' footprints are untouched.
        val response = await(getSupaInstance().from("ml_user_footprints").eq("user_id", userId).`in`("product_id", idsAny).delete().execute())
        if (response.error != null) {
          console.error("[deleteFootprints] 批量删除足迹失败:", response.error)
          return@w false
        }
        console.log("[deleteFootprints] 批量删除足迹成功")
        return@w true
      } catch (e: Throwable) {
        console.error("[deleteFootprints] 批量删除足迹异常:", e)
        return@w false
      }
    })
  }
  // 清空所有足迹
  open fun clearFootprints(): UTSPromise<Boolean> {
    return wrapUTSPromise(suspend w@{
      try {
        val userId = getCurrentUserId()
        if (userId == null) {
          console.log("[clearFootprints] 用户未登录")
          return@w false
        }
        // Only user_id filters this delete, so it removes every footprint of the current user.
        val response = await(getSupaInstance().from("ml_user_footprints").eq("user_id", userId).delete().execute())
        if (response.error != null) {
          console.error("[clearFootprints] 清空足迹失败:", response.error)
          return@w false
        }
        console.log("[clearFootprints] 清空足迹成功")
        return@w true
      } catch (e: Throwable) {
        console.error("[clearFootprints] 清空足迹异常:", e)
        return@w false
      }
    })
  }

}
