/*
 * Shows a consumer's point balance and a list of point records. setup creates three refs:
 * totalPoints, records and loading. When the page mounts, loadData requests the balance, then the
 * records, and then clears loading. The render function reads all three refs, so each update draws
 * the page again. The list area shows one of three keyed states: loading, empty or the rows. Each
 * row shows a description or a type label, a formatted time, and a signed amount whose style
 * depends on its sign. The exchange button only shows a toast.
 */
package uni.UNIEC68BC3

import io.dcloud.uniapp.extapi.showToast
import io.dcloud.uniapp.framework.Page
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.CreateVueComponent
import io.dcloud.uniapp.vue.Fragment
import io.dcloud.uniapp.vue.RenderHelpers
import io.dcloud.uniapp.vue._cE
import io.dcloud.uniapp.vue._nCS
import io.dcloud.uniapp.vue._nP
import io.dcloud.uniapp.vue._pS
import io.dcloud.uniapp.vue.getCurrentInstance
import io.dcloud.uniapp.vue.onMounted
import io.dcloud.uniapp.vue.ref
import io.dcloud.uniapp.vue.shared._nC
import io.dcloud.uniapp.vue.shared._tD
import io.dcloud.uniapp.vue.shared.isTrue
import io.dcloud.uts.Date
import io.dcloud.uts.JSON
import io.dcloud.uts.Map
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.await
import io.dcloud.uts.compareTo
import io.dcloud.uts.console
import io.dcloud.uts.numberEquals
import io.dcloud.uts.padStart
import io.dcloud.uts.plus
import io.dcloud.uts.toString
import io.dcloud.uts.wrapUTSPromise
import io.dcloud.uts._uA
import io.dcloud.uts._uM
import uts.sdk.modules.DCloudUniPrompt.ShowToastOptions

open class GenPagesMallConsumerPointsIndex : Page {
    constructor(__ins: ComponentInternalInstance, __renderer: String?) : super(__ins, __renderer) {}
    companion object {
        /**
         * Runs once for each page instance. Every ref and helper built here is captured by the
         * render closure it returns, so the render function always reads the same state.
         */
        var setup = fun(__props: GenPagesMallConsumerPointsIndex): Any? {
            val __ins = getCurrentInstance()!!
            val _ctx = __ins.proxy as GenPagesMallConsumerPointsIndex
            val _cache = __ins.renderCache
            // Starts at 0 and stays 0 if the balance request fails, because loadPoints only logs
            // the error.
            val totalPoints = ref<Number>(0)
            val records = ref<UTSArray<PointRecord>>(UTSArray<PointRecord>())
            // Starts as true, so the first render shows the loading state before onMounted has
            // fired.
            val loading = ref<Boolean>(true)
            // Catches and logs its own error, so the promise it returns resolves even when the
            // request fails, and loadData goes on to the records.
            val loadPoints = fun(): UTSPromise<Unit> {
                return wrapUTSPromise(suspend {
                    try {
                        totalPoints.value = await(supabaseService.getUserPoints())
                    }
                     catch (e: Throwable) {
                        console.error("获取积分失败", e, " at pages/mall/consumer/points/index.uvue:63")
                    }
                }
                )
            }
            val loadRecords = fun(): UTSPromise<Unit> {
                return wrapUTSPromise(suspend {
                    try {
                        // The raw rows become PointRecords through JSON. A failed request lands in
                        // the catch block, and the list stays as it was (empty on first load).
                        records.value = JSON.parse<UTSArray<PointRecord>>(JSON.stringify(await(supabaseService.getPointRecords())))!!
                    }
                     catch (e: Throwable) {
                        console.error("获取积分记录失败", e, " at pages/mall/consumer/points/index.uvue:72")
                    }
                }
                )
            }
            // The two requests run one after the other, not in parallel. Each loader swallows its
            // own error, so loading is set back to false even if both requests fail.
            val loadData = fun(): UTSPromise<Unit> {
                return wrapUTSPromise(suspend {
                    loading.value = true
                    await(loadPoints())
                    await(loadRecords())
                    loading.value = false
                }
                )
            }
            // The promise from loadData is not awaited, so the mount callback returns at once and
            // the data arrives in a later render.
            onMounted(fun(){
                loadData()
            }
            )
            // Only shows a toast that says the points mall is under development. It does not
            // navigate or change any state.
            val handleExchange = fun(){
                showToast(ShowToastOptions(title = "积分商城开发中", icon = "none"))
            }
            // Turns a known type code into a display label. Any other string, including an empty
            // one, gets the generic "points change" label. The row only uses this when a record
            // has no description.
            val getTypeText = fun(type: String): String {
                if (type == "signin") {
                    return "每日签到"
                }
                if (type == "register") {
                    return "注册赠送"
                }
                if (type == "redeem") {
                    return "积分兑换"
                }
                if (type == "shopping") {
                    return "购物奖励"
                }
                if (type == "admin") {
                    return "系统调整"
                }
                return "积分变动"
            }
            // An empty string returns an empty result without creating a Date. Any other string is
            // read through the local date fields and comes out as year-month-day hour:minute, so
            // seconds are dropped.
            val formatTime = fun(timeStr: String): String {
                if (timeStr == "") {
                    return ""
                }
                val date = Date(timeStr)
                val y = date.getFullYear()
                // getMonth counts from zero, so month index 2 becomes 3, and padStart turns it
                // into "03".
                val m = (date.getMonth() + 1).toString(10).padStart(2, "0")
                val d = date.getDate().toString(10).padStart(2, "0")
                val hh = date.getHours().toString(10).padStart(2, "0")
                val mm = date.getMinutes().toString(10).padStart(2, "0")
                // The leading empty string makes every + a string concatenation.
                return "" + y.toString(10) + "-" + m + "-" + d + " " + hh + ":" + mm
            }
            // The render closure. It reruns whenever one of the refs it reads changes.
            return fun(): Any {
                return _cE("view", _uM("class" to "points-page"), _uA(
                    _cE("view", _uM("class" to "points-header"), _uA(
                        _cE("view", _uM("class" to "points-info"), _uA(
                            _cE("text", _uM("class" to "points-label"), "当前积分"),
                            _cE("text", _uM("class" to "points-value"), _tD(totalPoints.value), 1)
                        )),
                        _cE("view", _uM("class" to "points-actions"), _uA(
                            _cE("button", _uM("class" to "exchange-btn", "onClick" to handleExchange), "积分兑换")
                        ))
                    )),
                    _cE("view", _uM("class" to "records-section"), _uA(
                        _cE("text", _uM("class" to "section-title"), "积分明细"),
                        if (isTrue(loading.value)) {
                            // Loading is checked first, so while a reload is running any records
                            // already present are hidden behind the loading state. The keys 0, 1
                            // and 2 tell the three branches apart.
                            _cE("view", _uM("key" to 0, "class" to "loading-state"), _uA(
                                _cE("text", null, "加载中...")
                            ))
                        } else if (numberEquals(records.value.length, 0)) {
                            // Also shown when the first records request fails, because records
                            // then stays an empty array.
                            _cE("view", _uM("key" to 1, "class" to "empty-state"), _uA(
                                _cE("text", _uM("class" to "empty-text"), "暂无积分记录")
                            ))
                        } else {
                            _cE("view", _uM("key" to 2, "class" to "record-list"), _uA(
                                _cE(Fragment, null, RenderHelpers.renderList(records.value, fun(item, __key, __index, _cached): Any {
                                    // Rows are keyed by item.id. The title prefers description and
                                    // falls back to getTypeText only when it is null. For the
                                    // amount, 5 shows as "+5" with the positive class, -3 shows as
                                    // "-3" with the negative class because the number keeps its
                                    // own minus, and 0 shows as "0" with neither class.
                                    return _cE("view", _uM("key" to item.id, "class" to "record-item"), _uA(
                                        _cE("view", _uM("class" to "record-left"), _uA(
                                            _cE("text", _uM("class" to "record-title"), _tD(item.description ?: getTypeText(item.type)), 1),
                                            _cE("text", _uM("class" to "record-time"), _tD(formatTime(item.created_at)), 1)
                                        )),
                                        _cE("view", _uM("class" to "record-right"), _uA(
                                            _cE("text", _uM("class" to _nC(_uA(
                                                "record-amount",
                                                _uM("positive" to (item.points > 0), "negative" to (item.points < 0))
                                            ))), _tD(if (item.points > 0) {
                                                "+"
                                            } else {
                                                ""
                                            }) + _tD(item.points), 3)
                                        ))
                                    ))
                                }
                                ), 128)
                            ))
                        }
                    ))
                ))
            }
        }
        ;
        /**
         * These component options are all empty: no injections, no emits, no props and no child
         * components.
         */
        var inheritAttrs = true
        var inject: Map<String, Map<String, Any?>> = _uM()
        var emits: Map<String, Any?> = _uM()
        var props = _nP(_uM())
        var propsNeedCastKeys: UTSArray<String> = _uA()
        var components: Map<String, CreateVueComponent> = _uM()
        /**
         * Merges this page's styles with GenApp.styles. The merge happens once, on first access.
         */
        val styles: Map<String, Map<String, Map<String, Any>>> by lazy {
                    _nCS(_uA(styles0), _uA(GenApp.styles))
                }
        /**
         * The getter builds a new map on every access; the lazy styles property above reads it
         * once. The record-amount entry has a base style under "" and variants under ".positive"
         * and ".negative", chosen by the class binding in each row: positive amounts use #ff5000,
         * while negative amounts use #333333, the same colour as the base.
         */
        val styles0: Map<String, Map<String, Map<String, Any>>>
            get() {
                return _uM("points-page" to _pS(_uM("flexGrow" to 1, "flexShrink" to 1, "flexBasis" to "0%")), "points-header" to _pS(_uM("backgroundColor" to "#ff5000", "paddingTop" to 30, "paddingRight" to 20, "paddingBottom" to 30, "paddingLeft" to 20, "color" to "#FFFFFF", "display" to "flex", "justifyContent" to "space-between", "alignItems" to "center")), "points-info" to _pS(_uM("display" to "flex", "flexDirection" to "column")), "points-label" to _pS(_uM("fontSize" to 14, "opacity" to 0.9, "marginBottom" to 8)), "points-value" to _pS(_uM("fontSize" to 36, "fontWeight" to "bold")), "exchange-btn" to _pS(_uM("backgroundColor" to "rgba(255,255,255,0.2)", "color" to "#FFFFFF", "borderTopWidth" to 1, "borderRightWidth" to 1, "borderBottomWidth" to 1, "borderLeftWidth" to 1, "borderTopStyle" to "solid", "borderRightStyle" to "solid", "borderBottomStyle" to "solid", "borderLeftStyle" to "solid", "borderTopColor" to "rgba(255,255,255,0.4)", "borderRightColor" to "rgba(255,255,255,0.4)", "borderBottomColor" to "rgba(255,255,255,0.4)", "borderLeftColor" to "rgba(255,255,255,0.4)", "fontSize" to 14, "borderTopLeftRadius" to 20, "borderTopRightRadius" to 20, "borderBottomRightRadius" to 20, "borderBottomLeftRadius" to 20, "paddingTop" to 0, "paddingRight" to 15, "paddingBottom" to 0, "paddingLeft" to 15, "height" to 32, "lineHeight" to "32px")), "records-section" to _pS(_uM("backgroundColor" to "#FFFFFF", "marginTop" to 10, "paddingTop" to 0, "paddingRight" to 16, "paddingBottom" to 0, "paddingLeft" to 16, "minHeight" to 500)), "section-title" to _pS(_uM("fontSize" to 16, "fontWeight" to "bold", "paddingTop" to 16, "paddingRight" to 0, "paddingBottom" to 16, "paddingLeft" to 0, "borderBottomWidth" to 1, "borderBottomStyle" to "solid", "borderBottomColor" to "#f0f0f0", "display" to "flex")), "record-item" to _pS(_uM("display" to "flex", "justifyContent" to "space-between", "alignItems" to "center", "paddingTop" to 16, "paddingRight" to 0, "paddingBottom" to 16, "paddingLeft" to 0, "borderBottomWidth" to 1, "borderBottomStyle" to "solid", "borderBottomColor" to "#f9f9f9")), "record-left" to _pS(_uM("display" to "flex", "flexDirection" to "column", "marginBottom" to 4, "fontSize" to 15, "color" to "#333333")), "record-time" to _pS(_uM("fontSize" to 12, "color" to "#999999")), "record-amount" to _uM("" to _uM("fontSize" to 16, "fontWeight" to "bold", "color" to "#333333"), ".positive" to _uM("color" to "#ff5000"), ".negative" to _uM("color" to "#333333")), "empty-state" to _pS(_uM("paddingTop" to 40, "paddingRight" to 0, "paddingBottom" to 40, "paddingLeft" to 0, "display" to "flex", "justifyContent" to "center")), "empty-text" to _pS(_uM("color" to "#999999", "fontSize" to 14)))
            }
    }
}
