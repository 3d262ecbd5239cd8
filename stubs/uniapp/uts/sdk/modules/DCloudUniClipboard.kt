// Stands in for the option classes of uni.setClipboardData (module DCloudUniClipboard).
package uts.sdk.modules.DCloudUniClipboard

open class SetClipboardDataOptions(open var data: String, open var success: ((SetClipboardDataSuccess) -> Unit)? = null)

open class SetClipboardDataSuccess
