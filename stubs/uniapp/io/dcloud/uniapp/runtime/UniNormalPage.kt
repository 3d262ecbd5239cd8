// Stands in for io.dcloud.uniapp.runtime: a page of the page stack, and the event objects the page
// host hands to element handlers.
package io.dcloud.uniapp.runtime

import io.dcloud.uts.UTSJSONObject

/** route has no leading slash ("pages/mall/consumer/cart"); options is the URL query. */
open class UniNormalPage(val route: String, val options: UTSJSONObject)

open class UniEvent(val type: String)

class UniInputEventDetail(val value: String)

class UniInputEvent(val detail: UniInputEventDetail) : UniEvent("input")
