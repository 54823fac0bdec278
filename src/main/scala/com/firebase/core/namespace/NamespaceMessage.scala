package com.firebase.core.namespace

import com.fasterxml.jackson.annotation.{JsonSubTypes, JsonTypeInfo, JsonIgnoreProperties}
import com.firebase.core.metadata.{NamespaceMetadata, CanBePropagated, MetadataField}

/**
 * This is the core Message type for the NamespaceActor. It represents the root type
 * for every type of message that a NamespaceActor can handle.
 *
 * Type hierarchy:
 * --------------
 *
 * BatchableOperation : we are going to attempt to batch (combine) those types
 *   BatchedWrite
 *     Put
 *     Merge
 *     Transaction
 *   ParallelRead
 *     Get
 *     GetShallow
 * PersistentClientMessage
 * MetadataMessage
 * InternalMessage
 * DataMessage
 */
trait NamespaceMessage {
  def name: String
  def statName: MessageName

  /**
   * Whether the sender must hold a namespace secret; only admin messages mixing in SecretRequired
   * do. Declared here, below AdminMessage, so those mixins override it.
   */
  def requiresSecret: Boolean = false
}

/*****************************
 * BATCHING
 *****************************/

trait BatchableOperation extends NamespaceMessage

trait BatchedWrite extends BatchableOperation
trait ParallelRead extends BatchableOperation

/*****************************
 * INTERNAL
 *****************************/

case class AttemptFbkvInit(source: FbkvInitSource) extends InternalMessage {
  /**
   * A val, built once, from the source's string form, so each init source yields a distinct name.
   * statName stays Internal for all of them.
   */
  override val name = s"attempt_fbkv_init_$source"

  override def statName = MessageNames.Internal
}

/*****************************
 * METADATA
 *****************************/

trait MetadataMessage extends NamespaceMessage {
  override def statName: MessageName = MessageNames.Metadata
}

/**
 * The field must be both a MetadataField and CanBePropagated, so other fields are rejected at
 * compile time.
 */
case class PropagateMetadataField(field: MetadataField[_] with CanBePropagated, newMetadata: NamespaceMetadata) extends MetadataMessage {
  /**
   * Named after the field, so propagations of the same field share a name.
   */
  override def name: String = field.name
}

/*****************************
 * DATA MESSAGES
 *****************************/

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type") @JsonIgnoreProperties(Array("writeData"))
@JsonSubTypes(
  Array(
    new JsonSubTypes.Type(value = classOf[Put], name = "put"),
    new JsonSubTypes.Type(value = classOf[Merge], name = "merge"),
    new JsonSubTypes.Type(value = classOf[Transaction], name = "transaction"),
    new JsonSubTypes.Type(value = classOf[Get], name = "get"),
    new JsonSubTypes.Type(value = classOf[GetShallow], name = "getShallow")
  )
)
/**
 * Jackson writes a "type" field holding one of the five names above and ignores writeData both
 * ways. A DataMessage subclass not listed here cannot be read back from JSON.
 */
trait DataMessage extends NamespaceMessage

trait InternalMessage extends NamespaceMessage
trait PersistentClientMessage extends NamespaceMessage
trait SuspendedMessage extends NamespaceMessage
