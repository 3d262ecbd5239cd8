package uni.UNIEC68BC3

/**
 * Turns gen_repurchase_fn into a Function1 value bound to one fixed receiver object.
 */
internal class GenPagesMallConsumerProfileRepurchase(private val receiver: GenPagesMallConsumerProfile):Function1<OrderItemType, Unit> {
    override fun invoke(order: OrderItemType): Unit {
        return this.receiver.`gen_repurchase_fn`(order)
    }
}
