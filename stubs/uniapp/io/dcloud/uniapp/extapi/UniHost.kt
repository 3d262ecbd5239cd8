// Stands in for the device UI of uni-app x (toast, loading, modal, action sheet, clipboard,
// phone call, system info, $emit): each call is recorded in UniHost.log and printed. A modal or
// action sheet waits for an answer from the host or a test, or takes a scripted one.
package io.dcloud.uniapp.extapi

import io.dcloud.uts.UTSEventLoop
import java.util.Collections
import uts.sdk.modules.DCloudUniActionSheet.ShowActionSheetOptions
import uts.sdk.modules.DCloudUniActionSheet.ShowActionSheetSuccess
import uts.sdk.modules.DCloudUniClipboard.SetClipboardDataOptions
import uts.sdk.modules.DCloudUniClipboard.SetClipboardDataSuccess
import uts.sdk.modules.DCloudUniGetSystemInfo.GetSystemInfoResult
import uts.sdk.modules.DCloudUniMakePhoneCall.MakePhoneCallOptions
import uts.sdk.modules.DCloudUniModal.ShowModalOptions
import uts.sdk.modules.DCloudUniModal.UniShowModalResult
import uts.sdk.modules.DCloudUniPrompt.ShowLoadingOptions
import uts.sdk.modules.DCloudUniPrompt.ShowToastOptions

object UniHost {
    val log: MutableList<String> = Collections.synchronizedList(mutableListOf())
    var printer: (String) -> Unit = { println(it) }
    var clipboard: String? = null
    val scriptedModalAnswers: MutableList<Boolean> = Collections.synchronizedList(mutableListOf())
    val scriptedActionSheetAnswers: MutableList<Int> = Collections.synchronizedList(mutableListOf())

    private var modal: ShowModalOptions? = null
    private var actionSheet: ShowActionSheetOptions? = null
    val pendingModal: Boolean get() = modal != null
    val pendingActionSheet: Boolean get() = actionSheet != null

    /** Records and prints one line. */
    fun record(line: String) {
        log.add(line)
        printer(line)
    }

    @Synchronized
    internal fun openModal(o: ShowModalOptions) {
        if (scriptedModalAnswers.isNotEmpty()) answerModal(scriptedModalAnswers.removeAt(0), o) else modal = o
    }

    @Synchronized
    internal fun openActionSheet(o: ShowActionSheetOptions) {
        if (scriptedActionSheetAnswers.isNotEmpty()) answerActionSheet(scriptedActionSheetAnswers.removeAt(0), o) else actionSheet = o
    }

    /** Answers the waiting modal: its success callback runs on the loop. */
    @Synchronized
    fun answerModal(confirm: Boolean, content: String? = null) {
        val o = checkNotNull(modal) { "no modal is waiting" }
        modal = null
        answerModal(confirm, o, content)
    }

    private fun answerModal(confirm: Boolean, o: ShowModalOptions, content: String? = null) {
        UTSEventLoop.post { o.success?.invoke(UniShowModalResult(confirm, !confirm, content)) }
    }

    /** Answers the waiting action sheet with the tapped item: its success callback runs on the loop. */
    @Synchronized
    fun answerActionSheet(index: Int) {
        val o = checkNotNull(actionSheet) { "no action sheet is waiting" }
        actionSheet = null
        answerActionSheet(index, o)
    }

    private fun answerActionSheet(index: Int, o: ShowActionSheetOptions) {
        UTSEventLoop.post { o.success?.invoke(ShowActionSheetSuccess(index)) }
    }

    /** Clears the log, storage, clipboard, scripted answers and any waiting modal or action sheet. */
    @Synchronized
    fun reset() {
        log.clear()
        UniStorage.data.clear()
        clipboard = null
        scriptedModalAnswers.clear()
        scriptedActionSheetAnswers.clear()
        modal = null
        actionSheet = null
    }
}

fun showToast(options: ShowToastOptions) = UniHost.record("toast: " + options.title)

fun showLoading(options: ShowLoadingOptions) = UniHost.record("loading: " + options.title)

fun hideLoading() = UniHost.record("hideLoading")

fun showModal(options: ShowModalOptions) {
    UniHost.record("modal: " + (options.title ?: "") + " | " + (options.content ?: ""))
    UniHost.openModal(options)
}

fun showActionSheet(options: ShowActionSheetOptions) {
    UniHost.record("actionSheet: " + options.itemList.joinToString(" / "))
    UniHost.openActionSheet(options)
}

fun setClipboardData(options: SetClipboardDataOptions) {
    UniHost.clipboard = options.data
    UniHost.record("clipboard: " + options.data)
    UTSEventLoop.post { options.success?.invoke(SetClipboardDataSuccess()) }
}

fun makePhoneCall(options: MakePhoneCallOptions) = UniHost.record("phoneCall: " + options.phoneNumber)

fun getSystemInfoSync(): GetSystemInfoResult = GetSystemInfoResult(statusBarHeight = 24)

fun `$emit`(event: String, vararg args: Any?) = UniHost.record("emit: $event")
