package uni.UNIEC68BC3

import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.UTSRegExp
import io.dcloud.uts.console
import io.dcloud.uts.wrapUTSPromise
import io.dcloud.uts.await
import io.dcloud.uts.numberEquals
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.toString_number_nullable
import io.dcloud.uts.replace
import io.dcloud.uts._uA

class SupabaseService : IUTSSourceMap {

    // ===================================================================
    // 获取购物车数据（关联商品详情与SKU详情，null安全）
    // 匹配CartItem接口，含商家ID回退逻辑
    // ===================================================================
    fun getCartItems(): UTSPromise<UTSArray<CartItem>> {
        // Every failure path below resolves to an empty array instead of rejecting. Callers cannot
        // tell "not logged in" or "query failed" apart from an empty cart.
        return wrapUTSPromise {
            try {
                // Without a user id, no query is sent at all.
                val currentUserId = this.getCurrentUserId()
                if (currentUserId == null) {
                    console.warn("用户未登录，无法获取购物车", " at utils/supabaseService.uts:1926")
                    return@wrapUTSPromise _uA()
                }

                // 1. 先查询购物车基础数据
                val response = await(getSupaInstance()
                    .from("ml_shopping_cart")
                    .select("*")
                    .eq("user_id", currentUserId)
                    .order("created_at", OrderOptions(ascending = false))
                    .execute()) as AkReqResponse

                // A failed cart query is logged and treated as an empty cart.
                if (response.error != null) {
                    console.error("获取购物车失败:", response.error, " at utils/supabaseService.uts:1942")
                    return@wrapUTSPromise _uA()
                }

                // An empty cart returns early, so the product and SKU lookups are never issued.
                val cartData = response.data as UTSArray<Any>
                if (numberEquals(cartData.length, 0)) {
                    return@wrapUTSPromise _uA()
                }

                // 2. 收集所有商品ID和SKU ID (类型安全处理)
                val productIds: UTSArray<String> = _uA()
                val skuIds: UTSArray<String> = _uA()
                run {
                    var i: Number = 0
                    while (i < cartData.length) {
                        val cartItem = cartData[i]
                        var productId: String = ""
                        var skuId: String = ""

                        if (cartItem is UTSJSONObject) {
                            val cartObj = cartItem as UTSJSONObject
                            productId = cartObj.getString("product_id") ?: ""
                            skuId = cartObj.getString("sku_id") ?: ""
                        } else {
                            // Rows that are not already UTSJSONObject are round-tripped through
                            // JSON so the same getters can read them.
                            val cartObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(cartItem)), " at utils/supabaseService.uts:1837") as UTSJSONObject
                            productId = cartObj.getString("product_id") ?: ""
                            skuId = cartObj.getString("sku_id") ?: ""
                        }

                        // An empty id means the field was missing. It is kept out of the filter so
                        // no lookup matches "".
                        if (productId != "" && !productIds.includes(productId)) {
                            productIds.push(productId)
                        }
                        if (skuId != "" && !skuIds.includes(skuId)) {
                            skuIds.push(skuId)
                        }
                        i++
                    }
                }

                // 3. 批量查询商品详情和SKU详情
                val productsMap = Map<String, Any?>()

                // The product query is skipped entirely when no row carries a product id.
                if (productIds.length > 0) {
                    // 将 UTSArray<String> 转换为 UTSArray<Any> 供Supabase客户端使用
                    val productIdsArray = _uA<Any>()
                    // The query builder takes UTSArray<Any>, so the strings are copied one by one.
                    run {
                        var i: Number = 0
                        while (i < productIds.length) {
                            productIdsArray.push(productIds[i])
                            i++
                        }
                    }

                    val productsRes = await(getSupaInstance()
                        .from("ml_products_detail_view")
                        .select("id,name,main_image_url,base_price,attributes,merchant_id,shop_name")
                        .`in`("id", productIdsArray)
                        .execute()) as AkReqResponse

                    // A failed product lookup is not fatal. The map stays empty and every item
                    // falls back to its default name, price and shop.
                    if (productsRes.error == null && productsRes.data != null) {
                        val productsData = productsRes.data as UTSArray<Any>
                        run {
                            var i: Number = 0
                            while (i < productsData.length) {
                                val product = productsData[i]
                                var productId: String = ""

                                if (product is UTSJSONObject) {
                                    val productObj = product as UTSJSONObject
                                    productId = productObj.getString("id") ?: ""
                                } else {
                                    val productObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(product)), " at utils/supabaseService.uts:1870") as UTSJSONObject
                                    productId = productObj.getString("id") ?: ""
                                }

                                if (productId != "") {
                                    // Products are keyed by id for the join below. If the view
                                    // returns the same id twice, the later row wins.
                                    productsMap.set(productId, product)
                                }
                                i++
                            }
                        }
                    }
                }

                val skusMap = Map<String, Any?>()

                // The SKU query is skipped when no row has a sku_id.
                if (skuIds.length > 0) {
                    // 将 UTSArray<String> 转换为 UTSArray<Any> 供Supabase客户端使用
                    val skuIdsArray = _uA<Any>()
                    // The query builder takes UTSArray<Any>, so the SKU id strings are copied one
                    // by one.
                    run {
                        var i: Number = 0
                        while (i < skuIds.length) {
                            skuIdsArray.push(skuIds[i])
                            i++
                        }
                    }

                    val skusRes = await(getSupaInstance()
                        .from("ml_product_skus")
                        .select("id, specifications, price, image_url")
                        .`in`("id", skuIdsArray)
                        .execute()) as AkReqResponse

                    // A failed SKU lookup is not fatal. Items then keep the product price and
                    // image and have empty specs.
                    if (skusRes.error == null && skusRes.data != null) {
                        val skusData = skusRes.data as UTSArray<Any>
                        run {
                            var i: Number = 0
                            while (i < skusData.length) {
                                val sku = skusData[i]
                                var skuId: String = ""

                                if (sku is UTSJSONObject) {
                                    val skuObj = sku as UTSJSONObject
                                    skuId = skuObj.getString("id") ?: ""
                                } else {
                                    val skuObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(sku)), " at utils/supabaseService.uts:1900") as UTSJSONObject
                                    skuId = skuObj.getString("id") ?: ""
                                }

                                if (skuId != "") {
                                    // SKUs are keyed by id. A duplicate id keeps the last row.
                                    skusMap.set(skuId, sku)
                                }
                                i++
                            }
                        }
                    }
                }

                // 4. 转换为 UTSArray<CartItem>
                val cartItems = cartData.map<CartItem>(fun(cartItem: Any): CartItem {
                    var id: String = ""
                    var userId: String = ""
                    var productId: String = ""
                    var skuId: String = ""
                    var quantity: Number = 0
                    var selected: Boolean = false
                    var createdAt: String = ""
                    var updatedAt: String = ""
                    var merchantId: String = ""

                    // 类型安全的购物车数据提取
                    if (cartItem is UTSJSONObject) {
                        val cartObj = cartItem as UTSJSONObject
                        id = cartObj.getString("id") ?: ""
                        userId = cartObj.getString("user_id") ?: ""
                        productId = cartObj.getString("product_id") ?: ""
                        skuId = cartObj.getString("sku_id") ?: ""
                        // A missing quantity becomes 0 and is not dropped.
                        quantity = cartObj.getNumber("quantity") ?: 0
                        selected = cartObj.getBoolean("selected") ?: false
                        createdAt = cartObj.getString("created_at") ?: ""
                        updatedAt = cartObj.getString("updated_at") ?: ""
                        merchantId = cartObj.getString("merchant_id") ?: ""
                    } else {
                        val cartObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(cartItem)), " at utils/supabaseService.uts:1936") as UTSJSONObject
                        id = cartObj.getString("id") ?: ""
                        userId = cartObj.getString("user_id") ?: ""
                        productId = cartObj.getString("product_id") ?: ""
                        skuId = cartObj.getString("sku_id") ?: ""
                        quantity = cartObj.getNumber("quantity") ?: 0
                        selected = cartObj.getBoolean("selected") ?: false
                        createdAt = cartObj.getString("created_at") ?: ""
                        updatedAt = cartObj.getString("updated_at") ?: ""
                        merchantId = cartObj.getString("merchant_id") ?: ""
                    }

                    // 获取关联数据 (类型安全，可能为 null)
                    val product = productsMap.get(productId)
                    // An SKU is attached only when the row has a sku_id and the lookup returned
                    // it. Otherwise the product fields stand alone.
                    val sku = if (skuId != "") { if (skusMap.has(skuId)) { skusMap.get(skuId) } else { null } } else { null }

                    // 商家ID回退逻辑：merchantId优先级：购物车表 → 商品表 → 唯一兜底值
                    var finalMerchantId: String = merchantId
                    var productName: String = ""
                    var productImage: String = ""
                    var productPrice: Number = 0
                    var productSpecs: String = ""
                    // The shop name keeps this placeholder when the product is missing or has no
                    // shop_name.
                    var shopName: String = "未知店铺"

                    // 完整的商品详情字段回退逻辑
                    if (product != null) {
                        // Product fields are read here. A missing product leaves name, image and
                        // price at "", "" and 0.
                        if (product is UTSJSONObject) {
                            val productObj = product as UTSJSONObject
                            if (finalMerchantId == "") {
                                finalMerchantId = productObj.getString("merchant_id") ?: ""
                            }
                            productName = productObj.getString("name") ?: ""
                            productImage = productObj.getString("main_image_url") ?: ""
                            // This base price can still be replaced by the SKU price below.
                            productPrice = productObj.getNumber("base_price") ?: 0
                            shopName = productObj.getString("shop_name") ?: "未知店铺"
                        } else {
                            val productObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(product)), " at utils/supabaseService.uts:1995") as UTSJSONObject
                            finalMerchantId = productObj.getString("merchant_id") ?: ""
                            productName = productObj.getString("name") ?: ""
                            productImage = productObj.getString("main_image_url") ?: ""
                            productPrice = productObj.getNumber("base_price") ?: 0
                            shopName = productObj.getString("shop_name") ?: "未知店铺"
                        }
                    }

                    // SKU详情 (覆盖默认价格、图片，并提取规格)
                    if (sku != null) {
                        if (sku is UTSJSONObject) {
                            val skuObj = sku as UTSJSONObject
                            val skuPriceNumber = skuObj.getNumber("price")
                            // A SKU price replaces the product base price only when it is present
                            // and above zero. For example, base 99 with SKU price 0 stays 99, and
                            // base 99 with SKU price 89 becomes 89.
                            if (skuPriceNumber !== null && skuPriceNumber > 0) {
                                productPrice = skuPriceNumber
                            }
                            val skuImage = skuObj.getString("image_url") ?: ""
                            // An empty SKU image keeps the product's main image.
                            if (skuImage != "") {
                                productImage = skuImage
                            }

                            // specifications 类型安全处理
                            val specs = skuObj.get("specifications")
                            if (specs !== null) {
                                // A plain string specification is shown exactly as stored.
                                if (UTSAndroid.`typeof`(specs) == "string") {
                                    productSpecs = specs as String
                                } else if (specs is UTSJSONObject) {
                                    // 处理特定的键值对规格
                                    val specs_obj = specs as UTSJSONObject

                                    // 尝试获取常见的中文规格键
                                    val specParts = _uA<String>()
                                    // Only these keys are read, in this fixed order, so the output
                                    // follows this list and not the object's own key order. For
                                    // example, {"尺码":"L","颜色":"红"} becomes "红 L".
                                    val commonKeys = _uA(
                                        "规格",
                                        "颜色",
                                        "尺码",
                                        "容量",
                                        "版本",
                                        "型号"
                                    )

                                    for (key in commonKeys) {
                                        val value = specs_obj[key]
                                        // Empty strings are skipped here, but the all-values loop
                                        // below keeps them. A specs object whose values are all
                                        // empty therefore produces spaces and not "".
                                        if (value != null && value != "") {
                                            specParts.push("" + value.toString_number_nullable(10))
                                        }
                                    }

                                    if (specParts.length > 0) {
                                        productSpecs = specParts.join(" ")
                                    } else {
                                        // 如果没有找到常见键，提取所有值
                                        val allKeys = UTSJSONObject.keys(specs_obj)
                                        val allValues = _uA<String>()
                                        run {
                                            var i: Number = 0
                                            while (i < allKeys.length) {
                                                val key = allKeys[i]
                                                val value = specs_obj[key]
                                                if (value != null) {
                                                    allValues.push("" + value.toString_number_nullable(10))
                                                }
                                                i++
                                            }
                                        }
                                        productSpecs = allValues.join(" ")
                                    }
                                } else {
                                    // null 安全字符串化
                                    try {
                                        // Other shapes are stringified and then stripped of quotes
                                        // and braces, with commas and colons turned into spaces.
                                        // Square brackets stay, so ["a","b"] becomes "[a b]".
                                        productSpecs = JSON.stringify(specs)
                                        productSpecs = productSpecs.replace(UTSRegExp("[\"{}]", "g"), "").replace(UTSRegExp(",", "g"), " ").replace(UTSRegExp(":", "g"), " ")
                                    } catch (e: Throwable) {
                                        // A failure to stringify leaves the specs empty and does
                                        // not abort the whole cart.
                                        productSpecs = ""
                                    }
                                }
                            }
                        } else {
                            val skuObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(sku)), " at utils/supabaseService.uts:2082") as UTSJSONObject
                            val skuPriceNumber = skuObj.getNumber("price") ?: 0
                            if (skuPriceNumber > 0) {
                                productPrice = skuPriceNumber
                            }
                            val skuImage = skuObj.getString("image_url") ?: ""
                            if (skuImage != "") {
                                productImage = skuImage
                            }

                            // specifications 类型安全处理
                            val specs = skuObj.get("specifications")
                            if (specs !== null) {
                                if (UTSAndroid.`typeof`(specs) == "string") {
                                    productSpecs = specs as String
                                } else if (specs is UTSJSONObject) {
                                    // 处理特定的键值对规格
                                    val specs_obj = specs as UTSJSONObject

                                    // 尝试获取常见的中文规格键
                                    val specParts = _uA<String>()
                                    val commonKeys = _uA(
                                        "规格",
                                        "颜色",
                                        "尺码",
                                        "容量",
                                        "版本",
                                        "型号"
                                    )

                                    for (key in commonKeys) {
                                        val value = specs_obj[key]
                                        if (value != null && value != "") {
                                            specParts.push("" + value.toString_number_nullable(10))
                                        }
                                    }

                                    if (specParts.length > 0) {
                                        productSpecs = specParts.join(" ")
                                    } else {
                                        // 如果没有找到常见键，提取所有值
                                        val allKeys = UTSJSONObject.keys(specs_obj)
                                        val allValues = _uA<String>()
                                        run {
                                            var i: Number = 0
                                            while (i < allKeys.length) {
                                                val key = allKeys[i]
                                                val value = specs_obj[key]
                                                if (value != null) {
                                                    allValues.push("" + value.toString_number_nullable(10))
                                                }
                                                i++
                                            }
                                        }
                                        productSpecs = allValues.join(" ")
                                    }
                                } else {
                                    // null 安全字符串化
                                    try {
                                        productSpecs = JSON.stringify(specs)
                                        productSpecs = productSpecs.replace(UTSRegExp("[\"{}]", "g"), "").replace(UTSRegExp(",", "g"), " ").replace(UTSRegExp(":", "g"), " ")
                                    } catch (e: Throwable) {
                                        productSpecs = ""
                                    }
                                }
                            }
                        }
                    }

                    // shop_id is never empty and falls back to "unknown_shop", while merchant_id
                    // keeps the raw value, which may be "". Code that groups items by shop relies
                    // on shop_id having a value.
                    val displayMerchantId = if (finalMerchantId != "") finalMerchantId else "unknown_shop"

                    // 构建类型安全的 CartItem 返回对象
                    return CartItem(
                        id = id,
                        user_id = userId,
                        product_id = productId,
                        sku_id = skuId,
                        merchant_id = finalMerchantId,
                        quantity = quantity,
                        selected = selected,
                        product_name = productName,
                        product_image = productImage,
                        product_price = productPrice,
                        product_specs = productSpecs,
                        shop_id = displayMerchantId,
                        shop_name = shopName,
                        created_at = createdAt,
                        updated_at = updatedAt
                    )
                })

                return@wrapUTSPromise cartItems
            } catch (err: Throwable) {
                console.error("获取购物车异常:", err, " at utils/supabaseService.uts:2291")
                return@wrapUTSPromise _uA()
            }
        }
    }

}
