// Stands in for uni.request and uni.uploadFile: real HTTP through java.net.http, sent off the
// event loop, with the callbacks posted back onto it. Response header names are lowercase; a
// body is handed over parsed from JSON, or as the raw text when it is not JSON.
package io.dcloud.uniapp.extapi

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSEventLoop
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.toString
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.net.http.HttpTimeoutException
import java.time.Duration
import java.util.UUID
import uts.sdk.modules.DCloudUniNetwork.OnProgressUpdateResult
import uts.sdk.modules.DCloudUniNetwork.RequestFail
import uts.sdk.modules.DCloudUniNetwork.RequestOptions
import uts.sdk.modules.DCloudUniNetwork.RequestSuccess
import uts.sdk.modules.DCloudUniNetwork.RequestTask
import uts.sdk.modules.DCloudUniNetwork.UploadFileFail
import uts.sdk.modules.DCloudUniNetwork.UploadFileOptions
import uts.sdk.modules.DCloudUniNetwork.UploadFileSuccess
import uts.sdk.modules.DCloudUniNetwork.UploadTask

private val client: HttpClient = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build()

private fun newRequest(url: String, header: UTSJSONObject?, timeout: Number?): HttpRequest.Builder {
    val b = HttpRequest.newBuilder(URI.create(url))
    if (timeout != null) b.timeout(Duration.ofMillis(timeout.toLong()))
    header?.entries?.forEach { (k, v) -> if (v != null) b.setHeader(k, v.toString(10)) }
    return b
}

private fun responseHeader(res: HttpResponse<*>): UTSJSONObject =
    UTSJSONObject().apply { res.headers().map().forEach { (k, v) -> set(k.lowercase(), v.joinToString(", ")) } }

private fun failure(e: Throwable): Pair<Number, String> {
    val cause = if (e is java.util.concurrent.CompletionException && e.cause != null) e.cause!! else e
    return if (cause is HttpTimeoutException) 5 to "timeout" else 600009 to (cause.message ?: cause.toString())
}

fun <T> request(options: RequestOptions<T>): RequestTask? {
    val method = (options.method ?: "GET").uppercase()
    val data = options.data
    // For GET and HEAD the data is dropped, and no Content-Type is added. uni.request instead puts
    // an object's fields into the query string for GET and defaults the header to
    // application/json.
    val body = if (data == null || method == "GET" || method == "HEAD") HttpRequest.BodyPublishers.noBody()
    else HttpRequest.BodyPublishers.ofString(if (data is String) data else JSON.stringify(data))
    val req = newRequest(options.url, options.header, options.timeout).method(method, body).build()
    UTSEventLoop.beginExternal()
    client.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete { res, err ->
        UTSEventLoop.endExternal {
            if (res != null) {
                val text = res.body() ?: ""
                val parsed: Any? = if (text.isBlank()) text else try { JSON.parse(text) } catch (_: Throwable) { text }
                @Suppress("UNCHECKED_CAST")
                options.success?.invoke(RequestSuccess(parsed as T?, res.statusCode(), responseHeader(res)))
            } else {
                val (code, msg) = failure(err)
                options.fail?.invoke(RequestFail(code, "request:fail $msg"))
            }
            options.complete?.invoke(Any())
        }
    }
    return RequestTask()
}

/** A multipart/form-data POST of the file (part [UploadFileOptions.name]) and the formData fields. */
fun uploadFile(options: UploadFileOptions): UploadTask? {
    val task = UploadTask()
    val boundary = "----uni" + UUID.randomUUID().toString().replace("-", "")
    val out = ByteArrayOutputStream()
    fun text(s: String) = out.write(s.toByteArray(Charsets.UTF_8))
    val file = File(options.filePath)
    val content = try { file.readBytes() } catch (e: Exception) {
        UTSEventLoop.post { options.fail?.invoke(UploadFileFail(600009, "uploadFile:fail " + e.message)); options.complete?.invoke(Any()) }
        return task
    }
    options.formData?.entries?.forEach { (k, v) ->
        text("--$boundary\r\nContent-Disposition: form-data; name=\"$k\"\r\n\r\n${v.toString(10)}\r\n")
    }
    text("--$boundary\r\nContent-Disposition: form-data; name=\"${options.name}\"; filename=\"${file.name}\"\r\nContent-Type: application/octet-stream\r\n\r\n")
    out.write(content)
    text("\r\n--$boundary--\r\n")
    val bytes = out.toByteArray()
    val req = newRequest(options.url, options.header, options.timeout)
        .setHeader("Content-Type", "multipart/form-data; boundary=$boundary")
        .POST(HttpRequest.BodyPublishers.ofByteArray(bytes)).build()
    UTSEventLoop.beginExternal()
    client.sendAsync(req, HttpResponse.BodyHandlers.ofString()).whenComplete { res, err ->
        UTSEventLoop.endExternal {
            if (res != null) {
                // The whole body has been sent once the reply arrives.
                task.listeners.toList().forEach { it(OnProgressUpdateResult(100, bytes.size, bytes.size)) }
                options.success?.invoke(UploadFileSuccess(res.body() ?: "", res.statusCode()))
            } else {
                val (code, msg) = failure(err)
                options.fail?.invoke(UploadFileFail(code, "uploadFile:fail $msg"))
            }
            options.complete?.invoke(Any())
        }
    }
    return task
}
