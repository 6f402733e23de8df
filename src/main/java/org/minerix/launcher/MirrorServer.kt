/*
 * Runs a small HTTPS server on a private IPv4 address so that paired devices on the local network
 * can read playback state, send control commands, browse a catalog and stream media by byte range.
 * A daemon listener thread accepts TLS connections, drops peers outside site-local ranges and
 * hands each socket to a fixed pool of four workers. Each worker runs serve, which parses one
 * HTTP/1.1 request, applies a per-IP rate limit and routes it. When no presence handler is given,
 * the server answers pairing routes through gate and serves authorized routes itself; when one is
 * given, every POST is delegated to it. Each connection carries exactly one request and is then
 * closed, and close tears down the listener, open clients, the pool and content.
 */
package org.minerix.launcher

import android.os.SystemClock
import org.json.JSONObject
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.EOFException
import java.io.FileNotFoundException
import java.io.InputStream
import java.io.OutputStream
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.Socket
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket

/**
 * The state, command, catalog and account callbacks supply data or receive accepted requests.
 * Leaving presence null makes the server handle routes itself, and scopedAccess and acknowledge
 * are optional gates on those routes.
 */
class MirrorServer(
    private val content: MirrorContent,
    private val state: () -> JSONObject,
    private val command: (JSONObject) -> Unit,
    private val catalog: (JSONObject) -> JSONObject = { error("Unavailable") },
    private val account: (JSONObject, JSONObject) -> JSONObject = { _, _ -> error("Unavailable") },
    private val presence: ((String, JSONObject, String?, String, JSONObject) -> JSONObject)? = null,
    bindAddress: Inet4Address? = null,
    private val scopedAccess: (() -> Boolean)? = null,
    private val acknowledge: (() -> Unit)? = null,
    notify: (String, String) -> Unit,
) : Closeable {
    private val identity = MirrorTls.server()
    // The gate measures time with elapsedRealtime, which keeps counting during deep sleep and is
    // unaffected by wall-clock changes.
    internal val gate = MirrorPairing({ SystemClock.elapsedRealtime() }, notify)
    // Uses bindAddress when given; otherwise picks the first IPv4 address on an up, non-loopback
    // interface that MirrorRules.privateHost accepts. If no such address exists, construction
    // throws with a user-facing message.
    val address = bindAddress?.hostAddress ?: NetworkInterface.getNetworkInterfaces().toList()
        .filter { it.isUp && !it.isLoopback }.flatMap { it.inetAddresses.toList() }
        .firstOrNull { it is Inet4Address && MirrorRules.privateHost(it.hostAddress ?: "") }?.hostAddress
        ?: error("Connect the TV to your home Wi-Fi first.")

    private val server: SSLServerSocket
    @Volatile private var closed = false
    private val workers: ThreadPoolExecutor
    private val clients = ConcurrentHashMap.newKeySet<Socket>()
    @Volatile internal var lastTlsProblem = ""
        private set
    // Maps a client IP to a pair of window start and request count; it is only touched inside
    // synchronized(rates).
    private val rates = HashMap<String, Pair<Long, Int>>()
    private val mediaRequests = AtomicInteger(); private val denied = AtomicInteger()
    @Volatile private var lastFailure = ""

    init {
        // Port 0 lets the system pick a free port with a backlog of 8, and invitation advertises
        // the chosen port.
        server = identity.context.serverSocketFactory.createServerSocket(0, 8, bindAddress) as SSLServerSocket
        server.enabledProtocols = server.supportedProtocols.filter { it == "TLSv1.2" || it == "TLSv1.3" }.toTypedArray()
        // With four running tasks and eight queued, the thirteenth concurrent connection is
        // rejected at execute and closed below.
        workers = ThreadPoolExecutor(4, 4, 0, TimeUnit.SECONDS, ArrayBlockingQueue(8)) { Thread(it, "MineRix-local-client").apply { isDaemon = true } }
        Thread({
            while (!closed) {
                try {
                    val socket = server.accept()
                    // Peers outside site-local ranges are closed before any byte is read.
                    if (!socket.inetAddress.isSiteLocalAddress) { socket.close(); continue }
                    // The six-second read timeout also bounds the TLS handshake and header reading
                    // of a stalled client.
                    socket.soTimeout = 6_000
                    clients += socket
                    try { workers.execute { serve(socket) } } catch (rejected: RejectedExecutionException) {
                        clients -= socket
                        socket.close()
                    }
                } catch (error: Exception) { if (!closed) close() }
            }
        }, "MineRix-local-listener").apply { isDaemon = true; start() }
    }

    // Carries everything a client needs to connect and pair: host, port, certificate pin, invite
    // and current session.
    fun invitation() = JSONObject().put("v", 1).put("host", address).put("port", server.localPort)
        .put("pin", identity.pin).put("invite", gate.invitation).put("session", gate.session)

    internal fun diagnostics() = JSONObject().put("mediaRequests", mediaRequests.get())
        .put("denied", denied.get()).put("workers", workers.activeCount)
        .put("queued", workers.queue.size).put("lastFailureClass", lastFailure)

    // Reads bytes up to LF and drops any CR, so both CRLF and bare LF end a line. More than 2048
    // stored bytes fails the require, and EOF before a newline throws.
    private fun line(input: InputStream): String {
        val out = ByteArrayOutputStream()
        while (true) {
            val byte = input.read()
            if (byte < 0) throw EOFException()
            if (byte == 10) break
            require(out.size() < 2048)
            if (byte != 13) out.write(byte)
        }
        return out.toString("US-ASCII")
    }

    private fun respond(output: OutputStream, status: Int, bytes: ByteArray, mime: String = "application/json") {
        // Every status other than 200 gets the same reason phrase.
        val reason = if (status == 200) "OK" else "Unavailable"
        output.write("HTTP/1.1 $status $reason\r\nContent-Type: $mime\r\nContent-Length: ${bytes.size}\r\nCache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\nConnection: close\r\n\r\n".toByteArray())
        output.write(bytes)
    }

    private fun json(output: OutputStream, data: JSONObject) =
        respond(output, 200, data.toString().toByteArray())

    // Uses a fixed 60-second window per IP and allows 300 requests per window, so the 301st
    // request within a minute returns false. When the map exceeds 32 entries it is cleared, which
    // resets every client's count.
    private fun rate(ip: String) = synchronized(rates) {
        val now = SystemClock.elapsedRealtime(); if (rates.size > 32) rates.clear()
        val old = rates[ip]; val next = if (old == null || now - old.first > 60_000) now to 1 else old.first to old.second + 1
        rates[ip] = next; next.second <= 300
    }

    private fun serve(socket: Socket) {
        try {
            // Keeps the exception class and up to 250 characters of its message for
            // lastTlsProblem, then rethrows so the outer catch records it and closes the socket.
            try { (socket as SSLSocket).startHandshake() } catch (error: Exception) { lastTlsProblem = "${error.javaClass.simpleName}: ${error.message.orEmpty().take(250)}"; throw error }
            val input = socket.getInputStream().let { it as? BufferedInputStream ?: BufferedInputStream(it, 8192) }
            val output = socket.getOutputStream().let { it as? BufferedOutputStream ?: BufferedOutputStream(it, 32768) }
            try {
                val request = line(input).split(' '); require(request.size == 3 && request[0] in listOf("GET", "POST") && request[2] == "HTTP/1.1")
                // The target must be a slash plus at most 120 characters from the allowed set,
                // which rules out query strings, and it may not contain "..".
                val target = request[1]; require(target.matches(Regex("/[a-zA-Z0-9./_-]{0,120}")) && ".." !in target)
                val headers = HashMap<String, String>(); var headerBytes = 0
                do {
                    val next = line(input); headerBytes += next.length
                    require(headerBytes <= 8192 && headers.size <= 32)
                    if (next.isEmpty()) break
                    val split = next.indexOf(':'); require(split > 0)
                    // Header names are lowercased, and a repeated name fails the require.
                    val key = next.substring(0, split).lowercase(); require(key !in headers)
                    headers[key] = next.substring(split + 1).trim()
                } while (true)
                // Rejects browser requests carrying Origin and any Transfer-Encoding, so a body
                // can arrive only through Content-Length.
                require(headers["origin"] == null && headers["transfer-encoding"] == null)
                val clientIp = (socket as SSLSocket).inetAddress.hostAddress.orEmpty()
                // The rate check runs after the headers are parsed and before the body is read.
                if (!rate(clientIp)) {
                    denied.incrementAndGet(); respond(output, 429, ByteArray(0)); return
                }
                // A non-numeric Content-Length throws NumberFormatException, and the connection
                // ends without a response.
                val length = headers["content-length"]?.toInt() ?: 0
                require(length in 0..8192 && (request[0] == "POST" || length == 0))
                val bytes = ByteArray(length); var offset = 0
                // Loops because a single read may return fewer bytes than requested.
                while (offset < length) { val read = input.read(bytes, offset, length - offset); if (read < 0) throw EOFException(); offset += read }
                val body = if (length > 0) JSONObject(String(bytes, Charsets.UTF_8)) else JSONObject()
                // Without a presence handler the TV itself serves pairing, control and media.
                if (presence == null) {
                    // With scopedAccess set, pairing routes are always refused and every other
                    // route needs scopedAccess to return true at the time of the request.
                    if (scopedAccess != null && (target.startsWith("/pair/") || !scopedAccess.invoke())) {
                        respond(output, 403, ByteArray(0)); return
                    }
                    if (target == "/handoff" && request[0] == "POST" && acknowledge != null) {
                        if (!gate.auth(headers["authorization"], clientIp)) {
                            respond(output, 403, ByteArray(0)); return
                        }
                        // Any exception from acknowledge becomes a 409 instead of ending the
                        // connection.
                        val accepted = runCatching { acknowledge!!.invoke() }.isSuccess
                        if (accepted) json(output, JSONObject().put("accepted", true)) else respond(output, 409, ByteArray(0))
                        return
                    }
                    if (target == "/pair/start" && request[0] == "POST") {
                        json(output, gate.start(body.getString("invite"), body.getString("nonce"), body.optString("name")))
                        return
                    }
                    if (target == "/pair/poll" && request[0] == "POST") {
                        json(output, gate.poll(body.getString("invite"), body.getString("request"), body.getString("nonce"), clientIp))
                        return
                    }
                    if (target == "/pair/resume" && request[0] == "POST") {
                        json(output, gate.resume(body.getString("nonce"), body.getString("proof"), clientIp))
                        return
                    }
                    if (target == "/pair/account" && request[0] == "POST") {
                        // The account callback receives the body plus a fresh invitation, and its
                        // ticket is returned to the client as receipt.
                        val admission = account(body, invitation())
                        val disclosed = gate.admit(body.getString("nonce"), clientIp).put("receipt", admission.getString("ticket"))
                        json(output, disclosed)
                        return
                    }
                    // All remaining routes require gate.auth to accept the Authorization header
                    // together with the client IP.
                    if (gate.auth(headers["authorization"], clientIp)) {
                        // Round-tripping through toString copies the state, so the added fields do
                        // not change the object that state() returned.
                        if (target == "/state" && request[0] == "GET") { json(output, JSONObject(state().toString())
                            .put("sent", SystemClock.elapsedRealtime()).put("session", gate.session).put("path", content.path))
                            return }
                        if (target == "/disconnect" && request[0] == "POST") { gate.disconnect(); json(output, JSONObject().put("disconnected", true))
                            return }
                        if (target == "/catalog" && request[0] == "POST") { json(output, catalog(body))
                            return }
                        if (target == "/control" && request[0] == "POST") {
                            require(body.getString("session") == gate.session && body.getString("op") in listOf("play", "pause", "seek", "next", "select", "cancel-next"))
                            require(body.getString("op") != "seek" || body.getLong("position") >= 0)
                            val current = state()
                            // When state carries a revision, the body must carry the same one, so
                            // a command built from stale state fails the require.
                            if (current.has("revision")) require(body.has("revision") && body.getLong("revision") == current.getLong("revision"))
                            // The reply is accepted:true whether or not gate.command lets the
                            // command through.
                            if (gate.command(body.getString("id"), body.getLong("number"))) command(body)
                            json(output, JSONObject().put("accepted", true))
                            return
                        }
                        // Any other authorized target must be a GET and is served as a media path.
                        require(request[0] == "GET")
                        mediaRequests.incrementAndGet()
                        val resource = content.resource(target) ?: throw FileNotFoundException(target); val range = MirrorRules.range(headers["range"], resource.size)
                        // The range is inclusive, so bytes 0..99 give a size of 100. The response
                        // is partial only when the client sent a Range header.
                        val size = range.last - range.first + 1; val partial = headers["range"] != null
                        output.write("HTTP/1.1 ${if (partial) 206 else 200} OK\r\nContent-Type: ${resource.mime}\r\nContent-Length: $size\r\nAccept-Ranges: bytes\r\n${if (partial) "Content-Range: bytes ${range.first}-${range.last}/${resource.size}\r\n" else ""}Cache-Control: no-store\r\nConnection: close\r\n\r\n".toByteArray())
                        resource.open(range.first).use { stream ->
                            val chunk = ByteArray(32768); var left = size
                            // Starting at 0 makes the first scope check happen on the first chunk.
                            var lastScopeCheck = 0L
                            // Streaming stops once the pairing is revoked or scoped access ends.
                            while (left > 0 && !closed && gate.auth(headers["authorization"], clientIp)) {
                                val now = SystemClock.elapsedRealtime()
                                if (scopedAccess != null && (now - lastScopeCheck >= 1_000)) {
                                    if (!scopedAccess.invoke()) break
                                    lastScopeCheck = now
                                }
                                // Reads at most 32768 bytes and never more than what remains in
                                // the range.
                                val read = stream.read(chunk, 0, minOf(left, chunk.size.toLong()).toInt())
                                if (read < 0) throw EOFException(); output.write(chunk, 0, read); left -= read.toLong() }
                        }
                        return
                    }
                    respond(output, 403, ByteArray(0)); return
                }
                // In presence mode only POST is handled, and any exception from the handler
                // becomes a 403.
                if (request[0] != "POST") { respond(output, 403, ByteArray(0)); return }
                val result = runCatching { presence!!.invoke(target, body, headers["authorization"], clientIp, invitation()) }
                if (result.isSuccess) json(output, result.getOrThrow())
                if (result.isFailure) respond(output, 403, ByteArray(0))
            } finally {
                // Flushing in finally pushes out responses written just before an early return.
                output.flush()
            }
        } catch (error: Exception) {
            // Only the exception class is kept, and the client gets no error response.
            lastFailure = error.javaClass.simpleName
        } finally {
            clients -= socket; runCatching { socket.close() }
        }
    }

    override fun close() {
        // Setting closed before closing the server makes the listener's failed accept end its loop
        // instead of calling close again.
        if (closed) return; closed = true; gate.disconnect(); runCatching { server.close() }; clients.forEach { runCatching { it.close() } }
        workers.shutdownNow(); content.close()
    }
}
