package com.firebase.core

import java.time.Clock

import com.firebase.core.metadata.NamespaceMetadata
import com.firebase.core.namespace.cluster.OutOfRegionRequest
import com.firebase.core.namespace.view.ViewSpec
import com.firebase.core.persistence._
import com.firebase.core.util.{DomainParts, HostInfo, QualifiedHostname}
import com.firebase.util.data.ReadContext
import com.firebase.util.logging.Logging
import com.firebase.util.misc.{FeatureFlags, OperationCancelledException}
import com.firebase.util.result.{Error, Result, Value}

/**
  * Helpers for namespace operations: translation of exceptions thrown from persistence into operation failures for
  * the user that initiated the operation, and lookup of the domain a namespace is served from.
  */
package object namespace extends Logging {

  type RemovedListenPoints = List[ViewSpec]

  def RemovedListenPoints(xs: ViewSpec*): RemovedListenPoints = List(xs :_*)

  class ActorRestart(t: Throwable) extends Exception("Actor restart triggered", t) {}

  def catchingPersistenceExceptions[T](action: => T): Result[OperationFailure, T] = {
    // Wraps a plain value so both entry points share the same exception mapping.
    catchingPersistenceExceptionsWithNestedResult(Value(action))
  }

  def catchingPersistenceExceptionsWithNestedResult[T](nestedResult: => Result[OperationFailure, T]): Result[OperationFailure, T] = {
    try {
      // The by-name result is evaluated here, inside the try, so exceptions thrown while computing
      // it are mapped below.
      nestedResult.flatMap(Value(_))
    }
    catch {
      // A suspended query is a signal rather than an error, so it is passed on unchanged
      case e: Throwable if e == ReadContext.SuspendedQueryException =>
        throw e
      case e: OperationCancelledException =>
        Error(OperationResult.INTERNAL_ERROR)
      // Assertion failures are treated as persistence corruption, so they are logged and fail the
      // namespace instead of propagating.
      case e: AssertionError =>
        Error(mapPersistenceException(CorruptionException(e)))
      case pe: PersistenceException =>
        Error(mapPersistenceException(pe))
      // Any other throwable becomes a namespace failure rather than escaping to the caller.
      case t: Throwable =>
        Error(NamespaceFailure.when(t))
    }
  }

  def mapPersistenceException(persistenceError: PersistenceException): OperationFailure = {
    // Map the persistence error to the failure reported to the user:

    persistenceError match {
      case e: ReadDeadlineExceededException =>
        OperationResult.DEADLINE_EXCEEDED
      case e: ReadDataExceededException =>
        DataTooLarge
      case e: WriteDataExceededException =>
        WriteTooLarge
      case e: CorruptionException =>
        error(
          "Persistence assertion failed. This error will eventually only stop a single namespace, but please strongly " +
          "consider rolling back if there was a recent code deploy", e)
        NamespaceFailure.when(persistenceError)
      case e: InvalidDocumentException =>
        error(
          "Persistence assertion failed. This error will eventually only stop a single namespace, but please strongly " +
          "consider rolling back if there was a recent code deploy", e)
        NamespaceFailure.when(persistenceError)
      case t: Throwable =>
        NamespaceFailure.when(persistenceError)
    }
  }

  def domain(metadata: NamespaceMetadata, hostInfo: HostInfo): DomainParts = {
    // A non-empty override takes precedence over the region and never carries a port.
    if (metadata.nssDomainOverride.value.nonEmpty) {
      DomainParts(metadata.nssDomainOverride.value, port = None)
    } else if (metadata.region.value == NamespaceMetadata.REGION_US_CENTRAL1) {
      hostInfo.domainInfo.usCentralDomain
    } else {
      // Other regions are served from the multi-region domain, prefixed with the region name
      val nonUsDomain = hostInfo.domainInfo.multiRegionDomain
      // For region "europe-west1" and a multi-region suffix "example.app", the suffix becomes
      // "europe-west1.example.app".
      nonUsDomain.copy(suffix = s"${metadata.region.value}.${nonUsDomain.suffix}")
    }
  }

  def qualifiedHostname(ns: String, md: NamespaceMetadata, hostInfo: HostInfo): QualifiedHostname = {
    domain(md, hostInfo).qualify(ns)
  }

  /**
    * Determine whether or not a namespace is out of region for a namespace and host. If out of region, says whether
    * or not to proxy the request or just redirect to the correct domain
    */
  def maybeOutOfRegion(md: NamespaceMetadata, hostInfo: HostInfo, clock: Clock): Option[OutOfRegionRequest] = {
    val expectedDomain = domain(md, hostInfo)
    val actualDomain = hostInfo.domainInfo.externalDomain
    val ns = md.namespace
    // Region redirects are not done when running in the emulator.
    if (!FeatureFlags.IsEmulator.value && actualDomain != expectedDomain) {
      // Whether to proxy depends on the current time, so the answer can change between calls.
      val shouldProxy = md.shouldProxy(clock.millis())
      Some(OutOfRegionRequest(correctHost = qualifiedHostname(ns, md, hostInfo), shouldProxy = shouldProxy))
    } else {
      None
    }
  }
}
