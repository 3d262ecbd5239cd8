package uni.UNIEC68BC3

import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.toString
import io.dcloud.uts.utsArrayOf
import io.dcloud.uts.wrapUTSPromise

open class SupabaseService : IUTSSourceMap {

  open fun getAddressList(): UTSPromise<UTSArray<UserAddress>> {
    return wrapUTSPromise<UTSArray<UserAddress>>(suspend w@{
      try {
        val userId = this.getCurrentUserId()
        // With no logged-in user, this resolves to an empty list without querying.
        if (userId == null) {
          return@w utsArrayOf<UserAddress>()
        }
        
        // The select aliases receiver_name, receiver_phone and address_detail to the field names
        // UserAddress reads. Sorting descending puts the default address first, then the newest.
        val query = supaInstance.from("ml_user_addresses")
          .select("*, recipient_name:receiver_name, phone:receiver_phone, detail_address:address_detail")
          .eq("user_id", userId)
          .order("is_default", OrderOptions(false))
          .order("created_at", OrderOptions(false))
        
        val response = await(query.execute())
        if (response.error != null) {
          console.error("获取地址列表失败:", response.error, " at utils/supabaseService.uts:5045")
          // Query errors and exceptions also resolve to an empty list, so callers cannot tell a
          // failure from a user with no addresses.
          return@w utsArrayOf<UserAddress>()
        }
        
        return@w response.data as UTSArray<UserAddress>
      }
      catch (e: Throwable) {
        console.error("获取地址列表异常:", e, " at utils/supabaseService.uts:5051")
        return@w utsArrayOf<UserAddress>()
      }
    })
  }

  // 设置默认地址
  open fun setDefaultAddress(addressId: String): UTSPromise<Boolean> {
    return wrapUTSPromise<Boolean>(suspend w@{
      try {
        val userId = this.getCurrentUserId()
        // Every failure path resolves to false instead of rejecting the promise.
        if (userId == null) {
          console.error("用户未登录，无法设置默认地址", " at utils/supabaseService.uts:5062")
          return@w false
        }
        
        // 先取消所有地址的默认状态
        await(this.clearDefaultAddress(userId))
        
        // 设置指定地址为默认
        val response = await(supaInstance.from("ml_user_addresses")
          .update(object : UTSJSONObject() {
            // Clearing every default before setting this one keeps at most one default address per
            // user. The extra user_id filter limits the update to the caller's own address.
            var is_default = true
          })
          .eq("id", addressId)
          .eq("user_id", userId)
          .execute())
        
        if (response.error != null) {
          console.error("设置默认地址失败:", response.error, " at utils/supabaseService.uts:5081")
          return@w false
        }
        
        // True means only that no error was reported. An id that matches no row also lands here.
        return@w true
      }
      catch (e: Throwable) {
        console.error("设置默认地址异常:", e, " at utils/supabaseService.uts:5087")
        return@w false
      }
    })
  }

  // 获取用户优惠券
  // 参数：status - 优惠券状态
  // 返回：优惠券列表 UTSArray<UserCoupon>
  open fun getUserCoupons(status: Number): UTSPromise<UTSArray<UserCoupon>> {
    return wrapUTSPromise<UTSArray<UserCoupon>>(suspend w@{
      try {
        val userId = this.getCurrentUserId()
        if (userId == null) {
          return@w utsArrayOf<UserCoupon>()
        }
        
        val query = supaInstance.from("ml_user_coupons")
          .select("*, template:ml_coupon_templates(name, amount, min_spend)")
          .eq("user_id", userId)
          .eq("status", status.toString(10))
          .order("expire_at", OrderOptions(true))
        
        val response = await(query.execute())
        if (response.error != null) {
          console.error("获取优惠券失败:", response.error, " at utils/supabaseService.uts:5113")
          return@w utsArrayOf<UserCoupon>()
        }
        
        val rawData = utsArrayOf<Any?>()
        val respData = response.data
        console.log("[getUserCoupons] 原始数据类型:", UTSAndroid.`typeof`(respData), "是否数组:", UTSArray.isArray(respData), " at utils/supabaseService.uts:5121")
        
        // 处理不同的数据格式
        if (respData != null) {
          if (UTSArray.isArray(respData)) {
            val arr = respData as UTSArray<Any?>
            console.log("[getUserCoupons] 数组长度:", arr.length, " at utils/supabaseService.uts:5125")
            var i: Number = 0
            while (i < arr.length) {
              rawData.push(arr[i])
              i++
            }
          } else if (respData is UTSJSONObject) {
            // 如果是单个对象，包装成数组
            console.log("[getUserCoupons] 单个对象，包装成数组", " at utils/supabaseService.uts:5131")
            rawData.push(respData)
          } else {
            // 其他情况，尝试转换为数组
            try {
              val parsed = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(respData)), " at utils/supabaseService.uts:4763")
              console.log("[getUserCoupons] JSON转换后是否数组:", UTSArray.isArray(parsed), " at utils/supabaseService.uts:5137")
              if (UTSArray.isArray(parsed)) {
                val parsedArr = parsed as UTSArray<Any?>
                console.log("[getUserCoupons] 转换后数组长度:", parsedArr.length, " at utils/supabaseService.uts:5139")
                var i: Number = 0
                while (i < parsedArr.length) {
                  rawData.push(parsedArr[i])
                  i++
                }
              }
            }
            catch (parseErr: Throwable) {
              console.error("解析优惠券数据异常:", parseErr, " at utils/supabaseService.uts:5145")
            }
          }
        }
        
        console.log("[getUserCoupons] 最终rawData长度:", rawData.length, " at utils/supabaseService.uts:5149")
        
        val coupons = utsArrayOf<UserCoupon>()
        var i: Number = 0
        while (i < rawData.length) {
          val item = rawData[i]
          var template: Any? = null
          var itemId: String = ""
          var itemUserId: String = ""
          var itemTmplId: String = ""
          var itemCode: String = ""
          var itemStatus: Number = 0
          var itemRecv: String = ""
          // Missing fields default to "" or 0 rather than null, so every UserCoupon is fully
          // populated.
          var itemExpire: String = ""
          // 直接访问UTSJSONObject对象，否则先经JSON转换
          if (item is UTSJSONObject) {
            template = item.get("template")
            itemId = item.getString("id") ?: ""
            itemUserId = item.getString("user_id") ?: ""
            itemTmplId = item.getString("template_id") ?: ""
            itemCode = item.getString("coupon_code") ?: ""
            itemStatus = item.getNumber("status") ?: 0
            itemRecv = item.getString("received_at") ?: ""
            itemExpire = item.getString("expire_at") ?: ""
          } else {
            // Items that are not already UTSJSONObject are round-tripped through JSON; if the
            // result is not an object, the cast throws and the outer catch makes the whole call
            // resolve to an empty list.
            val iObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(item)), " at utils/supabaseService.uts:4801") as UTSJSONObject
            template = iObj.get("template")
            itemId = iObj.getString("id") ?: ""
            itemUserId = iObj.getString("user_id") ?: ""
            itemTmplId = iObj.getString("template_id") ?: ""
            itemCode = iObj.getString("coupon_code") ?: ""
            itemStatus = iObj.getNumber("status") ?: 0
            itemRecv = iObj.getString("received_at") ?: ""
            itemExpire = iObj.getString("expire_at") ?: ""
          }
          // A coupon with no joined template still gets an entry, with name "优惠券" and amount and
          // minSpend set to 0.
          if (template == null) {
            template = UTSJSONObject()
          }
          var tName: String = ""
          var tAmount: Number = 0
          var tMin: Number = 0
          if (template is UTSJSONObject) {
            tName = template.getString("name") ?: "优惠券"
            tAmount = template.getNumber("amount") ?: 0
            tMin = template.getNumber("min_spend") ?: 0
          } else {
            val tObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(template)), " at utils/supabaseService.uts:4822") as UTSJSONObject
            tName = tObj.getString("name") ?: "优惠券"
            tAmount = tObj.getNumber("amount") ?: 0
            tMin = tObj.getNumber("min_spend") ?: 0
          }
          // 安全处理 expire_at，可能是 null
          val couponItem = UserCoupon (
            id = itemId,
            userId = itemUserId,
            templateId = itemTmplId,
            couponCode = itemCode,
            status = itemStatus,
            receivedAt = itemRecv,
            expireAt = itemExpire,
            name = tName,
            amount = tAmount,
            minSpend = tMin
          )
          coupons.push(couponItem)
          i++
        }
        
        return@w coupons
      }
      catch (e: Throwable) {
        console.error("获取优惠券异常:", e, " at utils/supabaseService.uts:5221")
        return@w utsArrayOf<UserCoupon>()
      }
    })
  }
}
