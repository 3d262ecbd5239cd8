/*
 * Exposes the held receiver's gen_loadUserProfile_fn as a Function0 and passes back the UTSPromise
 * it returns.
 */
package uni.UNIEC68BC3

import io.dcloud.uts.UTSPromise

internal class GenPagesMallConsumerProfileLoadUserProfile(private val receiver: GenPagesMallConsumerProfile):Function0<UTSPromise<Unit>> {
    override fun invoke(): UTSPromise<Unit> {
        return this.receiver.`gen_loadUserProfile_fn`()
    }
}
