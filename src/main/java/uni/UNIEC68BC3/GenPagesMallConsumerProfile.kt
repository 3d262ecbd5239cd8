/*
 * Shows the consumer's profile page from fields on the page instance. Loader methods fill those
 * fields, and a render function built in setup reads them. Each show and each pull-down runs
 * refreshData, which loads the profile with balance and points, then the coupon count, then the
 * orders of the current tab, one after another. Tab switches reload the orders, while period
 * switches only change which loaded orders the stats count. Order actions either navigate to
 * another page with the order id or call the service and toast the outcome; the menu actions also
 * reload the list on success.
 */
package uni.UNIEC68BC3

import io.dcloud.uniapp.extapi.navigateTo
import io.dcloud.uniapp.extapi.showActionSheet as uni_showActionSheet
import io.dcloud.uniapp.extapi.showToast as uni_showToast
import io.dcloud.uniapp.framework.*
import io.dcloud.uniapp.framework.extapi.NavigateToOptions
import io.dcloud.uniapp.vue.*
import io.dcloud.uniapp.vue.shared.*
import io.dcloud.uts.*
import io.dcloud.uts.Date
import io.dcloud.uts.Map
import uts.sdk.modules.DCloudUniActionSheet.ShowActionSheetOptions
import uts.sdk.modules.DCloudUniActionSheet.ShowActionSheetSuccess
import uts.sdk.modules.DCloudUniPrompt.ShowToastOptions

/**
 * An order row as getOrders returns it: an ml_orders row with its ml_order_items and
 * ml_shops(shop_name).
 */
open class OrderItemType(
    open var id: String,
    open var order_no: String? = null,
    open var order_status: Number = 0,
    open var total_amount: Number = 0,
    open var created_at: String? = null,
    open var ml_order_items: UTSArray<OrderProductType>? = null,
    open var ml_shops: UTSJSONObject? = null
) : UTSObject()

/**
 * Consumer profile page: the signed-in user's name, balance, points and coupon count, the order
 * figures of a period, and the orders of the chosen tab with their actions. The page's fields
 * are read by the render function, which the host runs again after each event.
 */
open class GenPagesMallConsumerProfile : Page {
    constructor(__ins: ComponentInternalInstance, __renderer: String?) : super(__ins, __renderer) {}
    /**
     * Null when nobody is signed in; the header then shows 未登录.
     */
    open var userProfile: UserProfile? = null
    open var balance: Number = 0
    open var points: Number = 0
    open var couponCount: Number = 0
    // "all", "unpaid" (1), "unshipped" (2), "unreceived" (3) or "completed" (4).
    open var currentTab: String = "all"
    // "week", "month" or "year": the last 7, 30 or 365 days.
    open var statsPeriod: String = "month"
    /**
     * Replaced as a whole on each successful load; a failed load keeps the previous list.
     */
    open var orders: UTSArray<OrderItemType> = _uA()
    open fun gen_loadUserProfile_fn(): UTSPromise<Unit> {
        // Any error is logged, and the fields keep what they held before.
        return wrapUTSPromise(suspend {
            try {
                // Creates the ak_users row on first use. Signed out, it is null and the figures stay 0.
                this.userProfile = getCurrentUserBody()
                // Signed out, balance and points are set back to 0 rather than left over from an
                // earlier user.
                if (this.userProfile == null) {
                    this.balance = 0
                    this.points = 0
                } else {
                    // Two service calls made one after the other; if the first throws, points is
                    // not read.
                    this.balance = await(supabaseService.getUserBalance())
                    this.points = await(supabaseService.getUserPoints())
                }
            }
             catch (e: Throwable) {
                console.error("获取用户信息失败", e)
            }
        }
        )
    }
    open fun gen_updateCouponCount_fn(): UTSPromise<Unit> {
        return wrapUTSPromise(suspend {
            try {
                // On failure, couponCount keeps its previous value.
                this.couponCount = await(supabaseService.getUserCouponCount())
            }
             catch (e: Throwable) {
                console.error("获取优惠券数量失败", e)
            }
        }
        )
    }
    open fun gen_loadOrders_fn(): UTSPromise<Unit> {
        return wrapUTSPromise(suspend {
            try {
                // The tab maps to a status number passed to getOrders; "all" and any other name
                // stay 0. Example: "unreceived" sends 3.
                var status: Number = 0
                if (this.currentTab == "unpaid") {
                    status = 1
                } else if (this.currentTab == "unshipped") {
                    status = 2
                } else if (this.currentTab == "unreceived") {
                    status = 3
                } else if (this.currentTab == "completed") {
                    status = 4
                }
                val rows = await(supabaseService.getOrders(status))
                // The JSON round trip turns the service rows into OrderItemType objects, with
                // ml_order_items as OrderProductType. A null parse gives an empty list.
                this.orders = JSON.parse<UTSArray<OrderItemType>>(JSON.stringify(rows)) ?: _uA()
            }
             catch (e: Throwable) {
                console.error("获取订单失败", e)
            }
        }
        )
    }
    open fun gen_refreshData_fn(): Unit {
        // The three loads run in sequence, not in parallel. Each catches its own errors, so a
        // failure in one still lets the next run. The promise is dropped, so callers cannot wait
        // for it.
        wrapUTSPromise(suspend {
            await(this.gen_loadUserProfile_fn())
            await(this.gen_updateCouponCount_fn())
            await(this.gen_loadOrders_fn())
        }
        )
    }
    open fun gen_switchOrderTab_fn(tab: String): Unit {
        this.currentTab = tab
        // The reload is not awaited; the list shows the new tab's orders once getOrders answers.
        this.gen_loadOrders_fn()
    }
    open fun gen_switchStatsPeriod_fn(period: String): Unit {
        // Only the field changes. The period figures are recomputed from the loaded orders on the
        // next render, with no reload.
        this.statsPeriod = period
    }
    open fun gen_payOrder_fn(order: OrderItemType): Unit {
        // Sends only orderId and amount. navigateTo keeps this page in the stack, so going back
        // returns here.
        navigateTo(NavigateToOptions(url = "/pages/mall/consumer/payment?orderId=" + order.id + "&amount=" + order.total_amount.toString(10)))
    }
    // Any reply without an error counts as success, as on the order-detail page.
    open fun gen_remindShipping_fn(order: OrderItemType): Unit {
        wrapUTSPromise(suspend w@{
            try {
                // Calls the remindDelivery database function with the order id. A thrown error and
                // a reply carrying an error both end in the same failure toast.
                val ret = await(supaInstance.rpc("remindDelivery", _uO("order_id" to order.id)))
                if (ret.error != null) {
                    uni_showToast(ShowToastOptions(title = "通知失败", icon = "none"))
                    return@w
                }
                uni_showToast(ShowToastOptions(title = "已通知商家尽快发货"))
            }
             catch (e: Throwable) {
                uni_showToast(ShowToastOptions(title = "通知失败", icon = "none"))
            }
        }
        )
    }
    open fun gen_repurchase_fn(order: OrderItemType): Unit {
        wrapUTSPromise(suspend {
            // rePurchase resolves to whether the items went into the cart, and the page only
            // toasts the outcome.
            if (await(supabaseService.rePurchase(order))) {
                uni_showToast(ShowToastOptions(title = "已加入购物车"))
            } else {
                uni_showToast(ShowToastOptions(title = "加入购物车失败", icon = "none"))
            }
        }
        )
    }
    open fun gen_reviewOrder_fn(order: OrderItemType): Unit {
        navigateTo(NavigateToOptions(url = "/pages/mall/consumer/review?orderId=" + order.id))
    }
    open fun gen_viewOrderDetail_fn(order: OrderItemType): Unit {
        // The detail page takes the id as id, while the payment, review, logistics and refund
        // pages take orderId.
        navigateTo(NavigateToOptions(url = "/pages/mall/consumer/order-detail?id=" + order.id))
    }
    open fun gen_viewLogistics_fn(orderId: String): Unit {
        navigateTo(NavigateToOptions(url = "/pages/mall/consumer/logistics?orderId=" + orderId))
    }
    open fun gen_viewRefundProgress_fn(orderId: String): Unit {
        navigateTo(NavigateToOptions(url = "/pages/mall/consumer/refund?orderId=" + orderId))
    }
    // The choices follow the status: cancel while unpaid, refund once paid, confirm receipt while
    // shipped, delete once closed. A done choice reloads the list.
    open fun gen_showOrderMenu_fn(order: OrderItemType): Unit {
        // Example: status 3 gives [确认收货, 申请退款], and status 4 gives [申请退款, 删除订单]. Status 6 adds
        // nothing, so no sheet opens.
        val status = order.order_status
        val itemList: UTSArray<String> = _uA()
        if (numberEquals(status, 1)) {
            itemList.push("取消订单")
        }
        if (numberEquals(status, 3)) {
            itemList.push("确认收货")
        }
        if (numberEquals(status, 2) || numberEquals(status, 3) || numberEquals(status, 4)) {
            itemList.push("申请退款")
        }
        if (numberEquals(status, 4) || numberEquals(status, 5) || numberEquals(status, 7)) {
            itemList.push("删除订单")
        }
        if (numberEquals(itemList.length, 0)) {
            return
        }
        uni_showActionSheet(ShowActionSheetOptions(itemList = itemList, success = fun(res: ShowActionSheetSuccess) {
            // tapIndex indexes the same itemList shown in the sheet, and the action is picked by
            // that label, so the labels pushed above and compared below must match.
            val choice = itemList[res.tapIndex]
            wrapUTSPromise(suspend {
                // Stays false if the label matches no branch, which leads to the failure toast.
                var done = false
                if (choice == "取消订单") {
                    done = await(supabaseService.cancelOrder(order.id))
                } else if (choice == "确认收货") {
                    done = await(supabaseService.confirmOrderReceived(order.id))
                } else if (choice == "申请退款") {
                    done = await(supabaseService.applyRefund(order.id, "用户主动申请"))
                } else if (choice == "删除订单") {
                    done = await(supabaseService.deleteOrder(order.id))
                }
                if (done) {
                    // The toast joins the label with 成功 or 失败, for example 取消订单成功.
                    uni_showToast(ShowToastOptions(title = choice + "成功"))
                    // The list reloads only after a success, so the card then shows the order's
                    // new status.
                    await(this.gen_loadOrders_fn())
                } else {
                    uni_showToast(ShowToastOptions(title = choice + "失败", icon = "none"))
                }
            }
            )
        }
        ))
    }
    companion object {
        var setup = fun(__props: GenPagesMallConsumerProfile): Any? {
            val __ins = getCurrentInstance()!!
            val _ctx = __ins.proxy as GenPagesMallConsumerProfile
            val _cache = __ins.renderCache
            // Each wrapper binds a method to _ctx, the page instance, so the render function's
            // handlers call the methods above.
            val refreshData = GenPagesMallConsumerProfileRefreshData(_ctx)
            val switchOrderTab = GenPagesMallConsumerProfileSwitchOrderTab(_ctx)
            val switchStatsPeriod = GenPagesMallConsumerProfileSwitchStatsPeriod(_ctx)
            val payOrder = GenPagesMallConsumerProfilePayOrder(_ctx)
            val remindShipping = GenPagesMallConsumerProfileRemindShipping(_ctx)
            val repurchase = GenPagesMallConsumerProfileRepurchase(_ctx)
            val reviewOrder = GenPagesMallConsumerProfileReviewOrder(_ctx)
            val showOrderMenu = GenPagesMallConsumerProfileShowOrderMenu(_ctx)
            val viewOrderDetail = GenPagesMallConsumerProfileViewOrderDetail(_ctx)
            val viewLogistics = GenPagesMallConsumerProfileViewLogistics(_ctx)
            val viewRefundProgress = GenPagesMallConsumerProfileViewRefundProgress(_ctx)
            // Pairs of [key, label]: the key is compared with currentTab and passed on tap, and
            // the label is shown.
            val tabs = _uA(_uA("all", "全部"), _uA("unpaid", "待付款"), _uA("unshipped", "待发货"), _uA("unreceived", "待收货"), _uA("completed", "已完成"))
            val periods = _uA(_uA("week", "近7天"), _uA("month", "近30天"), _uA("year", "近一年"))
            // Statuses 1 to 7 have a label; anything else shows 未知状态.
            val getStatusText = fun(status: Number): String {
                if (numberEquals(status, 1)) return "待付款"
                if (numberEquals(status, 2)) return "待发货"
                if (numberEquals(status, 3)) return "待收货"
                if (numberEquals(status, 4)) return "已完成"
                if (numberEquals(status, 5)) return "已取消"
                if (numberEquals(status, 6)) return "退款中"
                if (numberEquals(status, 7)) return "已退款"
                return "未知状态"
            }
            // The loaded orders created within the chosen period: how many, and their total amount.
            val getPeriodOrders = fun(): UTSArray<OrderItemType> {
                var days: Number = 30
                if (_ctx.statsPeriod == "week") {
                    days = 7
                } else if (_ctx.statsPeriod == "year") {
                    days = 365
                }
                // The cut-off is in milliseconds: week gives now − 7 × 86400000 = now − 604800000.
                // Orders without created_at are left out, and only the loaded orders of the
                // current tab are counted.
                val since = Date.now() - days * 86400000
                return _ctx.orders.filter(fun(o): Boolean {
                    return o.created_at != null && Date(o.created_at!!).getTime() >= since
                }
                )
            }
            val getPeriodAmount = fun(): Number {
                // Sums total_amount over the period's orders, starting from 0. Example: 19.9 and
                // 30 give 49.9, shown as 49.90.
                return getPeriodOrders().reduce(fun(sum: Number, o): Number {
                    return sum + o.total_amount
                }
                , 0 as Number)
            }
            // Runs each time the page shows, so coming back from payment or order detail brings
            // fresh figures.
            onShow(fun(){
                refreshData()
            }
            )
            // A pull-down reloads the same three sets of data.
            onPullDownRefresh(fun(){
                refreshData()
            }
            )
            return fun(): Any {
                // Rebuilt from the page fields each time the host renders again.
                return _cE("view", _uM("class" to "profile-page"), _uA(
                    _cE("view", _uM("class" to "user-header"), _uA(
                        _cE("text", _uM("class" to "user-name"), _tD(if (_ctx.userProfile == null) {
                            "未登录"
                        } else if (_ctx.userProfile!!.username != "") {
                            // An empty username falls back to the email.
                            _ctx.userProfile!!.username
                        } else {
                            _ctx.userProfile!!.email
                        }), 1),
                        _cE("view", _uM("class" to "asset-row"), _uA(
                            _cE("view", _uM("class" to "asset-item"), _uA(
                                _cE("text", _uM("class" to "asset-value"), "¥" + _tD(_ctx.balance), 1),
                                _cE("text", _uM("class" to "asset-label"), "余额")
                            )),
                            _cE("view", _uM("class" to "asset-item"), _uA(
                                _cE("text", _uM("class" to "asset-value"), _tD(_ctx.points), 1),
                                _cE("text", _uM("class" to "asset-label"), "积分")
                            )),
                            _cE("view", _uM("class" to "asset-item"), _uA(
                                _cE("text", _uM("class" to "asset-value"), _tD(_ctx.couponCount), 1),
                                _cE("text", _uM("class" to "asset-label"), "优惠券")
                            ))
                        ))
                    )),
                    _cE("view", _uM("class" to "stats-section"), _uA(
                        _cE("view", _uM("class" to "period-tabs"), _uA(
                            _cE(Fragment, null, RenderHelpers.renderList(periods, fun(p, __key, __index, _cached): Any {
                                // The key is the period id, and the active class goes to the one
                                // matching statsPeriod.
                                return _cE("text", _uM("key" to p[0], "class" to _nC(_uA("period-tab", _uM("active" to (_ctx.statsPeriod == p[0])))), "onClick" to fun(){
                                    switchStatsPeriod(p[0])
                                }), _tD(p[1]), 11, _uA("onClick"))
                            }), 128)
                        )),
                        _cE("view", _uM("class" to "stats-row"), _uA(
                            _cE("text", _uM("class" to "stats-item"), "订单数 " + _tD(getPeriodOrders().length), 1),
                            _cE("text", _uM("class" to "stats-item"), "消费 ¥" + _tD(getPeriodAmount().toFixed(2)), 1)
                        ))
                    )),
                    _cE("view", _uM("class" to "order-tabs"), _uA(
                        _cE(Fragment, null, RenderHelpers.renderList(tabs, fun(t, __key, __index, _cached): Any {
                            // Same pattern for the order tabs, compared with currentTab.
                            return _cE("text", _uM("key" to t[0], "class" to _nC(_uA("order-tab", _uM("active" to (_ctx.currentTab == t[0])))), "onClick" to fun(){
                                switchOrderTab(t[0])
                            }), _tD(t[1]), 11, _uA("onClick"))
                        }), 128)
                    )),
                    if (numberEquals(_ctx.orders.length, 0)) {
                        // Shown for any empty list, including one left empty by a failed first
                        // load.
                        _cE("view", _uM("key" to 0, "class" to "empty-state"), _uA(
                            _cE("text", _uM("class" to "empty-text"), "暂无订单")
                        ))
                    } else {
                        _cE("view", _uM("key" to 1, "class" to "order-list"), _uA(
                            _cE(Fragment, null, RenderHelpers.renderList(_ctx.orders, fun(order, __key, __index, _cached): Any {
                                // A tap on the card opens the detail; the buttons stop the tap there.
                                return _cE("view", _uM("key" to order.id, "class" to "order-card", "onClick" to fun(){
                                    viewOrderDetail(order)
                                }), _uA(
                                    _cE("view", _uM("class" to "order-header"), _uA(
                                        _cE("text", _uM("class" to "shop-name"), _tD(order.ml_shops?.getString("shop_name") ?: "店铺"), 1),
                                        _cE("text", _uM("class" to "order-status"), _tD(getStatusText(order.order_status)), 1)
                                    )),
                                    _cE(Fragment, null, RenderHelpers.renderList(order.ml_order_items ?: _uA(), fun(item, __key, __index, _cached): Any {
                                        // A null item list renders no rows.
                                        return _cE("view", _uM("key" to item.id, "class" to "order-item"), _uA(
                                            _cE("image", _uM("class" to "item-image", "src" to item.image_url, "mode" to "aspectFill"), null, 8, _uA("src")),
                                            _cE("text", _uM("class" to "item-name"), _tD(item.product_name), 1),
                                            _cE("text", _uM("class" to "item-quantity"), "x" + _tD(item.quantity), 1)
                                        ))
                                    }), 128),
                                    _cE("view", _uM("class" to "order-footer"), _uA(
                                        _cE("text", _uM("class" to "order-no"), _tD(order.order_no), 1),
                                        _cE("text", _uM("class" to "order-total"), "实付 ¥" + _tD(order.total_amount), 1)
                                    )),
                                    _cE("view", _uM("class" to "order-actions"), _uA(
                                        _cE("button", _uM("class" to "btn", "onClick" to withModifiers(fun(){
                                            showOrderMenu(order)
                                        }, _uA("stop"))), "更多", 8, _uA("onClick")),
                                        if (numberEquals(order.order_status, 1)) {
                                            // One primary action per status: pay (1), remind (2),
                                            // logistics (3), review (4) or refund progress (6 or
                                            // 7). Status 5 gets none.
                                            _cE("button", _uM("key" to 0, "class" to "btn primary", "onClick" to withModifiers(fun(){
                                                payOrder(order)
                                            }, _uA("stop"))), "立即支付", 8, _uA("onClick"))
                                        } else if (numberEquals(order.order_status, 2)) {
                                            _cE("button", _uM("key" to 1, "class" to "btn primary", "onClick" to withModifiers(fun(){
                                                remindShipping(order)
                                            }, _uA("stop"))), "提醒发货", 8, _uA("onClick"))
                                        } else if (numberEquals(order.order_status, 3)) {
                                            _cE("button", _uM("key" to 2, "class" to "btn primary", "onClick" to withModifiers(fun(){
                                                viewLogistics(order.id)
                                            }, _uA("stop"))), "查看物流", 8, _uA("onClick"))
                                        } else if (numberEquals(order.order_status, 4)) {
                                            _cE("button", _uM("key" to 3, "class" to "btn primary", "onClick" to withModifiers(fun(){
                                                reviewOrder(order)
                                            }, _uA("stop"))), "评价", 8, _uA("onClick"))
                                        } else if (numberEquals(order.order_status, 6) || numberEquals(order.order_status, 7)) {
                                            _cE("button", _uM("key" to 4, "class" to "btn", "onClick" to withModifiers(fun(){
                                                viewRefundProgress(order.id)
                                            }, _uA("stop"))), "退款进度", 8, _uA("onClick"))
                                        } else {
                                            _cC("v-if", true)
                                        },
                                        if (numberEquals(order.order_status, 4) || numberEquals(order.order_status, 5)) {
                                            // Repurchase is offered for completed (4) and
                                            // cancelled (5) orders.
                                            _cE("button", _uM("key" to 5, "class" to "btn", "onClick" to withModifiers(fun(){
                                                repurchase(order)
                                            }, _uA("stop"))), "再次购买", 8, _uA("onClick"))
                                        } else {
                                            _cC("v-if", true)
                                        }
                                    ))
                                ), 8, _uA("onClick"))
                            }), 128)
                        ))
                    }
                ))
            }
        }
        ;
        var inheritAttrs = true
        var inject: Map<String, Map<String, Any?>> = _uM()
        var emits: Map<String, Any?> = _uM()
        var props = _nP(_uM())
        var propsNeedCastKeys: UTSArray<String> = _uA()
        var components: Map<String, CreateVueComponent> = _uM()
        val styles: Map<String, Map<String, Map<String, Any>>> by lazy {
                    // Built on first use by merging these styles with the app-wide ones.
                    _nCS(_uA(styles0), _uA(GenApp.styles))
                }
        val styles0: Map<String, Map<String, Map<String, Any>>>
            get() {
                // Entries with a ".active" or ".primary" sub-key add those properties when that
                // class is also on the element.
                return _uM("profile-page" to _pS(_uM("flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%", "backgroundColor" to "#f5f5f5")), "user-header" to _pS(_uM("backgroundColor" to "#ff5000", "paddingTop" to 30, "paddingRight" to 20, "paddingBottom" to 20, "paddingLeft" to 20)), "user-name" to _pS(_uM("fontSize" to 20, "fontWeight" to "bold", "color" to "#FFFFFF", "marginBottom" to 16)), "asset-row" to _pS(_uM("display" to "flex", "flexDirection" to "row", "justifyContent" to "space-around")), "asset-item" to _pS(_uM("display" to "flex", "flexDirection" to "column", "alignItems" to "center")), "asset-value" to _pS(_uM("fontSize" to 18, "fontWeight" to "bold", "color" to "#FFFFFF")), "asset-label" to _pS(_uM("fontSize" to 12, "color" to "#FFFFFF", "opacity" to 0.9)), "stats-section" to _pS(_uM("backgroundColor" to "#FFFFFF", "marginTop" to 10, "paddingTop" to 12, "paddingRight" to 16, "paddingBottom" to 12, "paddingLeft" to 16)), "period-tabs" to _pS(_uM("display" to "flex", "flexDirection" to "row", "marginBottom" to 10)), "period-tab" to _uM("" to _uM("fontSize" to 13, "color" to "#666666", "marginRight" to 16), ".active" to _uM("color" to "#ff5000", "fontWeight" to "bold")), "stats-row" to _pS(_uM("display" to "flex", "flexDirection" to "row", "justifyContent" to "space-around")), "stats-item" to _pS(_uM("fontSize" to 14, "color" to "#333333")), "order-tabs" to _pS(_uM("display" to "flex", "flexDirection" to "row", "justifyContent" to "space-around", "backgroundColor" to "#FFFFFF", "marginTop" to 10, "paddingTop" to 12, "paddingBottom" to 12)), "order-tab" to _uM("" to _uM("fontSize" to 14, "color" to "#333333"), ".active" to _uM("color" to "#ff5000", "fontWeight" to "bold")), "order-card" to _pS(_uM("backgroundColor" to "#FFFFFF", "marginTop" to 10, "marginRight" to 10, "marginLeft" to 10, "paddingTop" to 12, "paddingRight" to 12, "paddingBottom" to 12, "paddingLeft" to 12, "borderTopLeftRadius" to 8, "borderTopRightRadius" to 8, "borderBottomRightRadius" to 8, "borderBottomLeftRadius" to 8)), "order-header" to _pS(_uM("display" to "flex", "flexDirection" to "row", "justifyContent" to "space-between", "marginBottom" to 10)), "shop-name" to _pS(_uM("fontSize" to 14, "fontWeight" to "bold")), "order-status" to _pS(_uM("fontSize" to 13, "color" to "#ff5000")), "order-item" to _pS(_uM("display" to "flex", "flexDirection" to "row", "alignItems" to "center", "marginBottom" to 8)), "item-image" to _pS(_uM("width" to 60, "height" to 60, "marginRight" to 10, "borderTopLeftRadius" to 6, "borderTopRightRadius" to 6, "borderBottomRightRadius" to 6, "borderBottomLeftRadius" to 6)), "item-name" to _pS(_uM("flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%", "fontSize" to 13, "color" to "#333333")), "item-quantity" to _pS(_uM("fontSize" to 12, "color" to "#999999")), "order-footer" to _pS(_uM("display" to "flex", "flexDirection" to "row", "justifyContent" to "space-between", "marginTop" to 6)), "order-no" to _pS(_uM("fontSize" to 12, "color" to "#999999")), "order-total" to _pS(_uM("fontSize" to 14, "fontWeight" to "bold")), "order-actions" to _pS(_uM("display" to "flex", "flexDirection" to "row", "justifyContent" to "flex-end", "marginTop" to 10)), "btn" to _uM("" to _uM("marginLeft" to 10, "paddingTop" to 0, "paddingRight" to 14, "paddingBottom" to 0, "paddingLeft" to 14, "height" to 30, "lineHeight" to "30px", "fontSize" to 13, "borderTopLeftRadius" to 15, "borderTopRightRadius" to 15, "borderBottomRightRadius" to 15, "borderBottomLeftRadius" to 15, "backgroundColor" to "#FFFFFF", "color" to "#444444"), ".primary" to _uM("backgroundColor" to "#ff5000", "color" to "#FFFFFF")), "empty-state" to _pS(_uM("paddingTop" to 40, "paddingBottom" to 40, "display" to "flex", "alignItems" to "center")), "empty-text" to _pS(_uM("color" to "#999999", "fontSize" to 14)))
            }
    }
}
