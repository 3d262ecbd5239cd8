/*
 * Update payload for marking an order received: order status 4, shipping status 3, and an update
 * time taken when the object is built.
 */
package uni.UNIEC68BC3

import io.dcloud.uts.Date
import io.dcloud.uts.UTSJSONObject

class ConfirmOrderReceivedOrderUpdate : UTSJSONObject() {
    var order_status: Number = 4
    var shipping_status: Number = 3
    var updated_at: String = Date().toISOString()
}
