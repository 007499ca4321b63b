/*
 * Writes 100,000 generated rows to the set "fakeset" in namespace "fakenamespace", keyed by the
 * key column, overwriting existing data. All connection settings are passed as write options
 * rather than session config.
 */
package com.aerospike.spark.devutility

import org.apache.spark.sql.{SaveMode, SparkSession}

object WriteDataIntoAerospikeFake {
  val AS_HOSTNAME = "spark-host-1.example:3000"

  val featureKey =
    """
      |
      |""".stripMargin

  case class Data(key: String, value: String)

  def main(args: Array[String]) {
    val spark = SparkSession
      .builder()
      .appName("Fake_namespace_fixed")
      .getOrCreate()

    import spark.implicits._

    // For example, i = 1 gives Data("k1", "v1"), so the keys run "k1" to "k100000" and are all
    // distinct.
    val data = (1 to 100000).map(i => Data("k" + i, "v" + i)).toSeq

    spark
      .createDataset(data)
      .write
      .mode(SaveMode.Overwrite)
      .format("aerospike")
      .option("aerospike.set", "fakeset")
      .option("aerospike.updateByKey", "key")
      .option("aerospike.featureKey", featureKey)
      .option("aerospike.namespace", "fakenamespace")
      // The server address is the first argument.
      .option("aerospike.seedhost", args.headOption.getOrElse(AS_HOSTNAME))
      .save()
  }

}
