/*
 * Wraps the address-list loader as a no-argument function, binding the user-id getter, the target
 * list ref and the JSON converter it forwards.
 */
package uni.UNIEC68BC3

import io.dcloud.uniapp.vue.Ref
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise

class LoadAddressList(val getCurrentUserId: () -> String, val addressList: Ref<UTSArray<AddressItem>>, val toUTSJSONObject: (value: Any?) -> UTSJSONObject) : Function0<UTSPromise<Unit>> {
    override fun invoke(): UTSPromise<Unit> {
        return GenPagesMallConsumerCheckout.gen_loadAddressList_fn(getCurrentUserId, addressList, toUTSJSONObject)
    }
}
