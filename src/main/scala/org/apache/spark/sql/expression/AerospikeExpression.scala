package org.apache.spark.sql.expression

import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions._
import org.apache.spark.sql.catalyst.expressions.codegen.CodegenFallback
import org.apache.spark.sql.catalyst.util.ArrayData
import org.apache.spark.sql.types._

case class AS_ListContains(inputExpressions: Seq[Expression]) extends Expression with CodegenFallback {
  
  // Exactly two argument expressions are accepted; any other count makes construction throw an
  // AssertionError.
  assert(inputExpressions.length == 2)
  
  // These are the arguments to pass to the eval function.
  override def children: Seq[Expression] = inputExpressions
  
  // Never returns null
  override def nullable: Boolean = false
  
  // Set the return dataType
  override def dataType: BooleanType.type = BooleanType
  
  // This should be the result of the function
  override def eval(inputRow: InternalRow): Any = {
    val list = inputExpressions(0).eval(inputRow)
    val value = inputExpressions(1).eval(inputRow)
    list != null && (inputExpressions(0).dataType match {
      case ArrayType(elementType, _) => list.asInstanceOf[ArrayData].toSeq[Any](elementType).contains(value)
      case _ => false
    })
  }

  override protected def withNewChildrenInternal(newChildren: IndexedSeq[Expression]): Expression =
    copy(inputExpressions = newChildren)
  
  /**
   * Uses the companion object's class name, which ends in "$", not the case class name.
   */
  override def toString: String = s" **${AS_ListContains.getClass.getName}**  "
}
