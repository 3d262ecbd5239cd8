/*
 * Loads brands from ml_brands and returns only the active ones as Brand objects. Each raw row is
 * turned into a UTSJSONObject through a JSON round trip and read field by field. Checks with
 * typeof decide each value, so wrong types degrade to defaults rather than failing the cast. A
 * query error, null data or any thrown exception gives an empty array.
 */
package uni.UNIEC68BC3

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.await
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals

/**
 * 获取已激活的品牌，按名称升序
 */
suspend fun SupabaseService.fetchBrands(): UTSArray<Brand> {
		try {
			console.log("[getBrands] 开始获取品牌数据...", " at utils/supabaseService.uts:745");
			
			// 使用 Supabase SDK 链式 API
			val response = supaInstance.from("ml_brands").select("id, name, logo_url, description, is_active").order("name", OrderOptions(true)).execute().await();
			val error = response.error;
			val data = response.data;
			
			if (error != null) {
				console.error("获取品牌失败:", error, " at utils/supabaseService.uts:753");
				return UTSArray<Brand>();
			}
			
			if (data == null) {
				console.log("[getBrands] 数据为空", " at utils/supabaseService.uts:759");
				return UTSArray<Brand>();
			}
			
			// 手动映射字段
			val brands = UTSArray<Brand>();
			var rawList = data as UTSArray<Any?>;
			
			console.log("[getBrands] 数据条数:", rawList.length, " at utils/supabaseService.uts:765");
			
			for (i in 0 until rawList.size) {
				val item = rawList[i];
				// Every item is round-tripped through JSON whatever its type. A non-object item
				// makes the cast throw, and the catch below then discards all brands.
				val brandObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(item)), " at utils/supabaseService.uts:742") as UTSJSONObject;
				
				// 安全获取字段值
				val idVal = brandObj["id"];
				val nameVal = brandObj["name"];
				val logoVal = brandObj["logo_url"];
				val descVal = brandObj["description"];
				val isActiveVal = brandObj["is_active"];
				
				// 处理 is_active,支持 boolean 和 number 类型
				var isActiveBool = true; // 默认显示
				if (isActiveVal != null) {
					if (UTSAndroid.`typeof`(isActiveVal) == "boolean") {
						isActiveBool = isActiveVal as Boolean;
					} else if (UTSAndroid.`typeof`(isActiveVal) == "number") {
						isActiveBool = numberEquals(isActiveVal as Number, 1);
					}
				}
				
				// 只保留激活的品牌
				if (!isActiveBool) {
					continue;
				}
				
				// 安全转换为字符串
				val id = if (UTSAndroid.`typeof`(idVal) == "string") {
					idVal as String;
				} else {
					"";
				};
				
				val name = if (UTSAndroid.`typeof`(nameVal) == "string") {
					nameVal as String;
				} else {
					"";
				};
				
				val logoUrl = if (UTSAndroid.`typeof`(logoVal) == "string") {
					logoVal as String;
				} else {
					"";
				};
				
				val description = if (UTSAndroid.`typeof`(descVal) == "string") {
					descVal as String;
				} else {
					"";
				};
				
				// The logo_url column maps to the Brand field named logo.
				val brand = Brand(
					id = id,
					name = name,
					logo = logoUrl,
					description = description
				);
				
				brands.push(brand);
			}
			
			console.log("[getBrands] 返回品牌数量:", brands.length, " at utils/supabaseService.uts:796");
			return brands;
		} catch (e: Throwable) {
			// Reached on cast failures as well as query exceptions. No partial list is returned.
			console.error("获取品牌异常:", e, " at utils/supabaseService.uts:799");
			return UTSArray<Brand>();
		}
	}
