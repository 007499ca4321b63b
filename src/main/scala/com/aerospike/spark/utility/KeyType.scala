/*
 * Holds nine lowercase string constants naming numeric, date, timestamp, string and binary value
 * types.
 */
package com.aerospike.spark.utility

object KeyType {
    val intType = "int"
    val shortType = "short"
    val longType = "long"
    val doubleType = "double"
    val floatType = "float"
    val dateType = "date"
    val timeStampType = "timestamp"
    val stringType = "string"
    val binaryType = "binary"
}
