// Stands in for the option and result classes of uni.request and uni.uploadFile (uni-app x
// module DCloudUniNetwork): only the fields the app passes or reads.
package uts.sdk.modules.DCloudUniNetwork

import io.dcloud.uniapp.UniError
import io.dcloud.uts.UTSJSONObject

open class RequestOptions<T>(
    open var url: String,
    open var data: Any? = null,
    open var header: UTSJSONObject? = null,
    open var method: String? = "GET",
    open var timeout: Number? = 60000,
    open var success: ((RequestSuccess<T>) -> Unit)? = null,
    open var fail: ((RequestFail) -> Unit)? = null,
    open var complete: ((Any) -> Unit)? = null,
)

open class RequestSuccess<T>(open var data: T?, open var statusCode: Number, open var header: Any)

open class RequestFail(errCode: Number, errMsg: String, open var data: Any? = null) : UniError("uni-request", errCode, errMsg)

open class RequestTask

open class UploadFileOptions(
    open var url: String,
    open var filePath: String,
    open var name: String,
    open var header: UTSJSONObject? = null,
    open var formData: UTSJSONObject? = null,
    open var timeout: Number? = 120000,
    open var success: ((UploadFileSuccess) -> Unit)? = null,
    open var fail: ((UploadFileFail) -> Unit)? = null,
    open var complete: ((Any) -> Unit)? = null,
)

open class UploadFileSuccess(open var data: String, open var statusCode: Number)

open class UploadFileFail(errCode: Number, errMsg: String, open var data: Any? = null) : UniError("uni-uploadFile", errCode, errMsg)

open class OnProgressUpdateResult(open var progress: Number, open var totalBytesSent: Number, open var totalBytesExpectedToSend: Number)

open class UploadTask {
    internal val listeners = mutableListOf<(OnProgressUpdateResult) -> Unit>()

    /**
     * Callbacks added here are only stored in this stub's list and never called, unlike uni-app's
     * UploadTask, which calls them as the upload progresses.
     */
    fun onProgressUpdate(callback: (OnProgressUpdateResult) -> Unit) { listeners.add(callback) }
}
