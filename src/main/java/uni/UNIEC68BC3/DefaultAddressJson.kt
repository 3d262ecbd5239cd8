/*
 * Copies a UserAddress into a UTSJSONObject, renaming recipient_name to name and detail_address to
 * detail while the other six fields keep their names.
 */
package uni.UNIEC68BC3

import io.dcloud.uts.UTSJSONObject

// 默认地址的 JSON 对象，字段取自 UserAddress
class DefaultAddressJson internal constructor(addr: UserAddress) : UTSJSONObject() {
    var id: String = ""
    var name: String = ""
    var phone: String = ""
    var province: String = ""
    var city: String = ""
    var district: String = ""
    var detail: String = ""
    var isDefault: Boolean = false
    /**
     * The values are read once at construction, so later changes to addr do not reach this object.
     */
    init {
        this.id = addr.id
        this.name = addr.recipient_name
        this.phone = addr.phone
        this.province = addr.province
        this.city = addr.city
        this.district = addr.district
        this.detail = addr.detail_address
        this.isDefault = addr.is_default
    }
}
