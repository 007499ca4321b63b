package com.aerospike.connect.tls.config

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import java.math.BigInteger
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLServerSocketFactory
import lombok.Generated

open class TlsConfig(

    @JsonProperty("key-store")
    val keyStore: KeyStoreConfig? = null,

    @JsonProperty("trust-store")
    @JsonDeserialize(using = TrustStoreConfigDeserializer::class)
    val trustStore: KeyStoreConfig? = null,

    protocols: Set<String> = setOf("TLSv1.2"),
    ciphers: Set<String>? = null,

    @JsonProperty("revoke-certificates")
    var revokeCertificates: List<BigInteger>? = null
) {
    private val supportedCiphers: List<String>
        get() {
            val ssf = SSLServerSocketFactory.getDefault() as SSLServerSocketFactory
            return ssf.supportedCipherSuites.toList()
        }

    private val supportedProtocols: List<String>
        get() {
            val ssf = SSLServerSocketFactory.getDefault() as SSLServerSocketFactory
            val serverSocket = ssf.createServerSocket() as SSLServerSocket
            serverSocket.use {
                return serverSocket.supportedProtocols.toList()
            }
        }

    // Configured names are replaced by the JVM's spelling when they match
    // case-insensitively; unknown names are kept as given.
    val ciphers: List<String>? = ciphers?.map { cipher ->
        supportedCiphers.find {
            it.toLowerCase() == cipher.toLowerCase()
        } ?: cipher
    }?.sorted()

    val protocols: List<String> = protocols.map { protocol ->
        supportedProtocols.find {
            it.toLowerCase() == protocol.toLowerCase()
        } ?: protocol
    }.sorted()

    open fun validate() {
        trustStore?.validate()
        keyStore?.validate()
        validateCiphers()
        validateProtocols()
    }

    @Generated
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is TlsConfig) {
            return false
        }
        if (keyStore != other.keyStore) {
            return false
        }
        if (trustStore != other.trustStore) {
            return false
        }
        if (revokeCertificates != other.revokeCertificates) {
            return false
        }
        if (ciphers != other.ciphers) {
            return false
        }
        if (protocols != other.protocols) {
            return false
        }
        return true
    }

    @Generated
    override fun hashCode(): Int {
        var result = keyStore?.hashCode() ?: 0
        result = 31 * result + (trustStore?.hashCode() ?: 0)
        result = 31 * result + (revokeCertificates?.hashCode() ?: 0)
        result = 31 * result + (ciphers?.hashCode() ?: 0)
        result = 31 * result + protocols.hashCode()
        return result
    }

    private fun validateCiphers() {
        ciphers?.forEach { cipher ->
            var found = false
            val supported = supportedCiphers
            supported.forEach {
                if (it.toLowerCase() == cipher.toLowerCase()) {
                    found = true
                }
            }
            if (!found) {
                throw Exception("unknown cipher $cipher - should be one of $supportedCiphers")
            }
        }
    }

    private fun validateProtocols() {
        protocols.forEach { protocol ->
            var found = false
            supportedProtocols.forEach {
                if (it.toLowerCase() == protocol.toLowerCase()) {
                    found = true
                }
            }
            if (!found) {
                throw Exception(
                    "unknown protocol $protocol - should be one" +
                        " of $supportedProtocols"
                )
            }
        }
    }

    @Generated
    override fun toString(): String {
        return "TlsConfig(keyStore=$keyStore, trustStore=$trustStore, revokeCertificates=" +
            "$revokeCertificates, ciphers=$ciphers, protocols=$protocols)"
    }
}
