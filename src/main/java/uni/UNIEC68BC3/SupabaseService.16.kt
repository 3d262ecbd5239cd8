package uni.UNIEC68BC3

import io.dcloud.uts.Date
import io.dcloud.uts.IUTSSourceMap
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.UTSSourceMapPosition
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals
import io.dcloud.uts.wrapUTSPromise

open class SupabaseService : IUTSSourceMap {
  // --- 足迹迹记录与查询 ---

  // 获取用户浏览足迹
  open fun getFootprints(): UTSPromise<UTSArray<Any>> {
    return wrapUTSPromise {
      try {
        val userId = this.getCurrentUserId();
        if (userId == null) {
          console.log("[getFootprints] 用户未登录", " at utils/supabaseService.uts:4720");
          return@wrapUTSPromise UTSArray<Any>();
        }
        console.log("[getFootprints] 查询足迹, userId:", userId, " at utils/supabaseService.uts:4725");
        // 1. 查询最新 50 条浏览记录
        val footprintsQuery = getSupaInstance().from("ml_user_footprints");
        val footprintsQb0 = footprintsQuery.select("*");
        val footprintsQb1 = footprintsQb0.eq("user_id", userId);
        // Ordering comes before limit(50), so it decides which rows are kept, and the result keeps
        // this order.
        val footprintsQb2 = footprintsQb1.order("updated_at", OrderOptions(false));
        val footprintsQb3 = footprintsQb2.limit(50);
        val footprintsRes = await(footprintsQb3.execute());
        console.log("[getFootprints] 足迹查询 error:", footprintsRes.error, " at utils/supabaseService.uts:4736");
        console.log("[getFootprints] 足迹查询 data:", JSON.stringify(footprintsRes.data), " at utils/supabaseService.uts:4737");
        if (footprintsRes.error != null) {
          console.error("[getFootprints] 获取足迹失败:", footprintsRes.error, " at utils/supabaseService.uts:4740");
          return@wrapUTSPromise UTSArray<Any>();
        }
        // A null data with no error makes this cast throw, which the catch below turns into an
        // empty array.
        val footprints = footprintsRes.data as UTSArray<Any>;
        if (numberEquals(footprints.length, 0)) {
          console.log("[getFootprints] 没有足迹记录", " at utils/supabaseService.uts:4747");
          return@wrapUTSPromise UTSArray<Any>();
        }
        console.log("[getFootprints] 足迹记录数量:", footprints.length, " at utils/supabaseService.uts:4752");
        // 2. 提取所有商品 ID
        val productIds = UTSArray<Any>();
        var i: Number = 0;
        while(i < footprints.length){
          val item = footprints[i];
          // Rows that are not UTSJSONObject are round-tripped through JSON so product_id can still
          // be read; a missing id becomes "" and is skipped.
          val pid = if (item is UTSJSONObject) (item.getString("product_id") ?: "") else ((UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(item)), " at utils/supabaseService.uts:4413") as UTSJSONObject).getString("product_id") ?: "");
          // Keeps each product ID once, so the IN filter gets no duplicates when a product appears
          // in several footprints.
          if (pid != "" && !productIds.includes(pid)) {
            productIds.push(pid);
          }
          i++;
        }
        if (numberEquals(productIds.length, 0)) {
          return@wrapUTSPromise UTSArray<Any>();
        }
        // 3. 从商品视图批量获取详细信息，失败时改查基础表
        val pipeIds1 = UTSArray<Any>();
        var iCast1: Number = 0;
        while(iCast1 < productIds.length){
          pipeIds1.push(productIds[iCast1]);
          iCast1++;
        }
        val productsQuery = getSupaInstance().from("ml_products_detail_view");
        val productsQb0 = productsQuery.select("id, name, main_image_url, base_price, market_price, sale_count, merchant_id, shop_name");
        val productsQb1 = productsQb0.`in`("id", pipeIds1);
        val productsRes = await(productsQb1.execute());
        var products: UTSArray<Any> = UTSArray<Any>();
        // The base-table fallback selects no shop_name, so every shopName becomes "" on that path.
        if (productsRes.error == null && productsRes.data != null) {
          products = productsRes.data as UTSArray<Any>;
        } else {
          console.warn("View查询失败，尝试查询基础表", " at utils/supabaseService.uts:4787");
          val basicQuery = getSupaInstance().from("ml_products");
          val basicQb0 = basicQuery.select("id, name, main_image_url, base_price, market_price, sale_count, merchant_id");
          val basicQb1 = basicQb0.`in`("id", pipeIds1);
          val basicRes = await(basicQb1.execute());
          // If the fallback fails too, products stays empty and no footprint finds a match, so the
          // result is empty.
          if (basicRes.error == null) {
            products = basicRes.data as UTSArray<Any>;
          }
        }
        // 4. 按商品 ID 建立映射
        val productMap = Map<String, Any>();
        var iCast8: Number = 0;
        while(iCast8 < products.length){
          val p = products[iCast8];
          val pid = if (p is UTSJSONObject) (p.getString("id") ?: "") else ((UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(p)), " at utils/supabaseService.uts:4455") as UTSJSONObject).getString("id") ?: "");
          if (pid != "") {
            // If two rows share an id, the later row replaces the earlier one.
            productMap.set(pid, p);
          }
          iCast8++;
        }
        // 5. 组装最终数据
        val result = UTSArray<Any>();
        var iCast9: Number = 0;
        // The footprint count is read once, before the assembly loop.
        var whileCast3: Number = footprints.length;
        while(iCast9 < whileCast3){
          val fp = footprints[iCast9];
          var pid: String;
          var viewTime: Number;
          if (fp is UTSJSONObject) {
            pid = fp.getString("product_id") ?: "";
            val dateStr = fp.getString("updated_at");
            // A footprint without updated_at gets viewTime 0.
            viewTime = if (dateStr != null) Date(dateStr).getTime() else 0;
          } else {
            val fpObj0 = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(fp)), " at utils/supabaseService.uts:4474") as UTSJSONObject;
            pid = fpObj0.getString("product_id") ?: "";
            val dateStr = fpObj0.getString("updated_at");
            viewTime = if (dateStr != null) Date(dateStr).getTime() else 0;
          }
          val product = productMap.get(pid);
          // Footprints whose product was not returned are dropped, so the result can be shorter
          // than footprints.
          if (product != null) {
            var pName: String;
            var pImage: String;
            var pPrice: Number;
            var pOriginalPrice: Number;
            var pSales: Number;
            var pShopId: String;
            var pShopName: String;
            if (product is UTSJSONObject) {
              pName = product.getString("name") ?: "";
              pImage = product.getString("main_image_url") ?: "";
              // Missing numeric fields default to 0 and missing strings to "", so every output key
              // is always present.
              pPrice = product.getNumber("base_price") ?: 0;
              pOriginalPrice = product.getNumber("market_price") ?: 0;
              pSales = product.getNumber("sale_count") ?: 0;
              pShopId = product.getString("merchant_id") ?: "";
              pShopName = product.getString("shop_name") ?: "";
            } else {
              val pObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(product)), " at utils/supabaseService.uts:4499") as UTSJSONObject;
              pName = pObj.getString("name") ?: "";
              pImage = pObj.getString("main_image_url") ?: "";
              pPrice = pObj.getNumber("base_price") ?: 0;
              pOriginalPrice = pObj.getNumber("market_price") ?: 0;
              pSales = pObj.getNumber("sale_count") ?: 0;
              pShopId = pObj.getString("merchant_id") ?: "";
              pShopName = pObj.getString("shop_name") ?: "";
            };
            val fpObj = UTSJSONObject(UTSSourceMapPosition("fpObj", "utils/supabaseService.uts", 4508, 27));
            fpObj.set("id", pid);
            fpObj.set("name", pName);
            fpObj.set("price", pPrice);
            fpObj.set("original_price", pOriginalPrice);
            fpObj.set("image", pImage);
            fpObj.set("sales", pSales);
            fpObj.set("shopId", pShopId);
            fpObj.set("shopName", pShopName);
            // merchant_id carries the same value as shopId, so readers of either key see the same
            // merchant.
            fpObj.set("merchant_id", pShopId);
            fpObj.set("viewTime", viewTime);
            result.push(fpObj);
          }
          iCast9++;
        }
        return@wrapUTSPromise result;
      } catch (e: Throwable) {
        console.error("获取足迹异常:", e, " at utils/supabaseService.uts:4875");
        return@wrapUTSPromise UTSArray<Any>();
      }
    };
  }
}
