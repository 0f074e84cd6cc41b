// Starts and stops the stand-ins for the app's two outside servers: AtlasStandIn (the person's Atlas
// server) and AuthStandIn (the Supabase auth service). Neither is the real service. Both listen on
// 127.0.0.1 only, over HTTPS with a certificate made for the run, which this JVM is then set to trust.
// The app reaches Atlas through its own settings (host 127.0.0.1 or localhost, port atlasPort) and the
// auth service at https://atlas-auth.example, which the hosts file stubs/hosts (-Djdk.net.hosts.file)
// maps to 127.0.0.1, so the auth stand-in takes port 443. The app's public Atlas host (what Settings'
// Test connection switches to) leads there too, so port 443 answers /auth/v1 as the auth stand-in and
// every other path as the same Atlas stand-in.
package com.qualevel.neural.stubs

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

class StandIns private constructor(
    val atlas: AtlasStandIn,
    val auth: AuthStandIn,
    /** The run's certificate, trusted by this JVM from [start] on. */
    val certificate: HeldCertificate,
    private val servers: List<HttpsServer>,
    private val pool: ExecutorService,
) : Closeable {
    val atlasPort: Int get() = servers[0].address.port
    val atlasBaseUrl: String get() = "https://127.0.0.1:$atlasPort"

    fun stop() {
        servers.forEach { it.stop(0) }
        pool.shutdownNow()
    }

    override fun close() = stop()

    companion object {
        const val AUTH_HOST = "atlas-auth.example"
        const val AUTH_URL = "https://$AUTH_HOST"
        private const val TRUST_PASSWORD = "stand-in"
        private const val CERTIFICATE_PROPERTY = "atlas.standin.certificate"

        /**
         * Starts both stand-ins. [atlasPort] 0 takes a free port. Port 443 may still be held by another
         * run on this machine, so binding it is retried for up to [bindWaitMillis].
         */
        @JvmStatic
        @JvmOverloads
        fun start(atlasPort: Int = 0, releasesDir: File? = null, bindWaitMillis: Long = 120_000): StandIns {
            val certificate = runCertificate()
            trust(certificate)
            // The first security provider's TLS: under Robolectric that is Conscrypt, whose EC keys the
            // JDK's own TLS can't use while Conscrypt comes first.
            val serverTls = SSLContext.getInstance("TLS").apply {
                val handshake = HandshakeCertificates.Builder().heldCertificate(certificate).build()
                init(arrayOf(handshake.keyManager), arrayOf(handshake.trustManager), null)
            }
            val auth = AuthStandIn("$AUTH_URL/auth/v1")
            val atlas = AtlasStandIn(auth::userForAccessToken, releasesDir)
            val pool = Executors.newCachedThreadPool { task -> Thread(task, "stand-in").apply { isDaemon = true } }
            val servers = mutableListOf<HttpsServer>()
            try {
                servers += serve(atlasPort, 0, serverTls, pool) { atlas.handle(it) }
                servers += serve(443, bindWaitMillis, serverTls, pool) { if (it.path.startsWith("/auth/v1/")) auth.handle(it) else atlas.handle(it) }
            } catch (error: Exception) {
                servers.forEach { it.stop(0) }
                pool.shutdownNow()
                throw error
            }
            return StandIns(atlas, auth, certificate, servers, pool)
        }

        /**
         * One certificate for the whole JVM, kept in a system property, so that every start (also
         * from another Robolectric sandbox) serves the certificate that clients built earlier trust.
         */
        internal fun runCertificate(): HeldCertificate = synchronized(System.getProperties()) {
            System.getProperty(CERTIFICATE_PROPERTY)?.let { return HeldCertificate.decode(it) }
            HeldCertificate.Builder()
                .commonName("Atlas stand-in (this run only)")
                .addSubjectAlternativeName("localhost")
                .addSubjectAlternativeName("127.0.0.1")
                .addSubjectAlternativeName(AUTH_HOST)
                .addSubjectAlternativeName("assistant-host.example")
                .build()
                .also { System.setProperty(CERTIFICATE_PROPERTY, it.certificatePem() + it.privateKeyPkcs8Pem()) }
        }

        /**
         * Makes the run's certificate trusted by what is built after this: the default SSLContext,
         * HttpsURLConnection, and TrustManagerFactory.init(null) (through javax.net.ssl.trustStore),
         * which is where OkHttp takes its trust from on the JVM and under Robolectric.
         */
        internal fun trust(certificate: HeldCertificate) {
            val store = KeyStore.getInstance("PKCS12").apply {
                load(null, null)
                setCertificateEntry("atlas-stand-in", certificate.certificate)
            }
            val file = File.createTempFile("atlas-stand-in-trust", ".p12").apply { deleteOnExit() }
            file.outputStream().use { store.store(it, TRUST_PASSWORD.toCharArray()) }
            System.setProperty("javax.net.ssl.trustStore", file.absolutePath)
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
            System.setProperty("javax.net.ssl.trustStorePassword", TRUST_PASSWORD)
            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(store) }
            val context = SSLContext.getInstance("TLS").apply { init(null, factory.trustManagers, null) }
            SSLContext.setDefault(context)
            HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
        }

        private fun serve(port: Int, waitMillis: Long, tls: SSLContext, pool: ExecutorService, handle: (Call) -> Reply): HttpsServer {
            val deadline = System.currentTimeMillis() + waitMillis
            var server: HttpsServer? = null
            while (server == null) {
                server = try {
                    HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
                } catch (busy: BindException) {
                    if (System.currentTimeMillis() > deadline) throw BindException("127.0.0.1:$port is in use: ${busy.message}")
                    Thread.sleep(250)
                    null
                }
            }
            server.httpsConfigurator = HttpsConfigurator(tls)
            server.executor = pool
            server.createContext("/") { exchange ->
                val call = Call(exchange)
                val reply = try {
                    handle(call)
                } catch (error: Exception) {
                    Reply.error(500, "stand_in_error", error.toString())
                }
                runCatching { call.send(reply) }
                exchange.close()
            }
            server.start()
            return server
        }

        /**
         * Runs the stand-ins alone until the process is stopped (Ctrl-C). Options: --atlas-port N,
         * --releases DIR. Commands on stdin: "lock <install id>", "unlock <install id>",
         * "transcript <text>".
         */
        @JvmStatic
        fun main(args: Array<String>) {
            val options = args.toList().chunked(2).associate { it[0] to it.getOrElse(1) { "" } }
            val standIns = start(
                atlasPort = options["--atlas-port"]?.toInt() ?: 0,
                releasesDir = options["--releases"]?.let(::File),
            )
            Runtime.getRuntime().addShutdownHook(Thread { standIns.stop() })
            val pem = File.createTempFile("atlas-stand-in", ".pem").apply { writeText(standIns.certificate.certificatePem()) }
            println("Atlas stand-in: ${standIns.atlasBaseUrl}")
            println("Auth stand-in:  $AUTH_URL (127.0.0.1:443 via stubs/hosts)")
            println("Certificate of this run: ${pem.absolutePath}")
            println("Commands: lock <install id> | unlock <install id> | transcript <text>; stop with Ctrl-C")
            generateSequence(::readLine).forEach { line ->
                val command = line.trim().substringBefore(' ')
                val argument = line.trim().substringAfter(' ', "")
                when (command) {
                    "lock" -> println("locked $argument, revision ${standIns.atlas.lockInstallation(argument)}")
                    "unlock" -> println("unlocked $argument, revision ${standIns.atlas.unlockInstallation(argument)}")
                    "transcript" -> standIns.atlas.setNextTranscript(argument).also { println("next transcript set") }
                    "" -> Unit
                    else -> println("unknown command: $command")
                }
            }
            Thread.currentThread().join()
        }
    }
}
