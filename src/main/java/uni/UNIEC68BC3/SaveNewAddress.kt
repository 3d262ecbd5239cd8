/*
 * Checks the new-address form before handleSaveConfirm does the actual saving.
 */
package uni.UNIEC68BC3

import io.dcloud.uniapp.extapi.showToast as uni_showToast
import io.dcloud.uniapp.vue.Ref
import uts.sdk.modules.DCloudUniPrompt.ShowToastOptions

fun saveNewAddress(newAddress: Ref<NewAddressForm>, showSaveConfirm: Ref<Boolean>) {
    // Only name, phone and detail are required. If any is empty, a toast is shown and the confirm
    // dialog stays closed.
    if (newAddress.value.recipient_name == "" || newAddress.value.phone == "" || newAddress.value.detail == "") {
        uni_showToast(ShowToastOptions(title = "请填写完整信息", icon = "none"))
        return
    }
    showSaveConfirm.value = true
}
