// Stub of the app's backend (the real one can't be had here), a plain JDK HTTP server on this
// machine: the in-house app list, static files, and the upload, mask and removal of a photo.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlin.math.abs

/**
 * GET /topapps2 answers the apps of the JSON data file with their icons made absolute, GET /<path>
 * a file of the www folder. POST /upload stores the part userfile under a new user id, POST
 * /createMask answers the mask of that user's image as a PNG, POST /removeMask forgets the user.
 */
class StubServer(private val appsFile: File, private val www: File = File("stubs/www")) {

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val images = HashMap<String, ByteArray>()
    private val nextUserId = AtomicInteger(1)
    /** Every request as "METHOD /path", for tests to read. */
    val requests = mutableListOf<String>()
    val url: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                send(exchange, 500, "text/plain", e.toString().toByteArray())
            }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        synchronized(requests) { requests.add("${exchange.requestMethod} $path") }
        if (exchange.requestMethod == "GET") {
            val file = File(www, path.removePrefix("/"))
            when {
                path == "/topapps2" -> send(exchange, 200, "application/json", apps())
                file.isFile && file.canonicalPath.startsWith(www.canonicalPath) -> send(exchange, 200, "image/png", file.readBytes())
                else -> send(exchange, 404, "text/plain", "not found".toByteArray())
            }
            return
        }
        val parts = multipart(exchange)
        val userId = parts["user_id"]?.let { String(it).trim() }
        when (path) {
            "/upload" -> upload(exchange, parts["userfile"])
            "/createMask" -> {
                val image = synchronized(images) { images[userId] }
                if (image == null) json(exchange, 404, false, "unknown user") else send(exchange, 200, "image/png", mask(image))
            }
            "/removeMask" -> {
                val removed = synchronized(images) { images.remove(userId) } != null
                json(exchange, if (removed) 200 else 404, removed, if (removed) "removed" else "unknown user")
            }
            else -> send(exchange, 404, "text/plain", "not found".toByteArray())
        }
    }

    private fun apps(): ByteArray {
        val apps = Gson().fromJson(appsFile.readText(), JsonArray::class.java)
        for (app in apps) {
            val icon = app.asJsonObject["icon"].asString
            if (!icon.contains("://")) app.asJsonObject.addProperty("icon", url + icon)
        }
        return apps.toString().toByteArray()
    }

    private fun upload(exchange: HttpExchange, image: ByteArray?) {
        when {
            image == null -> json(exchange, 200, false, "no userfile")
            ImageIO.read(ByteArrayInputStream(image)) == null -> json(exchange, 200, false, "userfile is no image")
            else -> {
                val userId = nextUserId.getAndIncrement()
                synchronized(images) { images[userId.toString()] = image }
                val answer = JsonObject()
                answer.addProperty("success", true)
                answer.addProperty("userId", userId)
                send(exchange, 200, "application/json", answer.toString().toByteArray())
            }
        }
    }

    /**
     * Opaque white where the person is, transparent where the background is: the background is
     * what is reached from the border through colours near the border's mean colour.
     */
    private fun mask(data: ByteArray): ByteArray {
        val image = ImageIO.read(ByteArrayInputStream(data))
        val w = image.width
        val h = image.height
        val border = (0 until w).flatMap { listOf(it to 0, it to h - 1) } + (0 until h).flatMap { listOf(0 to it, w - 1 to it) }
        val mean = IntArray(3)
        for ((x, y) in border) for (c in 0..2) mean[c] += image.getRGB(x, y) shr (16 - 8 * c) and 0xFF
        for (c in 0..2) mean[c] /= border.size
        val near = { x: Int, y: Int -> (0..2).all { c -> abs((image.getRGB(x, y) shr (16 - 8 * c) and 0xFF) - mean[c]) <= TOLERANCE } }
        val background = BooleanArray(w * h)
        val queue = ArrayDeque<Int>()
        for ((x, y) in border) if (!background[y * w + x] && near(x, y)) {
            background[y * w + x] = true
            queue.add(y * w + x)
        }
        while (queue.isNotEmpty()) {
            val i = queue.poll()
            for ((x, y) in listOf(i % w - 1 to i / w, i % w + 1 to i / w, i % w to i / w - 1, i % w to i / w + 1)) {
                if (x in 0 until w && y in 0 until h && !background[y * w + x] && near(x, y)) {
                    background[y * w + x] = true
                    queue.add(y * w + x)
                }
            }
        }
        val mask = java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_ARGB)
        for (i in background.indices) if (!background[i]) mask.setRGB(i % w, i / w, -1)
        return ByteArrayOutputStream().also { ImageIO.write(mask, "png", it) }.toByteArray()
    }

    /** The parts of a multipart/form-data body by name. */
    private fun multipart(exchange: HttpExchange): Map<String, ByteArray> {
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: return emptyMap()
        val boundary = ("--" + type.substringAfter("boundary=", "").trim('"')).toByteArray()
        val body = exchange.requestBody.readBytes()
        val parts = HashMap<String, ByteArray>()
        var start = indexOf(body, boundary, 0)
        while (start >= 0) {
            val headersEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
            val next = indexOf(body, boundary, start + boundary.size)
            if (headersEnd < 0 || next < 0) break
            val headers = String(body, start, headersEnd - start)
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
            if (name != null) parts[name] = body.copyOfRange(headersEnd + 4, next - 2)
            start = next
        }
        return parts
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }

    private fun json(exchange: HttpExchange, code: Int, success: Boolean, message: String) {
        val answer = JsonObject()
        answer.addProperty("success", success)
        answer.addProperty("message", message)
        send(exchange, code, "application/json", answer.toString().toByteArray())
    }

    private fun send(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private companion object {
        /** How far a channel may be from the border's mean colour and still be background. */
        const val TOLERANCE = 48
    }
}
