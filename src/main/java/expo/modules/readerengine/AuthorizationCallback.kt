package expo.modules.readerengine

import android.net.Uri
import android.os.SystemClock

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException

import org.json.JSONObject

import unnamed.Logger

internal class AuthorizationCallback {
  @Volatile
  private var active: ServerSocket? = null

  @Synchronized
  fun open(port: Int = 1455): ServerSocket {
    // Any previous listener is closed first, so only one holds the port at a time.
    cancel()
    return ServerSocket().apply {
      try {
        // This must be set before bind so that a port left in TIME_WAIT by an earlier attempt can
        // be rebound.
        reuseAddress = true
        bind(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 1)
      } catch (error: Exception) {
        close()
        throw error
      }
    }.also { socket -> active = socket }
  }

  @Synchronized
  fun close(socket: ServerSocket) {
    socket.close()
    // Closing an older socket must not clear a newer listener that open has since recorded.
    if (active === socket) active = null
  }

  @Synchronized
  fun cancel() {
    active?.close()
    active = null
  }

  fun await(socket: ServerSocket, state: String, timeoutMs: Long = 5 * 60 * 1000L): String? {
    val deadline = SystemClock.elapsedRealtime() + timeoutMs
    while (!socket.isClosed) {
      val remaining = deadline - SystemClock.elapsedRealtime()
      if (remaining <= 0L) throw SocketTimeoutException("ChatGPT authorization timed out.")
      // The accept timeout shrinks to the time left, so the overall deadline (five minutes by
      // default) also bounds a blocked accept, which then throws SocketTimeoutException.
      socket.soTimeout = minOf(remaining, Int.MAX_VALUE.toLong()).toInt()
      val accepted = socket.accept()
      val response = accepted.use {
        try {
          // A local client must not be able to hold the only callback listener.
          accepted.soTimeout = minOf(2_000, remaining.toInt())
          val input = BufferedReader(
            InputStreamReader(accepted.getInputStream(), Charsets.UTF_8),
            8_192
          )
          // A client that disconnects without sending a request line is ignored.
          val request = input.readLine() ?: return@use null
          val parts = request.split(' ')
          // For "GET /auth/callback?state=s HTTP/1.1", the second token is the path and query,
          // appended to the loopback base for parsing. A missing token leaves an empty path that
          // fails the check below.
          val uri = Uri.parse("http://127.0.0.1:${socket.localPort}${parts.getOrElse(1) { "" }}")
          if (
            parts.firstOrNull() != "GET" ||
            uri.path != "/auth/callback" ||
            uri.getQueryParameter("state") != state
          ) {
            accepted.getOutputStream().write(
              "HTTP/1.1 400 Bad Request\r\nConnection: close\r\nContent-Length: 0\r\n\r\n"
                .toByteArray(Charsets.UTF_8)
            )
            return@use null
          }
          accepted.getOutputStream().write(
            (
              "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nConnection: close\r\n\r\n" +
                "Return to the reader to finish connecting. You can close this tab."
              ).toByteArray(Charsets.UTF_8)
          )
          // Each parameter name keeps only its first value, because getQueryParameter returns the
          // first occurrence.
          JSONObject().apply {
            uri.queryParameterNames.forEach { name ->
              put(name, uri.getQueryParameter(name))
            }
          }.toString()
        } catch (_: IOException) {
          // Read timeouts and other I/O errors discard only this connection, and the listener
          // keeps waiting.
          null
        }
      }
      if (response != null) return response
    }
    // This is reached when the socket was closed between connections, by close or cancel.
    Logger.warn("ChatGPT authorization cancelled.")
    return null
  }
}
