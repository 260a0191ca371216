package com.galbetra.familyorganizer

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64

/**
 * The servers of stubs/servers (`node server.js PORT`) on 127.0.0.1, at the port that the build's
 * system properties point the app at, for one test: started here, stopped by close().
 */
class TestServers : AutoCloseable {
    private val port = System.getProperty("test.servers.port", "59840")
    private val log = File.createTempFile("test-servers", ".log")
    private val process = ProcessBuilder("node", "server.js", port)
        .directory(File(System.getProperty("test.servers.dir", "stubs/servers")))
        .redirectErrorStream(true).redirectOutput(log).start()

    init {
        for (attempt in 0 until 100) {
            if (log.readText().contains("listening") || !process.isAlive) break
            Thread.sleep(100)
        }
        check(log.readText().contains("listening")) { "stubs/servers did not start: " + log.readText() }
    }

    /** The status and body of a request; the sync database's requests carry CouchbaseManager's user. */
    fun request(method: String, path: String, json: String?): Pair<Int, String> {
        val connection = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (path.startsWith("/family_organizer")) {
            val credentials = Base64.getEncoder().encodeToString("YOUR_SYNC_USERNAME:YOUR_SYNC_PASSWORD".toByteArray())
            connection.setRequestProperty("Authorization", "Basic $credentials")
        }
        if (json != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(json.toByteArray()) }
        }
        val code = connection.responseCode
        val body = (if (code < 400) connection.inputStream else connection.errorStream)?.use { it.reader().readText() } ?: ""
        return Pair(code, body)
    }

    override fun close() {
        process.destroy()
        process.waitFor()
        log.delete()
    }
}
