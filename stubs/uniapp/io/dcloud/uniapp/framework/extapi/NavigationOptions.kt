// Stands in for the navigation option classes of io.dcloud.uniapp.framework.extapi.
package io.dcloud.uniapp.framework.extapi

/** What the success, fail and complete callbacks of a navigation get. */
class NavigationResult(val errMsg: String)

class NavigateToOptions(var url: String, var success: ((NavigationResult) -> Unit)? = null, var fail: ((NavigationResult) -> Unit)? = null, var complete: ((NavigationResult) -> Unit)? = null)

class RedirectToOptions(var url: String, var success: ((NavigationResult) -> Unit)? = null, var fail: ((NavigationResult) -> Unit)? = null, var complete: ((NavigationResult) -> Unit)? = null)

class SwitchTabOptions(var url: String, var success: ((NavigationResult) -> Unit)? = null, var fail: ((NavigationResult) -> Unit)? = null, var complete: ((NavigationResult) -> Unit)? = null)

class NavigateBackOptions(var delta: Number? = 1, var success: ((NavigationResult) -> Unit)? = null, var fail: ((NavigationResult) -> Unit)? = null, var complete: ((NavigationResult) -> Unit)? = null)
