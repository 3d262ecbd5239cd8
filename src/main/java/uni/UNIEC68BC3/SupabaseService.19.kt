package uni.UNIEC68BC3

import io.dcloud.uts.Date
import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.UTSSourceMapPosition
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.plus
import io.dcloud.uts.await
import io.dcloud.uts.wrapUTSPromise
import io.dcloud.uts._uO

/**
 * 店铺优惠券项
 */
open class ShopCouponItem (
    /**
     * 优惠券模板 ID
     */
    open var id: String,
    /**
     * 优惠券名称
     */
    open var title: String,
    /**
     * 优惠金额
     */
    open var amount: Number,
    /**
     * 最低消费门槛
     */
    open var discount: String,
    /**
     * 描述
     */
    open var desc: String?,
    /**
     * 是否已领取
     */
    open var isClaimed: Boolean?,
    /**
     * 使用期限
     */
    open var expire: String?
)

/**
 * SupabaseService - 核心服务层
 * 封装所有 Supabase API 调用
 */
open class SupabaseService : IUTSSourceMap {

    /**
     * 获取用户优惠券数量
     */
    open fun getUserCouponCount(): UTSPromise<Number> {
        return wrapUTSPromise {
            try {
                val userId = this.getCurrentUserId()
                if (userId == null) {
                    return@wrapUTSPromise 0
                }
                val now = Date().toISOString()
                val res: AkReqResponse = getSupaInstance().from("ml_user_coupons").select("id", object : UTSJSONObject() {
                    var head = true
                }).eq("user_id", userId).eq("status", "1").gt("expire_at", now).limit(1)!!.execute().await()
                if (res.error != null) {
                    return@wrapUTSPromise 0
                }
                return@wrapUTSPromise res.total ?: 0
            }
             catch (e: Throwable) {
                return@wrapUTSPromise 0
            }
        }
    }

    /**
     * 获取商家可用优惠券
     */
    open fun getAvailableCoupons(merchantId: String): UTSPromise<UTSArray<Any?>> {
        return wrapUTSPromise {
            // The promise is handed on as the result instead of being awaited here
            return@wrapUTSPromise this.fetchShopCoupons(merchantId)
        }
    }

    /**
     * 拉取商家优惠券模板列表
     */
    open fun fetchShopCoupons(merchantId: String): UTSPromise<UTSArray<Any?>> {
        return wrapUTSPromise { return@wrapUTSPromise run {
            try {
                val userId = this.getCurrentUserId()
                val now = Date().toISOString()
                val templateRes: AkReqResponse = getSupaInstance().from("ml_coupon_templates").select("*").eq("merchant_id", merchantId).eq("status", "1").lte("valid_from", now).gte("valid_to", now)!!.order("amount", object : UTSJSONObject() {
                    var ascending = false
                })!!.execute().await()
                if (templateRes.error != null) {
                    return@run UTSArray<Any?>()
                }
                val templates = (templateRes.data ?: UTSArray<UTSJSONObject>()) as UTSArray<UTSJSONObject>
                val claimedRes: AkReqResponse = getSupaInstance().from("ml_user_coupons").select("template_id", object : UTSJSONObject() {
                    var head = false
                }).eq("user_id", userId).`in`("template_id", this.getTemplateIds(templates))!!.execute().await()
                val claimedIds = UTSArray<String>()
                if (claimedRes.data != null) {
                    val rows = claimedRes.data as UTSArray<UTSJSONObject>
                    tmpArray1@for (i in rows) {
                        claimedIds.push(i.getString("template_id") ?: "")
                    }
                }
                val out = UTSArray<Any?>()
                tmpArray2@for (t in templates) {
                    val tid = t.getString("template_id")
                    out.push(ShopCouponItem(id = tid ?: "", title = t.getString("title") ?: "优惠券", amount = t.getNumber("amount") ?: 0, discount = t.getString("min_spend") ?: "bukuan", desc = t.getString("description") ?: "", isClaimed = claimedIds.includes(tid), expire = this.formatExpire(t.getString("valid_to") ?: "")))
                }
                return@run out
            }
             catch (e: Throwable) {
                return@run UTSArray<Any?>()
            }
        }

        }
    }

    /**
     * 领取优惠券
     */
    open fun claimCoupon(templateId: String, userId: String): UTSPromise<Boolean> {
        return wrapUTSPromise {
            // The promise is handed on as the result instead of being awaited here
            return@wrapUTSPromise this.claimShopCoupon(templateId, userId)
        }
    }

    /**
     * 从商家模板创建用户优惠券
     */
    open fun claimShopCoupon(templateId: String, userId: String): UTSPromise<Boolean> {
        return wrapUTSPromise { return@wrapUTSPromise run {
            try {
                val dup: AkReqResponse = getSupaInstance().from("ml_user_coupons").select("id", object : UTSJSONObject() {
                    var count = "exact"
                    var head = true
                }).eq("user_id", userId).eq("template_id", templateId)!!.execute().await()
                if (dup.total != null && dup.total as Number > 0) {
                    return@run false
                }
                val now = Date().toISOString()
                val expire = Date(Date().getTime() + 30 * 864e5)!!.toISOString()
                val cresp: AkReqResponse = getSupaInstance().from("ml_user_coupons").insert(object : UTSJSONObject() {
                    var user_id = userId
                    var template_id = templateId
                    var status = "1"
                    var state = "1"
                    var is_read = false
                    var obtain_time = now
                    var expire_at = expire
                    var coupon_source = "active"
                })!!.execute().await()
                return@run cresp.error == null
            }
             catch (e: Throwable) {
                return@run false
            }
        }

        }
    }

    /**
     * 发送消息
     */
    open fun sendMessage(merchantId: String, content: String, msgType: String = "text"): UTSPromise<Boolean> {
        return wrapUTSPromise {
            val userId = this.getCurrentUserId()
            if (userId == null) {
                console.error("sendMessage failed: user not logged in or session lost", " at utils/supabaseService.uts:5409")
                return@wrapUTSPromise false
            }
            try {
                val msg = _uO(
                    "__\$originalPosition" to UTSSourceMapPosition("msg", "utils/supabaseService.uts", 5023, 19),
                    "sender_id" to userId,
                    "receiver_id" to merchantId,
                    "content" to content,
                    "msg_type" to msgType,
                    "is_read" to false,
                    "is_from_user" to true
                )
                val res: AkReqResponse = getSupaInstance().from("ml_chat_messages").insert(msg)!!.execute().await()
                if (res.error != null) {
                    console.error("sendMessage error:", res.error, " at utils/supabaseService.uts:5433")
                    return@wrapUTSPromise false
                }
                return@wrapUTSPromise true
            }
             catch (e: Throwable) {
                console.error("sendMessage exception:", e, " at utils/supabaseService.uts:5438")
                return@wrapUTSPromise false
            }
        }
    }

    /**
     * 标记已读
     */
    open fun markRead(merchantId: String): UTSPromise<Boolean> {
        return wrapUTSPromise {
            val userId = this.getCurrentUserId()
            if (userId == null) {
                return@wrapUTSPromise false
            }
            try {
                val res: AkReqResponse = getSupaInstance().from("ml_chat_messages").update(object : UTSJSONObject() {
                    var is_read = true
                })!!.eq("sender_id", merchantId).eq("receiver_id", userId).eq("is_read", false)!!.execute().await()
                if (res.error != null) {
                    return@wrapUTSPromise false
                }
                return@wrapUTSPromise true
            }
             catch (e: Throwable) {
                return@wrapUTSPromise false
            }
        }
    }

    /**
     * 提交商品评价
     */
    open fun submitProductReviews(reviews: UTSArray<UTSJSONObject>): UTSPromise<Boolean> {
        return wrapUTSPromise {
            try {
                var i: Number = 0
                while (i < reviews.length) {
                    val review = reviews[i]
                    val res: AkReqResponse = getSupaInstance().from("ml_product_reviews").insert(review)!!.execute().await()
                    if (res.error != null) {
                        console.error("提交商品评价失败:", res.error, " at utils/supabaseService.uts:5471")
                        return@wrapUTSPromise false
                    }
                    i++
                }
                return@wrapUTSPromise true
            }
             catch (e: Throwable) {
                console.error("提交商品评价失败:", e, " at utils/supabaseService.uts:5477")
                return@wrapUTSPromise false
            }
        }
    }

    /**
     * 提交店铺评价
     */
    open fun submitShopReview(review: UTSJSONObject): UTSPromise<Boolean> {
        return wrapUTSPromise {
            try {
                val res: AkReqResponse = getSupaInstance().from("ml_shop_reviews").insert(review)!!.execute().await()
                return@wrapUTSPromise res.error == null
            }
             catch (e: Throwable) {
                return@wrapUTSPromise false
            }
        }
    }

    /**
     * 更新订单状态
     */
    open fun updateOrderStatus(orderId: String, status: Number): UTSPromise<Boolean> {
        return wrapUTSPromise {
            try {
                val res: AkReqResponse = getSupaInstance().from("ml_orders").update(_uO("status" to status))!!.eq("id", orderId)!!.execute().await()
                return@wrapUTSPromise res.error == null
            }
             catch (e: Throwable) {
                return@wrapUTSPromise false
            }
        }
    }
}
