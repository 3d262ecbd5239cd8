// Stands in for the option class of uni.makePhoneCall (module DCloudUniMakePhoneCall).
package uts.sdk.modules.DCloudUniMakePhoneCall

open class MakePhoneCallOptions(open var phoneNumber: String)
