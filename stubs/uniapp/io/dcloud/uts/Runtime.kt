// Stands in for UTSAndroid (typeof, consoleDebugError), console and UTSError of the UTS runtime.
package io.dcloud.uts

open class UTSError(message: String) : Exception(message)

object UTSAndroid {
    /** JS typeof; null gives "null" (a decision of this stand-in, not JS's "object"). */
    fun `typeof`(value: Any?): String = when (value) {
        null -> "null"
        is String -> "string"
        is Number -> "number"
        is Boolean -> "boolean"
        is Function<*> -> "function"
        else -> "object"
    }

    fun <T> consoleDebugError(value: T, position: String): T = value
}

object console {
    /** Where console lines go: (level, text). Prints log lines to stdout, warn/error to stderr. */
    var printer: (String, String) -> Unit = { level, text -> if (level == "log") println(text) else System.err.println("[$level] $text") }

    private fun text(args: Array<out Any?>) = args.joinToString(" ") { a ->
        when (a) {
            is String -> a
            is Throwable -> a.toString()
            is Number, is Boolean, null -> a.toString(10)
            else -> try { JSON.stringify(a) } catch (e: Throwable) { a.toString() }
        }
    }

    fun log(vararg args: Any?) = printer("log", text(args))
    fun warn(vararg args: Any?) = printer("warn", text(args))
    fun error(vararg args: Any?) = printer("error", text(args))
}
