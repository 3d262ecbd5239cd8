/*
 * Shows one consumer order. The page reads an order id from its load options and fetches the
 * order, its items and its address through the Supabase client. It then fetches the shop name and
 * delivery tracking, and renders the status, delivery, items, times, costs and the action buttons
 * that fit the status. All data lives in refs created inside setup; the render function reads
 * them, and the action handlers either navigate away or call a remote procedure and then patch the
 * loaded order's status locally instead of reloading. onLoad must run first, because every query
 * and most links use the id it stores.
 */
package uni.UNIEC68BC3

import io.dcloud.uniapp.extapi.hideLoading as uni_hideLoading
import io.dcloud.uniapp.extapi.makePhoneCall as uni_makePhoneCall
import io.dcloud.uniapp.extapi.navigateTo
import io.dcloud.uniapp.extapi.redirectTo
import io.dcloud.uniapp.extapi.setClipboardData as uni_setClipboardData
import io.dcloud.uniapp.extapi.showActionSheet as uni_showActionSheet
import io.dcloud.uniapp.extapi.showLoading as uni_showLoading
import io.dcloud.uniapp.extapi.showModal as uni_showModal
import io.dcloud.uniapp.extapi.showToast as uni_showToast
import io.dcloud.uniapp.framework.*
import io.dcloud.uniapp.framework.extapi.NavigateToOptions
import io.dcloud.uniapp.framework.extapi.RedirectToOptions
import io.dcloud.uniapp.runtime.UniNormalPage
import io.dcloud.uniapp.vue.*
import io.dcloud.uniapp.vue.shared.*
import io.dcloud.uts.*
import io.dcloud.uts.Date
import io.dcloud.uts.Map
import uts.sdk.modules.DCloudUniActionSheet.ShowActionSheetOptions
import uts.sdk.modules.DCloudUniActionSheet.ShowActionSheetSuccess
import uts.sdk.modules.DCloudUniClipboard.SetClipboardDataOptions
import uts.sdk.modules.DCloudUniMakePhoneCall.MakePhoneCallOptions
import uts.sdk.modules.DCloudUniModal.ShowModalOptions
import uts.sdk.modules.DCloudUniModal.UniShowModalResult
import uts.sdk.modules.DCloudUniPrompt.ShowLoadingOptions
import uts.sdk.modules.DCloudUniPrompt.ShowToastOptions

/**
 * Page subclass whose behaviour sits in the companion: setup builds the state and returns the
 * render function, and styles supplies the merged style table.
 */
open class GenPagesMallConsumerOrderDetail : Page {
    constructor(__ins: ComponentInternalInstance, __renderer: String?) : super(__ins, __renderer) {}
    companion object {
        /**
         * Runs once per page instance. Every helper below closes over the refs declared here, so
         * they all share one order, one item list, one address and one delivery record. The
         * returned lambda is the render function and is run again when refs it read change.
         */
        @Suppress("UNUSED_PARAMETER", "UNUSED_VARIABLE")
        var setup: (__props: GenPagesMallConsumerOrderDetail) -> Any? = fun(__props): Any? {
            val __ins = getCurrentInstance()!!;
            val _ctx = __ins.proxy as GenPagesMallConsumerOrderDetail;
            val _cache = __ins.renderCache;
            // Empty until onLoad fills it from the "id" or "orderId" option. loadOrderDetail,
            // payOrder, the cancel, confirm and refund calls, and the logistics and review links
            // all read it. If neither option is given it stays empty and nothing is fetched.
            val orderId = ref<String>("");
            // Null until the first successful load. While null, the render shows only the header
            // and an empty product card. The header then uses status 0, which gives the
            // unknown-status text, an empty description and the fallback icon. The delivery, info,
            // cost and action sections are all skipped.
            val order = ref<OrderType?>(null);
            // Replaced wholesale from the order's order_items on load. The product list renders it
            // keyed by item id, and rePurchase uses only its first entry.
            val orderItems = ref<UTSArray<OrderProductType>>(_uA());
            // Placeholder shown in the shop header until loadShopInfo finds a row; it is also sent
            // as merchantName when opening the chat page.
            val shopName = ref<String>("店铺名称");
            // Takes the embedded address of the loaded order. The select below aliases
            // receiver_name and receiver_phone to name and phone, which are the fields the
            // delivery card reads.
            val deliveryAddress = ref<AddressType?>(null);
            // Stays null when the delivery lookup returns nothing, and the courier block is then
            // hidden.
            val deliveryInfo = ref<DeliveryInfoType?>(null);
            // Maps order_status to the header title. A missing order counts as 0, and any value
            // outside 1 to 7 falls through to the last return.
            val getStatusText = fun(): String {
                val status = order.value?.order_status ?: 0;
                if (numberEquals(status, 1)) return "待付款";
                if (numberEquals(status, 2)) return "待发货";
                if (numberEquals(status, 3)) return "待收货";
                if (numberEquals(status, 4)) return "已完成";
                if (numberEquals(status, 5)) return "已取消";
                if (numberEquals(status, 6)) return "退款中";
                if (numberEquals(status, 7)) return "已退款";
                return "未知状态";
            };
            // Same status mapping as getStatusText but for the subtitle line; unknown codes give
            // an empty line rather than a fallback message.
            val getStatusDesc = fun(): String {
                val status = order.value?.order_status ?: 0;
                if (numberEquals(status, 1)) return "请尽快完成支付";
                if (numberEquals(status, 2)) return "商家正在打包商品";
                if (numberEquals(status, 3)) return "商品正在赶往您的地址";
                if (numberEquals(status, 4)) return "订单已完成，感谢支持";
                if (numberEquals(status, 5)) return "订单已取消";
                if (numberEquals(status, 6)) return "售后处理中";
                if (numberEquals(status, 7)) return "钱款已退回";
                return "";
            };
            // Only statuses 1 to 4 have their own icon; cancelled, refunding, refunded and unknown
            // codes all share the last one.
            val getStatusIcon = fun(): String {
                val status = order.value?.order_status ?: 0;
                if (numberEquals(status, 1)) return "💳";
                if (numberEquals(status, 2)) return "📦";
                if (numberEquals(status, 3)) return "🚚";
                if (numberEquals(status, 4)) return "✅";
                return "📝";
            };
            // Builds the modifier class that is joined onto "order-status" in the header. For
            // example, status 3 gives "status-3" and a missing order gives "status-0".
            val getStatusClass = fun(): String {
                val status = order.value?.order_status ?: 0;
                return "status-" + status.toString(10);
            };
            // Turns an address value into one display line. A plain string is returned untouched.
            // Anything else is copied through JSON into a UTSJSONObject, so its fields can be read
            // by name whatever its declared type.
            val getFullAddress = fun(addr: Any?): String {
                if (addr == null) return "";
                if (UTSAndroid.`typeof`(addr) == "string") {
                    return addr as String;
                }
                try {
                    // 安全解析地址对象
                    val addrObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(addr)), " at pages/mall/consumer/order-detail.uvue:258") as UTSJSONObject;

                    // 1. 优先返回已经拼接好的 address 字段
                    val addressField = addrObj.getString("address");
                    // An empty address field is treated as absent, so the separate parts below are
                    // used instead.
                    if (addressField != null && addressField != "") {
                        return addressField;
                    }

                    // 2. 手动拼接 province + city + district + detail
                    // 使用健壮的默认值处理，避免 null 导致拼接失败
                    val province = addrObj.getString("province") ?: "";
                    val city = addrObj.getString("city") ?: "";
                    val district = addrObj.getString("district") ?: "";
                    // detail falls back to address_detail, which covers rows that use either
                    // column name.
                    val detail = addrObj.getString("detail") ?: addrObj.getString("address_detail") ?: "";

                    // Parts are joined with no separator. For example, province "A", city "B", no
                    // district and detail "C" give "ABC"; a value with none of the four fields
                    // gives "".
                    return province + city + district + detail;
                } catch (e: Throwable) {
                    console.error("[getFullAddress] 解析地址失败:", e, " at pages/mall/consumer/order-detail.uvue:268");
                    // Failures are logged and render as an empty address line, so the rest of the
                    // delivery card still draws.
                    return "";
                }
            };
            // Holds a reference to the top-level formatter; getSpecText forwards each item's
            // specifications to it.
            val formatSpecs = ::gen_formatSpecs_fn;
            val getSpecText = fun(specs: Any?): String {
                return formatSpecs(specs);
            };
            // Renders an ISO string as year-month-day hour:minute with no zero padding, so seven
            // minutes past the hour shows as ":7". getMonth counts from zero, hence the +1. Empty
            // input short-circuits to "", so an order without created_at prints an empty time.
            val formatTime = fun(iso: String): String {
                if (iso == "") return "";
                val d = Date(iso);
                return "" + d.getFullYear().toString(10) + "-" + (d.getMonth() + 1).toString(10) + "-" + d.getDate().toString(10) + " " + d.getHours().toString(10) + ":" + d.getMinutes().toString(10);
            };
            val getPaymentMethodText = fun(method: Any?): String {
                return "在线支付";
            };
            // Empty text is ignored, so tapping copy on a missing order number or tracking number
            // does nothing. The toast appears only from the clipboard success callback.
            val copyText = fun(text: String) {
                if (text == "") return;
                uni_setClipboardData(SetClipboardDataOptions(data = text, success = { uni_showToast(ShowToastOptions(title = "已复制")); }));
            };

            // 加载店铺信息
            val loadShopInfo = fun(merchantId: String): UTSPromise<Unit> {
                return wrapUTSPromise(suspend w@{
                    try {
                        // 使用 Supabase SDK 查询店铺信息
                        val result = await(supaInstance.from("ml_shops").select("shop_name").eq("merchant_id", merchantId).limit(1).execute());
                        if (result.error != null) {
                            console.error("[loadShopInfo] 获取店铺信息失败:", result.error, " at pages/mall/consumer/order-detail.uvue:349");
                            return@w;
                        }
                        val rawData = result.data;
                        if (rawData == null) return@w;
                        // The data is treated as a row array; a value that is not an array fails
                        // this cast and lands in the catch.
                        val rawList = rawData as UTSArray<Any>;
                        if (numberEquals(rawList.length, 0)) return@w;
                        val shopData = rawList[0];
                        // Only the first row is read. The JSON round trip gives a UTSJSONObject
                        // whose shop_name can be read by key.
                        val shopObj = UTSAndroid.consoleDebugError(JSON.parse(JSON.stringify(shopData)), " at pages/mall/consumer/order-detail.uvue:360") as UTSJSONObject;
                        // A row without shop_name shows the generic fallback rather than keeping
                        // the initial placeholder.
                        shopName.value = shopObj.getString("shop_name") ?: "店铺";
                    } catch (e: Throwable) {
                        console.error("[loadShopInfo] 获取店铺信息异常:", e, " at pages/mall/consumer/order-detail.uvue:363");
                    }
                });
            };
            // Fetches the order named by orderId and stores it in order, orderItems and
            // deliveryAddress. It then starts the shop lookup and awaits the delivery lookup. The
            // loading indicator opened first is hidden on every exit path (errors, null data, an
            // empty list, exceptions and success), and each failure also shows a toast.
            val loadOrderDetail = fun(): UTSPromise<Unit> {
                return wrapUTSPromise(suspend w@{
                    uni_showLoading(ShowLoadingOptions(title = "加载中..."));
                    try {
                        // 使用 Supabase SDK 查询订单详情（包含商品项和地址）
                        val result = await(supaInstance.from("ml_orders").select("\n\t\t\t\t\t*,\n\t\t\t\t\torder_items:ml_order_items(*,product:ml_products(name)),\n\t\t\t\t\taddress:ml_user_addresses(*,name:receiver_name,phone:receiver_phone)\n\t\t\t\t").eq("order_id", orderId.value).limit(1).execute());
                        if (result.error != null) {
                            uni_hideLoading();
                            console.error("[loadOrderDetail] 获取订单详情失败:", result.error, " at pages/mall/consumer/order-detail.uvue:219");
                            uni_showToast(ShowToastOptions(title = "获取订单详情失败", icon = "none"));
                            return@w;
                        }
                        val rawData = result.data;
                        // Null data and an empty list both count as a missing order and get the
                        // same toast.
                        if (rawData == null) {
                            uni_hideLoading();
                            uni_showToast(ShowToastOptions(title = "订单不存在", icon = "none"));
                            return@w;
                        }
                        val rawList = rawData as UTSArray<Any>;
                        if (numberEquals(rawList.length, 0)) {
                            uni_hideLoading();
                            uni_showToast(ShowToastOptions(title = "订单不存在", icon = "none"));
                            return@w;
                        }
                        // Round-trips the first row through JSON to obtain a typed OrderType. If
                        // parsing yields null, the non-null assertion throws and the catch reports
                        // a generic load failure.
                        val orderData = JSON.parse<OrderType>(JSON.stringify(rawList[0]))!!;
                        order.value = orderData;
                        // A missing order_items field becomes an empty list, so the product loop
                        // always gets an array.
                        orderItems.value = orderData.order_items ?: _uA();
                        deliveryAddress.value = orderData.address;
                        // 加载店铺信息
                        if (orderData.merchant_id != null && orderData.merchant_id != "") {
                            // Not awaited: the delivery lookup below starts at once, and the shop
                            // name fills in whenever this call finishes. It is skipped for a null
                            // or empty merchant_id, which leaves the placeholder name.
                            loadShopInfo(orderData.merchant_id ?: "");
                        }
                        // 加载快递信息
                        deliveryInfo.value = await(supabaseService.queryDeliveryInfo(orderId.value));
                        // Reached only after the delivery lookup, so the indicator stays up
                        // through that request but not through the shop lookup.
                        uni_hideLoading();
                    } catch (e: Throwable) {
                        uni_hideLoading();
                        console.error("[loadOrderDetail] 加载订单详情异常:", e);
                        uni_showToast(ShowToastOptions(title = "加载失败", icon = "none"));
                    }
                });
            };
            // When the order has a merchant, opens the chat page for that merchant, with the shop
            // name percent-encoded for the query string. Otherwise it offers an action sheet with
            // two platform options.
            val contactService = fun() {
                // Needs both a loaded order and a non-empty merchant_id. A tap before loading
                // finishes therefore gets the action sheet.
                if (order.value != null && (order.value?.merchant_id ?: "") != "") {
                    // 有商家信息时直接进入与该商家的聊天
                    navigateTo(NavigateToOptions(url = "/pages/mall/consumer/chat?merchantId=" + order.value?.merchant_id + "&merchantName=" + UTSAndroid.consoleDebugError(encodeURIComponent(shopName.value), " at pages/mall/consumer/order-detail.uvue:476")));
                    return;
                }

                // 否则提供平台客服选项
                uni_showActionSheet(ShowActionSheetOptions(
                    itemList = _uA("在线客服", "拨打电话"),
                    success = fun(res: ShowActionSheetSuccess) {
                        // Index 1 is the second entry and starts a phone call; index 0, the first
                        // entry, only shows a toast.
                        if (numberEquals(res.tapIndex, 1)) {
                            uni_makePhoneCall(MakePhoneCallOptions(phoneNumber = "400-000-0000"));
                        } else {
                            uni_showToast(ShowToastOptions(title = "连接到了系统客服"));
                        }
                    }
                ));
            };
            // Opens the payment page with the order id and the total; an order without
            // total_amount sends amount 0.
            val payOrder = fun() {
                val totalAmount = order.value?.total_amount ?: 0;
                navigateTo(NavigateToOptions(url = "/pages/mall/consumer/payment?orderId=" + orderId.value + "&amount=" + totalAmount.toString(10)));
            };
            // Calls the cancelOrder remote procedure with a fixed reason. Success needs a response
            // body that is an object whose success field is exactly true. The loaded order is then
            // marked status 5 locally, without refetching. Otherwise the server's message, or a
            // fixed text, is toasted.
            val doCancelOrder = fun(): UTSPromise<Unit> {
                return wrapUTSPromise(suspend w@{
                    try {
                        val ret = await(supaInstance.rpc("cancelOrder", _uO("orderId" to orderId.value, "reason" to "\u7528\u6237\u4E3B\u52A8\u53D6\u6D88")));
                        if (ret.error != null) {
                            uni_showToast(ShowToastOptions(title = "\u53D6\u6D88\u5931\u8D25", icon = "none"));
                            return@w;
                        }
                        // A body that is present but not an object fails this cast and is handled
                        // by the catch.
                        val responseData = ret.data as UTSJSONObject?;
                        if (responseData != null && responseData.get("success") == true) {
                            order.value?.order_status = 5;
                            uni_showToast(ShowToastOptions(title = "\u8BA2\u5355\u5DF2\u53D6\u6D88"));
                            return@w;
                        }
                        // The message field is cast to String, so a non-string message throws and
                        // the catch shows the fixed failure text instead.
                        val msg = if (responseData != null && responseData.get("message") != null) (responseData.get("message") as String) else ("\u53D6\u6D88\u5931\u8D25");
                        uni_showToast(ShowToastOptions(title = msg, icon = "none"));
                    } catch (e: Throwable) {
                        console.error("[doCancelOrder] \u53D6\u6D88\u8BA2\u5355\u5F02\u5E38:", e, " at pages/mall/consumer/order-detail.uvue:543");
                        uni_showToast(ShowToastOptions(title = "\u53D6\u6D88\u5931\u8D25", icon = "none"));
                    }
                });
            };
            // Asks for confirmation first. Only a confirmed dialog calls doCancelOrder, and its
            // promise is not awaited here.
            val cancelOrder = fun() {
                uni_showModal(ShowModalOptions(title = "提示", content = "确定要取消订单吗？", success = fun(res: UniShowModalResult) {
                    if (res.confirm) {
                        doCancelOrder();
                    }
                }));
            };
            // Notifies the merchant through the remindDelivery procedure, keyed by the loaded
            // order's order_id field rather than the page's orderId. Only an error result or an
            // exception counts as failure; the returned data is not inspected.
            val remindDelivery = fun(): UTSPromise<Unit> {
                return wrapUTSPromise(suspend w@{
                    try {
                        val ret = await(supaInstance.rpc("remindDelivery", _uO("order_id" to (order.value?.order_id ?: ""))));
                        if (ret.error != null) {
                            uni_showToast(ShowToastOptions(title = "通知失败", icon = "none"));
                            return@w;
                        }
                        uni_showToast(ShowToastOptions(title = "已通知商家尽快发货"));
                    } catch (e: Throwable) {
                        uni_showToast(ShowToastOptions(title = "通知失败", icon = "none"));
                    }
                });
            };
            // The logistics and review pages both receive the page's orderId and do their own
            // loading.
            val viewLogistics = fun() {
                navigateTo(NavigateToOptions(url = "/pages/mall/consumer/logistics?orderId=" + orderId.value));
            };
            val goToReview = fun() {
                navigateTo(NavigateToOptions(url = "/pages/mall/consumer/review?orderId=" + orderId.value));
            };
            // Calls confirmReceipt. As with cancellation, only a body whose success field is
            // exactly true counts as success. Then the order is marked completed (status 4),
            // completed_at takes the response's timestamp field (null if absent), and the review
            // page opens. Any other body gives the generic failure toast.
            val doConfirmReceive = fun(): UTSPromise<Unit> {
                return wrapUTSPromise(suspend w@{
                    try {
                        val ret = await(supaInstance.rpc("confirmReceipt", _uO("orderId" to orderId.value)));
                        if (ret.error != null) {
                            uni_showToast(ShowToastOptions(title = "\u786E\u8BA4\u6536\u8D27\u5931\u8D25", icon = "none"));
                            return@w;
                        }
                        val responseData = ret.data as UTSJSONObject?;
                        if (responseData != null && responseData.get("success") == true) {
                            order.value?.order_status = 4;
                            order.value?.completed_at = responseData.get("timestamp") as String?;
                            uni_showToast(ShowToastOptions(title = "\u5DF2\u786E\u8BA4\u6536\u8D27", icon = "success"));
                            // Runs after the local update, so this page already holds status 4
                            // when the review page opens on top of it.
                            goToReview();
                            return@w;
                        }
                        uni_showToast(ShowToastOptions(title = "\u64CD\u4F5C\u5931\u8D25", icon = "none"));
                    } catch (e: Throwable) {
                        console.error("[doConfirmReceive] \u786E\u8BA4\u6536\u8D27\u5F02\u5E38:", e, " at pages/mall/consumer/order-detail.uvue:574");
                        uni_showToast(ShowToastOptions(title = "\u64CD\u4F5C\u5931\u8D25", icon = "none"));
                    }
                });
            };
            // Same confirm-then-act pattern as cancelOrder; a dismissed dialog changes nothing.
            val confirmReceive = fun() {
                uni_showModal(ShowModalOptions(title = "确认收货", content = "确保您已收到货物", success = fun(res: UniShowModalResult) {
                    if (res.confirm) {
                        doConfirmReceive();
                    }
                }));
            };
            // Opens the product page for the first ordered item only. With no order or an empty
            // item list it returns without navigating.
            val rePurchase = fun(): UTSPromise<Unit> {
                return wrapUTSPromise(suspend w@{
                    if (order.value == null || numberEquals(orderItems.value.length, 0)) return@w;
                    navigateTo(NavigateToOptions(url = "/pages/mall/consumer/product-detail?id=" + orderItems.value[0].product_id));
                });
            };
            // Delegates to supabaseService.applyRefund, which resolves to a boolean. True marks
            // the loaded order as refunding (status 6) locally; false or an exception shows the
            // failure toast.
            val doApplyRefund = fun(reason: String): UTSPromise<Unit> {
                return wrapUTSPromise(suspend w@{
                    try {
                        val success = await(supabaseService.applyRefund(orderId.value, reason));
                        if (success) {
                            if (order.value != null) {
                                // The null check means a refund accepted before any order has
                                // loaded only shows the toast.
                                order.value!!.order_status = 6;
                            }
                            uni_showToast(ShowToastOptions(title = "\u7533\u8BF7\u5DF2\u63D0\u4EA4"));
                        } else {
                            uni_showToast(ShowToastOptions(title = "\u63D0\u4EA4\u5931\u8D25", icon = "none"));
                        }
                    } catch (e: Throwable) {
                        console.error("[doApplyRefund] \u7533\u8BF7\u9000\u6B3E\u5F02\u5E38:", e, " at pages/mall/consumer/order-detail.uvue:649");
                        uni_showToast(ShowToastOptions(title = "\u63D0\u4EA4\u5931\u8D25", icon = "none"));
                    }
                });
            };
            // Uses an editable modal, so the typed text becomes the refund reason. Only a null
            // content gets the default reason; an empty entry is passed on as "".
            val applyRefund = fun() {
                uni_showModal(ShowModalOptions(title = "\u7533\u8BF7\u9000\u6B3E", editable = true, placeholderText = "\u8BF7\u8F93\u5165\u9000\u6B3E\u539F\u56E0", success = fun(res: UniShowModalResult) {
                    if (res.confirm) {
                        val reason = res.content ?: "\u7528\u6237\u4E3B\u52A8\u7533\u8BF7";
                        doApplyRefund(reason);
                    }
                }));
            };
            // After-sales on a completed order goes through the same refund dialog as a paid,
            // unshipped order.
            val applyAfterSales = fun() {
                applyRefund();
            };
            val goToShop = fun() {
                // 从订单中取商家 ID，取不到时提示
                val merchantId = order.value?.merchant_id ?: "";
                // The merchant id doubles as the shop page's id parameter; an order without one
                // gets a toast instead of navigation.
                if (merchantId != "") {
                    navigateTo(NavigateToOptions(url = "/pages/mall/consumer/shop-detail?id=" + merchantId));
                } else {
                    uni_showToast(ShowToastOptions(title = "商家信息不存在", icon = "none"));
                }
            };
            val goToProduct = fun(pid: String) {
                // 跳转到商品详情页
                navigateTo(NavigateToOptions(url = "/pages/mall/consumer/product-detail?id=" + pid));
            };
            // Returning true stops the default back action; returning false lets it go ahead.
            onBackPress(fun(options: OnBackPressOptions): Boolean {
                val pages = getCurrentPages();
                if (pages.length > 1) {
                    // With more than one page, the one just below this page in the stack decides
                    // where back leads.
                    val prevPage = pages[pages.length - 2] as UniNormalPage;
                    val prevRoute = prevPage.route ?: "";
                    // 从商品详情页或支付页进入时，拦截返回并重定向到订单列表
                    if (!prevRoute.includes("product-detail") && !prevRoute.includes("payment")) {
                        return false; // 正常返回
                    }
                    // redirectTo replaces this page, so the order list takes its place instead of
                    // the product or payment page underneath.
                    redirectTo(RedirectToOptions(url = "/pages/mall/consumer/orders"));
                    return true; // 拦截系统的默认返回
                }

                // 如果没有上一页（比如直接通过外部链接打开），依然跳转回列表页
                redirectTo(RedirectToOptions(url = "/pages/mall/consumer/orders"));
                // A stack holding only this page also ends on the order list.
                return true;
            });
            // "id" wins over "orderId" when both are present and non-empty. With neither, orderId
            // stays empty and no request is sent.
            onLoad(fun(options: OnLoadOptions) {
                val id = options["id"];
                val orderIdParam = options["orderId"];
                if (id != null && id != "") {
                    orderId.value = id;
                    loadOrderDetail();
                } else if (orderIdParam != null && orderIdParam != "") {
                    orderId.value = orderIdParam;
                    loadOrderDetail();
                }
            });
            // Each section below reads the refs directly, so a change to order, orderItems,
            // shopName, deliveryAddress or deliveryInfo rebuilds the tree.
            return fun(): Any? {
                return _cE("view", _uM("class" to "order-detail-page"), _uA(
                    _cE("scroll-view", _uM("scroll-y" to "true", "class" to "scroll-content"), _uA(
                        _cE("view", _uM("class" to _nC(_uA(
                            "order-status",
                            getStatusClass()
                        ))), _uA(
                            _cE("view", _uM("class" to "status-content"), _uA(
                                _cE("view", _uM("class" to "status-info"), _uA(
                                    _cE("view", _uM("class" to "status-title-row"), _uA(
                                        _cE("text", _uM("class" to "status-emoji"), _tD(getStatusIcon()), 1),
                                        _cE("text", _uM("class" to "status-text"), _tD(getStatusText()), 1)
                                    )),
                                    _cE("text", _uM("class" to "status-desc"), _tD(getStatusDesc()), 1)
                                ))
                            ))
                        ), 2),
                        if (isTrue(order.value != null && (order.value?.order_status ?: 0) >= 2)) {
                            // The delivery card appears once the order reaches status 2 or higher.
                            // That range also includes cancelled (5) and the refund statuses (6
                            // and 7).
                            _cE("view", _uM("key" to 0, "class" to "delivery-info card"), _uA(
                                _cE("view", _uM("class" to "delivery-header"), _uA(
                                    _cE("text", _uM("class" to "section-title"), "配送信息")
                                )),
                                _cE("view", _uM("class" to "delivery-info-content"), _uA(
                                    _cE("view", _uM("class" to "delivery-address"), _uA(
                                        _cE("view", _uM("class" to "address-icon"), "📍"),
                                        _cE("view", _uM("class" to "address-content"), _uA(
                                            _cE("view", _uM("class" to "address-user"), _uA(
                                                _cE("text", _uM("class" to "recipient"), _tD(deliveryAddress.value?.name ?: ""), 1),
                                                _cE("text", _uM("class" to "phone"), _tD(deliveryAddress.value?.phone ?: ""), 1)
                                            )),
                                            _cE("text", _uM("class" to "address-detail"), _tD(getFullAddress(deliveryAddress.value)), 1)
                                        ))
                                    )),
                                    if (isTrue(deliveryInfo.value != null && deliveryInfo.value?.tracking_no != "")) {
                                        // The courier row needs a delivery record whose
                                        // tracking_no is not the empty string; the copy tag next
                                        // to the number copies it.
                                        _cE("view", _uM("key" to 0, "class" to "courier-info"), _uA(
                                            _cE("view", _uM("class" to "courier-icon"), "🚚"),
                                            _cE("view", _uM("class" to "courier-content"), _uA(
                                                _cE("text", _uM("class" to "courier-label"), "物流信息"),
                                                _cE("view", _uM("class" to "tracking-row"), _uA(
                                                    _cE("text", _uM("class" to "carrier-name"), _tD(deliveryInfo.value?.carrier_name ?: "快递运单"), 1),
                                                    _cE("text", _uM("class" to "tracking-no"), _tD(deliveryInfo.value?.tracking_no ?: ""), 1),
                                                    _cE("view", _uM("class" to "copy-tag", "onClick" to fun(){
                                                        // Reads the number at tap time; copyText ignores an
                                                        // empty value.
                                                        copyText(deliveryInfo.value?.tracking_no ?: "");
                                                    }), _uA(
                                                        _cE("text", _uM("class" to "copy-tag-text"), "复制")
                                                    ), 8, _uA(
                                                        "onClick"
                                                    ))
                                                ))
                                            ))
                                        ))
                                    } else {
                                        _cC("v-if", true)
                                    }
                                ))
                            ))
                        } else {
                            _cC("v-if", true)
                        },
                        _cE("view", _uM("class" to "order-products card"), _uA(
                            _cE("view", _uM("class" to "shop-header", "onClick" to goToShop), _uA(
                                _cE("text", _uM("class" to "shop-icon"), "🏪"),
                                _cE("text", _uM("class" to "shop-name"), _tD(shopName.value), 1),
                                _cE("text", _uM("class" to "arrow-right"), ">")
                            )),
                            _cE(Fragment, null, RenderHelpers.renderList(orderItems.value, fun(item, __key, __index, _cached): Any {
                                // Each row is keyed by item id and opens that item's product page
                                // when tapped. Items without an image URL show the bundled default
                                // picture.
                                return _cE("view", _uM("key" to item.id, "class" to "product-item", "onClick" to fun(){
                                    goToProduct(item.product_id);
                                }), _uA(
                                    _cE("image", _uM("src" to if (item.image_url != null && item.image_url != "") item.image_url else "/static/default-product.png", "class" to "product-image", "mode" to "aspectFill"), null, 8, _uA(
                                        "src"
                                    )),
                                    _cE("view", _uM("class" to "product-info"), _uA(
                                        _cE("text", _uM("class" to "product-name"), _tD(item.product_name), 1),
                                        if (isTrue(item.specifications)) {
                                            // Shown only when specifications is truthy;
                                            // getSpecText turns the raw value into readable text.
                                            _cE("text", _uM("key" to 0, "class" to "product-spec"), _tD(getSpecText(item.specifications)), 1)
                                        } else {
                                            _cC("v-if", true)
                                        },
                                        _cE("view", _uM("class" to "price-quantity"), _uA(
                                            _cE("text", _uM("class" to "product-price"), "¥" + _tD(item.price), 1),
                                            _cE("text", _uM("class" to "product-quantity"), "×" + _tD(item.quantity), 1)
                                        ))
                                    ))
                                ), 8, _uA(
                                    "onClick"
                                ));
                            }), 128)
                        )),
                        if (order.value != null) {
                            // Info card. Tapping the order number copies it, and the order-time
                            // row is always present. The payment method and the paid, shipped and
                            // completed times each appear only when they are non-null and
                            // non-empty.
                            _cE("view", _uM("key" to 1, "class" to "order-info card"), _uA(
                                _cE("view", _uM("class" to "info-row"), _uA(
                                    _cE("text", _uM("class" to "info-label"), "订单编号"),
                                    _cE("text", _uM("class" to "info-value copyable", "onClick" to fun(){
                                        copyText(order.value?.order_no ?: "");
                                    }), _uA(
                                        _tD(order.value?.order_no ?: "") + " ",
                                        _cE("text", _uM("class" to "copy-icon"), "📄")
                                    ), 8, _uA(
                                        "onClick"
                                    ))
                                )),
                                _cE("view", _uM("class" to "info-row"), _uA(
                                    _cE("text", _uM("class" to "info-label"), "下单时间"),
                                    _cE("text", _uM("class" to "info-value"), _tD(formatTime(order.value?.created_at ?: "")), 1)
                                )),
                                if (isTrue(order.value?.payment_method != null && order.value?.payment_method != "")) {
                                    _cE("view", _uM("key" to 0, "class" to "info-row"), _uA(
                                        _cE("text", _uM("class" to "info-label"), "支付方式"),
                                        _cE("text", _uM("class" to "info-value"), _tD(getPaymentMethodText(order.value?.payment_method as Any)), 1)
                                    ))
                                } else {
                                    _cC("v-if", true)
                                },
                                if (isTrue(order.value?.paid_at != null && order.value?.paid_at != "")) {
                                    _cE("view", _uM("key" to 1, "class" to "info-row"), _uA(
                                        _cE("text", _uM("class" to "info-label"), "支付时间"),
                                        _cE("text", _uM("class" to "info-value"), _tD(formatTime(order.value?.paid_at ?: "")), 1)
                                    ))
                                } else {
                                    _cC("v-if", true)
                                },
                                if (isTrue(order.value?.shipped_at != null && order.value?.shipped_at != "")) {
                                    _cE("view", _uM("key" to 2, "class" to "info-row"), _uA(
                                        _cE("text", _uM("class" to "info-label"), "发货时间"),
                                        _cE("text", _uM("class" to "info-value"), _tD(formatTime(order.value?.shipped_at ?: "")), 1)
                                    ))
                                } else {
                                    _cC("v-if", true)
                                },
                                if (isTrue(order.value?.completed_at != null && order.value?.completed_at != "")) {
                                    _cE("view", _uM("key" to 3, "class" to "info-row"), _uA(
                                        _cE("text", _uM("class" to "info-label"), "完成时间"),
                                        _cE("text", _uM("class" to "info-value"), _tD(formatTime(order.value?.completed_at ?: "")), 1)
                                    ))
                                } else {
                                    _cC("v-if", true)
                                }
                            ))
                        } else {
                            _cC("v-if", true)
                        },
                        if (order.value != null) {
                            // Cost card. A null shipping fee prints as 0, and the discount row
                            // appears only when discount_amount is above 0. Amounts print as
                            // stored, with no rounding or formatting.
                            _cE("view", _uM("key" to 2, "class" to "cost-detail card"), _uA(
                                _cE("view", _uM("class" to "cost-row"), _uA(
                                    _cE("text", _uM("class" to "cost-label"), "商品总额"),
                                    _cE("text", _uM("class" to "cost-value"), "¥" + _tD(order.value?.product_amount ?: 0), 1)
                                )),
                                _cE("view", _uM("class" to "cost-row"), _uA(
                                    _cE("text", _uM("class" to "cost-label"), "运费"),
                                    _cE("text", _uM("class" to "cost-value"), "+¥" + _tD(if (order.value?.shipping_fee != null) order.value?.shipping_fee else 0), 1)
                                )),
                                if ((order.value?.discount_amount ?: 0) > 0) {
                                    _cE("view", _uM("key" to 0, "class" to "cost-row"), _uA(
                                        _cE("text", _uM("class" to "cost-label"), "优惠金额"),
                                        _cE("text", _uM("class" to "cost-value"), "-¥" + _tD(order.value?.discount_amount ?: 0), 1)
                                    ))
                                } else {
                                    _cC("v-if", true)
                                },
                                _cE("view", _uM("class" to "cost-row total"), _uA(
                                    _cE("text", _uM("class" to "cost-label"), "实付金额"),
                                    _cE("text", _uM("class" to "cost-value price"), "¥" + _tD(order.value?.total_amount ?: 0), 1)
                                ))
                            ))
                        } else {
                            _cC("v-if", true)
                        }
                    )),
                    if (order.value != null) {
                        // The action bar appears once an order is loaded. The support button is
                        // always present, and the button group beside it depends on order_status.
                        _cE("view", _uM("key" to 0, "class" to "bottom-actions"), _uA(
                            _cE("view", _uM("class" to "action-bar-wrapper"), _uA(
                                _cE("view", _uM("class" to "action-left", "onClick" to contactService), _uA(
                                    _cE("view", _uM("class" to "service-item"), _uA(
                                        _cE("text", _uM("class" to "service-icon"), "🎧"),
                                        _cE("text", _uM("class" to "service-label"), "客服")
                                    ))
                                )),
                                _cE("view", _uM("class" to "action-right"), _uA(
                                    if (numberEquals(order.value?.order_status, 1)) {
                                        // Status 1, awaiting payment: cancel, or go to payment.
                                        _cE("view", _uM("key" to 0, "class" to "btn-group"), _uA(
                                            _cE("button", _uM("class" to "btn", "onClick" to cancelOrder), "取消订单"),
                                            _cE("button", _uM("class" to "btn primary", "onClick" to payOrder), "立即支付")
                                        ))
                                    } else {
                                        _cC("v-if", true)
                                    },
                                    if (numberEquals(order.value?.order_status, 2)) {
                                        // Status 2: request a refund, or remind the merchant to
                                        // ship.
                                        _cE("view", _uM("key" to 1, "class" to "btn-group"), _uA(
                                            _cE("button", _uM("class" to "btn", "onClick" to applyRefund), "申请退款"),
                                            _cE("button", _uM("class" to "btn primary", "onClick" to remindDelivery), "提醒发货")
                                        ))
                                    } else {
                                        _cC("v-if", true)
                                    },
                                    if (numberEquals(order.value?.order_status, 3)) {
                                        // Status 3: view logistics, or confirm receipt.
                                        _cE("view", _uM("key" to 2, "class" to "btn-group"), _uA(
                                            _cE("button", _uM("class" to "btn", "onClick" to viewLogistics), "查看物流"),
                                            _cE("button", _uM("class" to "btn primary", "onClick" to confirmReceive), "确认收货")
                                        ))
                                    } else {
                                        _cC("v-if", true)
                                    },
                                    if (numberEquals(order.value?.order_status, 4)) {
                                        // Status 4: after-sales (the refund dialog), buy again, or
                                        // write a review.
                                        _cE("view", _uM("key" to 3, "class" to "btn-group"), _uA(
                                            _cE("button", _uM("class" to "btn", "onClick" to applyAfterSales), "申请售后"),
                                            _cE("button", _uM("class" to "btn", "onClick" to rePurchase), "再次购买"),
                                            _cE("button", _uM("class" to "btn primary", "onClick" to goToReview), "评价订单")
                                        ))
                                    } else {
                                        _cC("v-if", true)
                                    },
                                    if (numberEquals(order.value?.order_status, 5)) {
                                        // Status 5: buy again only. Statuses 6 and 7, and any
                                        // unknown code, show no button group.
                                        _cE("view", _uM("key" to 4, "class" to "btn-group"), _uA(
                                            _cE("button", _uM("class" to "btn primary", "onClick" to rePurchase), "重新购买")
                                        ))
                                    } else {
                                        _cC("v-if", true)
                                    }
                                ))
                            ))
                        ))
                    } else {
                        _cC("v-if", true)
                    }
                ));
            };
        };
        /**
         * Computed on first access and then cached: this page's rules from styles0 combined with
         * the app-wide GenApp.styles.
         */
        val styles: Map<String, Map<String, Map<String, Any>>> by lazy {
            _nCS(_uA(
                styles0
            ), _uA(
                GenApp.styles
            ))
        }
        /**
         * A getter, so each read builds a fresh map; styles reads it only once. Keys are class
         * names and values map style properties to values.
         */
        val styles0: Map<String, Map<String, Map<String, Any>>>
            get() {
                // The cost-row, cost-value and btn entries nest a second level. The "" key holds
                // the plain-class rules, and ".total", ".price" and ".primary" hold rules for
                // elements that also carry that class. This matches the template's "cost-row
                // total", "cost-value price" and "btn primary".
                return _uM("order-detail-page" to _pS(_uM("display" to "flex", "flexDirection" to "column", "flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%", "backgroundColor" to "#f5f5f5")), "scroll-content" to _pS(_uM("flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%", "paddingBottom" to 20)), "card" to _pS(_uM("backgroundColor" to "#ffffff", "marginTop" to 10, "marginRight" to 10, "marginBottom" to 10, "marginLeft" to 10, "paddingTop" to 15, "paddingRight" to 15, "paddingBottom" to 15, "paddingLeft" to 15, "borderTopLeftRadius" to 10, "borderTopRightRadius" to 10, "borderBottomRightRadius" to 10, "borderBottomLeftRadius" to 10)), "order-status" to _pS(_uM("backgroundImage" to "linear-gradient(135deg, #ff9000, #ff5000)", "backgroundColor" to "rgba(0,0,0,0)", "paddingTop" to 30, "paddingRight" to 20, "paddingBottom" to 30, "paddingLeft" to 20, "color" to "#FFFFFF", "display" to "flex", "flexDirection" to "column", "alignItems" to "center")), "status-content" to _pS(_uM("maxWidth" to 1200, "marginTop" to 0, "marginRight" to "auto", "marginBottom" to 0, "marginLeft" to "auto", "width" to "100%", "display" to "flex", "flexDirection" to "column", "alignItems" to "center", "textAlign" to "center")), "status-info" to _pS(_uM("display" to "flex", "flexDirection" to "column", "alignItems" to "center")), "status-title-row" to _pS(_uM("display" to "flex", "flexDirection" to "row", "alignItems" to "center", "justifyContent" to "center", "marginBottom" to 8)), "status-emoji" to _pS(_uM("fontSize" to 28, "marginRight" to 12)), "status-text" to _pS(_uM("fontSize" to 20, "fontWeight" to "bold", "letterSpacing" to 1)), "status-desc" to _pS(_uM("fontSize" to 14, "opacity" to 0.95, "textAlign" to "center")), "section-title" to _pS(_uM("fontWeight" to "bold", "fontSize" to 16, "marginBottom" to 10)), "delivery-address" to _pS(_uM("display" to "flex", "alignItems" to "flex-start")), "address-icon" to _pS(_uM("fontSize" to 20, "marginRight" to 10, "color" to "#666666")), "address-user" to _pS(_uM("marginBottom" to 5, "fontWeight" to "bold", "fontSize" to 14)), "phone" to _pS(_uM("marginLeft" to 10, "color" to "#666666", "fontWeight" to "normal")), "address-detail" to _pS(_uM("fontSize" to 13, "color" to "#333333", "lineHeight" to 1.4)), "courier-info" to _pS(_uM("marginTop" to 15, "paddingTop" to 15, "borderTopWidth" to 1, "borderTopStyle" to "solid", "borderTopColor" to "#f5f5f5", "display" to "flex", "flexDirection" to "row", "alignItems" to "flex-start")), "courier-icon" to _pS(_uM("fontSize" to 20, "marginRight" to 10, "color" to "#666666")), "courier-content" to _pS(_uM("flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%", "display" to "flex", "flexDirection" to "column")), "courier-label" to _pS(_uM("fontSize" to 14, "color" to "#333333", "fontWeight" to "bold", "marginBottom" to 5)), "tracking-row" to _pS(_uM("display" to "flex", "flexDirection" to "row", "alignItems" to "center", "flexWrap" to "wrap")), "carrier-name" to _pS(_uM("fontSize" to 12, "color" to "#999999", "marginRight" to 8)), "tracking-no" to _pS(_uM("fontSize" to 13, "color" to "#666666", "marginRight" to 10, "fontFamily" to "monospace")), "copy-tag" to _pS(_uM("backgroundColor" to "#fff2f0", "borderTopWidth" to 1, "borderRightWidth" to 1, "borderBottomWidth" to 1, "borderLeftWidth" to 1, "borderTopStyle" to "solid", "borderRightStyle" to "solid", "borderBottomStyle" to "solid", "borderLeftStyle" to "solid", "borderTopColor" to "#ffccc7", "borderRightColor" to "#ffccc7", "borderBottomColor" to "#ffccc7", "borderLeftColor" to "#ffccc7", "borderTopLeftRadius" to 4, "borderTopRightRadius" to 4, "borderBottomRightRadius" to 4, "borderBottomLeftRadius" to 4, "paddingTop" to 1, "paddingRight" to 8, "paddingBottom" to 1, "paddingLeft" to 8, "display" to "flex", "justifyContent" to "center", "alignItems" to "center")), "copy-tag-text" to _pS(_uM("color" to "#ff4d4f", "fontSize" to 11)), "shop-header" to _pS(_uM("display" to "flex", "flexDirection" to "row", "alignItems" to "center", "marginBottom" to 15, "paddingBottom" to 10, "borderBottomWidth" to 1, "borderBottomStyle" to "solid", "borderBottomColor" to "#f5f5f5", "width" to "100%")), "shop-icon" to _pS(_uM("marginRight" to 8, "fontSize" to 16)), "shop-name" to _pS(_uM("fontSize" to 14, "fontWeight" to "bold", "flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%", "color" to "#333333")), "arrow-right" to _pS(_uM("color" to "#999999", "fontSize" to 14, "marginLeft" to "auto")), "product-item" to _pS(_uM("display" to "flex", "flexDirection" to "row", "marginBottom" to 15, "alignItems" to "flex-start", "marginBottom:last-child" to 0)), "product-image" to _pS(_uM("width" to 90, "height" to 90, "borderTopLeftRadius" to 8, "borderTopRightRadius" to 8, "borderBottomRightRadius" to 8, "borderBottomLeftRadius" to 8, "marginRight" to 12, "backgroundColor" to "#f9f9f9", "flexShrink" to 0)), "product-info" to _pS(_uM("flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%", "display" to "flex", "flexDirection" to "column", "justifyContent" to "space-between", "minHeight" to 90)), "product-name" to _pS(_uM("fontSize" to 14, "lineHeight" to 1.4, "color" to "#333333", "overflow" to "hidden", "textOverflow" to "ellipsis", "lines" to 2, "marginBottom" to 4)), "product-spec" to _pS(_uM("fontSize" to 12, "color" to "#999999", "backgroundColor" to "#f5f5f5", "paddingTop" to 2, "paddingRight" to 5, "paddingBottom" to 2, "paddingLeft" to 5, "borderTopLeftRadius" to 4, "borderTopRightRadius" to 4, "borderBottomRightRadius" to 4, "borderBottomLeftRadius" to 4, "alignSelf" to "flex-start", "marginTop" to 5)), "price-quantity" to _pS(_uM("display" to "flex", "flexDirection" to "row", "justifyContent" to "space-between", "alignItems" to "center", "marginTop" to 5, "width" to "100%")), "product-price" to _pS(_uM("fontSize" to 16, "fontWeight" to "bold", "color" to "#333333")), "product-quantity" to _pS(_uM("color" to "#999999", "fontSize" to 12)), "info-row" to _pS(_uM("display" to "flex", "justifyContent" to "space-between", "marginBottom" to 10, "fontSize" to 13)), "info-label" to _pS(_uM("color" to "#999999")), "info-value" to _pS(_uM("color" to "#333333")), "copy-icon" to _pS(_uM("fontSize" to 12)), "cost-detail" to _pS(_uM("display" to "flex", "flexDirection" to "column", "alignItems" to "center", "paddingTop" to 20, "paddingRight" to 15, "paddingBottom" to 20, "paddingLeft" to 15)), "cost-row" to _uM("" to _uM("display" to "flex", "flexDirection" to "row", "justifyContent" to "space-between", "marginBottom" to 12, "fontSize" to 14, "width" to "100%", "maxWidth" to 400), ".total" to _uM("marginTop" to 15, "paddingTop" to 15, "borderTopWidth" to 1, "borderTopStyle" to "solid", "borderTopColor" to "#f5f5f5", "alignItems" to "center")), "cost-value" to _uM(".price" to _uM("color" to "#ff5000", "fontSize" to 20, "fontWeight" to "bold")), "bottom-actions" to _pS(_uM("backgroundColor" to "#ffffff", "paddingTop" to 12, "paddingRight" to 15, "paddingBottom" to 30, "paddingLeft" to 15, "boxShadow" to "0 -2px 15px rgba(0,0,0,0.08)")), "action-bar-wrapper" to _pS(_uM("maxWidth" to 1200, "marginTop" to 0, "marginRight" to "auto", "marginBottom" to 0, "marginLeft" to "auto", "width" to "100%", "display" to "flex", "flexDirection" to "row", "justifyContent" to "space-between", "alignItems" to "center")), "action-left" to _pS(_uM("paddingTop" to 0, "paddingRight" to 0, "paddingBottom" to 0, "paddingLeft" to 0, "marginRight" to 0)), "service-item" to _pS(_uM("display" to "flex", "flexDirection" to "column", "alignItems" to "center", "justifyContent" to "center", "minWidth" to 50)), "service-icon" to _pS(_uM("fontSize" to 20, "marginBottom" to 2)), "service-label" to _pS(_uM("fontSize" to 11, "color" to "#666666")), "action-right" to _pS(_uM("display" to "flex", "justifyContent" to "center", "alignItems" to "center")), "btn-group" to _pS(_uM("display" to "flex", "flexDirection" to "row", "justifyContent" to "flex-end")), "btn" to _uM("" to _uM("marginTop" to 0, "marginRight" to 0, "marginBottom" to 0, "marginLeft" to 12, "paddingTop" to 0, "paddingRight" to 18, "paddingBottom" to 0, "paddingLeft" to 18, "height" to 36, "lineHeight" to "36px", "fontSize" to 14, "borderTopLeftRadius" to 18, "borderTopRightRadius" to 18, "borderBottomRightRadius" to 18, "borderBottomLeftRadius" to 18, "backgroundImage" to "none", "backgroundColor" to "#ffffff", "borderTopWidth" to 1, "borderRightWidth" to 1, "borderBottomWidth" to 1, "borderLeftWidth" to 1, "borderTopStyle" to "solid", "borderRightStyle" to "solid", "borderBottomStyle" to "solid", "borderLeftStyle" to "solid", "borderTopColor" to "#dddddd", "borderRightColor" to "#dddddd", "borderBottomColor" to "#dddddd", "borderLeftColor" to "#dddddd", "color" to "#444444"), ".primary" to _uM("backgroundImage" to "linear-gradient(to right, #ff9000, #ff5000)", "backgroundColor" to "rgba(0,0,0,0)", "color" to "#ffffff", "borderTopWidth" to "medium", "borderRightWidth" to "medium", "borderBottomWidth" to "medium", "borderLeftWidth" to "medium", "borderTopStyle" to "none", "borderRightStyle" to "none", "borderBottomStyle" to "none", "borderLeftStyle" to "none", "borderTopColor" to "#000000", "borderRightColor" to "#000000", "borderBottomColor" to "#000000", "borderLeftColor" to "#000000", "fontWeight" to "bold", "boxShadow" to "0 4px 8px rgba(255, 80, 0, 0.2)")))
            }
        /**
         * The page declares no props, injections, emitted events or child components, and it keeps
         * attribute inheritance on.
         */
        var inheritAttrs = true;
        var inject: Map<String, Map<String, Any?>> = _uM();
        var emits: Map<String, Any?> = _uM();
        var props = _nP(_uM());
        var propsNeedCastKeys: UTSArray<String> = _uA();
        var components: Map<String, CreateVueComponent> = _uM();
    }
}

// Top level, so that the page and FormatSpecsFn share it. A named function because it calls
// itself on the result of parsing
// a string. Null and "" give "". A string that does not parse as JSON is shown as it
// is.
fun gen_formatSpecs_fn(specs: Any?): String {
    // Null gives "" at once.
    if (specs == null) return "";
    // Strings are tried as JSON first, so a stored JSON text is formatted like the object it
    // encodes.
    if (UTSAndroid.`typeof`(specs) == "string") {
        if ((specs as String) == "") return "";
        try {
            val parsed = UTSAndroid.consoleDebugError(JSON.parse(specs as String), " at pages/mall/consumer/order-detail.uvue:278");
            // Recurses on the parsed value. The literal text "null" parses to null and is returned
            // unchanged.
            if (parsed != null) return gen_formatSpecs_fn(parsed);
            return (specs as String);
        } catch (e: Throwable) {
            return (specs as String);
        }
    }
    // Non-string input is copied through JSON into a UTSJSONObject. Anything that is not an object
    // after the round trip, such as a number, fails the cast and yields "" from the catch.
    try {
        val specStr = JSON.stringify(specs);
        val specObj = UTSAndroid.consoleDebugError(JSON.parse(specStr), " at pages/mall/consumer/order-detail.uvue:290") as UTSJSONObject;
        // Known spec keys are checked in this fixed order, so the output follows this list rather
        // than the object's own key order. Case and language variants are listed as separate keys.
        val keys = _uA(
            "Color",
            "Size",
            "颜色",
            "尺寸",
            "规格",
            "默认",
            "spec",
            "color",
            "size"
        );
        val parts: UTSArray<String> = _uA();
        run {
            var i: Number = 0;
            while (i < keys.length) {
                val key = keys[i];
                val kVal = specObj.get(key);
                // Null and empty values are skipped, and each other match adds its text.
                if (kVal != null && kVal != "") {
                    parts.push(kVal.toString(10));
                }
                i++;
            }
        }
        // For example, {"Color":"red","Size":"L"} gives "red | L".
        if (parts.length > 0) {
            return parts.join(" | ");
        }
        // With no known keys, the JSON text itself is cleaned. For {"weight":"1kg","pack":"box"},
        // the braces and quotes are dropped, each colon gets a space and each comma becomes " | ",
        // giving "weight: 1kg | pack: box". Colons or commas inside values are rewritten the same
        // way.
        return specStr.replace(UTSRegExp("[{}\"]", "g"), "").replace(UTSRegExp(":", "g"), ": ").replace(UTSRegExp(",", "g"), " | ");
    } catch (e: Throwable) {
        // Any failure here leaves the item with an empty spec line.
        return "";
    }
}
