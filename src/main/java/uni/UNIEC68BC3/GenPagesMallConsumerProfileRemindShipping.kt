package uni.UNIEC68BC3

/**
 * Forwards each OrderItemType it is invoked with straight to the receiver's gen_remindShipping_fn.
 */
internal class GenPagesMallConsumerProfileRemindShipping(private val receiver: GenPagesMallConsumerProfile):Function1<OrderItemType, Unit> {
    override fun invoke(order: OrderItemType): Unit {
        return this.receiver.`gen_remindShipping_fn`(order)
    }
}
