/*
 * Holds context for the operation in progress (namespace, stats, backend, envelope, path,
 * credential, client info) in a DynamicVariable, so code run inside a set block can read it or
 * attach a credential and client info, and debugString renders it as one log line. Each set
 * overload binds a new instance only while fn runs and restores the previous one afterwards, while
 * the update methods change whichever instance is current.
 */
package com.firebase.core.util

import scala.util.DynamicVariable
import com.firebase.core.metadata.NamespaceId
import com.firebase.core.security.Credentials
import com.firebase.core.namespace._
import com.firebase.core.stats.NamespaceStats
import com.firebase.core.namespace.view.{CompoundViewSpec, SingleViewSpec}
import com.firebase.util.collections.path.{Path, PathHelpers}

object CurrentOperationInfo {

  /**
   * The default instance has every field None, so reads outside any set block give None or
   * placeholder text.
   */
  private val current = new DynamicVariable[CurrentOperationInfo](new CurrentOperationInfo())

  def set[T](namespace: NamespaceId, stats: NamespaceStats, namespaceEnvelope: NamespaceEnvelope, persistenceBackend: String,
             path: Option[Path], fn: => T): T = {
    current.withValue(new CurrentOperationInfo(Some(namespace), Some(stats), Some(persistenceBackend), Some(namespaceEnvelope), path)) {
      fn
    }
  }

  /**
   * Leaves envelope and path unset, so debugString shows "[Unset operation type]" and no " for"
   * part.
   */
  def set[T](ns: NamespaceId, stats: NamespaceStats, persistenceBackend: String,
          fn: => T): T = {
    current.withValue(new CurrentOperationInfo(Some(ns), Some(stats), Some(persistenceBackend))) {
      fn
    }
  }

  /**
   * Changes the current instance in place, so later reads in the same set block see the
   * credential, and it is gone once that block exits.
   */
  def updateWithCredential(credentials: Credentials) {
    current.value.credential = Some(credentials)
  }

  def updateWithRemoteInfo(clientInfo: ClientInfo) {
    current.value.clientInfo = Some(clientInfo)
  }

  def backend: Option[String] = {
    current.value.persistenceBackend
  }

  def value : CurrentOperationInfo = current.value

  def get: String = {
    current.value.debugString
  }
}

class CurrentOperationInfo(private val namespace : Option[NamespaceId] = None, private val stats : Option[NamespaceStats] = None,
                          private val persistenceBackend: Option[String] = None, private val namespaceEnvelope: Option[NamespaceEnvelope] = None,
                          private val path: Option[Path] = None, private var credential: Option[Credentials] = None, private var clientInfo : Option[ClientInfo] = None
                           ) {

  def debugString : String = {
    val pathString = path match {
      case Some(p) =>  " for " + PathHelpers(p).toPathString
      case None => ""
    }
    val auth = credential match {
      case Some(cred) => cred.toString
      case None => "None"
    }

    val remoteInfo = clientInfo match {
      case Some(remote) => remote.toString
      case None => "None"
    }

    val namespaceEnvelopeName = namespaceEnvelope match {
      case Some(env) => env.name
      case None => "[Unset operation type]"
    }

    // Uses the namespace's string when set, otherwise "Unknown".
    val ns = namespace.map(_.namespace).getOrElse("Unknown")

    // Query text comes only from a tagged listen on a single view, an untagged listen on a
    // compound view, or a Get carrying a query; any other envelope gives "None".
    val query = namespaceEnvelope match {
      case Some(env) => {
        env match {
          case WireProtocolEnvelope(Listen(TaggedListen(_, SingleViewSpec(_, query)), _), _) => query.toString
          case WireProtocolEnvelope(Listen(UnTaggedListen(viewSpec: CompoundViewSpec), _), _) => viewSpec.querySet.toString
          case DataRequestEnvelope(Get(_, Some(query)), _, _, _, _, _) => query.toString
          case _ => "None"
        }
      }
      case None => "None"
    }
    // The backend is interpolated as the Option itself, so it reads like Some(name) or None.
    s"[ns: $ns] $namespaceEnvelopeName $pathString [backend: $persistenceBackend] [auth: $auth] [query: $query] [clientInfo: $remoteInfo]"
  }
}
