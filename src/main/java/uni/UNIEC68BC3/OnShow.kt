/*
 * Page-show handler as a no-argument callable, forwarding the user-id getter and both address
 * loaders on each call.
 */
package uni.UNIEC68BC3

import io.dcloud.uts.UTSPromise

class OnShow(val getCurrentUserId: () -> String, val loadDefaultAddress: () -> UTSPromise<Unit>, val loadAddressList: () -> UTSPromise<Unit>) : Function0<Unit> {
    override fun invoke() {
        GenPagesMallConsumerCheckout.gen_onShow_fn(getCurrentUserId, loadDefaultAddress, loadAddressList)
    }
}
