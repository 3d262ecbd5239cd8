// Stands in for the phone that hosts the app: starts it, opens the route given on the command
// line, prints the current page as indented text ("[N]" marks nodes with a handler) and reads
// commands from stdin (see HELP). Toasts, navigation and console output print as they happen;
// storage is kept in a JSON file (UNI_STORAGE_FILE, default ./storage.json).
package io.dcloud.uniapp.host

import io.dcloud.uniapp.extapi.UniHost
import io.dcloud.uniapp.extapi.UniStorage
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSEventLoop
import io.dcloud.uts.await
import io.dcloud.uts.console
import kotlin.system.exitProcess
import uni.UNIEC68BC3.startApp
import uni.UNIEC68BC3.supaInstance
import uni.UNIEC68BC3.supaReady

private const val HELP = "commands: tap N | input N TEXT | back | refresh | more | open ROUTE?QUERY | ok [TEXT] | cancel | pick N | signup EMAIL PASSWORD | login EMAIL PASSWORD | quit"

fun main(args: Array<String>) {
    val storageFile = java.io.File(System.getenv("UNI_STORAGE_FILE") ?: "storage.json")
    UniStorage.load(storageFile)
    console.printer = { level, text -> if (level != "log") println("[$level] $text") }
    // The session kept in storage from an earlier run is checked before the first page opens.
    UTSEventLoop.runBlocking { startApp(); await(supaReady) }
    var shown = ""
    fun show() {
        val text = PageHost.text()
        if (text != shown) print(text)
        shown = text
        if (UniHost.pendingModal) println("(a modal is waiting: ok / cancel)")
        if (UniHost.pendingActionSheet) println("(an action sheet is waiting: pick N)")
    }
    PageHost.open(args.firstOrNull() ?: "pages/mall/consumer/points/index")
    show()
    println(HELP)
    val stdin = System.`in`.bufferedReader()
    while (true) {
        val line = stdin.readLine()?.trim() ?: break
        val parts = line.split(" ", limit = 3)
        try {
            when (parts[0]) {
                "tap" -> PageHost.tap(parts[1].toInt())
                "input" -> PageHost.input(parts[1].toInt(), parts.getOrElse(2) { "" })
                "back" -> PageHost.back()
                "refresh" -> PageHost.refresh()
                "more" -> PageHost.more()
                "open" -> PageHost.open(parts[1])
                "ok", "cancel" -> UniHost.answerModal(parts[0] == "ok", line.substringAfter(' ', "").ifEmpty { null })
                "pick" -> UniHost.answerActionSheet(parts[1].toInt())
                "signup", "login" -> {
                    val result = UTSEventLoop.runBlocking {
                        if (parts[0] == "login") await(supaInstance.signIn(parts[1], parts[2])) else await(supaInstance.signUp(parts[1], parts[2]))
                    }
                    println(parts[0] + ": " + JSON.stringify(result))
                }
                "quit" -> break
                "" -> shown = ""
                else -> println(HELP)
            }
            PageHost.runUntilIdle()
        } catch (e: Exception) {
            println("${parts[0]} failed: ${e.message ?: e}")
        }
        UniStorage.save(storageFile)
        show()
    }
    UniStorage.save(storageFile)
    exitProcess(0)
}
