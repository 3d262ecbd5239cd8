/*
 * Update payload for confirming receipt: order status 4, plus delivered, completed and updated
 * times, each read from its own Date when the object is constructed.
 */
package uni.UNIEC68BC3

import io.dcloud.uts.Date
import io.dcloud.uts.UTSJSONObject

class ConfirmReceiptOrderUpdate : UTSJSONObject() {
    var order_status: Number = 4
    var delivered_at: String = Date().toISOString()
    var completed_at: String = Date().toISOString()
    var updated_at: String = Date().toISOString()
}
