/*
 * Wraps the platform TLS socket factory, built on the system default trust store, and passes every
 * socket creation to it. Each socket it returns is then limited to TLS 1.1 and 1.2. The
 * cipher-suite queries answer straight from the wrapped factory. trustManager is exposed so
 * callers can pass the same trust manager along with the factory.
 */
package com.quamevan.authnossa.remote

import java.net.InetAddress
import java.net.Socket
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Habilita TLS 1.1 e 1.2 nos aparelhos antigos, onde vêm desligados
 */
class TLSSocketFactory @Throws(
    KeyManagementException::class,
    KeyStoreException::class,
    NoSuchAlgorithmException::class
) constructor() : SSLSocketFactory() {

    val trustManager: X509TrustManager
    private val delegate: SSLSocketFactory

    init {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory use the system's default CA certificates.
        factory.init(null as KeyStore?)
        // first throws NoSuchElementException if no X509 trust manager comes back.
        trustManager = factory.trustManagers.first { it is X509TrustManager } as X509TrustManager
        // Null key managers and random source select the defaults, so no client certificate is
        // offered.
        delegate = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustManager), null) }.socketFactory
    }

    override fun getDefaultCipherSuites(): Array<String> = delegate.defaultCipherSuites

    override fun getSupportedCipherSuites(): Array<String> = delegate.supportedCipherSuites

    /**
     * This overload layers TLS over an already connected socket; autoClose makes closing the TLS
     * socket close s as well.
     */
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean) =
        enableTLS(delegate.createSocket(s, host, port, autoClose))

    override fun createSocket(host: String, port: Int) = enableTLS(delegate.createSocket(host, port))

    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int) =
        enableTLS(delegate.createSocket(host, port, localHost, localPort))

    override fun createSocket(host: InetAddress, port: Int) = enableTLS(delegate.createSocket(host, port))

    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int) =
        enableTLS(delegate.createSocket(address, port, localAddress, localPort))

    private fun enableTLS(socket: Socket): Socket {
        // The enabled list is replaced, not added to, so only these two versions stay on; a
        // platform lacking either one throws IllegalArgumentException. A socket that is not an
        // SSLSocket is returned unchanged.
        if (socket is SSLSocket) socket.enabledProtocols = arrayOf("TLSv1.1", "TLSv1.2")
        return socket
    }
}
