// Stands in for the option and result classes of uni.showActionSheet (module DCloudUniActionSheet).
package uts.sdk.modules.DCloudUniActionSheet

import io.dcloud.uts.UTSArray

open class ShowActionSheetOptions(open var itemList: UTSArray<String>, open var success: ((ShowActionSheetSuccess) -> Unit)? = null)

open class ShowActionSheetSuccess(open var tapIndex: Number)
