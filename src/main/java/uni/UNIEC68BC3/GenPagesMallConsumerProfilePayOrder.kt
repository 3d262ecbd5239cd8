/*
 * Adapts gen_payOrder_fn into a one-argument function that forwards each order to the same
 * receiver.
 */
package uni.UNIEC68BC3

internal class GenPagesMallConsumerProfilePayOrder(private val receiver: GenPagesMallConsumerProfile):Function1<OrderItemType, Unit> {
    override fun invoke(order: OrderItemType): Unit {
        return this.receiver.`gen_payOrder_fn`(order)
    }
}
