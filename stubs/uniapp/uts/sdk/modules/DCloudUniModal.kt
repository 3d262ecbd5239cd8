// Stands in for the option and result classes of uni.showModal (module DCloudUniModal).
package uts.sdk.modules.DCloudUniModal

open class ShowModalOptions(
    open var title: String? = null,
    open var content: String? = null,
    open var confirmText: String? = null,
    open var cancelText: String? = null,
    open var editable: Boolean? = false,
    open var placeholderText: String? = null,
    open var success: ((UniShowModalResult) -> Unit)? = null,
)

open class UniShowModalResult(open var confirm: Boolean, open var cancel: Boolean, open var content: String? = null)
