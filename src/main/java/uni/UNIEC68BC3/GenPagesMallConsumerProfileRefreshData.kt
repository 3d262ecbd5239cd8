package uni.UNIEC68BC3

/**
 * Lets gen_refreshData_fn be passed around as a plain no-argument callback.
 */
internal class GenPagesMallConsumerProfileRefreshData(private val receiver: GenPagesMallConsumerProfile):Function0<Unit> {
    override fun invoke(): Unit {
        return this.receiver.`gen_refreshData_fn`()
    }
}
