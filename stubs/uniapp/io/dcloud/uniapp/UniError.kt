// Stands in for the uni-app x error type passed to fail callbacks and thrown by the app.
package io.dcloud.uniapp

open class UniError(open var errSubject: String, open var errCode: Number, open var errMsg: String) : Exception(errMsg)
