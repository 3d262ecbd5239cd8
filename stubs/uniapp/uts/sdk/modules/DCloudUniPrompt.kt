// Stands in for the option classes of uni.showToast / uni.showLoading (module DCloudUniPrompt).
package uts.sdk.modules.DCloudUniPrompt

open class ShowToastOptions(open var title: String, open var icon: String? = "success", open var duration: Number? = 1500)

open class ShowLoadingOptions(open var title: String)
