package uni.UNIEC68BC3

/**
 * Forwards an order id string to the receiver's gen_viewLogistics_fn without any checks.
 */
internal class GenPagesMallConsumerProfileViewLogistics(private val receiver: GenPagesMallConsumerProfile):Function1<String, Unit> {
    override fun invoke(orderId: String): Unit {
        return this.receiver.`gen_viewLogistics_fn`(orderId)
    }
}
