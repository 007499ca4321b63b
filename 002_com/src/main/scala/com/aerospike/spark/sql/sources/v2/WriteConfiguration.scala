package com.aerospike.spark.sql.sources.v2

import org.apache.spark.sql.types.DataType

/**
 * Default index -1 lies outside any valid zero-based column position.
 */
case class TTLInfo(ttlColumn: String = "", ttlIndex: Int = -1)

case class GenerationInfo(generationColumn: String = "", generationIndex: Int = -1)

/**
 * The digest column of a write by digest: binary, or a hex string.
 */
case class DigestInfo(digestColumn: String, digestIndex: Int, dataType: DataType)

/**
 * The key column of a write by key; a nested key ("a.b") has no index nor type of its own.
 */
case class KeyInfo(keyColumn: String, keyIndex: Int, dataType: Option[DataType], nestedKey: Boolean = false)
