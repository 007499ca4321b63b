/*
 * Streams JSON review files from a directory into an Aerospike set, one write per micro-batch.
 * main sets seed host, namespace and feature key on the session config before calling
 * loadAmazonData, which reads with a fixed schema, derives a reviewID key, trims columns and
 * appends each batch keyed by that ID. The call then blocks until the streaming query ends.
 */
package com.aerospike.spark.devutility

import org.apache.spark.sql.types.{ArrayType, FloatType, IntegerType, LongType, StringType, StructField, StructType}
import org.apache.spark.sql.{DataFrame, SaveMode, SparkSession}
import org.apache.spark.sql.functions._

object WriteDataIntoAerospike {
  val set_name       = "azn2018_all"
  val AS_HOSTNAME    = "spark-host-1.example:3000"
  val WRITE_LOCATION = "gs://review-bucket.example/amazon_review_data_2018_all/unzipped/"
  val namespace      = "test"

  val featureKey =
    """
      |
      |""".stripMargin
  def main(args: Array[String]): Unit = {
    val spark = SparkSession
      .builder
      .appName("AMZN_WRITE_AFTER_EXCEPTION_CHANGE")
      .getOrCreate

    // The server address and the input folder are the first two arguments.
    spark.conf.set("aerospike.seedhost",    args.lift(0).getOrElse(AS_HOSTNAME))
    spark.conf.set("aerospike.namespace",   namespace)
    spark.conf.set("aerospike.featurekey",  featureKey)

    loadAmazonData(spark, args.lift(1).getOrElse(WRITE_LOCATION))
  }

  def loadAmazonData(session: SparkSession, jsonDirectory: String): Unit = {
    import session.implicits._

    // Streaming JSON sources need an explicit schema. reviewID is listed here but is always
    // replaced by the derived value below.
    val readSchematics =    StructType(
      List(
        StructField("reviewerID",       StringType, nullable = true),
        StructField("asin",             StringType, nullable = true),
        StructField("reviewerName",     StringType, nullable = true),
        StructField("helpful",          ArrayType(IntegerType), nullable = true),
        StructField("reviewText",       StringType, nullable = true),
        StructField("overall",          FloatType,  nullable = true),
        StructField("summary",          StringType, nullable = true),
        StructField("unixReviewTime",   LongType,   nullable = true),
        StructField("reviewTime",       StringType, nullable = true),
        StructField("reviewID",       StringType, nullable = true)
      ) )

    // Spark structured streaming from a directory
    val df = session.readStream.schema(readSchematics).json(jsonDirectory).
      transform(
        bdf => { bdf.withColumn("reviewID", concat_ws("__", $"reviewerID", $"asin"))}
      )

    // reviewerID and asin are dropped only here, after reviewID has been built from them. For
    // reviewerID "A1" and asin "B2", the key is "A1__B2". concat_ws skips nulls, so a null asin
    // gives just "A1".
    df.writeStream.foreachBatch((batchDF: DataFrame, batchId: Long) => {
      batchDF.drop("asin").
        drop("reviewTime").
        drop("reviewerID").
        transform( bdf => {
          // Position 0 acts like 1 in Spark's substring, so this keeps the first 20 characters.
          bdf.withColumn("reviewText", substring($"reviewText", 0, 20))
        }).
        write.mode(SaveMode.Append).
        format("aerospike").
        option("aerospike.updateByKey", "reviewID").
        option("aerospike.set", set_name).
        save()
    }).start().awaitTermination()
  }
}
