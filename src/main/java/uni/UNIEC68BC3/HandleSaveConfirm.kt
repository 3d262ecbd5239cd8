/*
 * Closes the save-confirm dialog and turns the new-address form into an address record with a
 * time-based id. When save is true, the function reads the "addresses" storage JSON, normalizes
 * each entry, puts the new record first, writes the list back and emits "addressUpdated" with
 * every entry mapped to AddressItem. In both cases the record is prepended to the in-memory
 * checkout list and selected if it is default or nothing is selected yet. It then clears the form,
 * the smart input and the form visibility. This closes the dialog that saveNewAddress opens.
 */
package uni.UNIEC68BC3

import io.dcloud.uniapp.extapi.`$emit` as uni_emit
import io.dcloud.uniapp.extapi.getStorageSync as uni_getStorageSync
import io.dcloud.uniapp.extapi.setStorageSync as uni_setStorageSync
import io.dcloud.uniapp.extapi.showToast as uni_showToast
import io.dcloud.uniapp.vue.Ref
import io.dcloud.uts.Date
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts._uA
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.numberEquals
import io.dcloud.uts.toString
import uts.sdk.modules.DCloudUniPrompt.ShowToastOptions

fun handleSaveConfirm(showSaveConfirm: Ref<Boolean>, newAddress: Ref<NewAddressForm>, save: Boolean, addressList: Ref<UTSArray<AddressItem>>, selectedAddress: Ref<AddressItem?>, smartAddressInput: Ref<String>, showNewAddressForm: Ref<Boolean>, toUTSJSONObject: (value: Any) -> UTSJSONObject) {
    showSaveConfirm.value = false
    // The id is "addr_" followed by the current millisecond timestamp written in base 10.
    val newAddressData: NewAddressData = NewAddressData(id = "addr_" + Date.now().toString(10), name = newAddress.value.recipient_name, phone = newAddress.value.phone, province = newAddress.value.province, city = newAddress.value.city, district = newAddress.value.district, detail = newAddress.value.detail, isDefault = newAddress.value.is_default)
    if (save) {
        val storedAddresses: Any? = uni_getStorageSync("addresses")
        var addresses: UTSArray<Any> = _uA<Any>()
        // Missing storage becomes an empty string, so the parse step below is skipped and the list
        // stays empty.
        val storedAddressesStr: String = (if (storedAddresses != null) {
            storedAddresses.toString(10)
        } else {
            ""
        }
)
        if (storedAddressesStr != "") {
            // Unreadable stored data falls back to an empty list
            try {
                // A parse error or a failed cast to an array is caught below.
                addresses = UTSAndroid.consoleDebugError(JSON.parse(storedAddressesStr), " at pages/mall/consumer/checkout.uvue:1042") as UTSArray<Any>
            }
            catch (e: Throwable) {
                addresses = _uA<Any>()
            }
        }
        val normalized: UTSArray<Any> = _uA<Any>()
        run {
            var i: Number = 0
            while(i < addresses.length){
                val obj: UTSJSONObject = toUTSJSONObject(addresses[i])
                // Both key spellings are accepted; "isDefault" wins when present, and an absent
                // flag counts as false.
                val isDef: Boolean = obj.getBoolean("isDefault") ?: (obj.getBoolean("is_default") ?: false)
                normalized.push(NormalizeAddressItem(obj, newAddressData, isDef))
                i++
            }
        }
        if (numberEquals(normalized.length, 0) && !newAddressData.isDefault) {
            newAddressData.isDefault = true
        }
        // The newest address goes to the front of the stored list.
        normalized.unshift(newAddressData)
        uni_setStorageSync("addresses", JSON.stringify(normalized))
        var updatedList = _uA<AddressItem>()
        for (i in 0 until normalized.length.toInt()) {
            val obj: UTSJSONObject = toUTSJSONObject(normalized[i])
            // Missing strings become empty, and the name or detail value falls back from one key
            // spelling to the other.
            updatedList.push(AddressItem(id = obj.getString("id") ?: "", recipient_name = obj.getString("recipient_name") ?: (obj.getString("name") ?: ""), phone = obj.getString("phone") ?: "", province = obj.getString("province") ?: "", city = obj.getString("city") ?: "", district = obj.getString("district") ?: "", detail = obj.getString("detail") ?: (obj.getString("detail_address") ?: ""), is_default = obj.getBoolean("isDefault") ?: (obj.getBoolean("is_default") ?: false)))
        }
        uni_emit("addressUpdated", updatedList)
    }
    val checkoutFormatAddress: AddressItem = AddressItem(id = newAddressData.id ?: "", recipient_name = newAddressData.name ?: "", phone = newAddressData.phone ?: "", province = newAddressData.province, city = newAddressData.city, district = newAddressData.district, detail = newAddressData.detail, is_default = newAddressData.isDefault)
    // Other entries lose their default flag, so at most one new default exists in the in-memory
    // list.
    if (checkoutFormatAddress.is_default) {
        for(i in addressList.value.indices){
            addressList.value[i].is_default = false
        }
    }
    addressList.value.unshift(checkoutFormatAddress)
    if (checkoutFormatAddress.is_default || selectedAddress.value == null) {
        selectedAddress.value = checkoutFormatAddress
    }
    // The form is reset to blanks whether or not the address was written to storage.
    newAddress.value = NewAddressForm(recipient_name = "", phone = "", province = "", city = "", district = "", detail = "", is_default = false)
    smartAddressInput.value = ""
    showNewAddressForm.value = false
    uni_showToast(ShowToastOptions(title = "地址保存成功", icon = "success"))
}
