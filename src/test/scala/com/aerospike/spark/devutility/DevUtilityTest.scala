/*
 * Runs three developer programs against the server at seedHost and checks what each one leaves
 * behind. The probe's printed text must equal the first node's features info value. The fake
 * writer's set must read back through the aerospike source. The review loader must store one JSON
 * review as a record.
 */
package com.aerospike.spark.devutility

import java.io.ByteArrayOutputStream
import java.nio.file.Files

import com.aerospike.client.{Info, Key}
import com.aerospike.spark.AerospikeConnection
import com.aerospike.spark.TestSupport._
import org.junit.Assert._
import org.junit.Test

class DevUtilityTest {

  @Test def probePrintsTheServersFeatures(): Unit = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(ServerConfigProbeUtil.main(Array(seedHost)))
    val client = AerospikeConnection.getClient(config())
    assertEquals(Info.request(client.getNodes()(0), "features"), out.toString.trim)
  }

  @Test def fakeWriterOverwritesItsSetWithItsRows(): Unit = {
    spark
    WriteDataIntoAerospikeFake.main(Array(seedHost))
    val rows = spark.read.format("aerospike").option("aerospike.namespace", "fakenamespace")
      .option("aerospike.set", "fakeset").load()
    assertEquals(100000L, rows.count())
    assertEquals("v77", rows.where("__key = 'k77'").select("value").head().getString(0))
  }

  @Test(timeout = 120000) def reviewLoaderWritesEachDroppedReview(): Unit = {
    spark
    val input = Files.createTempDirectory("reviews")
    Files.write(input.resolve("part-1.json"), ("""{"reviewerID":"R1","asin":"X9","reviewerName":"Ann",""" +
      """"reviewText":"A long review text that goes on","overall":4.0,"unixReviewTime":1500000000}""").getBytes)
    // The loader runs on its own thread because main returns only after the test stops the active
    // streaming queries. The test polls until the record appears, stops those queries, then joins
    // the thread.
    val loader = new Thread(() => WriteDataIntoAerospike.main(Array(seedHost, input.toString)))
    loader.start()
    val client = AerospikeConnection.getClient(config())
    // The record key joins reviewerID R1 and asin X9 with two underscores.
    val key = new Key("test", WriteDataIntoAerospike.set_name, "R1__X9")
    while (client.get(null, key) == null) Thread.sleep(200)
    spark.streams.active.foreach(_.stop())
    loader.join()
    val record = client.get(null, key)
    // Only the first 20 characters of reviewText are kept, and asin is not stored as a bin.
    assertEquals("A long review text t", record.getString("reviewText"))
    assertEquals("Ann", record.getString("reviewerName"))
    assertFalse(record.bins.containsKey("asin"))
  }
}
