package com.aerospike.spark.utility

object HelperFunctions {
  /** Lower-case hex, two digits a byte. */
  def ByteArray2Hex(bytes: Array[Byte]): String = bytes.map("%02x".format(_)).mkString
}
