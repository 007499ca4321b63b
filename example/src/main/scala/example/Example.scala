package example

import org.apache.spark.sql.SparkSession

/**
 * Writes a few rows to an Aerospike server with format("aerospike") and reads them back with a
 * filter. The argument is the server, host:port (127.0.0.1:3000 by default).
 */
object Example {
  def main(args: Array[String]): Unit = {
    val spark = SparkSession.builder().master("local[2]").appName("aerospike-example")
      .config("aerospike.seedhost", args.headOption.getOrElse("127.0.0.1:3000"))
      .config("aerospike.namespace", "test")
      .getOrCreate()
    spark.sparkContext.setLogLevel("WARN")
    import spark.implicits._

    Seq(("alice", 34L, "Lisbon"), ("bob", 27L, "Oslo"), ("carol", 41L, "Quito")).toDF("name", "age", "city")
      .write.mode("append").format("aerospike")
      .option("aerospike.set", "people").option("aerospike.updateByKey", "name")
      .save()

    spark.read.format("aerospike").option("aerospike.set", "people").load()
      .where($"age" > 30).select("name", "age", "city").orderBy("name")
      .show()
    spark.stop()
  }
}
