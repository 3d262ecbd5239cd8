package uni.UNIEC68BC3

/**
 * Forwards the tab string unchecked to gen_switchOrderTab_fn on the held receiver.
 */
internal class GenPagesMallConsumerProfileSwitchOrderTab(private val receiver: GenPagesMallConsumerProfile):Function1<String, Unit> {
    override fun invoke(tab: String): Unit {
        return this.receiver.`gen_switchOrderTab_fn`(tab)
    }
}
