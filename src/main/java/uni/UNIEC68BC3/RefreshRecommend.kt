/*
 * Advances a page counter and loads the next six sales-sorted products, passing them to the
 * caller's updateRecommendList callback and showing a toast. When a later page comes back empty,
 * the counter resets to 1 and the first page is loaded instead, so repeated refreshes cycle
 * through the results. Errors are only logged.
 */
package uni.UNIEC68BC3

import io.dcloud.uniapp.extapi.showToast as uni_showToast
import io.dcloud.uniapp.vue.Ref
import io.dcloud.uts.UTSArray
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus

import uts.sdk.modules.DCloudUniPrompt.ShowToastOptions

suspend fun refreshRecommend (
  recommendPage: Ref<Number>,
  updateRecommendList: (products: UTSArray<Product>) -> Unit
): Unit {
  try {
    // The counter moves before the request, so after a failed request it stays advanced.
    recommendPage.value = recommendPage.value + 1
    val hotResp = await(supabaseService.searchProducts("", recommendPage.value, 6, "sales"))
    val recommends = hotResp.data
    // An empty page beyond the first wraps around to the first page
    if (numberEquals(recommends.length, 0) && recommendPage.value > 1) {
      recommendPage.value = 1
      val firstPageResp = await(supabaseService.searchProducts("", 1, 6, "sales"))
      val firstRecommends = firstPageResp.data
      if (firstRecommends.length > 0) {
        updateRecommendList(firstRecommends)
        uni_showToast(ShowToastOptions(title = "已重置推荐", icon = "none"))
      }
      return
    }
    // An empty first page leaves the current list and shows no toast.
    if (recommends.length > 0) {
      updateRecommendList(recommends)
      uni_showToast(ShowToastOptions(title = "已更新推荐", icon = "none"))
    }
  }
   catch (error: Throwable) {
    console.error("刷新推荐失败:", error, " at pages/mall/consumer/cart.uvue:368")
  }
}
