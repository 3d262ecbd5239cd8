package uni.UNIEC68BC3

/**
 * Passes the given order on to the receiver's gen_showOrderMenu_fn and adds nothing of its own.
 */
internal class GenPagesMallConsumerProfileShowOrderMenu(private val receiver: GenPagesMallConsumerProfile):Function1<OrderItemType, Unit> {
    override fun invoke(order: OrderItemType): Unit {
        return this.receiver.`gen_showOrderMenu_fn`(order)
    }
}
