// Stands in for uni.navigateTo/redirectTo/switchTab/navigateBack: the page host moves its page
// stack on the next loop turn, as the real host does after the call returns.
package io.dcloud.uniapp.extapi

import io.dcloud.uniapp.framework.extapi.NavigateBackOptions
import io.dcloud.uniapp.framework.extapi.NavigateToOptions
import io.dcloud.uniapp.framework.extapi.RedirectToOptions
import io.dcloud.uniapp.framework.extapi.SwitchTabOptions
import io.dcloud.uniapp.host.PageHost

fun navigateTo(options: NavigateToOptions) = PageHost.navigate("navigateTo", options.url, options.success, options.fail, options.complete)

fun redirectTo(options: RedirectToOptions) = PageHost.navigate("redirectTo", options.url, options.success, options.fail, options.complete)

fun switchTab(options: SwitchTabOptions) = PageHost.navigate("switchTab", options.url, options.success, options.fail, options.complete)

fun navigateBack(options: NavigateBackOptions) = PageHost.navigateBack((options.delta ?: 1).toInt(), options.success, options.fail, options.complete)
