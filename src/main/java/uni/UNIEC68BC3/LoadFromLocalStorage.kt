/*
 * No-argument callable for the local-storage loader, carrying the item-processing callback, the
 * default-address loader and the JSON converter it forwards.
 */
package uni.UNIEC68BC3

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSPromise

class LoadFromLocalStorage(val processCheckoutItems: (checkoutItems: UTSArray<Any?>) -> Unit, val loadDefaultAddress: () -> UTSPromise<Unit>, val toUTSJSONObject: (value: Any) -> UTSJSONObject) : Function0<Unit> {
    override fun invoke() {
        GenPagesMallConsumerCheckout.gen_loadFromLocalStorage_fn(processCheckoutItems, loadDefaultAddress, toUTSJSONObject)
    }
}
