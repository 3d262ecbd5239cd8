package uni.UNIEC68BC3

import io.dcloud.uts.UTSPromise

/**
 * Calls the receiver's gen_updateCouponCount_fn on each invocation and hands back the resulting
 * UTSPromise.
 */
internal class GenPagesMallConsumerProfileUpdateCouponCount(private val receiver: GenPagesMallConsumerProfile):Function0<UTSPromise<Unit>> {
    override fun invoke(): UTSPromise<Unit> {
        return this.receiver.`gen_updateCouponCount_fn`()
    }
}
