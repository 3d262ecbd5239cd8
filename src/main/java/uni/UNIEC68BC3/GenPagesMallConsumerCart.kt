/*
 * Runs the shopping cart page. The setup closure keeps the cart lines and the recommendations in
 * reactive refs and derives shop groups, selection state and totals from them. It returns a render
 * function that draws the item list, the action bar and the recommendation grid. The cart is
 * fetched by the package-level loadCartData each time the page shows, and the status bar height is
 * read once on mount. Most selection and quantity handlers change local state first, then call
 * supabaseService, then roll back or reload if the call fails. Checkout writes the selected lines
 * to storage before it opens the checkout page.
 */
package uni.UNIEC68BC3

import io.dcloud.uniapp.extapi.getSystemInfoSync as uni_getSystemInfoSync
import io.dcloud.uniapp.extapi.hideLoading as uni_hideLoading
import io.dcloud.uniapp.extapi.navigateTo
import io.dcloud.uniapp.extapi.setStorageSync as uni_setStorageSync
import io.dcloud.uniapp.extapi.showLoading as uni_showLoading
import io.dcloud.uniapp.extapi.showToast as uni_showToast
import io.dcloud.uniapp.extapi.switchTab
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.onShow
import io.dcloud.uniapp.framework.extapi.NavigateToOptions
import io.dcloud.uniapp.framework.extapi.SwitchTabOptions
import io.dcloud.uniapp.vue.*
import io.dcloud.uniapp.vue.shared.*
import io.dcloud.uts.*
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.Set
import io.dcloud.uts.UTSAndroid
import uts.sdk.modules.DCloudUniPrompt.ShowLoadingOptions
import uts.sdk.modules.DCloudUniPrompt.ShowToastOptions

/**
 * Page class for the cart. All of its behaviour lives in the companion's setup closure, and the
 * companion also holds the page styles and the component options.
 */
open class GenPagesMallConsumerCart : Page {
    constructor(__ins: ComponentInternalInstance, __renderer: String?) : super(__ins, __renderer) {
    }
    /**
     * Holds state shared by every instance of the page: the setup factory, the merged style table
     * and the empty component options.
     */
    companion object {
        @Suppress("UNUSED_PARAMETER", "UNUSED_VARIABLE")
        var setup: (__props: GenPagesMallConsumerCart) -> Any? = fun(__props): Any? {
            // getCurrentInstance is only meaningful while setup is running. The non-null assertion
            // throws if this lambda is invoked outside a component setup.
            val __ins = getCurrentInstance()!!;
            val _ctx = __ins.proxy as GenPagesMallConsumerCart;
            val _cache = __ins.renderCache;
            // 逐字符比较两个字符串，并输出调试日志
            val compareStrings = fun(a: String, b: String): Boolean {
                console.log("[compareStrings] a length:", a.length, "b length:", b.length, " at pages/mall/consumer/cart.uvue:206");
                console.log("[compareStrings] a type:", UTSAndroid.`typeof`(a), "b type:", UTSAndroid.`typeof`(b), " at pages/mall/consumer/cart.uvue:207");
                console.log("[compareStrings] a value:", JSON.stringify(a), " at pages/mall/consumer/cart.uvue:208");
                console.log("[compareStrings] b value:", JSON.stringify(b), " at pages/mall/consumer/cart.uvue:209");
                // A length mismatch returns false at once, so the loop below can index both
                // strings with the same i without running past the end of b.
                if (a.length != b.length) {
                    return false;
                }
                var i: Number = 0;
                while(i < a.length){
                    val aCode = a.charCodeAt(i);
                    val bCode = b.charCodeAt(i);
                    // charCodeAt may yield null. A position where either code is null is skipped
                    // rather than counted as a mismatch, so only two non-null unequal codes end
                    // the comparison early.
                    if (aCode != null && bCode != null && !numberEquals(aCode, bCode)) {
                        console.log("[compareStrings] mismatch at index:", i, "a:", aCode, "b:", bCode, " at pages/mall/consumer/cart.uvue:216");
                        return false;
                    }
                    i++;
                }
                return true;
            };
            // Single source of truth for the cart lines. Handlers that change a line in place then
            // assign a slice() copy back to the ref, so the computed values and the render see a
            // new array reference.
            var cartItems = ref(UTSArray<LocalCartItem>());
            // Filled by updateRecommendList and by the package-level loadCartData, which receives
            // this ref. The recommendation section renders only when the ref holds at least one
            // product.
            var recommendProducts = ref(UTSArray<RecommendProduct>());
            // It starts at 1. refreshRecommend advances it before each request, so the first
            // refresh asks for page 2.
            var recommendPage = ref<Number>(1);
            // Passed to loadCartData. The empty-cart view is shown only when this is false and the
            // cart has no lines, so an empty list shown during loading does not flash the empty
            // state.
            var loading = ref(false);
            // Set from the system info on mount. The fixed navbar uses it as top padding, and the
            // placeholder below the navbar uses it plus 44 as height. With 24 the placeholder is
            // 68px.
            var statusBarHeight = ref<Number>(0);
            // When true, the action bar swaps the total and checkout button for the delete button.
            // It is reset to false after a successful delete.
            var isManageMode = ref(false);
            // Ids of lines whose quantity request is in flight. increaseQuantity and
            // decreaseQuantity skip a tap on a line already in the set, so only one quantity
            // change per line is pending at a time.
            var updatingItems = ref(Set<String>());
            // Groups cart lines by exact shopId key. The Map keeps insertion order, so groups
            // appear in the order their first line appears. Lines A(s1), B(s2), C(s1) give [s1: A,
            // C] and [s2: B]. A group's shopName and merchantId come from the first line seen for
            // that shop.
            var cartGroups = computed(fun(): UTSArray<CartGroup> {
                console.log("[cartGroups] 计算购物车分组, cartItems count:", cartItems.value.length, " at pages/mall/consumer/cart.uvue:245");
                val groups = Map<String, CartGroup>();
                cartItems.value.forEach(fun(item){
                    console.log("[cartGroups] item:", item.id, "shopId:", item.shopId, "shopName:", item.shopName, " at pages/mall/consumer/cart.uvue:249");
                    val shopKey = item.shopId;
                    if (!groups.has(shopKey)) {
                        groups.set(shopKey, CartGroup(shopId = item.shopId, shopName = item.shopName, merchantId = item.merchantId, items = UTSArray()));
                    }
                    // The key was set just above if it was missing, so this lookup always finds a
                    // group. The safe call only satisfies the nullable Map.get type.
                    groups.get(shopKey)?.let(fun(group){
                        group.items.push(item);
                    });
                });
                val groupArray = UTSArray<CartGroup>();
                groups.forEach(fun(value: CartGroup){
                    console.log("[cartGroups] group:", value.shopId, "items count:", value.items.length, " at pages/mall/consumer/cart.uvue:268");
                    groupArray.push(value);
                });
                return groupArray;
            });
            // Guarded by the length check because every() on an empty array is true. An empty cart
            // therefore reports not all selected.
            var allSelected = computed(fun(): Boolean {
                return cartItems.value.length > 0 && cartItems.value.every(fun(item): Boolean {
                    return item.selected;
                });
            });
            // Sums quantities, not lines. Two selected lines with quantities 2 and 3 give 5, which
            // is the number shown on the checkout and delete buttons.
            var selectedCount = computed(fun(): Number {
                return cartItems.value.filter(fun(item): Boolean {
                    return item.selected;
                }).reduce(fun(sum, item): Number {
                    return sum + item.quantity;
                }, 0);
            });
            // Sums price times quantity over the selected lines and formats the result with two
            // decimals. Lines at 9.9 x 3 and 5 x 1 give 34.7, shown as "34.70". No selection gives
            // "0.00".
            var totalPrice = computed(fun(): String {
                return (cartItems.value.filter(fun(item): Boolean {
                    return item.selected;
                }).reduce(fun(sum, item): Number {
                    return sum + item.price * item.quantity;
                }, 0)).toFixed(2);
            });
            // A shop counts as selected only when it has at least one line and every one of its
            // lines is selected. found stops a shop with no matching lines from passing on allOk
            // alone.
            val isShopSelected = fun(shopId: String): Boolean {
                if (cartItems.value.length == 0) {
                    return false;
                }
                var allOk = true;
                var found = false;
                cartItems.value.forEach(fun(item){
                    if (compareStrings(item.shopId, shopId)) {
                        found = true;
                        if (!item.selected) {
                            allOk = false;
                        }
                    }
                });
                return found && allOk;
            };
            val toggleManageMode = fun(){
                isManageMode.value = !isManageMode.value;
            };
            // statusBarHeight may be absent from the system info, in which case 0 is used and the
            // navbar has no extra top padding.
            val initPage = fun(){
                val systemInfo = uni_getSystemInfoSync();
                statusBarHeight.value = systemInfo.statusBarHeight ?: 0;
            };
            // The status bar height is read once on mount, while the cart data reloads on every
            // onShow.
            onMounted(fun(){
                initPage();
            });
            // Maps fetched products to recommendation cards, with fallbacks for missing fields.
            // Price is base_price, then market_price, then 0. Image is main_image_url, then
            // image_url, then the bundled default. The shop name falls back to a fixed label. The
            // positional arguments must stay in the order of RecommendProduct's constructor.
            val updateRecommendList = fun(recommends: UTSArray<Product>){
                recommendProducts.value = recommends.map(fun(p): RecommendProduct {
                    return RecommendProduct(p.id, p.merchant_id ?: "unknown", p.shop_name ?: "商城推荐", p.name, p.base_price ?: p.market_price ?: 0, p.main_image_url ?: p.image_url ?: "/static/images/default-product.png", "", p.merchant_id ?: "");
                });
            };
            // Delegates to the package-level function of the same name, which gets the page ref
            // and this page's list updater. The fully qualified name reaches that function rather
            // than this local value.
            val refreshRecommend = fun(): UTSPromise<Unit> {
                return wrapUTSPromise(suspend {
                    uni.UNIEC68BC3.refreshRecommend(recommendPage, updateRecommendList);
                });
            };
            // Same delegation pattern as refreshRecommend. The package-level loader receives the
            // loading flag and both list refs and fills them.
            val loadCartData = fun(): UTSPromise<Unit> {
                return wrapUTSPromise(suspend {
                    uni.UNIEC68BC3.loadCartData(loading, cartItems, recommendProducts);
                });
            };
            // Reloads on every show, not only the first, so the list reflects cart changes made on
            // other pages before returning here.
            onShow(fun(){
                loadCartData();
            });
            // Flips one line's selection locally, then asks the server to store it. If the server
            // reports failure, the flag is flipped back and a toast is shown. An unknown id does
            // nothing.
            val toggleSelect = fun(itemId: String): UTSPromise<Unit> {
                return wrapUTSPromise(suspend {
                    val index = cartItems.value.findIndex(fun(item): Boolean {
                        return item.id === itemId;
                    });
                    if (index != -1) {
                        val newState = !cartItems.value[index].selected;
                        cartItems.value[index].selected = newState;
                        // The line was changed in place, so a copied array is assigned to make the
                        // reactive ref report a change.
                        cartItems.value = cartItems.value.slice();
                        val success = await(supabaseService.updateCartItemSelection(itemId, newState));
                        if (!success) {
                            console.error("更新选中状态失败", " at pages/mall/consumer/cart.uvue:457");
                            // Restores the state from before the tap. newState was captured before
                            // the await, so it undoes exactly this toggle.
                            cartItems.value[index].selected = !newState;
                            cartItems.value = cartItems.value.slice();
                            uni_showToast(ShowToastOptions(title = "网络异常，请重试", icon = "none"));
                        }
                    }
                });
            };
            // Applies one selection state to all lines of a shop. If every line is already
            // selected they are all cleared; otherwise they are all selected. A shop with 3 lines
            // of which 2 are selected gets newState true. On failure it does not revert locally
            // but reloads the whole cart.
            val toggleShopSelect = fun(shopId: String): UTSPromise<Unit> {
                return wrapUTSPromise(suspend w@{
                    console.log("[toggleShopSelect] shopId:", shopId, " at pages/mall/consumer/cart.uvue:467");
                    console.log("[toggleShopSelect] shopId length:", shopId.length, " at pages/mall/consumer/cart.uvue:468");
                    console.log("[toggleShopSelect] cartItems.value.length:", cartItems.value.length, " at pages/mall/consumer/cart.uvue:469");
                    val shopItems = cartItems.value.filter(fun(item): Boolean {
                        val itemShopId = item.shopId;
                        val isMatch = compareStrings(itemShopId, shopId);
                        console.log("[toggleShopSelect] checking item:", item.id, "item.shopId:", itemShopId, "match:", isMatch, " at pages/mall/consumer/cart.uvue:478");
                        return isMatch;
                    });
                    console.log("[toggleShopSelect] shopItems count:", shopItems.length, " at pages/mall/consumer/cart.uvue:483");
                    // No matching lines means no request is sent and nothing changes.
                    if (numberEquals(shopItems.length, 0)) {
                        return@w;
                    }
                    val allSelected = shopItems.every(fun(item): Boolean {
                        return item.selected;
                    });
                    val newState = !allSelected;
                    console.log("[toggleShopSelect] allSelected:", allSelected, "newState:", newState, " at pages/mall/consumer/cart.uvue:496");
                    val shopItemIds = shopItems.map(fun(item): String {
                        return item.id;
                    });
                    console.log("[toggleShopSelect] shopItemIds:", shopItemIds, " at pages/mall/consumer/cart.uvue:502");
                    // 乐观更新UI
                    cartItems.value = cartItems.value.map(fun(item): LocalCartItem {
                        // Matching lines are rebuilt as new LocalCartItem objects with only
                        // selected changed, rather than mutated in place. The other lines keep
                        // their existing objects.
                        if (compareStrings(item.shopId, shopId)) {
                            console.log("[toggleShopSelect] updating item:", item.id, "to selected:", newState, " at pages/mall/consumer/cart.uvue:510");
                            return LocalCartItem(id = item.id, shopId = item.shopId, shopName = item.shopName, merchantId = item.merchantId, productId = item.productId, skuId = item.skuId, name = item.name, spec = item.spec, price = item.price, image = item.image, quantity = item.quantity, selected = newState);
                        }
                        return item;
                    });
                    // The ids were collected before the optimistic update, so the request covers
                    // exactly the lines that were flipped.
                    val success = await(supabaseService.batchUpdateCartItemSelection(shopItemIds, newState));
                    if (!success) {
                        console.error("批量更新店铺商品选中状态失败", " at pages/mall/consumer/cart.uvue:538");
                        uni_showToast(ShowToastOptions(title = "操作失败", icon = "none"));
                        // The reload is started without being awaited, and it replaces the
                        // optimistic state with whatever the server returns.
                        loadCartData();
                    }
                });
            };
            // Unlike the per-line toggles, this waits for the server before changing local state.
            // On failure nothing changes and no toast appears. The select-all control renders only
            // when the cart has lines, so the id list sent is not empty from the UI.
            val toggleSelectAll = fun(): UTSPromise<Unit> {
                return wrapUTSPromise(suspend {
                    val newState = !allSelected.value;
                    // Every line id is sent, not only the lines whose state would change.
                    val success = await(supabaseService.batchUpdateCartItemSelection(cartItems.value.map(fun(item): String { return item.id; }), newState));
                    if (success) {
                        // Items are updated in place, then copied into a new array on the next
                        // line so the change is seen.
                        cartItems.value.forEach(fun(item){
                            item.selected = newState;
                        });
                        cartItems.value = cartItems.value.slice();
                    }
                });
            };
            // Adds one to a line's quantity locally, then stores the new value. On failure the
            // quantity goes back to the previous value and a toast is shown. For quantity 2 the
            // request sends 3, and a failure restores 2. No upper bound is checked here.
            val increaseQuantity = fun(itemId: String): UTSPromise<Unit> {
                return wrapUTSPromise(suspend w@{
                    // A tap on a line with a pending request is dropped, so quick double taps do
                    // not send overlapping quantity updates.
                    if (updatingItems.value.has(itemId)) {
                        return@w;
                    }
                    val index = cartItems.value.findIndex(fun(item): Boolean {
                        return item.id === itemId;
                    });
                    if (index != -1) {
                        // The id is marked before the await and cleared after it. The guard covers
                        // the whole round trip.
                        updatingItems.value.add(itemId);
                        val newQuantity = cartItems.value[index].quantity + 1;
                        cartItems.value[index].quantity = newQuantity;
                        cartItems.value = cartItems.value.slice();
                        val success = await(supabaseService.updateCartItemQuantity(itemId, newQuantity));
                        updatingItems.value.delete(itemId);
                        if (!success) {
                            console.error("更新商品数量失败", " at pages/mall/consumer/cart.uvue:591");
                            // Reverts by subtracting one from the value that was sent, which
                            // equals the quantity before the tap.
                            cartItems.value[index].quantity = newQuantity - 1;
                            cartItems.value = cartItems.value.slice();
                            uni_showToast(ShowToastOptions(title = "更新失败", icon = "none"));
                        }
                    }
                });
            };
            // Mirror of increaseQuantity. It uses the same in-flight guard and sends quantity
            // minus one. A failure reverts to newQuantity + 1, the quantity before the tap.
            val decreaseQuantity = fun(itemId: String): UTSPromise<Unit> {
                return wrapUTSPromise(suspend w@{
                    if (updatingItems.value.has(itemId)) {
                        return@w;
                    }
                    val index = cartItems.value.findIndex(fun(item): Boolean {
                        return item.id === itemId;
                    });
                    // At quantity 1 "-" does nothing; the quantity never goes below 1.
                    if (index != -1 && cartItems.value[index].quantity > 1) {
                        // Only reached for a quantity of 2 or more, so newQuantity below is at
                        // least 1.
                        updatingItems.value.add(itemId);
                        val newQuantity = cartItems.value[index].quantity - 1;
                        cartItems.value[index].quantity = newQuantity;
                        cartItems.value = cartItems.value.slice();
                        val success = await(supabaseService.updateCartItemQuantity(itemId, newQuantity));
                        updatingItems.value.delete(itemId);
                        if (!success) {
                            console.error("更新商品数量失败");
                            cartItems.value[index].quantity = newQuantity + 1;
                            cartItems.value = cartItems.value.slice();
                            uni_showToast(ShowToastOptions(title = "更新失败", icon = "none"));
                        }
                    }
                });
            };
            // Deletes all selected lines on the server first, and only on success removes them
            // locally and leaves manage mode. On failure the list and the mode stay as they were.
            val deleteSelectedItems = fun(): UTSPromise<Unit> {
                return wrapUTSPromise(suspend w@{
                    // selectedCount sums quantities and any selected line has a positive quantity,
                    // so 0 here means nothing is selected.
                    if (numberEquals(selectedCount.value, 0)) {
                        return@w;
                    }
                    val selectedIds = cartItems.value.filter(fun(item): Boolean {
                        return item.selected;
                    }).map(fun(item): String {
                        return item.id;
                    });
                    val success = await(supabaseService.batchDeleteCartItems(selectedIds));
                    if (success) {
                        // Keeps the unselected lines. The slice gives the ref a fresh array even
                        // though filter already returns one.
                        cartItems.value = cartItems.value.filter(fun(item): Boolean {
                            return !item.selected;
                        }).slice();
                        isManageMode.value = false;
                    }
                });
            };
            // Adds a recommended product from its card. If the product has any SKUs, the user is
            // sent to the detail page to pick one. Otherwise one unit is added with the card's
            // skuId and merchant_id, and the cart reloads on success. Each path hides the loading
            // indicator it showed.
            val addToCart = fun(product: RecommendProduct): UTSPromise<Unit> {
                return wrapUTSPromise(suspend w@{
                    uni_showLoading(ShowLoadingOptions(title = "检查商品..."));
                    try {
                        val productId = product.id;
                        val skuId = product.skuId;
                        val merchantId = product.merchant_id;
                        // Any throw here or in addToCart lands in the catch below, which also
                        // hides the loading indicator.
                        val skus = await(supabaseService.getProductSkus(productId));
                        uni_hideLoading();
                        // A non-empty SKU list means a specification must be chosen, so nothing is
                        // added here.
                        if (skus.length > 0) {
                            uni_showToast(ShowToastOptions(title = "请选择规格", icon = "none"));
                            // The 500 ms delay lets the toast appear before the page changes.
                            setTimeout(fun(){
                                navigateTo(NavigateToOptions(url = "/pages/mall/consumer/product-detail?id=" + productId));
                            }, 500);
                            return@w;
                        }
                        uni_showLoading(ShowLoadingOptions(title = "添加中..."));
                        // The quantity is fixed at 1 for additions from the recommendation list.
                        val success = await(supabaseService.addToCart(productId, 1, skuId, merchantId));
                        uni_hideLoading();
                        if (success) {
                            uni_showToast(ShowToastOptions(title = "已添加到购物车", icon = "success"));
                            // Reloads rather than inserting locally, so the new line appears with
                            // the grouping and fields the server returns.
                            loadCartData();
                        } else {
                            console.error("添加商品到购物车失败", " at pages/mall/consumer/cart.uvue:736");
                            uni_showToast(ShowToastOptions(title = "添加失败", icon = "none"));
                        }
                    }
                     catch (error: Throwable) {
                        // The loading indicator is hidden again here because the throw may come
                        // before either hideLoading call in the try block.
                        console.error("添加商品到购物车异常:", error, " at pages/mall/consumer/cart.uvue:744");
                        uni_hideLoading();
                        uni_showToast(ShowToastOptions(title = "添加失败", icon = "none"));
                    }
                });
            };
            val navigateToShop = fun(shopId: String, merchantId: Any?){
                // shopId 必须非空，且不能为 "default_shop" 或 "unknown"；merchantId 可选
                if (shopId == "" || shopId == "default_shop" || shopId == "unknown") {
                    // Placeholder shop ids cause no navigation, so tapping such a shop header does
                    // nothing.
                    return;
                }
                // With shopId "s1" and a null merchantId the url stays
                // "/pages/mall/consumer/shop-detail?id=s1". shopId is appended without encoding.
                var url = "/pages/mall/consumer/shop-detail?id=" + shopId;
                // merchantId is untyped and may arrive in several forms. It is turned into a
                // string and appended only when that string is not empty and not one of the
                // literal words checked below.
                if (merchantId != null) {
                    val mId = "" + merchantId.toString(10);
                    if (mId != "" && mId != "null" && mId != "undefined" && mId != "false") {
                        url += "&merchantId=" + mId;
                    }
                }
                navigateTo(NavigateToOptions(url = url));
            };
            val goShopping = fun(){
                switchTab(SwitchTabOptions(url = "/pages/mall/consumer/index"));
            };
            // Opens product detail for either a cart line or a recommendation card. The value is
            // round-tripped through JSON into a UTSJSONObject so both shapes can be read by key.
            // productId is preferred over id because a cart line's id is the line id, not the
            // product id.
            val navigateToProduct = fun(product: Any){
                console.log("navigateToProduct", product, " at pages/mall/consumer/cart.uvue:773");
                // 尝试从对象中提取productId，处理多种数据结构
                var productId: String? = null;
                // The cast throws if the serialized value does not parse back to a JSON object.
                val productJson = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(product)), " at pages/mall/consumer/cart.uvue:776") as UTSJSONObject;
                productId = productJson.getString("productId");
                if (productId == null || productId == "") {
                    productId = productJson.getString("id");
                }
                // Neither key gave a non-empty value, so the error is logged and no navigation
                // happens.
                if (productId == null || productId == "") {
                    console.error("无法获取商品ID", product, " at pages/mall/consumer/cart.uvue:785");
                    return;
                }
                // 构建导航参数
                val paramsArr = UTSArray<String>();
                // The same id is sent under both the id and productId parameters.
                paramsArr.push("id=" + (UTSAndroid.consoleDebugError(encodeURIComponent(productId), " at pages/mall/consumer/cart.uvue:791") as String?));
                paramsArr.push("productId=" + (UTSAndroid.consoleDebugError(encodeURIComponent(productId), " at pages/mall/consumer/cart.uvue:792") as String?));
                // 提取价格信息
                val price = productJson.getNumber("price") ?: 0;
                // A missing price becomes 0 and is sent unencoded, since a number's string form
                // needs no escaping.
                paramsArr.push("price=" + price.toString(10));
                // 提取原价
                var originalPrice = productJson.getNumber("original_price");
                // Both snake_case and camelCase keys are tried before falling back to a derived
                // value.
                if (originalPrice == null) {
                    originalPrice = productJson.getNumber("originalPrice");
                }
                if (originalPrice == null) {
                    // With no original price, it is derived as price x 1.2 rounded to two
                    // decimals. A price of 10 gives 12, and 9.99 gives 11.988, rounded to 11.99. A
                    // missing price gives 0.
                    originalPrice = parseFloat((price * 1.2).toFixed(2));
                }
                paramsArr.push("originalPrice=" + originalPrice.toString(10));
                // 提取名称
                val name = productJson.getString("name") ?: "";
                // Name and image are URL-encoded because they can contain characters that would
                // break the query string.
                paramsArr.push("name=" + (UTSAndroid.consoleDebugError(encodeURIComponent(name), " at pages/mall/consumer/cart.uvue:807") as String?));
                // 提取图片
                val image = productJson.getString("image") ?: "/static/product1.jpg";
                // Cart lines and recommendation cards both expose an image field here. A value
                // with no image key falls back to a bundled picture.
                paramsArr.push("image=" + (UTSAndroid.consoleDebugError(encodeURIComponent(image), " at pages/mall/consumer/cart.uvue:810") as String?));
                // The parameters are joined with & in a fixed order: id, productId, price,
                // originalPrice, name, image.
                val url = "/pages/mall/consumer/product-detail?" + paramsArr.join("&");
                console.log("Navigate to:", url, " at pages/mall/consumer/cart.uvue:813");
                navigateTo(NavigateToOptions(url = url));
            };
            // Builds the checkout payload from the selected lines only, stores it, and then opens
            // checkout. With nothing selected it shows a toast and stays on the page.
            val goToCheckout = fun(){
                if (numberEquals(selectedCount.value, 0)) {
                    uni_showToast(ShowToastOptions(title = "请选择商品", icon = "none"));
                    return;
                }
                // 准备结算数据 - 只传选中的商品
                val selectedItems = cartItems.value.filter(fun(item): Boolean {
                    // product_id and sku_id fall back to the cart line id when the line has no
                    // product or SKU id, so both fields are always strings.
                    return item.selected;
                }).map<UTSJSONObject>(fun(item): UTSJSONObject {
                    // 转换商品数据为结算页所需格式
                    return object : UTSJSONObject() {
                        /**
                         * Each field of this anonymous object becomes a snake_case key in the JSON
                         * written to storage.
                         */
                        var id: String = item.id;
                        var product_id: String = item.productId ?: item.id;
                        var sku_id: String = item.skuId ?: item.id;
                        var product_name: String = item.name;
                        var shop_id: String = item.shopId;
                        var shop_name: String = item.shopName;
                        var merchant_id: String = item.merchantId;
                        var product_image: String = item.image;
                        var sku_specifications: String = item.spec;
                        var price: Number = item.price;
                        var quantity: Number = item.quantity;
                    };
                });
                // 存储结算数据
                uni_setStorageSync("checkout_type", "cart");
                // checkout_type is written before this block, so if serializing or storing the
                // items fails, that key stays set while navigation is skipped.
                try {
                    // The items are stored as one JSON string under a single key rather than as
                    // separate entries.
                    uni_setStorageSync("checkout_items", JSON.stringify(selectedItems));
                }
                 catch (e: Throwable) {
                    console.error("存储结算数据失败", e, " at pages/mall/consumer/cart.uvue:852");
                    uni_showToast(ShowToastOptions(title = "系统异常，请重试", icon = "none"));
                    return;
                }
                // 跳转到结算页面
                navigateTo(NavigateToOptions(url = "/pages/mall/consumer/checkout"));
            };
            // Render function, re-run whenever a ref or computed it reads changes. The fixed
            // navbar sits above a placeholder of matching height so the scroll content starts
            // below it.
            return fun(): Any? {
                // The scroll view holds either the empty state or the grouped list, then the
                // action bar when there are lines, then the recommendation section when there are
                // recommendations. Inactive branches render as v-if comment nodes.
                return _cE("view", _uM("class" to "cart-page"), _uA(
                    _cE("view", _uM("class" to "smart-navbar", "style" to _nS(_uM("paddingTop" to (statusBarHeight.value + "px")))), _uA(_cE("view", _uM("class" to "nav-container"), _uA(_cE("text", _uM("class" to "nav-title"), "购物车"), _cE("view", _uM("class" to "nav-actions"), _uA(_cE("view", _uM("class" to "action-btn", "onClick" to toggleManageMode), _uA(_cE("text", _uM("class" to "action-icon"), _tD(if (isManageMode.value) {
                        "✓"
                    } else {
                        "⚙️"
                    }), 1), _cE("text", _uM("class" to "action-text"), _tD(if (isManageMode.value) {
                        "完成"
                    } else {
                        "管理"
                    }), 1)))))))), 4),
                    // 占位，避免内容被导航栏遮挡
                    _cE("view", _uM("class" to "navbar-placeholder", "style" to _nS(_uM("height" to (statusBarHeight.value + 44 + "px")))), null, 4),
                    _cE("scroll-view", _uM("scroll-y" to true, "class" to "cart-content", "show-scrollbar" to false, "enhanced" to true, "bounces" to true), _uA(if (isTrue(!loading.value && numberEquals(cartItems.value.length, 0))) {
                        // 空状态
                        _cE("view", _uM("key" to 0, "class" to "empty-cart"), _uA(_cE("text", _uM("class" to "empty-icon"), "🛒"), _cE("text", _uM("class" to "empty-title"), "购物车是空的"), _cE("text", _uM("class" to "empty-desc"), "快去挑选喜欢的商品吧"), _cE("button", _uM("class" to "go-shopping-btn", "onClick" to goShopping), "去逛逛")))
                    } else {
                        // 按店铺分组的商品列表
                        _cE("view", _uM("key" to 1, "class" to "cart-list"), _uA(_cE(Fragment, null, RenderHelpers.renderList(cartGroups.value, fun(group, __key, __index, _cached): Any {
                            // Each shop block is keyed by shopId, the same key cartGroups groups
                            // by, so keys are unique within the list.
                            return _cE("view", _uM("key" to group.shopId, "class" to "shop-group"), _uA(_cE("view", _uM("class" to "shop-header"), _uA(_cE("view", _uM("class" to "shop-select", "onClick" to fun(){
                                // The handler result is not awaited; the UI updates through the
                                // refs that toggleShopSelect changes.
                                toggleShopSelect(group.shopId);
                            }), _uA(if (isTrue(isShopSelected(group.shopId))) {
                                // The check mark comes from isShopSelected, so a shop shows as
                                // selected only when all of its lines are selected.
                                _cE("text", _uM("key" to 0, "class" to "selected-icon"), "✓")
                            } else {
                                _cE("text", _uM("key" to 1, "class" to "unselected-icon"))
                            }), 8, _uA("onClick")), _cE("text", _uM("class" to "shop-icon", "onClick" to fun(){
                                // The icon, the name and the arrow all open the same shop page
                                // with the group's merchantId.
                                navigateToShop(group.shopId, group.merchantId);
                            }), "🏪", 8, _uA("onClick")), _cE("text", _uM("class" to "shop-name", "lines" to 1, "onClick" to fun(){
                                navigateToShop(group.shopId, group.merchantId);
                            }), _tD(group.shopName), 9, _uA("onClick")), _cE("text", _uM("class" to "shop-arrow", "onClick" to fun(){
                                navigateToShop(group.shopId, group.merchantId);
                            }), ">", 8, _uA("onClick")))), _cE(Fragment, null, RenderHelpers.renderList(group.items, fun(item, __key, __index, _cached): Any {
                                // Lines are keyed by cart line id, which toggleSelect and the
                                // quantity handlers also use to find the line.
                                return _cE("view", _uM("key" to item.id, "class" to "cart-item"), _uA(_cE("view", _uM("class" to "item-select", "onClick" to fun(){
                                    toggleSelect(item.id);
                                }), _uA(if (isTrue(item.selected)) {
                                    _cE("text", _uM("key" to 0, "class" to "selected-icon"), "✓")
                                } else {
                                    _cE("text", _uM("key" to 1, "class" to "unselected-icon"))
                                }), 8, _uA("onClick")), _cE("image", _uM("class" to "item-image", "src" to item.image, "mode" to "aspectFill", "onClick" to fun(){
                                    // The cart line itself is passed, so navigateToProduct reads
                                    // its productId rather than the line id.
                                    navigateToProduct(item);
                                }), null, 8, _uA("src", "onClick")), _cE("view", _uM("class" to "item-info"), _uA(_cE("view", _uM("class" to "info-top"), _uA(_cE("text", _uM("class" to "item-name", "lines" to 1), _tD(item.name), 1), _cE("text", _uM("class" to "item-spec"), _tD(item.spec), 1))), _cE("view", _uM("class" to "item-footer"), _uA(_cE("text", _uM("class" to "item-price"), "¥" + _tD(item.price), 1), _cE("view", _uM("class" to "quantity-control"), _uA(_cE("text", _uM("class" to "quantity-btn", "onClick" to fun(){
                                    // Taps while this line has a quantity request in flight are
                                    // ignored inside the handler.
                                    decreaseQuantity(item.id);
                                }), "-", 8, _uA("onClick")), _cE("text", _uM("class" to "quantity-value"), _tD(item.quantity), 1), _cE("text", _uM("class" to "quantity-btn", "onClick" to fun(){
                                    increaseQuantity(item.id);
                                }), "+", 8, _uA("onClick"))))))))));
                            }), 128)));
                        }), 128)))
                    }, if (cartItems.value.length > 0) {
                        // 结算栏
                        _cE("view", _uM("key" to 2, "class" to "cart-action-bar"), _uA(_cE("view", _uM("class" to "action-bar-content"), _uA(_cE("view", _uM("class" to "action-left"), _uA(_cE("view", _uM("class" to "select-all", "onClick" to toggleSelectAll), _uA(if (isTrue(allSelected.value)) {
                            // Shows allSelected, which is false for an empty cart.
                            _cE("text", _uM("key" to 0, "class" to "selected-icon"), "✓")
                        } else {
                            _cE("text", _uM("key" to 1, "class" to "unselected-icon"))
                        }, _cE("text", _uM("class" to "select-all-text"), "全选"))))), _cE("view", _uM("class" to "action-right"), _uA(if (isTrue(!isManageMode.value)) {
                            // The total shows only outside manage mode. In manage mode this slot
                            // renders a comment node.
                            _cE("view", _uM("key" to 0, "class" to "total-info"), _uA(_cE("text", _uM("class" to "total-text"), "合计:"), _cE("text", _uM("class" to "total-price"), "¥" + _tD(totalPrice.value), 1)))
                        } else {
                            _cC("v-if", true)
                        }, if (isTrue(!isManageMode.value)) {
                            // The count in the label is selectedCount, a sum of quantities, not a
                            // number of lines.
                            _cE("button", _uM("key" to 1, "class" to "checkout-btn", "onClick" to goToCheckout), " 去结算(" + _tD(selectedCount.value) + ") ", 1)
                        } else {
                            // In manage mode the same slot shows the delete button, which removes
                            // every selected line.
                            _cE("button", _uM("key" to 2, "class" to "delete-btn", "onClick" to deleteSelectedItems), " 删除(" + _tD(selectedCount.value) + ") ", 1)
                        }))))))
                    } else {
                        // The action bar is left out entirely when the cart has no lines.
                        _cC("v-if", true)
                    }, if (recommendProducts.value.length > 0) {
                        // 推荐商品区域
                        _cE("view", _uM("key" to 3, "class" to "recommend-section"), _uA(_cE("view", _uM("class" to "section-header"), _uA(_cE("text", _uM("class" to "section-title"), "猜你喜欢"), _cE("view", _uM("class" to "refresh-btn", "onClick" to refreshRecommend), _uA(_cE("text", _uM("class" to "refresh-icon"), "🔄"), _cE("text", _uM("class" to "refresh-text"), "换一批"))))), _cE("view", _uM("class" to "recommend-list"), _uA(_cE(Fragment, null, RenderHelpers.renderList(recommendProducts.value, fun(product, __key, __index, _cached): Any {
                            // Recommendation cards are keyed by product id.
                            return _cE("view", _uM("key" to product.id, "class" to "recommend-item", "onClick" to fun(){
                                // The whole card opens product detail. Only the small add button
                                // is excluded, by the stop modifier below.
                                navigateToProduct(product);
                            }), _uA(_cE("image", _uM("class" to "recommend-image", "src" to product.image, "mode" to "aspectFill"), null, 8, _uA("src")), _cE("text", _uM("class" to "recommend-name", "lines" to 2), _tD(product.name), 1), _cE("view", _uM("class" to "recommend-bottom"), _uA(_cE("text", _uM("class" to "recommend-price"), "¥" + _tD(product.price), 1), _cE("view", _uM("class" to "recommend-add-btn", "onClick" to withModifiers(fun(){
                                // The stop modifier keeps this tap from also reaching the card's
                                // click handler, so adding does not open product detail too.
                                addToCart(product);
                            }, _uA("stop"))), _uA(_cE("text", _uM("class" to "recommend-add-icon"), "+")), 8, _uA("onClick"))))), 8, _uA("onClick"));
                        }), 128)))))
                    } else {
                        // Without recommendations the section, including its refresh button, is
                        // not rendered.
                        _cC("v-if", true)
                    }))
                ));
            };
        }
        /**
         * Computed once on first access. It combines this page's table with the app-wide
         * GenApp.styles through _nCS.
         */
        val styles: Map<String, Map<String, Map<String, Any>>> by lazy {
            _nCS(_uA(styles0), _uA(GenApp.styles))
        }
        /**
         * A getter, so the table is rebuilt on each read. The lazy styles above reads it only
         * once.
         */
        val styles0: Map<String, Map<String, Map<String, Any>>>
            get() {
                // Class name to property map. cart-content uses a zero height with flex grow so
                // the scroll view fills the space under the navbar placeholder. nav-container
                // fixes the bar at 44, matching the 44 added to the placeholder height in the
                // render. The @TRANSITION entry repeats the action-btn transition settings.
                return _uM(
                    "cart-page" to _pS(_uM("flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%", "height" to "100%", "backgroundColor" to "#f5f5f5", "display" to "flex", "flexDirection" to "column", "overflow" to "hidden")),
                    "smart-navbar" to _pS(_uM("position" to "fixed", "top" to 0, "left" to 0, "right" to 0, "backgroundColor" to "#ff5000", "zIndex" to 1000, "boxShadow" to "0 2px 12px rgba(255, 80, 0, 0.15)", "display" to "flex", "flexDirection" to "column", "justifyContent" to "flex-start", "flexShrink" to 0)),
                    "nav-container" to _pS(_uM("paddingTop" to 0, "paddingRight" to 16, "paddingBottom" to 0, "paddingLeft" to 16, "display" to "flex", "flexDirection" to "row", "alignItems" to "center", "justifyContent" to "space-between", "width" to "100%", "maxWidth" to 1400, "marginTop" to 0, "marginRight" to "auto", "marginBottom" to 0, "marginLeft" to "auto", "height" to 44)),
                    "nav-title" to _pS(_uM("fontSize" to 18, "fontWeight" to "bold", "color" to "#FFFFFF")),
                    "nav-actions" to _pS(_uM("display" to "flex", "flexDirection" to "row", "alignItems" to "center")),
                    "action-btn" to _pS(_uM("display" to "flex", "flexDirection" to "row", "alignItems" to "center", "backgroundImage" to "none", "backgroundColor" to "rgba(255,255,255,0.2)", "paddingTop" to 4, "paddingRight" to 12, "paddingBottom" to 4, "paddingLeft" to 12, "borderTopLeftRadius" to 20, "borderTopRightRadius" to 20, "borderBottomRightRadius" to 20, "borderBottomLeftRadius" to 20, "transitionProperty" to "all", "transitionDuration" to "0.2s", "transitionTimingFunction" to "ease", "backgroundImage:hover" to "none", "backgroundColor:hover" to "rgba(255,255,255,0.3)")),
                    "action-icon" to _pS(_uM("fontSize" to 14, "marginRight" to 4, "color" to "#FFFFFF")),
                    "action-text" to _pS(_uM("fontSize" to 12, "color" to "#FFFFFF", "fontWeight" to "bold")),
                    "navbar-placeholder" to _pS(_uM("width" to "100%", "flexShrink" to 0)),
                    "cart-content" to _pS(_uM("flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%", "height" to 0, "width" to "100%", "paddingBottom" to 60)),
                    "empty-cart" to _pS(_uM("display" to "flex", "flexDirection" to "column", "alignItems" to "center", "justifyContent" to "center", "paddingTop" to 60, "paddingRight" to 20, "paddingBottom" to 60, "paddingLeft" to 20, "textAlign" to "center")),
                    "empty-icon" to _pS(_uM("fontSize" to 80, "color" to "#dddddd", "marginBottom" to 20)),
                    "empty-title" to _pS(_uM("fontSize" to 18, "color" to "#666666", "marginBottom" to 10)),
                    "empty-desc" to _pS(_uM("fontSize" to 14, "color" to "#999999", "marginBottom" to 30)),
                    "go-shopping-btn" to _pS(_uM("backgroundColor" to "#ff5000", "color" to "#FFFFFF", "borderTopWidth" to "medium", "borderRightWidth" to "medium", "borderBottomWidth" to "medium", "borderLeftWidth" to "medium", "borderTopStyle" to "none", "borderRightStyle" to "none", "borderBottomStyle" to "none", "borderLeftStyle" to "none", "borderTopColor" to "#000000", "borderRightColor" to "#000000", "borderBottomColor" to "#000000", "borderLeftColor" to "#000000", "borderTopLeftRadius" to 25, "borderTopRightRadius" to 25, "borderBottomRightRadius" to 25, "borderBottomLeftRadius" to 25, "paddingTop" to 10, "paddingRight" to 40, "paddingBottom" to 10, "paddingLeft" to 40, "fontSize" to 16)),
                    "cart-list" to _pS(_uM("backgroundColor" to "rgba(0,0,0,0)", "marginTop" to 10, "marginRight" to 10, "marginBottom" to 10, "marginLeft" to 10, "borderTopLeftRadius" to 0, "borderTopRightRadius" to 0, "borderBottomRightRadius" to 0, "borderBottomLeftRadius" to 0, "overflow" to "visible")),
                    "shop-group" to _pS(_uM("backgroundColor" to "#FFFFFF", "borderTopLeftRadius" to 12, "borderTopRightRadius" to 12, "borderBottomRightRadius" to 12, "borderBottomLeftRadius" to 12, "marginBottom" to 12, "overflow" to "hidden")),
                    "shop-header" to _pS(_uM("display" to "flex", "flexDirection" to "row", "alignItems" to "center", "justifyContent" to "flex-start", "paddingTop" to 12, "paddingRight" to 12, "paddingBottom" to 12, "paddingLeft" to 12, "borderBottomWidth" to 1, "borderBottomStyle" to "solid", "borderBottomColor" to "#f5f5f5")),
                    "shop-select" to _pS(_uM("width" to 24, "height" to 24, "display" to "flex", "alignItems" to "center", "justifyContent" to "center", "marginRight" to 8, "flexShrink" to 0)),
                    "shop-icon" to _pS(_uM("fontSize" to 16, "marginRight" to 6, "flexShrink" to 0)),
                    "shop-name" to _pS(_uM("fontSize" to 14, "fontWeight" to "700", "color" to "#333333", "marginRight" to 4, "overflow" to "hidden", "textOverflow" to "ellipsis", "whiteSpace" to "nowrap")),
                    "shop-arrow" to _pS(_uM("fontSize" to 12, "color" to "#999999", "flexShrink" to 0)),
                    "cart-item" to _pS(_uM("display" to "flex", "flexDirection" to "row", "paddingTop" to 12, "paddingRight" to 12, "paddingBottom" to 12, "paddingLeft" to 12, "borderBottomWidth" to 1, "borderBottomStyle" to "solid", "borderBottomColor" to "#f5f5f5", "alignItems" to "center", "height" to 100, "borderBottomWidth:last-child" to "medium", "borderBottomStyle:last-child" to "none", "borderBottomColor:last-child" to "#000000")),
                    "item-select" to _pS(_uM("width" to 30, "height" to "100%", "display" to "flex", "alignItems" to "center", "justifyContent" to "center", "marginRight" to 5)),
                    "selected-icon" to _pS(_uM("width" to 18, "height" to 18, "backgroundColor" to "#ff5000", "color" to "#FFFFFF", "borderTopLeftRadius" to 9, "borderTopRightRadius" to 9, "borderBottomRightRadius" to 9, "borderBottomLeftRadius" to 9, "textAlign" to "center", "lineHeight" to "18px", "fontSize" to 12)),
                    "unselected-icon" to _pS(_uM("width" to 18, "height" to 18, "borderTopWidth" to 1, "borderRightWidth" to 1, "borderBottomWidth" to 1, "borderLeftWidth" to 1, "borderTopStyle" to "solid", "borderRightStyle" to "solid", "borderBottomStyle" to "solid", "borderLeftStyle" to "solid", "borderTopColor" to "#dddddd", "borderRightColor" to "#dddddd", "borderBottomColor" to "#dddddd", "borderLeftColor" to "#dddddd", "borderTopLeftRadius" to 9, "borderTopRightRadius" to 9, "borderBottomRightRadius" to 9, "borderBottomLeftRadius" to 9)),
                    "item-image" to _pS(_uM("width" to 70, "height" to 70, "borderTopLeftRadius" to 6, "borderTopRightRadius" to 6, "borderBottomRightRadius" to 6, "borderBottomLeftRadius" to 6, "marginRight" to 10, "flexShrink" to 0)),
                    "item-info" to _pS(_uM("flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%", "display" to "flex", "flexDirection" to "column", "justifyContent" to "space-between", "height" to 70, "overflow" to "hidden")),
                    "info-top" to _pS(_uM("display" to "flex", "flexDirection" to "column")),
                    "item-name" to _pS(_uM("fontSize" to 14, "color" to "#333333", "marginBottom" to 2, "overflow" to "hidden", "fontWeight" to "bold", "textOverflow" to "ellipsis")),
                    "item-spec" to _pS(_uM("fontSize" to 12, "color" to "#999999", "marginBottom" to "auto")),
                    "item-footer" to _pS(_uM("display" to "flex", "flexDirection" to "row", "justifyContent" to "space-between", "alignItems" to "center", "width" to "100%")),
                    "item-price" to _pS(_uM("fontSize" to 16, "color" to "#ff5000", "fontWeight" to "bold")),
                    "quantity-control" to _pS(_uM("display" to "flex", "flexDirection" to "row", "alignItems" to "center", "backgroundColor" to "#f5f5f5", "borderTopLeftRadius" to 12, "borderTopRightRadius" to 12, "borderBottomRightRadius" to 12, "borderBottomLeftRadius" to 12, "overflow" to "hidden", "height" to 28)),
                    "quantity-btn" to _pS(_uM("width" to 28, "height" to 28, "textAlign" to "center", "lineHeight" to "28px", "fontSize" to 16, "color" to "#333333", "backgroundColor" to "#eeeeee")),
                    "quantity-value" to _pS(_uM("minWidth" to 36, "textAlign" to "center", "fontSize" to 14, "lineHeight" to "28px", "color" to "#333333")),
                    "recommend-section" to _pS(_uM("marginTop" to 20, "marginRight" to 10, "marginBottom" to 20, "marginLeft" to 10, "backgroundColor" to "#FFFFFF", "borderTopLeftRadius" to 10, "borderTopRightRadius" to 10, "borderBottomRightRadius" to 10, "borderBottomLeftRadius" to 10, "paddingTop" to 15, "paddingRight" to 15, "paddingBottom" to 15, "paddingLeft" to 15)),
                    "section-header" to _pS(_uM("marginBottom" to 15, "display" to "flex", "flexDirection" to "row", "justifyContent" to "space-between", "alignItems" to "center")),
                    "refresh-btn" to _pS(_uM("display" to "flex", "flexDirection" to "row", "alignItems" to "center", "paddingTop" to 4, "paddingRight" to 8, "paddingBottom" to 4, "paddingLeft" to 8)),
                    "refresh-icon" to _pS(_uM("fontSize" to 14, "marginRight" to 4)),
                    "refresh-text" to _pS(_uM("fontSize" to 12, "color" to "#999999")),
                    "section-title" to _pS(_uM("fontSize" to 16, "fontWeight" to "bold", "color" to "#333333")),
                    "recommend-list" to _pS(_uM("display" to "flex", "flexDirection" to "row", "flexWrap" to "wrap", "justifyContent" to "space-between")),
                    "recommend-item" to _pS(_uM("display" to "flex", "flexDirection" to "column", "backgroundImage" to "none", "backgroundColor" to "#ffffff", "borderTopLeftRadius" to 8, "borderTopRightRadius" to 8, "borderBottomRightRadius" to 8, "borderBottomLeftRadius" to 8, "overflow" to "hidden", "width" to "48%", "marginBottom" to 12)),
                    "recommend-image" to _pS(_uM("width" to "100%", "height" to 170, "borderTopLeftRadius" to 8, "borderTopRightRadius" to 8, "borderBottomRightRadius" to 8, "borderBottomLeftRadius" to 8, "marginBottom" to 8, "backgroundImage" to "none", "backgroundColor" to "#f5f5f5")),
                    "recommend-name" to _pS(_uM("fontSize" to 13, "color" to "#333333", "marginBottom" to 5, "lineHeight" to 1.4, "height" to 36, "overflow" to "hidden", "textOverflow" to "ellipsis")),
                    "recommend-bottom" to _pS(_uM("display" to "flex", "flexDirection" to "row", "justifyContent" to "space-between", "alignItems" to "center", "paddingRight" to 8)),
                    "recommend-price" to _pS(_uM("fontSize" to 15, "color" to "#ff5000", "fontWeight" to "bold")),
                    "recommend-add-btn" to _pS(_uM("width" to 24, "height" to 24, "backgroundColor" to "#ff5000", "borderTopLeftRadius" to 12, "borderTopRightRadius" to 12, "borderBottomRightRadius" to 12, "borderBottomLeftRadius" to 12, "display" to "flex", "alignItems" to "center", "justifyContent" to "center")),
                    "recommend-add-icon" to _pS(_uM("color" to "#FFFFFF", "fontSize" to 16, "lineHeight" to 1, "fontWeight" to "bold")),
                    "cart-action-bar" to _pS(_uM("backgroundColor" to "#FFFFFF", "marginTop" to 10, "marginRight" to 10, "marginBottom" to 10, "marginLeft" to 10, "borderTopLeftRadius" to 12, "borderTopRightRadius" to 12, "borderBottomRightRadius" to 12, "borderBottomLeftRadius" to 12, "paddingTop" to 10, "paddingRight" to 15, "paddingBottom" to 10, "paddingLeft" to 15, "boxShadow" to "0 2px 8px rgba(0,0,0,0.05)")),
                    "action-bar-content" to _pS(_uM("display" to "flex", "flexDirection" to "row", "alignItems" to "center", "justifyContent" to "space-between", "width" to "100%")),
                    "action-left" to _pS(_uM("display" to "flex", "flexDirection" to "row", "alignItems" to "center", "flexShrink" to 0)),
                    "action-right" to _pS(_uM("display" to "flex", "flexDirection" to "row", "alignItems" to "center", "justifyContent" to "flex-end", "flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%", "minWidth" to 0)),
                    "total-info" to _pS(_uM("display" to "flex", "flexDirection" to "row", "alignItems" to "center", "marginRight" to 10, "flexShrink" to 1, "overflow" to "hidden")),
                    "total-text" to _pS(_uM("fontSize" to 14, "color" to "#333333", "marginRight" to 2, "whiteSpace" to "nowrap", "flexShrink" to 0)),
                    "total-price" to _pS(_uM("fontSize" to 16, "color" to "#ff5000", "fontWeight" to "bold", "whiteSpace" to "nowrap", "overflow" to "hidden", "textOverflow" to "ellipsis")),
                    "checkout-btn" to _pS(_uM("backgroundColor" to "#ff5000", "color" to "#FFFFFF", "borderTopWidth" to "medium", "borderRightWidth" to "medium", "borderBottomWidth" to "medium", "borderLeftWidth" to "medium", "borderTopStyle" to "none", "borderRightStyle" to "none", "borderBottomStyle" to "none", "borderLeftStyle" to "none", "borderTopColor" to "#000000", "borderRightColor" to "#000000", "borderBottomColor" to "#000000", "borderLeftColor" to "#000000", "borderTopLeftRadius" to 25, "borderTopRightRadius" to 25, "borderBottomRightRadius" to 25, "borderBottomLeftRadius" to 25, "paddingTop" to 6, "paddingRight" to 16, "paddingBottom" to 6, "paddingLeft" to 16, "fontSize" to 14, "whiteSpace" to "nowrap", "flexShrink" to 0, "marginTop" to 0, "marginRight" to 0, "marginBottom" to 0, "marginLeft" to 0)),
                    "delete-btn" to _pS(_uM("backgroundColor" to "#ff3b30", "color" to "#FFFFFF", "borderTopWidth" to "medium", "borderRightWidth" to "medium", "borderBottomWidth" to "medium", "borderLeftWidth" to "medium", "borderTopStyle" to "none", "borderRightStyle" to "none", "borderBottomStyle" to "none", "borderLeftStyle" to "none", "borderTopColor" to "#000000", "borderRightColor" to "#000000", "borderBottomColor" to "#000000", "borderLeftColor" to "#000000", "borderTopLeftRadius" to 25, "borderTopRightRadius" to 25, "borderBottomRightRadius" to 25, "borderBottomLeftRadius" to 25, "paddingTop" to 6, "paddingRight" to 20, "paddingBottom" to 6, "paddingLeft" to 20, "fontSize" to 14, "whiteSpace" to "nowrap", "flexShrink" to 0, "marginTop" to 0, "marginRight" to 0, "marginBottom" to 0, "marginLeft" to 0)),
                    "select-all" to _pS(_uM("display" to "flex", "flexDirection" to "row", "alignItems" to "center")),
                    "select-all-text" to _pS(_uM("marginLeft" to 8, "fontSize" to 14, "color" to "#333333", "whiteSpace" to "nowrap")),
                    "@TRANSITION" to _uM("action-btn" to _uM("property" to "all", "duration" to "0.2s", "timingFunction" to "ease"))
                );
            }
        /**
         * The page declares no props, emits, injections or child components, so these option
         * fields stay empty.
         */
        var inheritAttrs = true
        var inject: Map<String, Map<String, Any?>> = _uM()
        var emits: Map<String, Any?> = _uM()
        var props = _nP(_uM())
        var propsNeedCastKeys: UTSArray<String> = _uA()
        var components: Map<String, CreateVueComponent> = _uM()
    }
}
