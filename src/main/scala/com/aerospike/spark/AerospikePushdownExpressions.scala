/*
 * Forwards each call to the same-named static factory on the Aerospike client's Exp class, so
 * Scala code can assemble filter expression trees from this one object. Leaf builders such as
 * bins, record metadata and literal values feed into the logic, comparison, arithmetic and control
 * operators, and the finished tree is compiled by build. ExpType turns a type name string into an
 * Exp.Type. arg wraps the compiled result in ExpBytes.
 */
package com.aerospike.spark

import java.util

import com.aerospike.spark.utility.ExpBytes


object AerospikePushdownExpressions {

  import com.aerospike.client.exp.Exp
  /**
   * Exp.Type.valueOf is the standard Java enum lookup, so the name must match a constant exactly,
   * including case; any other string throws IllegalArgumentException and null throws
   * NullPointerException.
   */
  def ExpType(enumtype: String) = {
    Exp.Type.valueOf(enumtype)
  }
  // These functions map to the static methods of the client's Exp class
  def build(exp: Exp) = Exp.build(exp)
  def key(expType: Exp.Type) = Exp.key(expType)
  def keyExists() = Exp.keyExists()
  /**
   * Backticks let the Scala keyword type serve as a parameter name; the same applies to val, def
   * and var below.
   */
  def bin(name: String, `type`: Exp.Type) = Exp.bin(name, `type`)
  def intBin(name: String) = Exp.intBin(name)
  def floatBin(name: String) = Exp.floatBin(name)
  def stringBin(name: String) = Exp.stringBin(name)
  def boolBin(name: String) = Exp.boolBin(name)
  def blobBin(name: String) = Exp.blobBin(name)
  def geoBin(name: String) = Exp.geoBin(name)
  def listBin(name: String) = Exp.listBin(name)
  def mapBin(name: String) = Exp.mapBin(name)
  def binExists(name: String) = Exp.binExists(name)
  def binType(name: String) = Exp.binType(name)
  def setName() = Exp.setName()
  def deviceSize() = Exp.deviceSize()
  def memorySize() = Exp.memorySize()
  def lastUpdate() = Exp.lastUpdate()
  def sinceUpdate() = Exp.sinceUpdate()
  def voidTime() = Exp.voidTime()
  def ttl() = Exp.ttl()
  def isTombstone() = Exp.isTombstone()
  def digestModulo(mod: Int) = Exp.digestModulo(mod)
  def regexCompare(regex: String, flags: Int, bin: Exp) = Exp.regexCompare(regex, flags, bin)
  def geoCompare(left: Exp, right: Exp) = Exp.geoCompare(left, right)
  def geo(`val`: String) = Exp.geo(`val`)
  /**
   * Scala picks among these overloads from the argument's static type at compile time, so the
   * overload that runs depends on the declared type passed in.
   */
  def `val`(`val`: Boolean) = Exp.`val`(`val`)
  def `val`(`val`: Long) = Exp.`val`(`val`)
  def `val`(`val`: util.Calendar) = Exp.`val`(`val`)
  def `val`(`val`: Double) = Exp.`val`(`val`)
  def `val`(`val`: String) = Exp.`val`(`val`)
  def `val`(`val`: Array[Byte]) = Exp.`val`(`val`)
  def `val`(list: util.List[_]) = Exp.`val`(list)
  def `val`(map: util.Map[_, _]) = Exp.`val`(map)
  def nil() = Exp.nil()
  def not(exp: Exp) = Exp.not(exp)
  /**
   * The `: _*` ascription spreads the Scala Seq into the Java varargs parameter; without it the
   * call would not match Exp.and. The same holds for every varargs forwarder below.
   */
  def and(exps: Exp*) = Exp.and(exps: _*)
  def or(exps: Exp*) = Exp.or(exps: _*)
  def exclusive(exps: Exp*) = Exp.exclusive(exps: _*)
  def eq(left: Exp, right: Exp) = Exp.eq(left, right)
  def ne(left: Exp, right: Exp) = Exp.ne(left, right)
  def gt(left: Exp, right: Exp) = Exp.gt(left, right)
  def ge(left: Exp, right: Exp) = Exp.ge(left, right)
  def lt(left: Exp, right: Exp) = Exp.lt(left, right)
  def le(left: Exp, right: Exp) = Exp.le(left, right)
  def add(exps: Exp*) = Exp.add(exps: _*)
  def sub(exps: Exp*) = Exp.sub(exps: _*)
  def mul(exps: Exp*) = Exp.mul(exps: _*)
  def div(exps: Exp*) = Exp.div(exps: _*)
  def pow(base: Exp, exponent: Exp) = Exp.pow(base, exponent)
  def log(num: Exp, base: Exp) = Exp.log(num, base)
  def mod(numerator: Exp, denominator: Exp) = Exp.mod(numerator, denominator)
  def abs(value: Exp) = Exp.abs(value)
  def floor(num: Exp) = Exp.floor(num)
  def ceil(num: Exp) = Exp.ceil(num)
  def toInt(num: Exp) = Exp.toInt(num)
  def toFloat(num: Exp) = Exp.toFloat(num)
  def intAnd(exps: Exp*) = Exp.intAnd(exps: _*)
  def intOr(exps: Exp*) = Exp.intOr(exps: _*)
  def intXor(exps: Exp*) = Exp.intXor(exps: _*)
  def intNot(exp: Exp) = Exp.intNot(exp)
  def lshift(value: Exp, shift: Exp) = Exp.lshift(value, shift)
  def rshift(value: Exp, shift: Exp) = Exp.rshift(value, shift)
  def arshift(value: Exp, shift: Exp) = Exp.arshift(value, shift)
  def count(exp: Exp) = Exp.count(exp)
  def lscan(value: Exp, search: Exp) = Exp.lscan(value, search)
  def rscan(value: Exp, search: Exp) = Exp.rscan(value, search)
  def min(exps: Exp*) = Exp.min(exps: _*)
  def max(exps: Exp*) = Exp.max(exps: _*)
  def cond(exps: Exp*) = Exp.cond(exps: _*)
  def let(exps: Exp*) = Exp.let(exps: _*)
  /**
   * Each name bound here inside a let is read back with var.
   */
  def `def`(name: String, value: Exp) = Exp.`def`(name, value)
  def `var`(name: String) = Exp.`var`(name)
  def unknown() = Exp.unknown()
  /**
   * Takes the Expression that build produces, so build must run on a finished tree before arg is
   * called.
   */
  def arg(e: com.aerospike.client.exp.Expression) = new ExpBytes(e)

}
