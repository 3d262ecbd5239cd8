package uni.UNIEC68BC3

import io.dcloud.uts.UTSPromise
import kotlin.reflect.KFunction

/**
 * Zero-argument callable that runs the page's on-show step with the captured user-id getter and
 * loaders.
 */
class OnShow(val getCurrentUserId: KFunction<String>, val loadDefaultAddress: KFunction<UTSPromise<Unit>>, val loadAddressList: KFunction<UTSPromise<Unit>>) : Function0<Unit> {
    override fun invoke() {
        GenPagesMallConsumerCheckout.gen_onShow_fn(getCurrentUserId, loadDefaultAddress, loadAddressList)
    }
}
