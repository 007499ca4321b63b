/*
 * Reads records by primary key for one Spark input partition. The query method keeps only the keys
 * that belong to the scanned partition. batchGetKeys splits them into groups of at most batchMax
 * keys and runs one asynchronous batch read per group on the shared scheduled thread pool. When
 * the resilience settings define a rate limiter, each group first takes a permit; when they define
 * retry, the read is wrapped in a retrying completion stage. All futures are joined before their
 * rows are concatenated, and empty records are dropped before the rows reach PrimaryKeyOutput.
 */
package com.aerospike.spark.query

import java.util.concurrent.{CompletableFuture, CompletionStage, Executor}
import java.util.function.Supplier

import scala.collection.mutable.ArrayBuffer
import scala.util.{Failure, Success, Try}

import org.apache.spark.TaskContext
import org.apache.spark.internal.Logging
import org.apache.spark.sql.connector.read.InputPartition
import org.apache.spark.sql.sources.Filter
import org.apache.spark.sql.types.StructType

import com.aerospike.client.{Key, AerospikeClient}
import com.aerospike.client.query.KeyRecord
import com.aerospike.client.policy.{Policy, BatchPolicy}

import com.aerospike.spark.AerospikeConfig
import com.aerospike.spark.AerospikeConnection
import com.aerospike.spark.AerospikeScheduledThreadPool
import com.aerospike.spark.resilience.AerospikeResilience
import com.aerospike.spark.policy.BatchPolicyBuilder
import com.aerospike.spark.sql.sources.v2.AerospikePartitionScan
import com.aerospike.spark.utility.AerospikePartitionUtilities.keyFallsInPartition

class AerospikeQueryWithPrimaryKey(
  keySet: Set[Key],
  config: AerospikeConfig,
  schema: StructType,
  requiredColumns: Array[String] = Array.empty,
  filters: Array[Filter] = Array.empty
)
  extends BaseAerospikeQuery(config, schema,requiredColumns, filters) {

  override def query(split: InputPartition): Iterator[KeyRecord] = {
    val partition = split.asInstanceOf[AerospikePartitionScan].partition
    // Only keys that keyFallsInPartition places in this partition are read here; if none match, an
    // empty output is returned and the server is never contacted.
    val workingKeys = keySet.filter{key => keyFallsInPartition(key, partition)}.toArray

    if (workingKeys.isEmpty) {
      new PrimaryKeyOutput(Seq.empty)
    } else {
      // The cast to BatchPolicy holds because makePolicy below always builds its result with
      // BatchPolicyBuilder.
      lazy val records = AerospikeQueryWithPrimaryKey
        .batchGetKeys(workingKeys,
                      makeBins(),
                      config,
                      makePolicy().asInstanceOf[BatchPolicy])
        // This filter is important: keys for which no record was found
        // carry an empty record and are dropped here.
        .filter(!_.record.isEmpty)
      new PrimaryKeyOutput(records)
    }
  }

  override def makePolicy(): Policy = {
    new BatchPolicyBuilder(config).getBatchPolicy
  }
}

object AerospikeQueryWithPrimaryKey extends Logging {
  def apply(
    keySet: Set[Key],
    config: AerospikeConfig,
    schema: StructType,
    requiredColumns: Array[String] = Array.empty,
    filters: Array[Filter]
  ): AerospikeQueryWithPrimaryKey
  = new AerospikeQueryWithPrimaryKey(keySet, config, schema,requiredColumns, filters)

  def batchGetKeys(
    allKeys: Array[Key],
    bins: Array[String] = Array.empty[String],
    config: AerospikeConfig,
    batchPolicy: BatchPolicy
  ): Seq[PrimaryKeyWrapper] = {
    // The Spark partition id tags the log messages and names the resilience instance for this
    // task.
    val partitionID = s"batchget-partition-" + TaskContext.getPartitionId()
    val resilience = new AerospikeResilience(config, Some(s"batchgetkeys-$partitionID"))
    val submittedTasks: ArrayBuffer[CompletableFuture[Seq[PrimaryKeyWrapper]]] = ArrayBuffer()
    // The setting is read as a string and parsed, so a non-numeric value throws
    // NumberFormatException, and grouped rejects zero or a negative value. For example, 2500 keys
    // with batchMax 1000 give groups of 1000, 1000 and 500.
    val batchMax = config.getIfNotEmpty(AerospikeConfig.BatchMax, AerospikeConfig.DefaultBatchMax).toString().toInt
    implicit val scheduledThreadPoolExecutor = AerospikeScheduledThreadPool.getInstance(config).getPool

    // we split the key set into groups of batchMax keys and submit one batch read per group
    allKeys.grouped(batchMax)foreach { ks => // ks is an array of at most batchMax Key objects
      (resilience.rateLimiter.isDefined, resilience.retry.isDefined) match {
        case (false, false) =>
          submittedTasks += batchGet(ks, bins,AerospikeConnection.getClient(config), batchPolicy)
        case (true, false) =>
          // acquire is called on the submitting thread before the read is queued, so one permit
          // paces each group rather than each key.
          resilience.rateLimiter.get.acquire()
          submittedTasks += batchGet(ks, bins,AerospikeConnection.getClient(config), batchPolicy)
        case (true, true) =>
          resilience.rateLimiter.get.acquire()
          // The read is wrapped in a Supplier so that every retry attempt calls batchGet again,
          // issuing a fresh batch read with a freshly fetched client.
          val job: Supplier[CompletionStage[Seq[PrimaryKeyWrapper]]] =
            () => batchGet(ks, bins,AerospikeConnection.getClient(config), batchPolicy)
          val reTriableTask:java.util.concurrent.CompletionStage[Seq[PrimaryKeyWrapper]] =
            resilience.retry.get.executeCompletionStage(scheduledThreadPoolExecutor, job)
          submittedTasks += reTriableTask.toCompletableFuture
        case (false, true) =>
          val job: Supplier[CompletionStage[Seq[PrimaryKeyWrapper]]] =
            () => batchGet(ks, bins,AerospikeConnection.getClient(config), batchPolicy)
          val task = resilience.retry.get.executeCompletionStage(scheduledThreadPoolExecutor, job)
          submittedTasks += task.toCompletableFuture
      }
    }

    //wait for all buffered tasks to complete and then flatten the result
    logInfo(s"$partitionID waiting for all batchget read tasks to complete")
    // allOf fails if any group fails, and join then throws; that error is rethrown as a
    // RuntimeException, so one failed group fails the whole read. On success every future is
    // already complete, so get does not block, and the rows keep group submission order.
    Try(CompletableFuture.allOf(submittedTasks.toSeq: _*).join()) match {
      case Failure(exception) => {
        logError(s"Encountered exception $exception")
        throw new RuntimeException(exception)
      }
      case Success(_) => submittedTasks.toSeq.map(_.get).flatten
    }
  }

  private def batchGet(
    ks: Array[Key],
    bins: Seq[String],
    client: AerospikeClient,
    batchPolicy: BatchPolicy
  )(implicit scheduledExecutorService: Executor): CompletableFuture[Seq[PrimaryKeyWrapper]] = {
    // The blocking client.get runs on the given executor. When bins is null or empty, the bin-less
    // overload is used and whole records are read.
    CompletableFuture
      .supplyAsync(() =>
        if (bins != null && !bins.isEmpty) client.get(batchPolicy, ks, bins: _*)
        else client.get(batchPolicy, ks),
        scheduledExecutorService
      )
      .thenApplyAsync(records => ks.zip(records.toSeq).toIndexedSeq.map { case (key, record) => {
        logDebug(s"key: ${key}, value: ${record}")
        // A null record means no record was found for that key; Option turns it into None inside
        // the wrapper.
        if (record == null)
          logInfo(s"For user key: ${key}, no record found")
        PrimaryKeyWrapper(key,Option(record))
      }}, scheduledExecutorService)
  }

}
