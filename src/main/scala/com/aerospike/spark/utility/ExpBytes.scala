/*
 * Captures an Expression's bytes once at construction and later packs them as a single raw byte
 * array.
 */
package com.aerospike.spark.utility

import com.aerospike.client.exp.{Exp, Expression}
import com.aerospike.client.util.Packer

class ExpBytes(e: Expression) extends Exp {
  val bytes: Array[Byte] = e.getBytes

  override def pack(packer: Packer): Unit = {
    packer.packByteArray(bytes, 0, bytes.length)
  }
}
