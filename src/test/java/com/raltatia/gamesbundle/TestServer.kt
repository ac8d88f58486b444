package com.raltatia.gamesbundle

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/** An HTTP server on 127.0.0.1 that records each request as path, Content-Type and body; /fail answers 500, /slow after half a second. */
class TestServer {
    /**
     * Copy-on-write, because handler threads add entries while the test thread reads them.
     */
    val received = CopyOnWriteArrayList<List<String?>>()
    /**
     * Port 0 lets the system pick a free port, which url reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            received += listOf(path, exchange.requestHeaders.getFirst("Content-Type"), exchange.requestBody.readBytes().decodeToString())
            if (path == "/slow") Thread.sleep(500)
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(if (path == "/fail") 500 else 200, -1)
            exchange.close()
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    fun stop() = server.stop(0)
}
