/*
 * Packages the default-address loader as a no-argument function returning a promise, binding the
 * user-id getter, the selected-address ref and the converter.
 */
package uni.UNIEC68BC3

import io.dcloud.uniapp.vue.Ref
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise

class LoadDefaultAddress(val getCurrentUserId: () -> String, val selectedAddress: Ref<AddressItem?>, val toUTSJSONObject: (value: Any) -> UTSJSONObject) : Function0<UTSPromise<Unit>> {
    override fun invoke(): UTSPromise<Unit> {
        return GenPagesMallConsumerCheckout.gen_loadDefaultAddress_fn(getCurrentUserId, selectedAddress, toUTSJSONObject)
    }
}
