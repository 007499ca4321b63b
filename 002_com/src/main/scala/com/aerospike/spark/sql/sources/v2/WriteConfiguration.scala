package com.aerospike.spark.sql.sources.v2

/**
 * Default index -1 lies outside any valid zero-based column position.
 */
case class TTLInfo(ttlColumn: String = "", ttlIndex: Int = -1)
