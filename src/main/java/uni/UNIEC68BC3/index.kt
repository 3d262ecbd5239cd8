package uni.UNIEC68BC3

import io.dcloud.uniapp.host.PageHost
import io.dcloud.uts.Map
import io.dcloud.uts.UTSPromise
import io.dcloud.uts._uM

// Backend settings: the environment variables SUPA_URL and SUPA_KEY, by default the local
// backend replacement.
val SUPA_URL: String = System.getenv("SUPA_URL") ?: "http://localhost:54321"
val SUPA_KEY: String = System.getenv("SUPA_KEY") ?: "local-anon-key"

// Storage keys and in-memory copies of the session tokens (AkReq).
val ACCESS_TOKEN_KEY = "ak_access_token"
val REFRESH_TOKEN_KEY = "ak_refresh_token"
val EXPIRES_AT_KEY = "ak_expires_at"
var _accessToken: String? = null
var _refreshToken: String? = null
var _expiresAt: Number? = null

val supaInstance: AkSupa = AkSupa(SUPA_URL, SUPA_KEY)

@JvmName("supaInstanceOf")
fun getSupaInstance(): AkSupa = supaInstance

/** Settles once the session stored from an earlier run has been checked with the backend. */
val supaReady: UTSPromise<Boolean> = supaInstance.hydrateSessionFromStorage()

// utils/store.uts: the signed-in user's profile and login flag
val state = StoreState()

val supabaseService = SupabaseService()

/** The app-wide styles each page merges into its own (App.uvue has none). */
object GenApp {
    val styles: Map<String, Map<String, Map<String, Any>>> = _uM()
}

/** The app's start: registers every page class under its route with the page host. */
fun startApp() {
    PageHost.register("pages/mall/consumer/cart", ::GenPagesMallConsumerCart, GenPagesMallConsumerCart.setup)
    PageHost.register("pages/mall/consumer/checkout", ::GenPagesMallConsumerCheckout, GenPagesMallConsumerCheckout.setup)
    PageHost.register("pages/mall/consumer/payment", ::GenPagesMallConsumerPayment, GenPagesMallConsumerPayment.setup)
    PageHost.register("pages/mall/consumer/order-detail", ::GenPagesMallConsumerOrderDetail, GenPagesMallConsumerOrderDetail.setup)
    PageHost.register("pages/mall/consumer/points/index", ::GenPagesMallConsumerPointsIndex, GenPagesMallConsumerPointsIndex.setup)
    PageHost.register("pages/mall/consumer/shop-detail", ::GenPagesMallConsumerShopDetail, GenPagesMallConsumerShopDetail.setup)
    PageHost.register("pages/mall/consumer/profile", ::GenPagesMallConsumerProfile, GenPagesMallConsumerProfile.setup)
}
