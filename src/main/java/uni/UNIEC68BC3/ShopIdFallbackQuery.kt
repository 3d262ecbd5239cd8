package uni.UNIEC68BC3

import io.dcloud.uts.UTSJSONObject

/**
 * 店铺商品查询选项
 */
class ShopIdFallbackQuery : UTSJSONObject() {

  // 返回计数
  var count: String = "exact"
}
