package hive.spaces

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class LoopbackSockets(private val accepted: (serverId: String, socketId: String) -> Unit) {
    private data class Peer(val server: String, val socket: Socket, val reading: AtomicBoolean = AtomicBoolean(false))
    private val servers = ConcurrentHashMap<String, ServerSocket>()
    private val peers = ConcurrentHashMap<String, Peer>()
    private val workers = Executors.newCachedThreadPool()
    fun <T> execute(action: () -> T, done: (Result<T>) -> Unit) { workers.execute { done(runCatching(action)) } }
    @Synchronized fun start(port: Int = 0): Pair<String, Int> {
        // Port 0 lets the system pick a free port, which is returned as the pair's second value.
        require(port == 0 || port in 1024..65535) { "Invalid space port" }
        // start is synchronized, so two concurrent calls cannot both pass this check, which caps
        // listeners at four.
        check(servers.size < 4) { "Too many space listeners" }
        val server = ServerSocket(port, 20, InetAddress.getByName("127.0.0.1"))
        val id = UUID.randomUUID().toString(); servers[id] = server
        // Accept loop: keeps at most 20 peers per listener and stops the listener on failure
        workers.execute { try { while (!server.isClosed) { val s = server.accept(); synchronized(this) { if (!servers.containsKey(id) || peers.values.count { it.server == id } >= 20) s.close() else { s.tcpNoDelay = true; val socketId = UUID.randomUUID().toString(); peers[socketId] = Peer(id, s); accepted(id, socketId) } } } } catch (_: Exception) { stop(id) } }
        return id to server.localPort
    }
    fun read(id: String): String? {
        val peer = peers[id] ?: error("Socket unavailable")
        // Only one read per peer may run at a time; a second caller fails instead of blocking.
        check(peer.reading.compareAndSet(false, true)) { "Concurrent socket read" }
        // Returns null at end of stream. Otherwise it returns up to 64 KiB: for example, 3 bytes
        // read become 4 Base64 characters.
        return try { val bytes = ByteArray(64 * 1024); val n = peer.socket.getInputStream().read(bytes); if (n < 0) null else Base64.getEncoder().encodeToString(bytes.copyOf(n)) } finally { peer.reading.set(false) }
    }
    /**
     * The limit counts Base64 characters, about 1,050,000 decoded bytes. Locking the socket keeps
     * concurrent writes from interleaving.
     */
    fun write(id: String, data: String) { require(data.length <= 1_400_000) { "Socket write too large" }; val peer = peers[id] ?: error("Socket unavailable"); synchronized(peer.socket) { peer.socket.getOutputStream().write(Base64.getDecoder().decode(data)) } }
    fun close(id: String) { runCatching { peers.remove(id)?.socket?.close() } }
    /**
     * Peers are matched by their owning listener id.
     */
    @Synchronized fun stop(id: String) { runCatching { servers.remove(id)?.close() }; peers.entries.filter { it.value.server == id }.forEach { close(it.key) } }
    fun stopAll() { servers.keys.toList().forEach(::stop) }
}
