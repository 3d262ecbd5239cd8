// Stands in for the result class of uni.getSystemInfoSync (module DCloudUniGetSystemInfo).
package uts.sdk.modules.DCloudUniGetSystemInfo

open class GetSystemInfoResult(open var statusBarHeight: Number)
