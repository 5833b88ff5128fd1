/*
 * Robolectric tests of HiveSpaceSockets over real loopback TCP. start and startOnPort resolve a
 * map with serverId and port, and each accepted connection arrives as an event carrying serverId
 * and socketId. read, write, close and stop act on those ids, and payloads travel as Base64.
 * Failures are checked through their "code: message" rejection text.
 */
package hive.spaces

import expo.modules.kotlin.Promise
import hive.await
import hive.launchHost
import java.net.Socket
import java.net.SocketException
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HiveSpaceSocketsModuleTest {
  private val host = launchHost()
  /**
   * The listener is wired at construction, so every event lands in this queue and connect can
   * block on it.
   */
  private val events = LinkedBlockingQueue<Map<String, Any?>>().also { host.eventListener = { _, body -> it.put(body) } }

  private fun call(name: String, vararg args: Any?) = host.await("HiveSpaceSockets.$name", *args).getOrThrow()

  /**
   * Gives the rejection's "code: message" text, or null when the call resolves.
   */
  private fun error(name: String, vararg args: Any?) = host.await("HiveSpaceSockets.$name", *args).exceptionOrNull()?.message

  private fun listen() = call("start") as Map<*, *>

  private fun connect(server: Map<*, *>): Pair<Socket, String> {
    val client = Socket("127.0.0.1", server["port"] as Int)
    // Assumes the next event belongs to this connection; the !! fails the test if none arrives
    // within 5 s.
    val event = events.poll(5, TimeUnit.SECONDS)!!
    assertEquals(server["serverId"], event["serverId"])
    return client to event["socketId"] as String
  }

  /** A connection is refused, reset, or ended at once: the accept loop closes one that comes late. */
  private fun closed(server: Map<*, *>) = try {
    // A read of -1 within the 2 s timeout means the server ended the connection.
    Socket("127.0.0.1", server["port"] as Int).use { it.soTimeout = 2000; it.getInputStream().read() == -1 }
  } catch (e: SocketException) {
    true
  }

  @Test
  fun startListensOnLoopbackAndReportsEachConnection() {
    // Binding port 0 and closing the socket gives a port that was just free, for startOnPort to
    // listen on.
    val port = Socket().use { it.bind(null); it.localPort }
    val server = call("startOnPort", port) as Map<*, *>
    assertEquals(port, server["port"])
    connect(server)
    connect(listen())
  }

  @Test
  fun readAndWriteCarryBase64() {
    val (client, id) = connect(listen())
    client.getOutputStream().write("hello".toByteArray())
    // read resolves the received bytes as Base64.
    assertEquals("aGVsbG8=", call("read", id))
    call("write", id, Base64.getEncoder().encodeToString("hi".toByteArray()))
    assertEquals("hi", String(client.getInputStream().readNBytes(2)))
    client.close()
    // Once the client has closed, read resolves null for the end of the stream.
    assertNull(call("read", id))
  }

  @Test
  fun closeStopAndTeardownEndSocketsAndListeners() {
    val server = listen()
    val (first, firstId) = connect(server)
    call("close", firstId)
    assertEquals(-1, first.getInputStream().read())
    val (second, _) = connect(server)
    // stop ends both the listener and the connections it accepted.
    call("stop", server["serverId"])
    assertEquals(-1, second.getInputStream().read())
    assertTrue(closed(server))
    val left = listen()
    // destroy runs each module's OnDestroy, which ends the listener still open.
    host.destroy()
    assertTrue(closed(left))
  }

  @Test
  fun clearWebsiteDataResolvesNull() {
    assertNull(call("clearWebsiteData"))
  }

  @Test
  fun failuresRejectWithTheSocketCodeAndLimitsHold() {
    assertEquals("ERR_SPACE_SOCKET: Invalid space port", error("startOnPort", 80))
    // Four listeners reach the limit, so a fifth start rejects.
    val servers = List(4) { listen() }
    assertEquals("ERR_SPACE_SOCKET: Too many space listeners", error("start"))
    assertEquals("ERR_SPACE_SOCKET: Socket unavailable", error("read", "unknown"))
    val (client, id) = connect(servers[0])
    assertEquals("ERR_SPACE_SOCKET: Socket write too large", error("write", id, "A".repeat(1_400_001)))
    // This read is left pending on a socket with no data; the sleep lets it begin, so a second
    // read on the same id rejects as concurrent.
    host.call("HiveSpaceSockets", "read", listOf(id), object : Promise {
      override fun resolve(value: Any?) {}
      override fun reject(code: String, message: String?, cause: Throwable?) {}
    })
    Thread.sleep(300)
    assertEquals("ERR_SPACE_SOCKET: Concurrent socket read", error("read", id))
    // A listener keeps at most 20 connections and closes the ones past that.
    repeat(20) { connect(servers[1]) }
    assertTrue(closed(servers[1]))
    client.close()
  }
}
