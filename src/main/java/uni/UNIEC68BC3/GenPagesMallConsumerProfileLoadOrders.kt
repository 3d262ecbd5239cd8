/*
 * Wraps the receiver's gen_loadOrders_fn as a no-argument function object and returns its
 * UTSPromise unchanged.
 */
package uni.UNIEC68BC3

import io.dcloud.uts.UTSPromise

internal class GenPagesMallConsumerProfileLoadOrders(private val receiver: GenPagesMallConsumerProfile):Function0<UTSPromise<Unit>> {
    override fun invoke(): UTSPromise<Unit> {
        return this.receiver.`gen_loadOrders_fn`()
    }
}
