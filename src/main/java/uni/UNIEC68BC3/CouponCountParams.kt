/*
 * JSON options object whose count mode defaults to "exact".
 */
package uni.UNIEC68BC3

import io.dcloud.uts.UTSJSONObject

class CouponCountParams : UTSJSONObject() {
	var count: String = "exact"
}
