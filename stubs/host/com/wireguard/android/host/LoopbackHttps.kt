/*
 * Host part, not the app: serves https on 127.0.0.1:443 for the code's fixed API host names, which
 * the hosts file beside (jdk.net.hosts.file) maps here, with a certificate made at start and trusted
 * through a trust store. The start runner and the tests share it; each sets its own dispatcher.
 */
package com.wireguard.android.host

import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.logging.Level
import java.util.logging.Logger

object LoopbackHttps {
    private val hosts = listOf("api.vpn-service.example", "api.vpnservice.example", "backend.example", "vpn-api.example")

    val server: MockWebServer by lazy {
        val certificate = HeldCertificate.Builder().commonName(hosts[0])
            .apply { hosts.forEach { addSubjectAlternativeName(it) } }.build()
        val trust = KeyStore.getInstance("PKCS12").apply { load(null, null) }
        trust.setCertificateEntry("api", certificate.certificate())
        val file = File.createTempFile("api-trust", ".p12").apply { deleteOnExit() }
        file.outputStream().use { trust.store(it, "changeit".toCharArray()) }
        System.setProperty("javax.net.ssl.trustStore", file.path)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        MockWebServer().apply {
            useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
    }
}
