package com.aerospike.spark.resilience

import com.aerospike.spark.AerospikeConfig
import com.google.common.util.concurrent.RateLimiter
import io.github.resilience4j.retry.{Retry, RetryConfig}

/**
 * Rate limit (aerospike.ratelimit, permits a second) and retry (aerospike.retry.maxattempts) of
 * the calls made under name; each is present only when its option is set.
 */
class AerospikeResilience(config: AerospikeConfig, name: Option[String] = None) extends Serializable {

  val rateLimiter: Option[RateLimiter] = Option(config.getIfNotEmpty(AerospikeConfig.RateLimit, null))
    .map(rate => RateLimiter.create(rate.toString.toDouble))

  val retry: Option[Retry] = Option(config.getIfNotEmpty(AerospikeConfig.RetryMaxAttempts, null))
    .map(attempts => Retry.of(name.getOrElse("aerospike"),
      RetryConfig.custom[AnyRef]().maxAttempts(attempts.toString.toInt).build()))
}
