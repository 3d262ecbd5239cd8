/*
 * Runs the checkout page as closures over reactive refs that setup creates once and then shares.
 * On load, the cart's items are read from storage into checkoutItems and the default address is
 * loaded. On every show, the address list is loaded and then the default address again. The
 * computed shopGroups and totalAmount derive from checkoutItems, and the render function reads
 * them along with the address refs and panel flags. Submitting checks the address and the items,
 * creates one order through supabaseService, and redirects to the payment page with the order id
 * and the amount.
 */
package uni.UNIEC68BC3

import io.dcloud.uniapp.extapi.getStorageSync as uni_getStorageSync
import io.dcloud.uniapp.extapi.hideLoading as uni_hideLoading
import io.dcloud.uniapp.extapi.redirectTo as uni_redirectTo
import io.dcloud.uniapp.extapi.showLoading as uni_showLoading
import io.dcloud.uniapp.extapi.showToast as uni_showToast
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.framework.extapi.RedirectToOptions
import io.dcloud.uniapp.framework.onLoad
import io.dcloud.uniapp.framework.onShow
import io.dcloud.uniapp.runtime.UniInputEvent
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.Fragment
import io.dcloud.uniapp.vue.Ref
import io.dcloud.uniapp.vue.RenderHelpers
import io.dcloud.uniapp.vue._cC
import io.dcloud.uniapp.vue._cE
import io.dcloud.uniapp.vue._nCS
import io.dcloud.uniapp.vue._nP
import io.dcloud.uniapp.vue._pS
import io.dcloud.uniapp.vue.computed
import io.dcloud.uniapp.vue.getCurrentInstance
import io.dcloud.uniapp.vue.ref
import io.dcloud.uniapp.vue.shared._tD
import io.dcloud.uniapp.vue.shared.isTrue
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals
import io.dcloud.uts.parseFloat
import io.dcloud.uts.plus
import io.dcloud.uts.times
import io.dcloud.uts.toFixed
import io.dcloud.uts.toString
import io.dcloud.uts.wrapUTSPromise
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import uts.sdk.modules.DCloudUniPrompt.ShowLoadingOptions
import uts.sdk.modules.DCloudUniPrompt.ShowToastOptions

/**
 * Checkout page: the items the cart stored in `checkout_items` grouped by shop, the delivery
 * address (default first, any from the list, or a new one), and order submission, which opens
 * the payment page.
 */
open class GenPagesMallConsumerCheckout : Page {
    constructor(__ins: ComponentInternalInstance, __renderer: String?) : super(__ins, __renderer) {}
    companion object {
        /**
         * Runs once per page instance. The refs below are shared by every closure here. The
         * function it returns is the render function, which the framework runs again whenever a
         * ref it read changes.
         */
        var setup = fun(__props: GenPagesMallConsumerCheckout): Any? {
            val __ins = getCurrentInstance()!!
            val _ctx = __ins.proxy as GenPagesMallConsumerCheckout
            val _cache = __ins.renderCache
            // Held as UTSJSONObject rather than a typed class, so grouping, totals and rendering
            // read fields by key with getString and getNumber. A missing key gives null rather
            // than an error.
            val checkoutItems = ref<UTSArray<UTSJSONObject>>(UTSArray<UTSJSONObject>())
            val addressList = ref<UTSArray<AddressItem>>(UTSArray<AddressItem>())
            // Null means no address is chosen, and submitOrder stops with a toast while it stays
            // null.
            val selectedAddress = ref<AddressItem?>(null)
            val showAddressList = ref<Boolean>(false)
            val showNewAddressForm = ref<Boolean>(false)
            val showSaveConfirm = ref<Boolean>(false)
            val smartAddressInput = ref<String>("")
            // Starts blank. The form inputs write into it field by field through formInput's
            // update callbacks, and toggleNewAddressDefault flips is_default.
            val newAddress = ref<NewAddressForm>(NewAddressForm(recipient_name = "", phone = "", province = "", city = "", district = "", detail = "", is_default = false))
            // True while an order is being created, so a second tap on the submit button returns
            // at once.
            val submitting = ref<Boolean>(false)
            // "" when nobody is signed in.
            fun getCurrentUserId(): String {
                return supabaseService.getCurrentUserId() ?: ""
            }
            // Objects are copied through JSON, so typed objects read by key too; null gives {}.
            fun toUTSJSONObject(value: Any?): UTSJSONObject {
                if (value is UTSJSONObject) {
                    return value
                }
                // A primitive also ends as {}: JSON.stringify("abc") parses back to a string, the
                // cast to UTSJSONObject fails, and the elvis gives an empty object.
                return (JSON.parse(JSON.stringify(value)) as? UTSJSONObject) ?: UTSJSONObject()
            }
            // Replaces the whole array rather than pushing into it, so the old items go and
            // shopGroups and totalAmount recompute from the new list.
            val processCheckoutItems = fun(items: UTSArray<Any?>) {
                checkoutItems.value = items.map(fun(item): UTSJSONObject {
                    return toUTSJSONObject(item)
                })
            }
            // Each wrapper captures the refs and helpers it needs. They are built in this order
            // because loadFromLocalStorage takes loadDefaultAddress and loadCheckoutData takes
            // loadFromLocalStorage, and a Kotlin local must exist before it is passed.
            val loadDefaultAddress = LoadDefaultAddress(::getCurrentUserId, selectedAddress, ::toUTSJSONObject)
            val loadAddressList = LoadAddressList(::getCurrentUserId, addressList, ::toUTSJSONObject)
            val loadFromLocalStorage = LoadFromLocalStorage(processCheckoutItems, loadDefaultAddress, ::toUTSJSONObject)
            val loadCheckoutData = LoadCheckoutData(loadFromLocalStorage)
            // Runs once when the page opens. The items come only from storage, so the page options
            // are not read.
            onLoad(fun(_options){
                loadCheckoutData()
            })
            // Runs each time the page becomes visible, including on return from another page, so
            // the address list and the chosen default are read again.
            onShow(OnShow(::getCurrentUserId, loadDefaultAddress, loadAddressList))
            // Items grouped by shop_id, shops in the order of their first item.
            val shopGroups = computed(fun(): UTSArray<UTSArray<UTSJSONObject>> {
                // Map keeps insertion order, which gives the shop order. Example: items A (shop
                // s1), B (s2) and C (s1) give [[A, C], [B]]. Items without shop_id share the group
                // keyed "".
                val groups = Map<String, UTSArray<UTSJSONObject>>()
                checkoutItems.value.forEach(fun(item){
                    val shopId = item.getString("shop_id") ?: ""
                    if (!groups.has(shopId)) {
                        groups.set(shopId, UTSArray())
                    }
                    groups.get(shopId)?.push(item)
                })
                val groupArray = UTSArray<UTSArray<UTSJSONObject>>()
                groups.forEach(fun(items: UTSArray<UTSJSONObject>){
                    groupArray.push(items)
                })
                return groupArray
            })
            val totalAmount = computed(fun(): Number {
                // A missing price counts as 0 and a missing quantity as 1. Example: price 12.5 ×
                // quantity 2, plus price 3 with no quantity, gives 25 + 3 = 28.
                return checkoutItems.value.reduce(fun(sum: Number, item): Number {
                    return sum + (item.getNumber("price") ?: 0) * (item.getNumber("quantity") ?: 1)
                }, 0)
            })
            val fullAddress = fun(addr: AddressItem): String {
                // The parts are joined with no separator, and empty parts simply drop out.
                return addr.province + addr.city + addr.district + addr.detail
            }
            val toggleAddressList = fun(){
                showAddressList.value = !showAddressList.value
            }
            // Picking an address also closes the list.
            val selectAddress = fun(addr: AddressItem){
                selectedAddress.value = addr
                showAddressList.value = false
            }
            // Opening the form hides the list, so only one of the two panels shows.
            val openNewAddressForm = fun(){
                showNewAddressForm.value = true
                showAddressList.value = false
            }
            val toggleNewAddressDefault = fun(){
                newAddress.value.is_default = !newAddress.value.is_default
            }
            // Checks in this order: a submission already running, a chosen address, at least one
            // item. Each failed check returns without creating an order.
            val submitOrder = fun(): UTSPromise<Unit> {
                return wrapUTSPromise(suspend w@{
                    if (submitting.value) {
                        return@w
                    }
                    val address = selectedAddress.value
                    if (address == null) {
                        uni_showToast(ShowToastOptions(title = "请选择收货地址", icon = "none"))
                        return@w
                    }
                    if (numberEquals(checkoutItems.value.length, 0)) {
                        uni_showToast(ShowToastOptions(title = "没有待结算的商品", icon = "none"))
                        return@w
                    }
                    // Set before the awaited call, so a tap that arrives while createOrder is
                    // pending returns at the guard above.
                    submitting.value = true
                    uni_showLoading(ShowLoadingOptions(title = "提交中..."))
                    // Rounds the total to cents before sending it: 0.1 + 0.2 gives
                    // 0.30000000000000004, toFixed(2) gives "0.30", and parseFloat gives 0.3.
                    val amount = parseFloat(totalAmount.value.toFixed(2))
                    // One order for all items, under the first item's merchant. The items go as
                    // stored (createOrder reads their keys and removes their cart rows by id).
                    val orderId = try {
                        // checkoutItems.value[0] exists because the empty case returned above.
                        // With shipping_fee 0, product_amount and total_amount carry the same
                        // rounded amount.
                        await(supabaseService.createOrder(CreateOrderParams(merchant_id = checkoutItems.value[0].getString("merchant_id"), shipping_address = address, product_amount = amount, shipping_fee = 0, total_amount = amount, items = checkoutItems.value)))
                    } finally {
                        // The finally hides the loading and clears submitting whether createOrder
                        // returns or throws. A thrown error then leaves this block and rejects the
                        // returned promise without a toast.
                        uni_hideLoading()
                        submitting.value = false
                    }
                    // A null or empty id counts as failure, and the page stays open so the user
                    // can try again.
                    if (orderId == null || orderId == "") {
                        uni_showToast(ShowToastOptions(title = "创建订单失败", icon = "none"))
                        return@w
                    }
                    // redirectTo replaces this page in the stack, so going back from payment skips
                    // checkout. Example: order id o1 and amount 28 give
                    // ?orderId=o1&amount=28&productAmount=28&deliveryFee=0&discountAmount=0.
                    uni_redirectTo(RedirectToOptions(url = "/pages/mall/consumer/payment?orderId=" + orderId + "&amount=" + amount.toString(10) + "&productAmount=" + amount.toString(10) + "&deliveryFee=0&discountAmount=0"))
                })
            }
            val formInput = fun(placeholder: String, value: String, update: (String) -> Unit): Any {
                // Builds an input that shows value and passes each input event's text to update,
                // which writes the matching field of newAddress. The listed names are the props
                // that change between renders.
                return _cE("input", _uM("class" to "form-input", "placeholder" to placeholder, "modelValue" to value, "onInput" to fun(`$event`: UniInputEvent){
                    update(`$event`.detail.value)
                }), null, 40, _uA("modelValue", "onInput"))
            }
            return fun(): Any {
                // The view is rebuilt from the refs on every render, and nothing in it keeps its
                // own state.
                return _cE("view", _uM("class" to "checkout-page"), _uA(
                    _cE("view", _uM("class" to "address-section", "onClick" to toggleAddressList), _uA(
                        if (selectedAddress.value != null) {
                            // The keys 0 and 1 tell the two branches apart, so the framework
                            // replaces the node instead of patching one into the other when an
                            // address becomes chosen.
                            _cE("view", _uM("key" to 0, "class" to "address-info"), _uA(
                                _cE("text", _uM("class" to "address-name"), _tD(selectedAddress.value!!.recipient_name) + " " + _tD(selectedAddress.value!!.phone), 1),
                                _cE("text", _uM("class" to "address-detail"), _tD(fullAddress(selectedAddress.value!!)), 1)
                            ))
                        } else {
                            _cE("text", _uM("key" to 1, "class" to "address-empty"), "请选择收货地址")
                        }
                    ), 8, _uA("onClick")),
                    if (isTrue(showAddressList.value)) {
                        _cE("view", _uM("key" to 0, "class" to "address-list"), _uA(
                            _cE(Fragment, null, RenderHelpers.renderList(addressList.value, fun(addr, __key, __index, _cached): Any {
                                return _cE("view", _uM("key" to addr.id, "class" to "address-option", "onClick" to fun(){
                                    selectAddress(addr)
                                }), _uA(
                                    _cE("text", _uM("class" to "option-name"), _tD(addr.recipient_name) + " " + _tD(addr.phone) + _tD(if (addr.is_default) {
                                        " 默认"
                                    } else {
                                        ""
                                    }), 1),
                                    _cE("text", _uM("class" to "option-detail"), _tD(fullAddress(addr)), 1)
                                ), 8, _uA("onClick"))
                            }), 128),
                            _cE("view", _uM("class" to "add-address-btn", "onClick" to openNewAddressForm), "+ 新增收货地址")
                        ))
                    } else {
                        // A comment node stands in for the hidden panel, so the siblings that
                        // follow keep their positions.
                        _cC("v-if", true)
                    },
                    if (isTrue(showNewAddressForm.value)) {
                        _cE("view", _uM("key" to 1, "class" to "new-address-form"), _uA(
                            formInput("收货人", newAddress.value.recipient_name, fun(v){ newAddress.value.recipient_name = v }),
                            formInput("手机号", newAddress.value.phone, fun(v){ newAddress.value.phone = v }),
                            formInput("省", newAddress.value.province, fun(v){ newAddress.value.province = v }),
                            formInput("市", newAddress.value.city, fun(v){ newAddress.value.city = v }),
                            formInput("区", newAddress.value.district, fun(v){ newAddress.value.district = v }),
                            formInput("详细地址", newAddress.value.detail, fun(v){ newAddress.value.detail = v }),
                            _cE("view", _uM("class" to "default-switch", "onClick" to toggleNewAddressDefault), _uA(
                                _cE("text", null, _tD(if (newAddress.value.is_default) {
                                    "✓ "
                                } else {
                                    "○ "
                                }) + "设为默认地址", 1)
                            ), 8, _uA("onClick")),
                            _cE("button", _uM("class" to "save-address-btn", "onClick" to fun(){
                                // Receives the form ref and the confirm flag themselves, not
                                // copies of their current values.
                                saveNewAddress(newAddress, showSaveConfirm)
                            }), "保存地址", 8, _uA("onClick"))
                        ))
                    } else {
                        _cC("v-if", true)
                    },
                    if (isTrue(showSaveConfirm.value)) {
                        _cE("view", _uM("key" to 2, "class" to "save-confirm"), _uA(
                            _cE("text", _uM("class" to "confirm-title"), "是否存入地址簿？"),
                            _cE("button", _uM("class" to "confirm-save", "onClick" to fun(){
                                // Passes true for the 保存 button and false for the 仅本次使用 button
                                // below. Every other argument is the same for both.
                                handleSaveConfirm(showSaveConfirm, newAddress, true, addressList, selectedAddress, smartAddressInput, showNewAddressForm, ::toUTSJSONObject)
                            }), "保存", 8, _uA("onClick")),
                            _cE("button", _uM("class" to "confirm-once", "onClick" to fun(){
                                handleSaveConfirm(showSaveConfirm, newAddress, false, addressList, selectedAddress, smartAddressInput, showNewAddressForm, ::toUTSJSONObject)
                            }), "仅本次使用", 8, _uA("onClick"))
                        ))
                    } else {
                        _cC("v-if", true)
                    },
                    _cE("view", _uM("class" to "goods-section"), _uA(
                        _cE(Fragment, null, RenderHelpers.renderList(shopGroups.value, fun(group, __key, __index, _cached): Any {
                            // Each group holds at least one item, so group[0] exists. Its shop_id
                            // is the key, and its shop_name names the whole group.
                            return _cE("view", _uM("key" to (group[0].getString("shop_id") ?: ""), "class" to "shop-group"), _uA(
                                _cE("text", _uM("class" to "shop-name"), _tD(group[0].getString("shop_name")), 1),
                                _cE(Fragment, null, RenderHelpers.renderList(group, fun(item, __key, __index, _cached): Any {
                                    return _cE("view", _uM("key" to item.getString("id"), "class" to "goods-item"), _uA(
                                        _cE("image", _uM("class" to "goods-image", "src" to item.getString("product_image"), "mode" to "aspectFill"), null, 8, _uA("src")),
                                        _cE("view", _uM("class" to "goods-info"), _uA(
                                            _cE("text", _uM("class" to "goods-name"), _tD(item.getString("product_name")), 1),
                                            _cE("text", _uM("class" to "goods-spec"), _tD(item.getString("sku_specifications")), 1),
                                            _cE("text", _uM("class" to "goods-price"), "¥" + _tD(item.getNumber("price")) + " × " + _tD(item.getNumber("quantity")), 1)
                                        ))
                                    ))
                                }), 128)
                            ))
                        }), 128)
                    )),
                    _cE("view", _uM("class" to "submit-bar"), _uA(
                        _cE("text", _uM("class" to "total-text"), "合计:"),
                        _cE("text", _uM("class" to "total-price"), "¥" + _tD(totalAmount.value.toFixed(2)), 1),
                        _cE("button", _uM("class" to "submit-btn", "onClick" to submitOrder), "提交订单", 8, _uA("onClick"))
                    ))
                ))
            }
        }
        /**
         * On show the list loads first: it fills the address cache (cloud copy or the two sample
         * addresses) that the default-address step falls back on.
         */
        fun gen_onShow_fn(getCurrentUserId: () -> String, loadDefaultAddress: () -> UTSPromise<Unit>, loadAddressList: () -> UTSPromise<Unit>): UTSPromise<Unit> {
            return wrapUTSPromise(suspend {
                console.log("[onShow] currentUserId:", getCurrentUserId())
                await(loadAddressList())
                await(loadDefaultAddress())
            })
        }
        fun gen_loadAddressList_fn(getCurrentUserId: () -> String, addressList: Ref<UTSArray<AddressItem>>, toUTSJSONObject: (o: Any?) -> UTSJSONObject): UTSPromise<Unit> {
            return wrapUTSPromise(suspend {
                // Qualified with the package because, inside the companion, an unqualified call
                // would resolve to this member itself and recurse. The top-level function of the
                // same name does the work.
                uni.UNIEC68BC3.gen_loadAddressList_fn(getCurrentUserId, addressList, toUTSJSONObject)
            })
        }
        fun gen_loadCheckoutData_fn(loadFromLocalStorage: () -> Unit) {
            // The cart hands the items over through storage only.
            loadFromLocalStorage()
        }
        /**
         * Reads what the cart stored (checkout_type, and checkout_items as a JSON string), hands the
         * items on as objects, then loads the default address. Unreadable items count as none.
         */
        fun gen_loadFromLocalStorage_fn(processCheckoutItems: (checkoutItems: UTSArray<Any?>) -> Unit, loadDefaultAddress: () -> UTSPromise<Unit>, toUTSJSONObject: (value: Any) -> UTSJSONObject) {
            // Both reads are synchronous, and checkout_type is only logged.
            val checkoutType = uni_getStorageSync("checkout_type")
            val storedItems = uni_getStorageSync("checkout_items")
            console.log("[loadFromLocalStorage] checkout_type:", checkoutType)
            val items = UTSArray<Any?>()
            // Absent or empty storage leaves items empty, and the page then shows no goods.
            if (storedItems != null && storedItems.toString(10) != "") {
                try {
                    // If the stored JSON is not an array, the cast throws and the catch below
                    // leaves items empty. Null entries are skipped.
                    val parsed = JSON.parse(storedItems.toString(10)) as UTSArray<Any?>
                    parsed.forEach(fun(item){
                        if (item != null) {
                            items.push(toUTSJSONObject(item))
                        }
                    })
                } catch (e: Throwable) {
                    console.error("读取结算数据失败:", e)
                }
            }
            // Called even with an empty list, so items from an earlier load are replaced.
            processCheckoutItems(items)
            // The returned promise is not awaited. This function returns while the address is
            // still loading, and the loader catches its own errors.
            loadDefaultAddress()
        }
        /**
         * The signed-in user's default address (else their first) from the service; without one,
         * the cached entry marked default (else the first). Both are read by the cache's keys.
         */
        fun gen_loadDefaultAddress_fn(getCurrentUserId: () -> String, selectedAddress: Ref<AddressItem?>, toUTSJSONObject: (value: Any) -> UTSJSONObject): UTSPromise<Unit> {
            return wrapUTSPromise(suspend {
                try {
                    var picked: UTSJSONObject? = null
                    // The service is asked only when someone is signed in; otherwise the cache is
                    // the only source.
                    if (getCurrentUserId() != "") {
                        val addresses = await(supabaseService.getAddresses())
                        if (addresses.length > 0) {
                            // find returns the first address marked default, else addresses[0].
                            // Example: [A, B(default)] gives B; with no default, it gives A.
                            picked = toUTSJSONObject(DefaultAddressJson(addresses.find(fun(a): Boolean {
                                return a.is_default
                            }) ?: addresses[0]))
                        }
                    }
                    // Also reached when the service returned no addresses.
                    if (picked == null) {
                        val stored = uni_getStorageSync("addresses")
                        if (stored != null && stored.toString(10) != "") {
                            // A cache that is not a JSON array makes the cast throw, and the catch
                            // below leaves selectedAddress as it was.
                            val cached = (JSON.parse(stored.toString(10)) as UTSArray<Any?>).filter(fun(a): Boolean {
                                return a != null
                            }).map(fun(a): UTSJSONObject {
                                return toUTSJSONObject(a!!)
                            })
                            picked = cached.find(fun(o): Boolean {
                                // Reads isDefault before is_default. The elvis falls through only
                                // on null, so an entry with isDefault false is never checked for
                                // is_default.
                                return o.getBoolean("isDefault") ?: (o.getBoolean("is_default") ?: false)
                            }) ?: (if (cached.length > 0) cached[0] else null)
                        }
                    }
                    // When nothing was found, selectedAddress keeps its earlier value instead of
                    // being cleared.
                    if (picked != null) {
                        val obj = picked
                        // Falls back from recipient_name to name and from detail to
                        // detail_address, so both service rows and cache entries fill an
                        // AddressItem.
                        selectedAddress.value = AddressItem(obj.getString("id") ?: "", obj.getString("recipient_name") ?: (obj.getString("name") ?: ""), obj.getString("phone") ?: "", obj.getString("province") ?: "", obj.getString("city") ?: "", obj.getString("district") ?: "", obj.getString("detail") ?: (obj.getString("detail_address") ?: ""), obj.getBoolean("isDefault") ?: (obj.getBoolean("is_default") ?: false))
                    }
                } catch (e: Throwable) {
                    console.error("加载默认地址失败:", e)
                }
            })
        }
        var inheritAttrs = true
        var inject: Map<String, Map<String, Any?>> = _uM()
        var emits: Map<String, Any?> = _uM()
        var props = _nP(_uM())
        var propsNeedCastKeys: UTSArray<String> = _uA()
        var components: Map<String, CreateVueComponent> = _uM()
        val styles: Map<String, Map<String, Map<String, Any>>> by lazy {
            // Built on first use by merging this page's styles with the app-wide styles.
            _nCS(_uA(styles0), _uA(GenApp.styles))
        }
        val styles0: Map<String, Map<String, Map<String, Any>>>
            get() {
                // Maps each class name used by the render function to its style properties.
                return _uM("checkout-page" to _pS(_uM("flexGrow" to 1, "backgroundColor" to "#f5f5f5", "paddingBottom" to 60)), "address-section" to _pS(_uM("backgroundColor" to "#FFFFFF", "padding" to 15, "marginBottom" to 10)), "address-name" to _pS(_uM("fontSize" to 16, "fontWeight" to "bold", "color" to "#333333")), "address-detail" to _pS(_uM("fontSize" to 13, "color" to "#666666", "marginTop" to 4)), "address-empty" to _pS(_uM("fontSize" to 15, "color" to "#999999")), "address-list" to _pS(_uM("backgroundColor" to "#FFFFFF", "marginBottom" to 10)), "address-option" to _pS(_uM("padding" to 12, "borderBottomWidth" to 1, "borderBottomStyle" to "solid", "borderBottomColor" to "#f0f0f0")), "option-detail" to _pS(_uM("fontSize" to 12, "color" to "#999999")), "add-address-btn" to _pS(_uM("padding" to 12, "color" to "#ff5000")), "new-address-form" to _pS(_uM("backgroundColor" to "#FFFFFF", "padding" to 15, "marginBottom" to 10)), "form-input" to _pS(_uM("height" to 40, "borderBottomWidth" to 1, "borderBottomStyle" to "solid", "borderBottomColor" to "#f0f0f0", "fontSize" to 14)), "default-switch" to _pS(_uM("paddingTop" to 10, "paddingBottom" to 10)), "save-address-btn" to _pS(_uM("backgroundColor" to "#ff5000", "color" to "#FFFFFF", "marginTop" to 10)), "save-confirm" to _pS(_uM("backgroundColor" to "#FFFFFF", "padding" to 15, "marginBottom" to 10)), "confirm-title" to _pS(_uM("fontSize" to 15, "marginBottom" to 10)), "confirm-save" to _pS(_uM("backgroundColor" to "#ff5000", "color" to "#FFFFFF", "marginBottom" to 8)), "shop-group" to _pS(_uM("backgroundColor" to "#FFFFFF", "padding" to 12, "marginBottom" to 10)), "shop-name" to _pS(_uM("fontSize" to 14, "fontWeight" to "bold", "marginBottom" to 8)), "goods-item" to _pS(_uM("display" to "flex", "flexDirection" to "row", "paddingTop" to 8, "paddingBottom" to 8)), "goods-image" to _pS(_uM("width" to 70, "height" to 70, "marginRight" to 10)), "goods-info" to _pS(_uM("flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%")), "goods-name" to _pS(_uM("fontSize" to 14, "color" to "#333333")), "goods-spec" to _pS(_uM("fontSize" to 12, "color" to "#999999")), "goods-price" to _pS(_uM("fontSize" to 14, "color" to "#ff5000")), "submit-bar" to _pS(_uM("position" to "fixed", "bottom" to 0, "left" to 0, "right" to 0, "height" to 50, "backgroundColor" to "#FFFFFF", "display" to "flex", "flexDirection" to "row", "alignItems" to "center", "justifyContent" to "flex-end", "paddingRight" to 12)), "total-text" to _pS(_uM("fontSize" to 14, "color" to "#333333")), "total-price" to _pS(_uM("fontSize" to 16, "color" to "#ff5000", "fontWeight" to "bold", "marginRight" to 10)), "submit-btn" to _pS(_uM("backgroundColor" to "#ff5000", "color" to "#FFFFFF", "borderTopLeftRadius" to 20, "borderTopRightRadius" to 20, "borderBottomRightRadius" to 20, "borderBottomLeftRadius" to 20)))
            }
    }
}
