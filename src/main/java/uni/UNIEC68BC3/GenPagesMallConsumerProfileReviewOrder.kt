package uni.UNIEC68BC3

/**
 * Binds gen_reviewOrder_fn to its receiver so the call can be stored and invoked later.
 */
internal class GenPagesMallConsumerProfileReviewOrder(private val receiver: GenPagesMallConsumerProfile):Function1<OrderItemType, Unit> {
    override fun invoke(order: OrderItemType): Unit {
        return this.receiver.`gen_reviewOrder_fn`(order)
    }
}
