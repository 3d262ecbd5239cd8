import io.dcloud.uniapp.extapi.UniHost
import io.dcloud.uniapp.host.PageHost
import io.dcloud.uts.UTSEventLoop
import io.dcloud.uts.await
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testsupport.TestBackend
import uni.UNIEC68BC3.startApp
import uni.UNIEC68BC3.supaInstance

/** The app's start registers the pages; the page host opens one and shows what it loaded. */
class PointsPageTest {
    @Test
    fun pointsPageShowsTheBalance() {
        TestBackend.reset()
        val userId = TestBackend.user("points@example.com")
        TestBackend.insert("ml_user_points", "user_id" to userId, "points" to 120)
        PageHost.reset()
        UTSEventLoop.runBlocking { startApp(); await(supaInstance.signIn("points@example.com", "secret1")) }
        PageHost.open("/pages/mall/consumer/points/index")
        val text = PageHost.text()
        assertTrue(text.contains("text.points-value \"120\""), text)
        assertTrue(text.contains("text.empty-text \"暂无积分记录\""), text)
        PageHost.tap("积分兑换")
        assertEquals("toast: 积分商城开发中", UniHost.log.last())
    }
}
