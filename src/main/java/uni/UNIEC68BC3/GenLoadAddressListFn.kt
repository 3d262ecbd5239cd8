/*
 * Fills the addressList ref for checkout from up to three sources, each tried only while the list
 * is still empty. First it tries the cloud addresses when a user id exists, then the "addresses"
 * entry in local storage, then two fixed mock addresses. A non-empty cloud result is also written
 * back to storage. Every error is logged, not rethrown.
 */
package uni.UNIEC68BC3

import io.dcloud.uniapp.extapi.getStorageSync as uni_getStorageSync
import io.dcloud.uniapp.extapi.setStorageSync as uni_setStorageSync
import io.dcloud.uniapp.vue.Ref
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString
import io.dcloud.uts._uA

/**
 * toUTSJSONObject is supplied by the caller to turn each parsed storage entry into an object that
 * can be read by key.
 */
internal suspend fun gen_loadAddressList_fn(getCurrentUserId: () -> String, addressList: Ref<UTSArray<AddressItem>>, toUTSJSONObject: (o: Any?) -> UTSJSONObject) {
    console.log("[loadAddressList] 开始加载地址列表", " at pages/mall/consumer/checkout.uvue:805")
    try {
        // 优先从Supabase云端加载地址
        val currentUserId = getCurrentUserId()
        console.log("[loadAddressList] currentUserId:", currentUserId, " at pages/mall/consumer/checkout.uvue:808")
        // An empty user id skips the cloud request entirely and goes straight to the storage
        // fallback.
        if (currentUserId != "") {
            val supabaseAddresses = await(supabaseService.getAddresses())
            console.log("[loadAddressList] supabaseAddresses 数量:", supabaseAddresses?.length ?: 0, " at pages/mall/consumer/checkout.uvue:812")
            // A null or empty cloud result leaves addressList unchanged, so the fallbacks below
            // run only if its previous value was already empty.
            if (supabaseAddresses != null && (supabaseAddresses.length > 0)) {
                val converted = UTSArray<AddressItem>()
                val localAddresses = UTSArray<Any?>()
                var i: Number = 0
                while(i < supabaseAddresses.length){
                    val addr = supabaseAddresses[i]
                    console.log("[loadAddressList] 地址", i, ":", addr.recipient_name, addr.phone, addr.detail_address, " at pages/mall/consumer/checkout.uvue:819")
                    converted.push(AddressItem(addr.id, addr.recipient_name, addr.phone, addr.province, addr.city, addr.district, addr.detail_address, addr.is_default))
                    // Cache entries use the keys name, detail and isDefault, which the storage
                    // reader below accepts alongside the snake_case forms.
                    val jsonObj = object : UTSJSONObject() {
                        var id = addr.id
                        var name = addr.recipient_name
                        var phone = addr.phone
                        var province = addr.province
                        var city = addr.city
                        var district = addr.district
                        var detail = addr.detail_address
                        var isDefault = addr.is_default
                    }
                    localAddresses.push(jsonObj)
                    i++
                }
                // The storage write after this assignment runs only for a non-empty cloud result,
                // so an empty result never clears the cache.
                addressList.value = converted
                console.log("[loadAddressList] addressList.value 设置完成, 数量:", addressList.value.length, " at pages/mall/consumer/checkout.uvue:842")
                // 同步到本地缓存
                uni_setStorageSync("addresses", JSON.stringify(localAddresses))
            }
        }
        // 云端无数据时，从本地缓存加载
        if (numberEquals(addressList.value.length, 0)) {
            val storedAddresses = uni_getStorageSync("addresses")
            val storedStr = if (storedAddresses != null) {
                // A missing storage value becomes "", which skips parsing and leaves an empty list
                // for the mock step.
                storedAddresses.toString(10)
            } else {
                ""
            }
            if (storedStr != "") {
                try {
                    // Invalid JSON or a value that is not an array throws here and is caught
                    // below, which empties the list and so leads to the mock addresses.
                    val addrArray = UTSAndroid.consoleDebugError(JSON.parse(storedStr), " at pages/mall/consumer/checkout.uvue:852") as UTSArray<Any?>
                    if (addrArray.length > 0) {
                        val converted = UTSArray<AddressItem>()
                        var i: Number = 0
                        while(i < addrArray.length){
                            val obj = toUTSJSONObject(addrArray[i])
                            // Each field tries one key and then its alternate. For example,
                            // {"name":"A","is_default":true} gives recipient "A" and default true,
                            // and any key missing under both names gives "" or false.
                            converted.push(AddressItem(obj.getString("id") ?: "", obj.getString("recipient_name") ?: (obj.getString("name") ?: ""), obj.getString("phone") ?: "", obj.getString("province") ?: "", obj.getString("city") ?: "", obj.getString("district") ?: "", obj.getString("detail") ?: (obj.getString("detail_address") ?: ""), obj.getBoolean("isDefault") ?: (obj.getBoolean("is_default") ?: false)))
                            i++
                        }
                        addressList.value = converted
                    } else {
                        addressList.value = UTSArray<AddressItem>()
                    }
                } catch (e: Throwable) {
                    addressList.value = UTSArray<AddressItem>()
                }
            } else {
                addressList.value = UTSArray<AddressItem>()
            }
        }
        // 仍无地址时，写入并使用模拟地址
        if (numberEquals(addressList.value.length, 0)) {
            // The mocks are saved to storage before use, so a later call with no cloud data reads
            // them back from the cache.
            val mockAddrObjs = _uA(MockAddress(id = "addr_001", name = "张三", phone = "13800138001", province = "北京市", city = "北京市", district = "朝阳区", detail = "建国路88号SOHO现代城A座1001", isDefault = true), MockAddress(id = "addr_002", name = "李四", phone = "13900139001", province = "上海市", city = "上海市", district = "浦东新区", detail = "陆家嘴环路1000号汇亚大厦20层", isDefault = false))
            uni_setStorageSync("addresses", JSON.stringify(mockAddrObjs))
            addressList.value = (_uA(mockAddrObjs[0].let{ it -> AddressItem(it.id, it.name, it.phone, it.province, it.city, it.district, it.detail, it.isDefault) }, mockAddrObjs[1].let{ it -> AddressItem(it.id, it.name, it.phone, it.province, it.city, it.district, it.detail, it.isDefault) }))
        }
    } catch (e: Throwable) {
        // An exception from the cloud request lands here and skips both fallbacks, so addressList
        // keeps its value from before the call.
        console.error("加载地址列表失败:", e, " at pages/mall/consumer/checkout.uvue:923")
    }
}
