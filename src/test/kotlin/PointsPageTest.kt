/*
 * Checks the consumer points page: the balance, the point records listed newest first with signed
 * amounts, the empty state, and the exchange button. Before each test the hosts and backend are
 * reset, the app is started inside the UTS event loop, a buyer is created and signed in. Each test
 * then inserts its own points rows before open() loads the page and returns its text.
 */
import io.dcloud.uniapp.extapi.UniHost
import io.dcloud.uniapp.host.PageHost
import io.dcloud.uts.UTSEventLoop
import io.dcloud.uts.await
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import testsupport.TestBackend
import uni.UNIEC68BC3.startApp
import uni.UNIEC68BC3.supaInstance
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** The points page of a signed-in buyer. */
class PointsPageTest {
    private lateinit var userId: String

    @BeforeEach
    fun setUp() {
        PageHost.reset()
        UniHost.reset()
        TestBackend.reset()
        // startApp runs after every reset, inside runBlocking so its async start-up finishes
        // before the user is created.
        UTSEventLoop.runBlocking { startApp() }
        userId = TestBackend.user("buyer@example.com")
        UTSEventLoop.runBlocking { await(supaInstance.signIn("buyer@example.com", "secret1")) }
    }

    private fun open(): String {
        PageHost.open("pages/mall/consumer/points/index")
        return PageHost.text()
    }

    /**
     * Formats an ISO instant in the machine's time zone as yyyy-MM-dd HH:mm, so the expected times
     * follow the local zone of whoever runs the test.
     */
    private fun local(iso: String) = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(iso))

    @Test
    fun showsPointsAndRecords() {
        TestBackend.insert("ml_user_points", "user_id" to userId, "points" to 120)
        TestBackend.insert("ml_point_records", "user_id" to userId, "type" to "signin", "points" to 10, "created_at" to "2025-03-05T09:07:00Z")
        TestBackend.insert("ml_point_records", "user_id" to userId, "type" to "redeem", "points" to -30, "description" to "兑换优惠券", "created_at" to "2025-03-06T20:15:30Z")
        val text = open()
        // The list is in expected page order: balance, the newer redeem record (03-06), then the
        // signin record (03-05). The signin record has no description, so "每日签到" is expected.
        // Amounts are signed, as "-30" and "+10".
        val expected = listOf("\"120\"", "兑换优惠券", local("2025-03-06T20:15:30Z"), "\"-30\"", "每日签到", local("2025-03-05T09:07:00Z"), "\"+10\"")
        // Sorting by text position must keep the list unchanged. A missing string has index -1 and
        // would sort first, which is why presence is asserted separately next.
        assertEquals(expected, expected.sortedBy { text.indexOf(it) })
        assertTrue(expected.all { text.contains(it) }, text)
    }

    @Test
    fun noRecordsAndExchange() {
        // no points row: the profile's points
        TestBackend.insert("ml_user_profiles", "user_id" to userId, "points" to 7)
        val text = open()
        // The profile's 7 points are shown, and with no records the empty-state text appears.
        assertTrue(text.contains("\"7\"") && text.contains("暂无积分记录"), text)
        PageHost.tap("积分兑换")
        assertTrue(UniHost.log.contains("toast: 积分商城开发中"))
    }
}
