package uni.UNIEC68BC3

/**
 * Wraps gen_switchStatsPeriod_fn as a Function1 over a String and passes the period through
 * unchanged.
 */
internal class GenPagesMallConsumerProfileSwitchStatsPeriod(private val receiver: GenPagesMallConsumerProfile):Function1<String, Unit> {
    override fun invoke(period: String): Unit {
        return this.receiver.`gen_switchStatsPeriod_fn`(period)
    }
}
