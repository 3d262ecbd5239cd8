package uni.UNIEC68BC3

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSObject

// Data types of the checkout page. Property names are the JSON keys: the address cache in storage
// `addresses` is written with JSON.stringify and read back by these names.

/**
 * An address as the checkout page lists and selects it.
 */
open class AddressItem(
    open var id: String,
    open var recipient_name: String,
    open var phone: String,
    open var province: String,
    open var city: String,
    open var district: String,
    open var detail: String,
    open var is_default: Boolean
) : UTSObject()

/**
 * The new-address form, bound to its inputs.
 */
open class NewAddressForm(
    open var recipient_name: String,
    open var phone: String,
    open var province: String,
    open var city: String,
    open var district: String,
    open var detail: String,
    open var is_default: Boolean
) : UTSObject()

/**
 * A new address in the cache's key set (name, detail, isDefault).
 */
open class NewAddressData(
    open var id: String?,
    open var name: String?,
    open var phone: String?,
    open var province: String,
    open var city: String,
    open var district: String,
    open var detail: String,
    open var isDefault: Boolean
) : UTSObject()

/**
 * A cached address copied into the cache's key set; it stays default only if the new address is not.
 */
open class NormalizeAddressItem(obj: UTSJSONObject, newAddressData: NewAddressData, isDef: Boolean) : UTSObject() {
    var id: String = obj.getString("id") ?: ""
    var name: String = obj.getString("recipient_name") ?: (obj.getString("name") ?: "")
    var phone: String = obj.getString("phone") ?: ""
    var province: String = obj.getString("province") ?: ""
    var city: String = obj.getString("city") ?: ""
    var district: String = obj.getString("district") ?: ""
    var detail: String = obj.getString("detail") ?: (obj.getString("detail_address") ?: "")
    var isDefault: Boolean = isDef && !newAddressData.isDefault
}

/**
 * A sample address, used and cached when neither the cloud nor the cache has any.
 */
open class MockAddress(
    open var id: String,
    open var name: String,
    open var phone: String,
    open var province: String,
    open var city: String,
    open var district: String,
    open var detail: String,
    open var isDefault: Boolean
) : UTSObject()
