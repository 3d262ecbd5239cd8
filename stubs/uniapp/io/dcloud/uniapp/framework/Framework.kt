// Stands in for io.dcloud.uniapp.framework: the Page base class, the page lifecycle hooks and the
// page stack queries. The page host (io.dcloud.uniapp.host.PageHost) calls the hooks.
package io.dcloud.uniapp.framework

import io.dcloud.uniapp.host.PageHost
import io.dcloud.uniapp.runtime.UniNormalPage
import io.dcloud.uniapp.vue.ComponentInternalInstance
import io.dcloud.uniapp.vue.addHookToCurrent
import io.dcloud.uts.UTSArray

open class Page {
    constructor(__ins: ComponentInternalInstance, __renderer: String?) {
        __ins.proxy = this
    }
}

/** The page's URL query, values as given in the URL. */
typealias OnLoadOptions = io.dcloud.uts.Map<String, String?>

/** from is "backbutton" or "navigateBack". */
class OnBackPressOptions(val from: String)

fun onLoad(hook: (OnLoadOptions) -> Unit) = addHookToCurrent("onLoad", hook)

fun onShow(hook: () -> Unit) = addHookToCurrent("onShow", hook)

/** Returning true suppresses the back navigation. */
fun onBackPress(hook: (OnBackPressOptions) -> Boolean?) = addHookToCurrent("onBackPress", hook)

fun onPullDownRefresh(hook: () -> Unit) = addHookToCurrent("onPullDownRefresh", hook)

fun onReachBottom(hook: () -> Unit) = addHookToCurrent("onReachBottom", hook)

/** The page stack, bottom to top. */
fun getCurrentPages(): UTSArray<UniNormalPage> = UTSArray(PageHost.stack)

/** The page's query as a UTSJSONObject. */
fun getOptions(page: Any?): Any? = (page as UniNormalPage).options
