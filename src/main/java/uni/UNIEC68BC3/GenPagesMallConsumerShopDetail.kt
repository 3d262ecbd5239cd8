/*
 * Shows one shop to a consumer: a header with banner, logo, rating, sales, chat and follow
 * buttons, a sideways coupon strip and a two-column product grid, with pull-to-refresh and
 * load-more paging. setupPage creates the reactive refs and reads the merchant id from the page
 * options on mount. It loads the shop record first, then products and coupons keyed by the
 * merchant's user id. It returns a render function that hands those refs and handler functions to
 * renderShopPage. Fetching and the cart, follow and coupon actions go through supabaseService and
 * the loadShopData, loadCoupons, loadShopProducts, claimCouponTask and toggleFollowTask helpers;
 * the companion functions here wire refs to them and show loading or toast feedback.
 */
package uni.UNIEC68BC3

import io.dcloud.uniapp.extapi.hideLoading as uni_hideLoading
import io.dcloud.uniapp.extapi.navigateTo as uni_navigateTo
import io.dcloud.uniapp.extapi.showLoading as uni_showLoading
import io.dcloud.uniapp.extapi.showToast as uni_showToast
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.getCurrentPages
import io.dcloud.uniapp.framework.getOptions
import io.dcloud.uniapp.framework.onPullDownRefresh
import io.dcloud.uniapp.framework.onReachBottom
import io.dcloud.uniapp.framework.extapi.NavigateToOptions
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.Ref
import io.dcloud.uniapp.vue.RenderHelpers
import io.dcloud.uniapp.vue.getCurrentInstance
import io.dcloud.uniapp.vue.Fragment
import io.dcloud.uniapp.vue.onMounted
import io.dcloud.uniapp.vue.ref
import io.dcloud.uniapp.vue.withModifiers
import io.dcloud.uniapp.vue._cC
import io.dcloud.uniapp.vue._cE
import io.dcloud.uniapp.vue._nCS
import io.dcloud.uniapp.vue._nP
import io.dcloud.uniapp.vue._pS
import io.dcloud.uniapp.vue.shared._nC
import io.dcloud.uniapp.vue.shared._nS
import io.dcloud.uniapp.vue.shared._tD
import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.encodeURIComponent
import io.dcloud.uts.minus
import io.dcloud.uts.setTimeout
import io.dcloud.uts.toFixed
import io.dcloud.uts.wrapUTSPromise
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import uts.sdk.modules.DCloudUniPrompt.ShowLoadingOptions
import uts.sdk.modules.DCloudUniPrompt.ShowToastOptions

/**
 * Page component whose behaviour lives entirely in the companion object; the framework reads
 * setup, styles and the option fields from there when it builds the page.
 */
open class GenPagesMallConsumerShopDetail : Page {
    /**
     * Passes the component instance and renderer straight to Page; no state is kept on the
     * instance itself.
     */
    constructor(__ins: ComponentInternalInstance, __renderer: String?) : super(__ins, __renderer)
    companion object {
        // Entry point the framework calls once per page instance; it delegates to setupPage, which
        // returns the render function.
        var setup: (__props: GenPagesMallConsumerShopDetail) -> Any? = fun(__props): Any? {
            return setupPage(__props)
        }
        
        // Built lazily on first access by merging this page's styles0 with the app-wide
        // GenApp.styles through _nCS, so the page and global rules form one style map.
        val styles: Map<String, Map<String, Map<String, Any>>> by lazy {
            _nCS(_uA(
                styles0
            ), _uA(
                GenApp.styles
            ))
        }
        
        // The page declares no props, emits, injections or child components, so these option maps
        // and arrays stay empty.
        var inheritAttrs = true
        var inject: Map<String, Map<String, Any?>> = _uM()
        var emits: Map<String, Any?> = _uM()
        var props = _nP(_uM())
        var propsNeedCastKeys: UTSArray<String> = _uA()
        var components: Map<String, CreateVueComponent> = _uM()
        // Rebuilt on each read because it is a getter; the lazy styles property above reads it
        // only once.
        val styles0: Map<String, Map<String, Map<String, Any>>>
            get() {
                // Class name to style map; most entries are wrapped with _pS, while action-text
                // and followed are nested selector maps whose inner keys name a parent class.
                return _uM(
                    "shop-detail-page" to _pS(_uM("backgroundColor" to "#f5f5f5", "flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%", "display" to "flex", "flexDirection" to "column")),
                    "page-scroll" to _pS(_uM("flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%", "height" to 0, "width" to "100%")),
                    "shop-header" to _pS(_uM("backgroundColor" to "#ffffff", "paddingBottom" to 20, "marginBottom" to 10)),
                    "shop-banner" to _pS(_uM("width" to "100%", "height" to 150, "backgroundColor" to "#eeeeee")),
                    "shop-info-card" to _pS(_uM("display" to "flex", "flexDirection" to "row", "alignItems" to "center", "paddingTop" to 0, "paddingRight" to 15, "paddingBottom" to 0, "paddingLeft" to 15, "marginTop" to -30, "position" to "relative", "zIndex" to 1)),
                    "shop-logo" to _pS(_uM("width" to 60, "height" to 60, "borderTopLeftRadius" to 8, "borderTopRightRadius" to 8, "borderBottomRightRadius" to 8, "borderBottomLeftRadius" to 8, "borderTopWidth" to 2, "borderRightWidth" to 2, "borderBottomWidth" to 2, "borderLeftWidth" to 2, "borderTopStyle" to "solid", "borderRightStyle" to "solid", "borderBottomStyle" to "solid", "borderLeftStyle" to "solid", "borderTopColor" to "#ffffff", "borderRightColor" to "#ffffff", "borderBottomColor" to "#ffffff", "borderLeftColor" to "#ffffff", "backgroundColor" to "#ffffff", "marginRight" to 12)),
                    "shop-basic-info" to _pS(_uM("flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%", "display" to "flex", "flexDirection" to "column", "paddingTop" to 30)),
                    "shop-name" to _pS(_uM("fontSize" to 18, "fontWeight" to "bold", "color" to "#333333", "marginBottom" to 4)),
                    "shop-stats" to _pS(_uM("display" to "flex", "flexDirection" to "row")),
                    "stat-item" to _pS(_uM("fontSize" to 12, "color" to "#666666", "marginRight" to 12, "backgroundColor" to "#f0f0f0", "paddingTop" to 2, "paddingRight" to 6, "paddingBottom" to 2, "paddingLeft" to 6, "borderTopLeftRadius" to 4, "borderTopRightRadius" to 4, "borderBottomRightRadius" to 4, "borderBottomLeftRadius" to 4)),
                    "shop-actions" to _pS(_uM("display" to "flex", "flexDirection" to "row", "alignItems" to "center", "paddingTop" to 30)),
                    "action-btn" to _pS(_uM("borderTopLeftRadius" to 20, "borderTopRightRadius" to 20, "borderBottomRightRadius" to 20, "borderBottomLeftRadius" to 20, "marginLeft" to 10, "display" to "flex", "flexDirection" to "row", "alignItems" to "center", "justifyContent" to "center", "paddingTop" to 6, "paddingRight" to 16, "paddingBottom" to 6, "paddingLeft" to 16)),
                    "action-text" to _uM("" to _uM("fontSize" to 14), ".chat-btn " to _uM("color" to "#333333"), ".follow-btn " to _uM("color" to "#ffffff")),
                    "chat-btn" to _pS(_uM("backgroundColor" to "#ffffff", "borderTopWidth" to 1, "borderRightWidth" to 1, "borderBottomWidth" to 1, "borderLeftWidth" to 1, "borderTopStyle" to "solid", "borderRightStyle" to "solid", "borderBottomStyle" to "solid", "borderLeftStyle" to "solid", "borderTopColor" to "#dddddd", "borderRightColor" to "#dddddd", "borderBottomColor" to "#dddddd", "borderLeftColor" to "#dddddd")),
                    "follow-btn" to _pS(_uM("backgroundColor" to "#ff5000", "borderTopWidth" to 1, "borderRightWidth" to 1, "borderBottomWidth" to 1, "borderLeftWidth" to 1, "borderTopStyle" to "solid", "borderRightStyle" to "solid", "borderBottomStyle" to "solid", "borderLeftStyle" to "solid", "borderTopColor" to "#ff5000", "borderRightColor" to "#ff5000", "borderBottomColor" to "#ff5000", "borderLeftColor" to "#ff5000")),
                    "followed" to _uM(".follow-btn " to _uM("opacity" to 0.9)),
                    "shop-desc" to _pS(_uM("color" to "#666666", "paddingTop" to 10, "paddingRight" to 15, "paddingBottom" to 0, "paddingLeft" to 15, "lineHeight" to 1.4)),
                    "shop-coupons" to _pS(_uM("marginTop" to 15, "paddingTop" to 0, "paddingRight" to 15, "paddingBottom" to 0, "paddingLeft" to 15)),
                    "coupon-scroll" to _pS(_uM("width" to "100%", "whiteSpace" to "nowrap", "flexDirection" to "row")),
                    "coupon-wrapper" to _pS(_uM("display" to "flex", "flexDirection" to "row", "flexWrap" to "nowrap", "alignItems" to "center")),
                    "coupon-card" to _pS(_uM("display" to "flex", "flexDirection" to "row", "backgroundColor" to "#fff5f5", "borderTopWidth" to 1, "borderRightWidth" to 1, "borderBottomWidth" to 1, "borderLeftWidth" to 1, "borderTopStyle" to "solid", "borderRightStyle" to "solid", "borderBottomStyle" to "solid", "borderLeftStyle" to "solid", "borderTopColor" to "#ffccc7", "borderRightColor" to "#ffccc7", "borderBottomColor" to "#ffccc7", "borderLeftColor" to "#ffccc7", "borderTopLeftRadius" to 4, "borderTopRightRadius" to 4, "borderBottomRightRadius" to 4, "borderBottomLeftRadius" to 4, "marginRight" to 10, "width" to 150, "height" to 64, "overflow" to "hidden", "flexShrink" to 0)),
                    "coupon-left" to _pS(_uM("flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%", "display" to "flex", "flexDirection" to "column", "justifyContent" to "center", "alignItems" to "center", "borderRightWidth" to 1, "borderRightStyle" to "dashed", "borderRightColor" to "#ffccc7", "paddingTop" to 0, "paddingRight" to 5, "paddingBottom" to 0, "paddingLeft" to 5)),
                    "coupon-amount" to _pS(_uM("color" to "#ff5000", "fontWeight" to "bold", "fontSize" to 18)),
                    "coupon-cond" to _pS(_uM("color" to "#999999", "fontSize" to 10)),
                    "coupon-right" to _pS(_uM("width" to 40, "display" to "flex", "justifyContent" to "center", "alignItems" to "center", "backgroundColor" to "#ff5000", "flexDirection" to "column")),
                    "coupon-btn-label" to _pS(_uM("color" to "#ffffff", "fontSize" to 12, "width" to 14, "textAlign" to "center", "lineHeight" to 1.2)),
                    "product-section" to _pS(_uM("paddingTop" to 15, "paddingRight" to 15, "paddingBottom" to 15, "paddingLeft" to 15)),
                    "section-title" to _pS(_uM("fontSize" to 16, "fontWeight" to "bold", "color" to "#333333", "marginBottom" to 15, "paddingLeft" to 8, "borderLeftWidth" to 4, "borderLeftStyle" to "solid", "borderLeftColor" to "#ff5000")),
                    "product-grid" to _pS(_uM("display" to "flex", "flexDirection" to "row", "flexWrap" to "wrap", "width" to "100%", "justifyContent" to "space-between")),
                    "product-item" to _pS(_uM("display" to "flex", "flexDirection" to "column", "backgroundImage" to "none", "backgroundColor" to "#ffffff", "borderTopLeftRadius" to 8, "borderTopRightRadius" to 8, "borderBottomRightRadius" to 8, "borderBottomLeftRadius" to 8, "overflow" to "hidden", "width" to "48%", "marginBottom" to 12)),
                    "product-image" to _pS(_uM("width" to "100%", "height" to 170, "borderTopLeftRadius" to 8, "borderTopRightRadius" to 8, "borderBottomRightRadius" to 8, "borderBottomLeftRadius" to 8, "marginBottom" to 8, "backgroundImage" to "none", "backgroundColor" to "#f5f5f5")),
                    "product-name" to _pS(_uM("fontSize" to 13, "color" to "#333333", "marginBottom" to 5, "lineHeight" to 1.4, "height" to 36, "overflow" to "hidden", "textOverflow" to "ellipsis", "paddingTop" to 0, "paddingRight" to 8, "paddingBottom" to 0, "paddingLeft" to 8)),
                    "product-bottom" to _pS(_uM("display" to "flex", "flexDirection" to "row", "justifyContent" to "space-between", "alignItems" to "center", "paddingTop" to 0, "paddingRight" to 8, "paddingBottom" to 8, "paddingLeft" to 8)),
                    "product-price" to _pS(_uM("fontSize" to 15, "color" to "#ff5000", "fontWeight" to "bold")),
                    "product-add-btn" to _pS(_uM("width" to 24, "height" to 24, "backgroundColor" to "#ff5000", "borderTopLeftRadius" to 12, "borderTopRightRadius" to 12, "borderBottomRightRadius" to 12, "borderBottomLeftRadius" to 12, "display" to "flex", "alignItems" to "center", "justifyContent" to "center")),
                    "add-icon" to _pS(_uM("color" to "#ffffff", "fontSize" to 16, "fontWeight" to "bold"))
                )
            }
        
        // Sets isFollowed only when a non-empty user id is present, so a logged-out visitor keeps
        // the initial false and the follow button shows the unfollowed label. Any error from
        // isShopFollowed is caught and logged as a warning rather than rethrown, so a failed check
        // leaves isFollowed unchanged and never rejects the loadShop chain it is passed into.
        private fun checkFollowStatus(isFollowed: Ref<Boolean>, shopId: String): UTSPromise<Unit> = wrapUTSPromise {
            val userId = supabaseService.getCurrentUserId()
            if (userId != null && userId != "") {
                try {
                    val followed = await(supabaseService.isShopFollowed(shopId, userId))
                    isFollowed.value = followed
                }
                catch (e: Throwable) {
                    console.warn("isShopFollowed method not found", " at pages/mall/consumer/shop-detail.uvue:118")
                }
            }
        }
        
        // Thin adapter that wraps the promise from loadShopData; it passes along a callback that
        // writes a follow check into isFollowed, and loadShopData alone decides whether and when
        // to call it.
        private fun loadShopTask(merchant: Ref<MerchantType>, checkFollowStatus: (id: String) -> UTSPromise<Unit>, id: String): UTSPromise<Unit> = wrapUTSPromise(loadShopData(id, merchant, checkFollowStatus))
        
        // Wraps loadCoupons so the coupon ref for the given merchant id is filled through a
        // UTSPromise the caller can chain or pass to UTSPromise.all.
        private fun loadCouponsTask(coupons: Ref<UTSArray<CouponType>>, id: String): UTSPromise<Unit> = wrapUTSPromise(loadCoupons(id, coupons))
        
        // Hands all paging refs (isLoading, currentPage, pageSize, hasMore) and the products list
        // to loadShopProducts, so page number, append-or-replace and end-of-list state are all
        // settled there rather than here.
        private fun loadProductsTask(isLoading: Ref<Boolean>, currentPage: Ref<Number>, currentMerchantId: Ref<String>, pageSize: Ref<Number>, products: Ref<UTSArray<ProductType>>, hasMore: Ref<Boolean>, id: String): UTSPromise<Unit> = wrapUTSPromise(loadShopProducts(isLoading, currentPage, currentMerchantId, id, pageSize, products, hasMore))
        
        // Two-step add: it first asks for the product's SKUs and only adds directly when there are
        // none, because a product with specifications must be configured on its detail page. Each
        // loading dialog is hidden before the next toast or dialog is shown, and the catch block
        // also hides it, so a failure never leaves the loading overlay up.
        private fun addProductToCart(merchant: Ref<MerchantType>, product: ProductType): UTSPromise<Unit> = wrapUTSPromise {
            uni_showLoading(ShowLoadingOptions(
                title = "检查商品..."
            ))
            try {
                // A null user_id becomes an empty string, so addToCart always gets a String
                // merchant id.
                val merchantId = merchant.value.user_id ?: ""
                val skus = await(supabaseService.getProductSkus(product.id))
                uni_hideLoading()
                // Any SKU at all, even a single one, counts as needing a choice; for example a
                // product with one SKU still goes to the detail page instead of the cart.
                if ((skus.length > 0)) {
                    uni_showToast(ShowToastOptions(
                        title = "请选择规格",
                        icon = "none"
                    ))
                    // The 500 ms delay lets the prompt toast appear before the page switches.
                    setTimeout(fun(){
                        uni_navigateTo(NavigateToOptions(
                            url = "/pages/mall/consumer/product-detail?id=" + product.id
                        ))
                    }, 500)
                    // Stops here so the direct add below runs only for products without SKUs.
                    return@wrapUTSPromise
                }
                uni_showLoading(ShowLoadingOptions(
                    title = "添加中..."
                ))
                // Adds a quantity of 1 with an empty SKU string, which matches this branch being
                // reached only when the product has no SKUs.
                val success = await(supabaseService.addToCart(product.id, 1, "", merchantId))
                uni_hideLoading()
                // A false result is a handled failure and only shows a retry toast; thrown errors
                // go to the catch block instead.
                if (success) {
                    uni_showToast(ShowToastOptions(
                        title = "已添加到购物车",
                        icon = "success"
                    ))
                }
                else {
                    uni_showToast(ShowToastOptions(
                        title = "添加失败，请重试",
                        icon = "none"
                    ))
                }
            }
            catch (e: Throwable) {
                console.error("添加到购物车异常", e, " at pages/mall/consumer/shop-detail.uvue:483")
                uni_hideLoading()
                uni_showToast(ShowToastOptions(
                    title = "操作失败",
                    icon = "none"
                ))
            }
        }
        
        // Opens the product page with a productId query key; addProductToCart's SKU redirect uses
        // an id key for the same page.
        private fun openProduct(id: String) {
            uni_navigateTo(NavigateToOptions(
                url = "/pages/mall/consumer/product-detail?productId=" + id
            ))
        }
        
        // Renders one coupon; tapping anywhere on the card claims it. The patch flag 8 with the
        // onClick list marks onClick as the only dynamic prop. The amount shows a small currency
        // sign before discount_value, and the condition line depends on min_order_amount: with
        // discount 5 and minimum 50 it reads the threshold text plus 50, and with minimum 0 it
        // shows the no-threshold label.
        private fun renderCouponCard(claimCoupon: (coupon: Any) -> UTSPromise<Unit>, coupon: CouponType, __key: Number, __index: Number, _cached: Any?): Any {
            return _cE("view", _uM("class" to "coupon-card", "key" to coupon.id, "onClick" to fun(){
                claimCoupon(coupon)
            } ), _uA(
                _cE("view", _uM("class" to "coupon-left"), _uA(
                    _cE("text", _uM("class" to "coupon-amount"), _uA(
                        _cE("text", _uM("style" to _nS(_uM("font-size" to "10px"))), "¥", 4),
                        _tD(coupon.discount_value)
                    )),
                    if (coupon.min_order_amount > 0) {
                        // Keys 0 and 1 tell the two branches apart so the renderer swaps the node
                        // instead of patching one into the other; flag 1 marks the text as
                        // dynamic.
                        _cE("text", _uM("key" to 0, "class" to "coupon-cond"), "满" + _tD(coupon.min_order_amount), 1)
                    } else {
                        _cE("text", _uM("key" to 1, "class" to "coupon-cond"), "无门槛")
                    }
                )),
                _cE("view", _uM("class" to "coupon-right"), _uA(
                    _cE("text", _uM("class" to "coupon-btn-label"), "领取")
                ))
            ), 8, _uA(
                "onClick"
            ))
        }
        
        // Renders one grid cell from a ProductType; tapping the card opens the product, and only
        // the first entry of images is used as the thumbnail.
        private fun renderProductCard(goToProduct: (productId: String) -> Unit, addToCart: (product: ProductType) -> UTSPromise<Unit>, product: ProductType, __key: Number, __index: Number, _cached: Any?): Any {
            return _cE("view", _uM("key" to product.id, "class" to "product-item", "onClick" to fun(){
                goToProduct(product.id)
            } ), _uA(
                _cE("image", _uM("src" to product.images[0], "class" to "product-image", "mode" to "aspectFill"), null, 8, _uA(
                    "src"
                )),
                _cE("text", _uM("class" to "product-name", "lines" to 2), _tD(product.name), 1),
                _cE("view", _uM("class" to "product-bottom"), _uA(
                    _cE("text", _uM("class" to "product-price"), "¥" + _tD(product.price), 1),
                    _cE("view", _uM("class" to "product-add-btn", "onClick" to withModifiers(fun(){
                        // The stop modifier keeps this tap from bubbling to the card's onClick, so
                        // pressing + adds to the cart without also opening the product page.
                        addToCart(product)
                    }
                    , _uA(
                        "stop"
                    ))), _uA(
                        _cE("text", _uM("class" to "add-icon"), "+")
                    ), 8, _uA(
                        "onClick"
                    ))
                ))
            ), 8, _uA(
                "onClick"
            ))
        }
        
        // Builds the whole page tree from refs, reading .value on each call so the render function
        // re-runs when any of them changes. The scroll-view's own scroll-to-lower and refresher
        // events drive paging and refresh; its refresher-triggered prop mirrors
        // isRefresherTriggered, and flag 40 with that prop name marks it as dynamic. Empty banner,
        // logo and description strings fall back to a default image or text, so the zeroed
        // placeholder merchant still renders before loading ends.
        private fun renderShopPage(merchant: Ref<MerchantType>, isFollowed: Ref<Boolean>, coupons: Ref<UTSArray<CouponType>>, products: Ref<UTSArray<ProductType>>, isRefresherTriggered: Ref<Boolean>, onScrollToLower: () -> Unit, onRefresherRefresh: () -> Unit, claimCoupon: (coupon: Any) -> UTSPromise<Unit>, toggleFollow: () -> UTSPromise<Unit>, contactService: () -> Unit, addToCart: (product: ProductType) -> UTSPromise<Unit>, goToProduct: (productId: String) -> Unit): Any {
            return _cE("view", _uM("class" to "shop-detail-page"), _uA(
                _cE("scroll-view", _uM("class" to "page-scroll", "scroll-y" to "true", "onScrolltolower" to onScrollToLower, "refresher-enabled" to "true", "onRefresherrefresh" to onRefresherRefresh, "refresher-triggered" to isRefresherTriggered.value), _uA(
                    _cE("view", _uM("class" to "shop-header"), _uA(
                        _cE("image", _uM("src" to (if (merchant.value.shop_banner != "") {
                            // Only the empty string triggers the fallback, so a non-empty banner
                            // URL is used as is.
                            merchant.value.shop_banner
                        } else {
                            "/static/default-banner.png"
                        }), "class" to "shop-banner", "mode" to "aspectFill"), null, 8, _uA(
                            "src"
                        )),
                        _cE("view", _uM("class" to "shop-info-card"), _uA(
                            _cE("image", _uM("src" to (if (merchant.value.shop_logo != "") {
                                // Same empty-string fallback as the banner, with the default shop
                                // image.
                                merchant.value.shop_logo
                            } else {
                                "/static/default-shop.png"
                            }), "class" to "shop-logo"), null, 8, _uA(
                                "src"
                            )),
                            _cE("view", _uM("class" to "shop-basic-info"), _uA(
                                _cE("text", _uM("class" to "shop-name"), _tD(merchant.value.shop_name), 1),
                                _cE("view", _uM("class" to "shop-stats"), _uA(
                                    _cE("text", _uM("class" to "stat-item"), "⭐ " + _tD(merchant.value.rating.toFixed(1)), 1),
                                    _cE("text", _uM("class" to "stat-item"), "销量 " + _tD(merchant.value.total_sales), 1)
                                ))
                            )),
                            _cE("view", _uM("class" to "shop-actions"), _uA(
                                _cE("view", _uM("class" to "action-btn chat-btn", "onClick" to contactService), _uA(
                                    _cE("text", _uM("class" to "action-text"), "客服")
                                )),
                                _cE("view", _uM("class" to "action-btn follow-btn", "onClick" to toggleFollow), _uA(
                                    _cE("text", _uM("class" to _nC(_uA(
                                        "action-text",
                                        _uM("followed" to isFollowed.value)
                                    ))), _tD(if (isFollowed.value) {
                                        "已关注"
                                    } else {
                                        "+ 关注"
                                    }), 3)
                                ))
                            ))
                        )),
                        _cE("text", _uM("class" to "shop-desc"), _tD(if (merchant.value.shop_description != "") {
                            // An empty description shows a fixed placeholder sentence instead of a
                            // blank line.
                            merchant.value.shop_description
                        } else {
                            "这家店很懒，什么都没写~"
                        }), 1),
                        if (coupons.value.length > 0) {
                            // The coupon strip is rendered only when at least one coupon is
                            // loaded; otherwise a v-if comment node keeps its slot in the child
                            // list.
                            _cE("view", _uM("key" to 0, "class" to "shop-coupons"), _uA(
                                _cE("scroll-view", _uM("scroll-x" to "true", "class" to "coupon-scroll", "show-scrollbar" to "false"), _uA(
                                    _cE("view", _uM("class" to "coupon-wrapper"), _uA(
                                        _cE(Fragment, null, RenderHelpers.renderList(coupons.value, fun(coupon, __key, __index, _cached): Any {
                                            // Fragment with flag 128 is a keyed list, and the
                                            // coupon id set inside renderCouponCard is the key.
                                            return renderCouponCard(claimCoupon, coupon, __key, __index, _cached)
                                        }
                                        ), 128)
                                    ))
                                ))
                            ))
                        } else {
                            // Placeholder comment node for the false branch of the coupon
                            // condition.
                            _cC("v-if", true)
                        }
                    )),
                    _cE("view", _uM("class" to "product-section"), _uA(
                        _cE("view", _uM("class" to "section-title"), "全部商品"),
                        _cE("view", _uM("class" to "product-grid"), _uA(
                            _cE(Fragment, null, RenderHelpers.renderList(products.value, fun(product, __key, __index, _cached): Any {
                                // Keyed by product.id inside renderProductCard, so products
                                // appended by paging reuse the existing cells instead of
                                // rebuilding the grid.
                                return renderProductCard(goToProduct, addToCart, product, __key, __index, _cached)
                            }
                            ), 128)
                        ))
                    ))
                ), 40, _uA(
                    "refresher-triggered"
                ))
            ))
        }
        
        // All page state lives in refs created here and captured by the local functions and the
        // returned render function, so each page instance has its own copy. currentPage starts at
        // 1 and pageSize at 6 for paging. currentMerchantId stays empty until mount picks an id,
        // and refresh and load-more check it before they fetch anything.
        private fun setupPage(props: GenPagesMallConsumerShopDetail): Any {
            // Setup runs inside component creation, so a current instance is expected; the
            // non-null assertion relies on that.
            val __ins = getCurrentInstance()!!
            val _ctx = __ins.proxy as GenPagesMallConsumerShopDetail
            val _cache = __ins.renderCache
            val currentPage = ref<Number>(1)
            val pageSize = ref<Number>(6)
            val hasMore = ref(true)
            val isLoading = ref(false)
            val currentMerchantId = ref("")
            // Zeroed placeholder so the first render has every field: empty strings pick the
            // default banner, logo and description, and rating 0 shows as 0.0.
            val merchant = ref(MerchantType(id = "", user_id = "", shop_name = "", shop_logo = "", shop_banner = "", shop_description = "", contact_phone = "", shop_address = "", total_sales = 0, rating = 0, follower_count = 0, created_at = ""))
            val products = ref<UTSArray<ProductType>>(_uA<ProductType>())
            val isFollowed = ref(false)
            val coupons = ref<UTSArray<CouponType>>(_uA<CouponType>())
            val isRefresherTriggered = ref(false)
            
            // Binds the merchant and isFollowed refs into loadShopTask so callers pass only the
            // id.
            fun loadShop(id: String): UTSPromise<Unit> {
                return loadShopTask(merchant, fun(id: String): UTSPromise<Unit> {
                    return checkFollowStatus(isFollowed, id)
                }
                , id)
            }
            
            
            // Binds the coupons ref so callers pass only the merchant id.
            fun loadCouponList(id: String): UTSPromise<Unit> {
                return loadCouponsTask(coupons, id)
            }
            
            
            // Binds every paging ref so the refresh and load-more paths share the same page
            // counter and loading flag.
            fun loadProducts(id: String): UTSPromise<Unit> {
                return loadProductsTask(isLoading, currentPage, currentMerchantId, pageSize, products, hasMore, id)
            }
            
            
            // Reads the page's query options from the last entry of getCurrentPages, which is this
            // page. merchantId wins over id: with only id=42 present, paramId is 42, and with
            // neither present it is empty and an error toast is shown. Products and coupons are
            // loaded only after loadShop settles, because their key comes from the loaded shop
            // record.
            onMounted(fun() {
                val pages = getCurrentPages()
                val options = getOptions(pages[pages.length - 1]) as UTSJSONObject
                val paramId = (options["merchantId"] ?: options["id"] ?: "") as String
                if (paramId != "") {
                    console.log("Page mounted with params:", paramId, " at pages/mall/consumer/shop-detail.uvue:294")
                    // Products and coupons are started together without awaiting either, so they
                    // fill in independently once the shop is loaded.
                    loadShop(paramId).then(fun(){
                        // Products and coupons are keyed by the merchant's user id, which the shop record provides
                        val realMerchantId = merchant.value.user_id
                        // When the shop record has no user id, the id from the route is used
                        // instead, so the page can still try to load products and coupons.
                        if (realMerchantId != null && realMerchantId != "") {
                            console.log("Chain loading products for Corrected Merchant ID:", realMerchantId, " at pages/mall/consumer/shop-detail.uvue:300")
                            currentMerchantId.value = realMerchantId
                            loadProducts(realMerchantId)
                            loadCouponList(realMerchantId)
                        }
                        else {
                            console.warn("Shop load failed or id empty, fallback using original id:", paramId, " at pages/mall/consumer/shop-detail.uvue:306")
                            // Storing the fallback id here lets later refresh and load-more calls
                            // reuse it.
                            currentMerchantId.value = paramId
                            loadProducts(paramId)
                            loadCouponList(paramId)
                        }
                    }
                    )
                }
                else {
                    console.error("No ID passed to shop-detail", " at pages/mall/consumer/shop-detail.uvue:313")
                    uni_showToast(ShowToastOptions(
                        title = "参数错误",
                        icon = "error"
                    ))
                }
            }
            )
            
            // Resets the paging refs before loading, so the product load starts again from page 1
            // and a load still marked as running does not block it. The shop, coupons and products
            // reload in parallel, and the refresher spinner is cleared only after all three
            // promises resolve.
            fun onRefresherRefresh() {
                isRefresherTriggered.value = true
                currentPage.value = 1
                hasMore.value = true
                isLoading.value = false
                if (currentMerchantId.value != "") {
                    val id = currentMerchantId.value
                    UTSPromise.all(_uA(
                        loadShop(id),
                        loadCouponList(id),
                        loadProducts(id)
                    )).then(fun(){
                        isRefresherTriggered.value = false
                    }
                    )
                }
                else {
                    // With no merchant id there is nothing to reload; the spinner is cleared after
                    // 500 ms so the pull gesture still shows feedback.
                    setTimeout(fun(){
                        isRefresherTriggered.value = false
                    }, 500)
                }
            }
            
            
            // Loads the next page only while more data is expected, no load is marked as running
            // and a merchant id is known; the isLoading and hasMore flags it checks are the refs
            // given to loadShopProducts.
            fun onScrollToLower() {
                if (hasMore.value && !isLoading.value && currentMerchantId.value != "") {
                    console.log("Scroll to lower, loading more...", " at pages/mall/consumer/shop-detail.uvue:342")
                    loadProducts(currentMerchantId.value)
                }
            }
            
            
            // Page-level pull-down refresh goes through the same handler as the scroll-view
            // refresher, so both reset paging the same way.
            onPullDownRefresh(fun(){
                onRefresherRefresh()
            }
            )
            
            // Page-level reach-bottom goes through the same guarded handler as the scroll-view's
            // scroll-to-lower event.
            onReachBottom(fun(){
                onScrollToLower()
            }
            )
            
            // Wraps claimCouponTask; the coupon is passed as Any, as the render callback type
            // gives it.
            fun claimCoupon(coupon: Any): UTSPromise<Unit> {
                return wrapUTSPromise(claimCouponTask(coupon))
            }
            
            
            // Wraps toggleFollowTask with the merchant and isFollowed refs, so the label
            // re-renders from whatever value that task leaves in isFollowed.
            fun toggleFollow(): UTSPromise<Unit> {
                return wrapUTSPromise(toggleFollowTask(merchant, isFollowed))
            }
            
            
            // Only a null user id sends the visitor to the login page. A known merchant user id
            // opens chat with the id and the URL-encoded shop name as query parameters; otherwise
            // a toast says the merchant cannot be contacted.
            fun contactService() {
                val currentUser = supabaseService.getCurrentUserId()
                if (currentUser == null) {
                    uni_navigateTo(NavigateToOptions(
                        url = "/pages/user/login"
                    ))
                    return
                }
                if ((merchant.value.user_id != null && merchant.value.user_id != "")) {
                    uni_navigateTo(NavigateToOptions(
                        url = "/pages/mall/consumer/chat?merchantId=" + merchant.value.user_id + "&merchantName=" + UTSAndroid.consoleDebugError(encodeURIComponent(merchant.value.shop_name), " at pages/mall/consumer/shop-detail.uvue:435")
                    ))
                } else {
                    uni_showToast(ShowToastOptions(
                        title = "无法联系商家",
                        icon = "none"
                    ))
                }
            }
            
            
            // Binds the merchant ref so the product card callback needs only the product.
            fun addToCart(product: ProductType): UTSPromise<Unit> {
                return addProductToCart(merchant, product)
            }
            
            
            fun goToProduct(productId: String) {
                openProduct(productId)
            }
            
            
            // The returned function is the render function; it passes function references rather
            // than results, so handlers run only on user events.
            return fun(): Any? {
                return renderShopPage(merchant, isFollowed, coupons, products, isRefresherTriggered, ::onScrollToLower, ::onRefresherRefresh, ::claimCoupon, ::toggleFollow, ::contactService, ::addToCart, ::goToProduct)
            }
            
        }
        
    }
}
