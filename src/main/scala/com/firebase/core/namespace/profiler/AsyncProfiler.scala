/*
 * Declares the profiling interface that namespace code calls around database operations. The log
 * methods record an event that has already ended. The time methods take the operation as a
 * function and return a Future of its OperationResult. Get, put, update and transaction each have
 * a public entry that matches on the optional RestMetadata and forwards to a protected REST or
 * realtime variant, so an implementer must supply both variants while callers see one entry. The
 * operation function receives notifier arguments, such as ByteNotifier, OnSecRuleResults or
 * UpdatedNotifier, through which it reports figures back to the profiler.
 */
package com.firebase.core.namespace.profiler

import com.firebase.core.namespace.profiler.Profiler._
import com.firebase.core.namespace._
import com.firebase.core.security.Credentials
import com.firebase.core.util.ProfilerClientInfo
import com.firebase.util.collections.path.Path
import com.firebase.util.collections.tree.LeafTree
import com.firebase.util.data.{Query, RuleResult}
import com.firebase.util.misc.Protocol

import scala.concurrent.Future

/**
 * Profiler whose timed operations run asynchronously. The REST / realtime
 * variants are selected by the presence of `RestMetadata`.
 */
trait AsyncProfiler {

  /**
   * Records a connect that has already finished with the given result; this is the only method
   * whose credentials are optional, every other one requires them.
   */
  def logConcurrentConnect(clientInfo: ProfilerClientInfo, credentials: Option[Credentials],
                           protocol: Protocol, pendingTime: Long, result: OperationResult): Unit

  def logConcurrentDisconnect(clientInfo: ProfilerClientInfo, credentials: Credentials,
                              protocol: Protocol, pendingTime: Long): Unit

  /**
   * Realtime read, reached only through timeGet when restMetadata is None. Instead of a ready
   * pending time it takes creationTime and prevExecutionTime, and f gets both a ByteNotifier and
   * an OnSecRuleResults so the read can report bytes and rule results.
   */
  protected def timeRealtimeGet(path: Path, query: Option[Query[_]], clientInfo: Option[ProfilerClientInfo],
                                credentials: Credentials, protocol: Protocol,
                                creationTime: Long, prevExecutionTime: Long)
                               (f: (ByteNotifier, OnSecRuleResults) => Future[OperationResult]): Future[OperationResult]

  /**
   * Realtime write variants for put, update and transaction, reached from the matching public
   * entry on None. They take a precomputed pendingTime and a byte count known up front, so f only
   * gets the rule-results notifier.
   */
  protected def timeRealtimePut(path: Path, bytes: Long, clientInfo: Option[ProfilerClientInfo], credentials: Credentials,
                                protocol: Protocol, pendingTime: Long)
                               (f: OnSecRuleResults => Future[OperationResult]): Future[OperationResult]

  protected def timeRealtimeUpdate(path: Path, subPaths: LeafTree[Long], bytes: Long, clientInfo: Option[ProfilerClientInfo],
                                   credentials: Credentials, protocol: Protocol, pendingTime: Long)
                                  (f: OnSecRuleResults => Future[OperationResult]): Future[OperationResult]

  protected def timeRealtimeTransaction(path: Path, bytes: Long, precondition: Precondition, clientInfo: Option[ProfilerClientInfo],
                                        credentials: Credentials, protocol: Protocol, pendingTime: Long)
                                       (f: OnSecRuleResults => Future[OperationResult]): Future[OperationResult]

  /**
   * Records a listen after the fact: rule results arrive as a finished Seq rather than through a
   * notifier, and startTime with prevExecutionTime lets the implementation derive the elapsed time
   * itself.
   */
  def logHandleListen(listenSpec: ListenSpec, startTime: Long, bytes: Long, unIndexed: Boolean, clientInfo: ProfilerClientInfo,
                      credentials: Credentials, protocol: Protocol, ruleResults: Seq[RuleResult],
                      creationTime: Long, prevExecutionTime: Long, result: OperationResult): Unit

  /**
   * f reports how many clients were updated and how many bytes changed through its two notifiers;
   * no rule results are collected for this operation.
   */
  def timeNotifyOfUpdate(clientInfo: Option[ProfilerClientInfo], credentials: Credentials,
                         protocol: Protocol, path: Path)
                        (f: (UpdatedNotifier, ByteNotifier) => Future[OperationResult]): Future[OperationResult]

  /**
   * pendingTime is optional here, unlike the other log methods, so an unlisten may be recorded
   * without one.
   */
  def logHandleUnlisten(path: Path, clientInfo: Option[ProfilerClientInfo], credentials: Credentials,
                        protocol: Protocol, pendingTime: Option[Long], result: OperationResult): Unit

  /**
   * Some(restMd) goes to the REST variant with the metadata unwrapped, None goes to the realtime
   * one; every other argument and f pass through unchanged. For example, a read arriving with
   * Some(md) ends in timeRestGet(..., md, ...).
   */
  def timeGet(path: Path, query: Option[Query[_]], restMetadata: Option[RestMetadata], clientInfo: Option[ProfilerClientInfo],
              credentials: Credentials, protocol: Protocol,
              creationTime: Long, prevExecutionTime: Long)
             (f: (ByteNotifier, OnSecRuleResults) => Future[OperationResult]): Future[OperationResult] = {
    restMetadata match {
      case Some(restMd) =>
        timeRestGet(path, query, restMd, clientInfo, credentials, protocol, creationTime, prevExecutionTime)(f)
      case None         =>
        timeRealtimeGet(path, query, clientInfo, credentials, protocol, creationTime, prevExecutionTime)(f)
    }
  }

  /**
   * Same dispatch as timeGet: the precondition travels to whichever variant is chosen.
   */
  def timeTransaction(path: Path, bytes: Long, precondition: Precondition, restMetadata: Option[RestMetadata],
                      clientInfo: Option[ProfilerClientInfo], credentials: Credentials, protocol: Protocol, pendingTime: Long)
                     (f: OnSecRuleResults => Future[OperationResult]): Future[OperationResult] = {
    restMetadata match {
      case Some(restMd) =>
        timeRestTransaction(path, bytes, precondition, restMd, clientInfo, credentials, protocol, pendingTime)(f)
      case None         =>
        timeRealtimeTransaction(path, bytes, precondition, clientInfo, credentials, protocol, pendingTime)(f)
    }
  }

  /**
   * Same dispatch on restMetadata for a plain write.
   */
  def timeHandlePut(path: Path, bytes: Long, restMetadata: Option[RestMetadata], clientInfo: Option[ProfilerClientInfo],
                    credentials: Credentials, protocol: Protocol, pendingTime: Long)
                   (f: OnSecRuleResults => Future[OperationResult]): Future[OperationResult] = {
    restMetadata match {
      case Some(restMd) =>
        timeRestPut(path, bytes, restMd, clientInfo, credentials, protocol, pendingTime)(f)
      case None         =>
        timeRealtimePut(path, bytes, clientInfo, credentials, protocol, pendingTime)(f)
    }
  }

  /**
   * Same dispatch for a multi-path update; subPaths is handed on untouched.
   */
  def timeHandleUpdate(path: Path, subPaths: LeafTree[Long], bytes: Long, restMetadata: Option[RestMetadata],
                       clientInfo: Option[ProfilerClientInfo], credentials: Credentials, protocol: Protocol, pendingTime: Long)
                      (f: OnSecRuleResults => Future[OperationResult]): Future[OperationResult] = {
    restMetadata match {
      case Some(restMd) =>
        timeRestUpdate(path, subPaths, bytes, restMd, clientInfo, credentials, protocol, pendingTime)(f)
      case None         =>
        timeRealtimeUpdate(path, subPaths, bytes, clientInfo, credentials, protocol, pendingTime)(f)
    }
  }

  /**
   * REST variants take RestMetadata unwrapped, so within this trait they are reached only through
   * the public dispatch methods above.
   */
  protected def timeRestGet(path: Path, query: Option[Query[_]], restMetadata: RestMetadata,
                            clientInfo: Option[ProfilerClientInfo], credentials: Credentials, protocol: Protocol,
                            creationTime: Long, prevExecutionTime: Long)
                           (f: (ByteNotifier, OnSecRuleResults) => Future[OperationResult]): Future[OperationResult]

  protected def timeRestPut(path: Path, bytes: Long, restMetadata: RestMetadata, clientInfo: Option[ProfilerClientInfo],
                            credentials: Credentials, protocol: Protocol, pendingTime: Long)
                           (f: OnSecRuleResults => Future[OperationResult]): Future[OperationResult]

  protected def timeRestTransaction(path: Path, bytes: Long, precondition: Precondition, restMetadata: RestMetadata,
                                    clientInfo: Option[ProfilerClientInfo], credentials: Credentials, protocol: Protocol, pendingTime: Long)
                                   (f: OnSecRuleResults => Future[OperationResult]): Future[OperationResult]

  protected def timeRestUpdate(path: Path, subPaths: LeafTree[Long], bytes: Long, restMetadata: RestMetadata,
                               clientInfo: Option[ProfilerClientInfo], credentials: Credentials, protocol: Protocol, pendingTime: Long)
                              (f: OnSecRuleResults => Future[OperationResult]): Future[OperationResult]

  /**
   * On-disconnect operations have no REST or realtime split; each is a single public abstract
   * method.
   */
  def timeOnDisconnectPut(path: Path, bytes: Long, clientInfo: Option[ProfilerClientInfo], credentials: Credentials,
                          protocol: Protocol, pendingTime: Long)
                         (f: OnSecRuleResults => Future[OperationResult]): Future[OperationResult]

  def timeOnDisconnectUpdate(path: Path, update: LeafTree[Long], bytes: Long, clientInfo: Option[ProfilerClientInfo],
                             credentials: Credentials, protocol: Protocol, pendingTime: Long)
                            (f: OnSecRuleResults => Future[OperationResult]): Future[OperationResult]

  /**
   * The cancel function takes no notifier, so nothing about bytes or rules can be reported from
   * it.
   */
  def timeOnDisconnectCancel(path: Path, clientInfo: Option[ProfilerClientInfo], credentials: Credentials,
                             protocol: Protocol, pendingTime: Long)
                            (f: () => Future[OperationResult]): Future[OperationResult]

  /**
   * Takes no path, unlike the other on-disconnect methods.
   */
  def timeOnDisconnectRun(bytes: Long, clientInfo: Option[ProfilerClientInfo], credentials: Credentials, protocol: Protocol)
                         (f: OnSecRuleResults => Future[OperationResult]): Future[OperationResult]

  /**
   * Asks the implementation to drop all profiler listeners; returns nothing and times nothing.
   */
  def closeAllListeners(): Unit

}
