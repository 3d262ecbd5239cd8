package uni.UNIEC68BC3

/**
 * Adapts gen_viewOrderDetail_fn into a one-argument callback fixed to a single receiver.
 */
internal class GenPagesMallConsumerProfileViewOrderDetail(private val receiver: GenPagesMallConsumerProfile):Function1<OrderItemType, Unit> {
    override fun invoke(order: OrderItemType): Unit {
        return this.receiver.`gen_viewOrderDetail_fn`(order)
    }
}
