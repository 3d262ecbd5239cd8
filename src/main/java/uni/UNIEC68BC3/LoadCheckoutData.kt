/*
 * No-argument callable that runs the checkout-data loader with a bound storage-loading callback.
 */
package uni.UNIEC68BC3

class LoadCheckoutData(val loadFromLocalStorage: () -> Unit) : Function0<Unit> {
    override fun invoke() {
        GenPagesMallConsumerCheckout.gen_loadCheckoutData_fn(loadFromLocalStorage)
    }
}
