package com.aerospike.connect.tls.config

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import java.math.BigInteger
import lombok.Generated

class TlsServerConfig(

    @JsonProperty("port")
    val port: Int,

    @JsonProperty("allowed-peer-names")
    val allowedPeerNames: Set<String>? = null,

    @JsonProperty("key-store")
    keyStore: KeyStoreConfig? = null,

    @JsonProperty("trust-store")
    @JsonDeserialize(using = TrustStoreConfigDeserializer::class)
    trustStore: KeyStoreConfig? = null,

    protocols: Set<String> = setOf("TLSv1.2"),
    ciphers: Set<String>? = null,

    @JsonProperty("revoke-certificates")
    revokeCertificates: List<BigInteger>? = null
) : TlsConfig(
        keyStore,
        trustStore,
        protocols,
        ciphers,
        revokeCertificates
    ) {

    val needClientAuthentication = allowedPeerNames?.isNotEmpty() ?: false

    override fun validate() {
        if (port < 1) {
            throw Exception("tls port $port cannot be < 1")
        }
        if (allowedPeerNames != null && allowedPeerNames.isEmpty()) {
            throw Exception("allowed-peers is optional but cannot be an empty list.")
        }
        super.validate()
    }

    @Generated
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is TlsServerConfig) {
            return false
        }
        if (!super.equals(other)) {
            return false
        }
        if (port != other.port) {
            return false
        }
        if (allowedPeerNames != other.allowedPeerNames) {
            return false
        }
        if (needClientAuthentication != other.needClientAuthentication) {
            return false
        }
        return true
    }

    @Generated
    override fun hashCode(): Int {
        var result = super.hashCode()
        result = 31 * result + port
        result = 31 * result + (allowedPeerNames?.hashCode() ?: 0)
        result = 31 * result + needClientAuthentication.hashCode()
        return result
    }
}
