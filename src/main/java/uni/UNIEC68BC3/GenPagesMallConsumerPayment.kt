/*
 * Runs the checkout screen for one order. On load it takes the order id, the amount and the price
 * parts from the page options. It looks the order up in the cached orders list in storage, builds
 * four fixed payment methods and fetches the user balance. All state sits in refs made in setup
 * and shared by closures, and the returned render function reads them, so each change redraws the
 * page. Balance and bank card payments go through a six-digit pad whose sixth digit submits
 * through a watch, and both paying and cancelling write the order status back to storage.
 */
package uni.UNIEC68BC3

import io.dcloud.uniapp.extapi.getStorageSync as uni_getStorageSync
import io.dcloud.uniapp.extapi.navigateBack as uni_navigateBack
import io.dcloud.uniapp.extapi.navigateTo as uni_navigateTo
import io.dcloud.uniapp.extapi.setStorageSync as uni_setStorageSync
import io.dcloud.uniapp.extapi.showModal as uni_showModal
import io.dcloud.uniapp.extapi.showToast as uni_showToast
import io.dcloud.uniapp.framework.OnBackPressOptions
import io.dcloud.uniapp.framework.OnLoadOptions
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.extapi.NavigateBackOptions
import io.dcloud.uniapp.framework.extapi.NavigateToOptions
import io.dcloud.uniapp.framework.onBackPress
import io.dcloud.uniapp.framework.onLoad
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.Fragment
import io.dcloud.uniapp.vue.RenderHelpers
import io.dcloud.uniapp.vue._cC
import io.dcloud.uniapp.vue._cE
import io.dcloud.uniapp.vue._nCS
import io.dcloud.uniapp.vue._nP
import io.dcloud.uniapp.vue._pS
import io.dcloud.uniapp.vue.getCurrentInstance
import io.dcloud.uniapp.vue.onMounted
import io.dcloud.uniapp.vue.onUnmounted
import io.dcloud.uniapp.vue.ref
import io.dcloud.uniapp.vue.shared._nC
import io.dcloud.uniapp.vue.shared._tD
import io.dcloud.uniapp.vue.shared.isTrue
import io.dcloud.uniapp.vue.watch
import io.dcloud.uts.Date
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.Math
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.console
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.minus
import io.dcloud.uts.numberEquals
import io.dcloud.uts.parseFloat
import io.dcloud.uts.plus
import io.dcloud.uts.slice
import io.dcloud.uts.times
import io.dcloud.uts.toFixed
import io.dcloud.uts.toString
import io.dcloud.uts.wrapUTSPromise

import uts.sdk.modules.DCloudUniModal.ShowModalOptions
import uts.sdk.modules.DCloudUniModal.UniShowModalResult
import uts.sdk.modules.DCloudUniPrompt.ShowToastOptions

/**
 * Page component whose class body holds only the constructor; its working state lives in the
 * closures that setup builds in the companion.
 */
open class GenPagesMallConsumerPayment : Page {
    constructor(__ins: ComponentInternalInstance, __renderer: String?) : super(__ins, __renderer) {}
    companion object {
        /**
         * Called once per page instance. It creates the refs, registers onLoad, onBackPress and a
         * watch on the password, and returns the render function, which rebuilds the view tree
         * from the current ref values on each update.
         */
        var setup: (__props: GenPagesMallConsumerPayment) -> Any? = fun(__props): Any? {
            val __ins = getCurrentInstance()!!
            val _ctx = __ins.proxy as GenPagesMallConsumerPayment
            val _cache = __ins.renderCache
            val orderId = ref("")
            val orderNo = ref("")
            // Total to pay. It is shown twice in the view and passed unchanged to payOrder, so
            // whatever onLoad or loadOrderInfo leaves here is the amount that gets charged.
            val amount = ref<Number>(0)
            val paymentMethods = ref<UTSArray<PaymentMethodType>>(_uA())
            // Starts as wechat, which matches the first entry built by loadPaymentMethods, so the
            // first card shows as selected before any tap.
            val selectedMethod = ref("wechat")
            val userBalance = ref<Number>(0)
            // Re-entry guard for confirmPayment; while it is set, the pay button shows the paying
            // message instead of the method label.
            val isPaying = ref(false)
            // Set only by selectPaymentMethod, and true for balance or bank card. It controls both
            // the password dots and the on-screen keypad, and it makes confirmPayment demand six
            // digits.
            val showPassword = ref(false)
            // Digits entered so far, never more than six through inputPassword; the watch
            // registered below runs on every change.
            val password = ref("")
            // The three price parts only feed the breakdown rows; nothing sums them back into
            // amount.
            val productAmount = ref<Number>(0)
            val deliveryFee = ref<Number>(0)
            val discountAmount = ref<Number>(0)
            // Builds the method list locally with every entry enabled, so the disabled branch in
            // selectPaymentMethod is not taken for these entries.
            val loadPaymentMethods = fun(){
                paymentMethods.value = _uA(PaymentMethodType(id = "wechat", name = "微信支付", description = "推荐安装微信5.0及以上版本使用", icon = "💳", enabled = true), PaymentMethodType(id = "alipay", name = "支付宝", description = "推荐安装支付宝10.0及以上版本使用", icon = "💳", enabled = true), PaymentMethodType(id = "balance", name = "余额支付", description = "使用账户余额支付", icon = "💰", enabled = true), PaymentMethodType(id = "bankcard", name = "银行卡支付", description = "支持储蓄卡、信用卡", icon = "💳", enabled = true))
            }
            // Fetches the balance without blocking. Until it resolves, userBalance stays 0, which
            // hides the balance section and makes a balance payment count as insufficient for any
            // positive amount.
            val loadUserBalance = fun(): UTSPromise<Unit> {
                return wrapUTSPromise(suspend {
                    userBalance.value = await(supabaseService.getUserBalance())
                })
            }
            // 按总金额拆分价格明细，误差计入商品总价
            val calculatePriceDetailsFn = fun(totalAmount: Number){
                // Splits 80/10/10, so product + delivery - discount equals 0.8 of the total, and
                // the check below replaces product whenever 0.2 of the total exceeds 0.01.
                // Example: 100 gives 80, 10 and 10, a computed total of 80 and a gap of 20, so
                // product becomes 100 + 10 - 10 = 100.
                productAmount.value = totalAmount * 0.8
                deliveryFee.value = totalAmount * 0.1
                discountAmount.value = totalAmount * 0.1
                val calculatedTotal = productAmount.value + deliveryFee.value - discountAmount.value
                if (Math.abs(calculatedTotal - totalAmount) > 0.01) {
                    productAmount.value = totalAmount + discountAmount.value - deliveryFee.value
                }
            }
            // Rewrites one order inside the cached orders JSON. Status 2 marks it paid with
            // payment_status 1; any other status, such as the 1 sent on cancel, sets
            // payment_status 0. Missing or empty data leaves an empty list, so nothing is found
            // and storage is not written. Any exception is only logged.
            val updateOrderInStorageFn = fun(targetOrderId: String, status: Number){
                try {
                    val ordersStr = uni_getStorageSync("orders")
                    var orders = UTSArray<Any?>()
                    if (ordersStr != null && ordersStr !== "") {
                        val parsed = UTSAndroid.consoleDebugError(JSON.parse(ordersStr as String), " at pages/mall/consumer/payment.uvue:207")
                        // Only an array is used; any other parsed shape leaves orders empty and
                        // ends in the not-found branch.
                        if (UTSArray.isArray(parsed)) {
                            var i = 0
                            while(i < (parsed as UTSArray<Any>).length){
                                // Each element is stringified and parsed again, so the list holds
                                // freshly parsed objects. Null results are skipped, and because
                                // storage is later rewritten from this rebuilt list, those entries
                                // disappear from it.
                                val itemStr = JSON.stringify((parsed as UTSArray<Any?>)[i])
                                val itemParsed = UTSAndroid.consoleDebugError(JSON.parse(itemStr), " at pages/mall/consumer/payment.uvue:212")
                                if (itemParsed != null) {
                                    orders.push(itemParsed)
                                }
                                i++
                            }
                        }
                    }
                    // -1 means not found. It is held as Any? and compared with numberEquals
                    // because it is later cast to Number for indexing.
                    var foundIndex: Any? = -1
                    run {
                        var i = 0
                        while(i < orders.length){
                            val o = orders[i] as Map<String, Any?>
                            // The first match by id wins; later entries with the same id stay
                            // untouched.
                            if (o["id"] == targetOrderId) {
                                foundIndex = i
                                break
                            }
                            i++
                        }
                    }
                    if (!numberEquals(foundIndex, -1)) {
                        (orders[foundIndex as Number] as MutableMap<String, Any?>)["status"] = status
                        (orders[foundIndex as Number] as MutableMap<String, Any?>)["payment_status"] = if (numberEquals(status, 2)) {
                            1
                        } else {
                            0
                        }
                        (orders[foundIndex as Number] as MutableMap<String, Any?>)["updated_at"] = Date().toISOString()
                        uni_setStorageSync("orders", JSON.stringify(orders))
                        console.log("订单状态已更新到Storage (orders):", targetOrderId, status, " at pages/mall/consumer/payment.uvue:235")
                    } else {
                        console.log("本地缓存中无订单数据，已忽略:", targetOrderId, " at pages/mall/consumer/payment.uvue:238")
                    }
                }
                 catch (e: Throwable) {
                    console.error("更新订单状态失败", e, " at pages/mall/consumer/payment.uvue:241")
                }
            }
            // Marks the order as status 1 in storage, leaves the page and then shows the toast.
            // The navigateBack here reaches onBackPress with from set to navigateBack, which lets
            // the page close instead of opening the dialog again.
            val cancelPayment = fun(): UTSPromise<Unit> {
                return wrapUTSPromise(suspend {
                    updateOrderInStorageFn(orderId.value, 1)
                    uni_navigateBack(NavigateBackOptions(delta = 1))
                    uni_showToast(ShowToastOptions(title = "已取消支付，订单已保存至待支付", icon = "none", duration = 2000))
                })
            }
            // The dialog's confirm button is labelled as cancelling payment, so res.confirm leads
            // to cancelPayment; the other button only closes the dialog and the page stays.
            val onCancelConfirmed = fun(res: UniShowModalResult){
                if (res.confirm) {
                    cancelPayment()
                }
            }
            // Used by the back press handler. It asks before leaving and does nothing further
            // until the user answers.
            val goBack = fun(){
                uni_showModal(ShowModalOptions(title = "取消支付", content = "确定要取消支付吗？取消后订单将保存到待支付订单中", confirmText = "取消支付", cancelText = "继续支付", success = fun(res: UniShowModalResult){
                    onCancelConfirmed(res)
                }))
            }
            // Looks up orderId in the stored orders. A match sets orderNo and amount, taking
            // total_amount parsed from a string when present and otherwise the numeric amount
            // field, then returns. With no stored value or no match, orderNo becomes ORD plus the
            // id, and amount falls back to 256 only if it is still 0.
            val loadOrderInfo = fun(): UTSPromise<Unit> {
                return wrapUTSPromise(suspend suspend@{
                    val ordersStr = uni_getStorageSync("orders")
                    if (ordersStr != null) {
                        // Parsed and cast directly to a list of maps, with no array check before
                        // the id scan.
                        val orders = UTSAndroid.consoleDebugError(JSON.parse(ordersStr as String), " at pages/mall/consumer/payment.uvue:258") as UTSArray<Map<String, Any>>
                        var storedOrder: Map<String, Any>? = null
                        var i = 0
                        while(i < orders.length){
                            if (orders[i]["id"] == orderId.value) {
                                storedOrder = orders[i]
                                break
                            }
                            i++
                        }
                        if (storedOrder != null) {
                            orderNo.value = storedOrder["order_no"] as String
                            var totalAmount: Number = 0
                            if (storedOrder["total_amount"] != null) {
                                // total_amount is read as text, e.g. "45.50" becomes 45.5 through
                                // toFloat.
                                val totalAmountStr = storedOrder["total_amount"] as String
                                totalAmount = totalAmountStr.toFloat()
                            } else {
                                totalAmount = storedOrder["amount"] as Number
                            }
                            amount.value = totalAmount
                            return@suspend
                        }
                    }
                    orderNo.value = "ORD" + orderId.value
                    if (numberEquals(amount.value, 0)) {
                        amount.value = 256
                    }
                })
            }
            // Options arrive as strings. The order lookup is started without waiting, so its
            // writes to amount and orderNo are not ordered against the assignments below. Price
            // parts given in options are used as they are.
            onLoad(fun(options: OnLoadOptions?){
                if (options != null) {
                    val orderIdValue = options["orderId"] as String?
                    if (orderIdValue != null) {
                        orderId.value = orderIdValue
                        loadOrderInfo()
                    }
                    val amountValue = options["amount"] as String?
                    if (amountValue != null) {
                        amount.value = parseFloat(amountValue.toString())
                    }
                    val productAmountValue = options["productAmount"] as String?
                    if (productAmountValue != null) {
                        productAmount.value = parseFloat(productAmountValue.toString())
                    }
                    val deliveryFeeValue = options["deliveryFee"] as String?
                    if (deliveryFeeValue != null) {
                        deliveryFee.value = parseFloat(deliveryFeeValue.toString())
                    }
                    val discountAmountValue = options["discountAmount"] as String?
                    if (discountAmountValue != null) {
                        discountAmount.value = parseFloat(discountAmountValue.toString())
                    }
                    // Runs only when productAmount is absent and amount is positive. The split
                    // replaces all three parts, overwriting any delivery or discount option
                    // already set. Example: amount 50 gives 40, 5 and 5, then product is corrected
                    // to 50.
                    if (productAmountValue == null && amount.value > 0) {
                        calculatePriceDetailsFn(amount.value)
                    }
                    // Methods and balance load only inside this non-null branch; with null options
                    // the method list stays empty.
                    loadPaymentMethods()
                    loadUserBalance()
                }
            })
            onMounted(fun(){})
            // Returning true keeps the page and shows the cancel dialog. A back triggered by
            // navigateBack, as in cancelPayment, returns false so the page closes normally.
            onBackPress(fun(options: OnBackPressOptions): Boolean {
                if (options.from === "navigateBack") {
                    return false
                }
                goBack()
                return true
            })
            // A null id from the service becomes the empty string, which verifyPassword treats as
            // no logged-in user.
            val getCurrentUserId = fun(): String {
                return supabaseService.getCurrentUserId() ?: ""
            }
            // The icon is chosen by method id with a default, not taken from the method's own icon
            // field.
            val getMethodIcon = fun(methodId: String): String {
                if (methodId == "wechat") return "💳"
                if (methodId == "alipay") return "💳"
                if (methodId == "balance") return "💰"
                if (methodId == "bankcard") return "💳"
                return "💳"
            }
            // Every switch to an enabled method clears the password, so digits typed for one
            // method never submit under another. A disabled method keeps the current choice and
            // only shows a toast.
            val selectPaymentMethod = fun(method: PaymentMethodType){
                if (method.enabled == false) {
                    uni_showToast(ShowToastOptions(title = "该支付方式暂不可用", icon = "none"))
                    return
                }
                selectedMethod.value = method.id
                showPassword.value = method.id === "balance" || method.id === "bankcard"
                password.value = ""
            }
            // The insufficient-balance text takes priority over the balance label; unknown ids
            // fall back to the generic confirm text.
            val getPayButtonText = fun(): String {
                if (selectedMethod.value === "balance" && userBalance.value < amount.value) {
                    return "余额不足"
                } else if (selectedMethod.value === "wechat") {
                    return "微信支付"
                } else if (selectedMethod.value === "alipay") {
                    return "支付宝支付"
                } else if (selectedMethod.value === "balance") {
                    return "余额支付"
                } else if (selectedMethod.value === "bankcard") {
                    return "银行卡支付"
                } else {
                    return "确认支付"
                }
            }
            // Checks run in order: already paying, balance below amount, then a password shorter
            // than six while the pad is shown. payOrder is then awaited, and a false result is
            // turned into an error so it shares the catch path. Only on success is the stored
            // order set to status 2. Any failure shows a toast with the error text, and isPaying
            // is reset in every case.
            val confirmPayment = fun(): UTSPromise<Unit> {
                return wrapUTSPromise(suspend suspend@{
                    if (isPaying.value) {
                        return@suspend
                    }
                    if (selectedMethod.value === "balance") {
                        if (userBalance.value < amount.value) {
                            uni_showToast(ShowToastOptions(title = "余额不足", icon = "none"))
                            return@suspend
                        }
                    }
                    if (showPassword.value && password.value.length < 6) {
                        uni_showToast(ShowToastOptions(title = "请输入完整的支付密码", icon = "none"))
                        return@suspend
                    }
                    isPaying.value = true
                    try {
                        if (!await(supabaseService.payOrder(orderId.value, selectedMethod.value, amount.value))) throw UTSError("订单支付状态更新失败")
                        updateOrderInStorageFn(orderId.value, 2)
                    }
                     catch (e: Throwable) {
                        console.error("支付失败", e)
                        uni_showToast(ShowToastOptions(title = "支付失败:" + e, icon = "none"))
                    }
                     finally {
                        isPaying.value = false
                    }
                })
            }
            // Reached from the password watch once six digits exist. With no current user it
            // clears the password so entry starts over, and it skips payment.
            val verifyPassword = fun(): UTSPromise<Unit> {
                return wrapUTSPromise(suspend suspend@{
                    if (getCurrentUserId() == "") {
                        uni_showToast(ShowToastOptions(title = "用户信息异常，请重新登录", icon = "none"))
                        password.value = ""
                        return@suspend
                    }
                    confirmPayment()
                })
            }
            // Acts only at exactly six characters. inputPassword caps entry at six, so a complete
            // entry submits once; deleting a digit and typing it again submits again.
            val onPasswordChanged = fun(newPassword: String){
                if (newPassword.length == 6) {
                    verifyPassword()
                }
            }
            // Presses are ignored once six digits are held.
            val inputPassword = fun(num: String){
                if (password.value.length >= 6) return
                password.value += num
            }
            val deletePassword = fun(){
                if (password.value.length > 0) {
                    // slice(0, -1) drops the last character, e.g. "1234" becomes "123".
                    password.value = password.value.slice(0, -1)
                }
            }
            // Reacts to every password change, including the resets to empty in
            // selectPaymentMethod and verifyPassword, which do nothing because only length 6 acts.
            watch(password, fun(newPassword: String){
                onPasswordChanged(newPassword)
            })
            val forgotPassword = fun(){
                // navigateTo opens the page on top, so this payment page stays in the stack
                // underneath.
                uni_navigateTo(NavigateToOptions(url = "/pages/user/forgot-password"))
            }
            onUnmounted(fun(){})
            // Re-runs on ref changes and builds, from top to bottom, the price breakdown, the
            // method list, the optional balance and password sections, the bottom bar, and the
            // keypad when showPassword is set.
            return fun(): Any? {
                return _cE("view", _uM("class" to "payment-page"), _uA(
                    _cE("scroll-view", _uM("class" to "payment-content", "direction" to "vertical"), _uA(
                        _cE("view", _uM("class" to "price-detail-section"), _uA(
                            _cE("text", _uM("class" to "section-title"), "价格明细"),
                            _cE("view", _uM("class" to "price-detail"), _uA(
                                _cE("view", _uM("class" to "price-row"), _uA(
                                    _cE("text", _uM("class" to "price-label"), "商品总价"),
                                    _cE("text", _uM("class" to "price-value"), "¥" + _tD(productAmount.value.toFixed(2)), 1)
                                )),
                                _cE("view", _uM("class" to "price-row"), _uA(
                                    _cE("text", _uM("class" to "price-label"), "运费"),
                                    _cE("text", _uM("class" to "price-value"), "+¥" + _tD(deliveryFee.value.toFixed(2)), 1)
                                )),
                                if (discountAmount.value > 0) {
                                    // The discount row appears only for a positive discount;
                                    // delivery and product rows always show.
                                    _cE("view", _uM("key" to 0, "class" to "price-row"), _uA(
                                        _cE("text", _uM("class" to "price-label"), "优惠减免"),
                                        _cE("text", _uM("class" to "price-value discount"), "-¥" + _tD(discountAmount.value.toFixed(2)), 1)
                                    ))
                                } else {
                                    _cC("v-if", true)
                                },
                                _cE("view", _uM("class" to "price-row total"), _uA(
                                    _cE("text", _uM("class" to "price-label"), "应付金额"),
                                    _cE("text", _uM("class" to "price-value total-price"), "¥" + _tD(amount.value.toFixed(2)), 1)
                                ))
                            )),
                            _cE("text", _uM("class" to "order-no"), "订单号: " + _tD(orderNo.value), 1)
                        )),
                        _cE("view", _uM("class" to "methods-section"), _uA(
                            _cE("text", _uM("class" to "section-title"), "选择支付方式"),
                            _cE("view", _uM("class" to "method-list"), _uA(
                                _cE(Fragment, null, RenderHelpers.renderList(paymentMethods.value, { method, _, _, _ ->
                                    _cE("view", _uM("key" to method.id, "class" to _nC(_uA(
                                        "method-item",
                                        _uM("selected" to (selectedMethod.value == method.id))
                                    )), "onClick" to fun(){
                                        // Tapping any card goes through selectPaymentMethod, which
                                        // handles the disabled case and the password reset.
                                        selectPaymentMethod(method)
                                    }), _uA(
                                        _cE("view", _uM("class" to "method-left"), _uA(
                                            _cE("text", _uM("class" to "method-icon"), _tD(getMethodIcon(method.id)), 1),
                                            _cE("view", _uM("class" to "method-info"), _uA(
                                                _cE("text", _uM("class" to "method-name"), _tD(method.name), 1),
                                                _cE("text", _uM("class" to "method-desc"), _tD(method.description), 1)
                                            ))
                                        )),
                                        if (selectedMethod.value == method.id) {
                                            // The check mark shows only on the card whose id
                                            // equals selectedMethod.
                                            _cE("view", _uM("key" to 0, "class" to "method-selected"), _uA(
                                                _cE("text", _uM("class" to "selected-icon"), "✓")
                                            ))
                                        } else {
                                            _cC("v-if", true)
                                        }
                                    ), 10, _uA(
                                        "onClick"
                                    ))
                                }), 128)
                            ))
                        )),
                        if (isTrue(selectedMethod.value == "balance" && userBalance.value > 0)) {
                            // The balance block appears only with balance chosen and a positive
                            // balance; the shortage tip inside it shows when the balance is below
                            // amount.
                            _cE("view", _uM("key" to 0, "class" to "balance-section"), _uA(
                                _cE("view", _uM("class" to "balance-info"), _uA(
                                    _cE("text", _uM("class" to "balance-label"), "账户余额"),
                                    _cE("text", _uM("class" to "balance-value"), "¥" + _tD(userBalance.value.toFixed(2)), 1)
                                )),
                                if (userBalance.value < amount.value) {
                                    _cE("view", _uM("key" to 0, "class" to "balance-tip"), _uA(
                                        _cE("text", _uM("class" to "tip-text"), "余额不足，请选择其他支付方式")
                                    ))
                                } else {
                                    _cC("v-if", true)
                                }
                            ))
                        } else {
                            _cC("v-if", true)
                        },
                        if (isTrue(showPassword.value)) {
                            // Six dots, one for each allowed digit. The dot at index i is filled
                            // once the password is longer than i, so with 3 digits, indexes 0 to 2
                            // are filled.
                            _cE("view", _uM("key" to 1, "class" to "password-section"), _uA(
                                _cE("text", _uM("class" to "password-title"), "请输入支付密码"),
                                _cE("view", _uM("class" to "password-input"), _uA(
                                    _cE(Fragment, null, RenderHelpers.renderList(6, { _, index, _, _ ->
                                        _cE("view", _uM("key" to index, "class" to "password-dot"), _uA(
                                            if (password.value.length > index) {
                                                _cE("text", _uM("key" to 0, "class" to "password-dot-text"), "●")
                                            } else {
                                                _cC("v-if", true)
                                            }
                                        ))
                                    }), 64)
                                )),
                                _cE("text", _uM("class" to "forgot-password", "onClick" to forgotPassword), "忘记密码？")
                            ))
                        } else {
                            _cC("v-if", true)
                        }
                    )),
                    _cE("view", _uM("class" to "payment-bottom"), _uA(
                        _cE("view", _uM("class" to "price-summary"), _uA(
                            _cE("text", _uM("class" to "summary-label"), "需支付:"),
                            _cE("text", _uM("class" to "summary-price"), "¥" + _tD(amount.value.toFixed(2)), 1)
                        )),
                        _cE("button", _uM("class" to _nC(_uA(
                            "pay-btn",
                            _uM("disabled" to (isPaying.value || selectedMethod.value == "balance" && userBalance.value < amount.value))
                        )), "onClick" to confirmPayment), _uA(
                            if (isTrue(!isPaying.value)) {
                                // The disabled look is only a class on the button, so taps still
                                // call confirmPayment, which repeats the paying and balance checks
                                // itself.
                                _cE("text", _uM("key" to 0, "class" to "pay-text"), _tD(getPayButtonText()), 1)
                            } else {
                                _cE("text", _uM("key" to 1, "class" to "pay-text"), "支付中...")
                            }
                        ), 2)
                    )),
                    if (isTrue(showPassword.value)) {
                        // A three-column grid, since keys are 33.33% wide. It holds nine numbered
                        // keys from renderList, each passing its number as a base-10 string to
                        // inputPassword, then an empty cell, 0 and delete, giving four rows.
                        _cE("view", _uM("key" to 0, "class" to "password-keyboard"), _uA(
                            _cE("view", _uM("class" to "keyboard-grid"), _uA(
                                _cE(Fragment, null, RenderHelpers.renderList(9, { num, _, _, _ ->
                                    _cE("view", _uM("key" to num, "class" to "keyboard-key", "onClick" to fun(){
                                        inputPassword(num.toString(10))
                                    }), _uA(
                                        _cE("text", _uM("class" to "key-text"), _tD(num), 1)
                                    ), 8, _uA(
                                        "onClick"
                                    ))
                                }), 64),
                                _cE("view", _uM("class" to "keyboard-key"), null),
                                _cE("view", _uM("class" to "keyboard-key", "onClick" to fun(){
                                    inputPassword("0")
                                }), _uA(
                                    _cE("text", _uM("class" to "key-text"), "0")
                                ), 8, _uA(
                                    "onClick"
                                )),
                                _cE("view", _uM("class" to "keyboard-key", "onClick" to deletePassword), _uA(
                                    _cE("text", _uM("class" to "key-text"), "⌫")
                                ))
                            ))
                        ))
                    } else {
                        _cC("v-if", true)
                    }
                ))
            }
        }
        /**
         * Built once on first use, combining this page's rules from getStyles0 with the app-wide
         * styles.
         */
        val styles: Map<String, Map<String, Map<String, Any>>> by lazy {
            _nCS(_uA(
                getStyles0()
            ), _uA(
                GenApp.styles
            ))
        }
        /**
         * Rules are keyed by class name. An empty inner key holds the base rule, and keys such as
         * .selected, .total or .disabled apply when that class is also present on the element.
         */
        fun getStyles0(): Map<String, Map<String, Map<String, Any>>> {
            return _uM("payment-page" to _pS(_uM("display" to "flex", "flexDirection" to "column", "position" to "fixed", "top" to 0, "left" to 0, "right" to 0, "bottom" to 0, "width" to "100%", "height" to "100%", "backgroundColor" to "#f5f5f5", "overflow" to "hidden")), "payment-header" to _pS(_uM("backgroundColor" to "#ffffff", "paddingTop" to 15, "paddingRight" to 15, "paddingBottom" to 15, "paddingLeft" to 15, "display" to "flex", "alignItems" to "center", "borderBottomWidth" to 1, "borderBottomStyle" to "solid", "borderBottomColor" to "#e5e5e5")), "back-btn" to _pS(_uM("fontSize" to 24, "color" to "#333333", "paddingTop" to 5, "paddingRight" to 5, "paddingBottom" to 5, "paddingLeft" to 5, "marginRight" to 15)), "header-title" to _pS(_uM("fontSize" to 18, "fontWeight" to "bold", "color" to "#333333")), "payment-content" to _pS(_uM("flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%")), "price-detail-section" to _pS(_uM("backgroundColor" to "#ffffff", "paddingTop" to 20, "paddingRight" to 15, "paddingBottom" to 20, "paddingLeft" to 15, "marginBottom" to 10)), "price-detail" to _pS(_uM("paddingTop" to 15, "paddingRight" to 15, "paddingBottom" to 15, "paddingLeft" to 15, "backgroundColor" to "#f8f9fa", "borderTopLeftRadius" to 8, "borderTopRightRadius" to 8, "borderBottomRightRadius" to 8, "borderBottomLeftRadius" to 8, "marginBottom" to 15)), "price-row" to _uM("" to _uM("display" to "flex", "justifyContent" to "space-between", "alignItems" to "center", "paddingTop" to 8, "paddingRight" to 0, "paddingBottom" to 8, "paddingLeft" to 0), ".total" to _uM("borderTopWidth" to 1, "borderTopStyle" to "solid", "borderTopColor" to "#e5e5e5", "marginTop" to 8, "paddingTop" to 15)), "price-label" to _pS(_uM("fontSize" to 14, "color" to "#666666")), "price-value" to _uM("" to _uM("fontSize" to 14, "color" to "#333333"), ".discount" to _uM("color" to "#4caf50"), ".total-price" to _uM("fontSize" to 18, "color" to "#ff4757", "fontWeight" to "bold")), "order-no" to _pS(_uM("fontSize" to 12, "color" to "#999999", "textAlign" to "center")), "methods-section" to _pS(_uM("backgroundColor" to "#ffffff", "paddingTop" to 20, "paddingRight" to 15, "paddingBottom" to 20, "paddingLeft" to 15, "marginBottom" to 10)), "section-title" to _pS(_uM("fontSize" to 16, "fontWeight" to "bold", "color" to "#333333", "marginBottom" to 15)), "method-list" to _pS(_uM("display" to "flex", "flexDirection" to "column")), "method-item" to _uM("" to _uM("display" to "flex", "alignItems" to "center", "justifyContent" to "space-between", "paddingTop" to 15, "paddingRight" to 15, "paddingBottom" to 15, "paddingLeft" to 15, "borderTopWidth" to 1, "borderRightWidth" to 1, "borderBottomWidth" to 1, "borderLeftWidth" to 1, "borderTopStyle" to "solid", "borderRightStyle" to "solid", "borderBottomStyle" to "solid", "borderLeftStyle" to "solid", "borderTopColor" to "#e5e5e5", "borderRightColor" to "#e5e5e5", "borderBottomColor" to "#e5e5e5", "borderLeftColor" to "#e5e5e5", "borderTopLeftRadius" to 8, "borderTopRightRadius" to 8, "borderBottomRightRadius" to 8, "borderBottomLeftRadius" to 8, "marginBottom" to 10), ".selected" to _uM("borderTopColor" to "#007aff", "borderRightColor" to "#007aff", "borderBottomColor" to "#007aff", "borderLeftColor" to "#007aff", "backgroundColor" to "#f0f8ff")), "method-left" to _pS(_uM("display" to "flex", "alignItems" to "center")), "method-icon" to _pS(_uM("fontSize" to 24, "marginRight" to 15)), "method-info" to _pS(_uM("display" to "flex", "flexDirection" to "column")), "method-name" to _pS(_uM("fontSize" to 16, "fontWeight" to "bold", "color" to "#333333", "marginBottom" to 5)), "method-desc" to _pS(_uM("fontSize" to 12, "color" to "#999999")), "method-selected" to _pS(_uM("width" to 24, "height" to 24, "borderTopLeftRadius" to 12, "borderTopRightRadius" to 12, "borderBottomRightRadius" to 12, "borderBottomLeftRadius" to 12, "backgroundColor" to "#007aff", "display" to "flex", "alignItems" to "center", "justifyContent" to "center")), "selected-icon" to _pS(_uM("color" to "#ffffff", "fontSize" to 14)), "balance-section" to _pS(_uM("backgroundColor" to "#ffffff", "paddingTop" to 15, "paddingRight" to 15, "paddingBottom" to 15, "paddingLeft" to 15, "marginBottom" to 10)), "balance-info" to _pS(_uM("display" to "flex", "justifyContent" to "space-between", "alignItems" to "center", "marginBottom" to 10)), "balance-label" to _pS(_uM("fontSize" to 14, "color" to "#333333")), "balance-value" to _pS(_uM("fontSize" to 18, "color" to "#ff4757", "fontWeight" to "bold")), "balance-tip" to _pS(_uM("paddingTop" to 10, "paddingRight" to 10, "paddingBottom" to 10, "paddingLeft" to 10, "backgroundColor" to "#fff0f0", "borderTopLeftRadius" to 5, "borderTopRightRadius" to 5, "borderBottomRightRadius" to 5, "borderBottomLeftRadius" to 5)), "tip-text" to _pS(_uM("fontSize" to 12, "color" to "#ff4757")), "password-section" to _pS(_uM("backgroundColor" to "#ffffff", "paddingTop" to 30, "paddingRight" to 15, "paddingBottom" to 30, "paddingLeft" to 15, "textAlign" to "center", "marginBottom" to 10)), "password-title" to _pS(_uM("fontSize" to 16, "color" to "#333333", "marginBottom" to 30)), "password-input" to _pS(_uM("display" to "flex", "justifyContent" to "center", "marginBottom" to 20)), "password-dot" to _pS(_uM("width" to 12, "height" to 12, "borderTopLeftRadius" to 6, "borderTopRightRadius" to 6, "borderBottomRightRadius" to 6, "borderBottomLeftRadius" to 6, "backgroundColor" to "#333333", "display" to "flex", "alignItems" to "center", "justifyContent" to "center", "marginTop" to 0, "marginRight" to 7.5, "marginBottom" to 0, "marginLeft" to 7.5)), "password-dot-text" to _pS(_uM("color" to "#ffffff", "fontSize" to 8)), "forgot-password" to _pS(_uM("color" to "#007aff", "fontSize" to 14)), "payment-bottom" to _pS(_uM("backgroundColor" to "#ffffff", "borderTopWidth" to 1, "borderTopStyle" to "solid", "borderTopColor" to "#e5e5e5", "paddingTop" to 15, "paddingRight" to 15, "paddingBottom" to 15, "paddingLeft" to 15, "display" to "flex", "alignItems" to "center", "justifyContent" to "space-between")), "price-summary" to _pS(_uM("display" to "flex", "alignItems" to "flex-end")), "summary-label" to _pS(_uM("fontSize" to 14, "color" to "#333333", "marginRight" to 5)), "summary-price" to _pS(_uM("fontSize" to 20, "color" to "#ff4757", "fontWeight" to "bold")), "pay-btn" to _uM("" to _uM("backgroundColor" to "#007aff", "color" to "#ffffff", "paddingTop" to 0, "paddingRight" to 40, "paddingBottom" to 0, "paddingLeft" to 40, "height" to 45, "borderTopLeftRadius" to 22.5, "borderTopRightRadius" to 22.5, "borderBottomRightRadius" to 22.5, "borderBottomLeftRadius" to 22.5, "fontSize" to 16, "fontWeight" to "bold", "borderTopWidth" to "medium", "borderRightWidth" to "medium", "borderBottomWidth" to "medium", "borderLeftWidth" to "medium", "borderTopStyle" to "none", "borderRightStyle" to "none", "borderBottomStyle" to "none", "borderLeftStyle" to "none", "borderTopColor" to "#000000", "borderRightColor" to "#000000", "borderBottomColor" to "#000000", "borderLeftColor" to "#000000"), ".disabled" to _uM("backgroundColor" to "#cccccc", "opacity" to 0.6)), "password-keyboard" to _pS(_uM("backgroundColor" to "#ffffff", "borderTopWidth" to 1, "borderTopStyle" to "solid", "borderTopColor" to "#e5e5e5", "paddingTop" to 10, "paddingRight" to 10, "paddingBottom" to 10, "paddingLeft" to 10)), "keyboard-grid" to _pS(_uM("display" to "flex", "flexWrap" to "wrap", "backgroundColor" to "#e5e5e5")), "keyboard-key" to _pS(_uM("width" to "33.33%", "backgroundColor" to "#ffffff", "height" to 60, "display" to "flex", "alignItems" to "center", "justifyContent" to "center", "borderTopWidth" to 1, "borderRightWidth" to 1, "borderBottomWidth" to 1, "borderLeftWidth" to 1, "borderTopStyle" to "solid", "borderRightStyle" to "solid", "borderBottomStyle" to "solid", "borderLeftStyle" to "solid", "borderTopColor" to "#f5f5f5", "borderRightColor" to "#f5f5f5", "borderBottomColor" to "#f5f5f5", "borderLeftColor" to "#f5f5f5", "boxSizing" to "border-box")), "key-text" to _pS(_uM("fontSize" to 24, "color" to "#333333")));
        }
        /**
         * Component options: none of props, emits, injects or child components are declared for
         * this page.
         */
        var inheritAttrs = true
        var inject: Map<String, Map<String, Any?>> = _uM()
        var emits: Map<String, Any?> = _uM()
        var props = _nP(_uM())
        var propsNeedCastKeys: UTSArray<String> = _uA()
        var components: Map<String, CreateVueComponent> = _uM()
    }
}
