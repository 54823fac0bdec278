/*
 * Builds the Jackson JSON encoder used for replay. The mixin traits each queue a setup callback
 * that adds serializers and deserializers when the module is registered with a mapper.
 * ReplaySnapshotModule covers snapshot nodes and path-keyed maps. NamespaceEnvelopeReplayModule
 * covers envelopes, client management messages and wire protocol messages. ReplayJsonEncoder
 * registers all of these on one mapper and wraps it.
 */
package com.firebase.server.stats.replay

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.module.SimpleKeyDeserializers
import com.fasterxml.jackson.module.scala.{ DefaultScalaModule, JacksonModule }
import com.fasterxml.jackson.module.scala.experimental.ScalaObjectMapper
import com.firebase.core.persistence.backend.metastore.MetadataModule
import com.firebase.util.encoding.json.JSONEncoder
import com.firebase.util.encoding.snapshot.{ PathKeyDeserializer, RenderableSnapshotModule, SnapAndDepthModule, SnapshotNullNodeModule, SnapshotStringNodeSerializerResolver, SparseSnapshotModule }

trait SnapshotLeafNodeReplaySerializerModule extends JacksonModule {
  // This callback runs when the module is registered, not when the trait is mixed in, so the
  // serializers appear only on mappers that register a module with this trait.
  this += { ctx =>
    ctx.addSerializers(SnapshotLeafNodeReplaySerializer)
    ctx.addSerializers(SnapshotChildrenNodeReplaySerializer)
    ctx.addSerializers(SnapshotStringNodeSerializerResolver)
  }
}

object ReplaySnapshotModule extends SnapAndDepthModule
  with SnapshotNullNodeModule with SparseSnapshotModule with RenderableSnapshotModule
  with SnapshotLeafNodeReplaySerializerModule {
  this += { ctx =>
    // Map keys whose declared type is List are parsed by PathKeyDeserializer instead of being read
    // as plain strings.
    val skd = new SimpleKeyDeserializers()
      .addDeserializer(classOf[List[_]], PathKeyDeserializer)
    ctx.addKeyDeserializers(skd)
  }

}

object ReplayJsonEncoder {
  def apply(): JSONEncoder = {
    val mapper = new ObjectMapper with ScalaObjectMapper {}
    // Field names in replay data are arbitrary path keys, so the parser is told not to
    // canonicalize them into its shared symbol table.
    mapper.getFactory.disable(JsonFactory.Feature.CANONICALIZE_FIELD_NAMES)
    mapper.registerModule(DefaultScalaModule)
    mapper.registerModule(ReplaySnapshotModule)
    mapper.registerModule(MetadataModule)
    mapper.registerModule(NamespaceEnvelopeReplayModule)

    // The ObjectWriter captures the mapper's configuration at this point, so every module must be
    // registered before writer() is called.
    new JSONEncoder(mapper.writer(), mapper)
  }
}

/**
 * Registers the replay serializers and deserializers for data envelopes,
 * client management messages and wire protocol messages.
 */
object NamespaceEnvelopeReplayModule extends DataEnvelopeReplayModule
  with ClientManagementMesssageReplayModule with WireProtocolMessageReplayModule

trait DataMessageReplayModule extends JacksonModule {
  this += { ctx =>
    ctx.addSerializers(PreconditionSerializer)
    ctx.addSerializers(QuerySerializer)
    ctx.addSerializers(DataSnapshotNodeSerializer)
    ctx.addDeserializers(PreconditionDeserializer)
    ctx.addDeserializers(QueryDeserializer)
    ctx.addDeserializers(DataSnapshotNodeDeserializer)
  }
}

trait DataEnvelopeReplayModule extends DataMessageReplayModule {
  this += { ctx =>
    ctx.addSerializers(DataEnvelopeReplaySerializer)
    ctx.addSerializers(AdminAuthInfoSerializer)
    ctx.addSerializers(ProtocolSerializer)
    ctx.addSerializers(GCloudRoleSerializer)
    ctx.addSerializers(WriteSizeLimitSerializer)
    ctx.addSerializers(RulesetLabelSerializer)

    ctx.addDeserializers(DataEnvelopeReplayDeserializer)
    ctx.addDeserializers(AdminAuthInfoDeserializer)
    ctx.addDeserializers(ProtocolDeserializer)
    ctx.addDeserializers(GCloudRoleDeserializer)
    ctx.addDeserializers(WriteSizeLimitDeserializer)
    ctx.addDeserializers(RulesetLabelDeserializer)
  }
}

trait ClientManagementMesssageReplayModule extends JacksonModule {
  this += { ctx =>
    ctx.addSerializers(ClientManagementMessageSerializer)
    ctx.addDeserializers(ClientManagementMessageDeserializer)
  }
}

/**
 * Trait linearization runs the DataEnvelopeReplayModule body only once, so mixing both traits into
 * NamespaceEnvelopeReplayModule does not queue its callback twice.
 */
trait WireProtocolMessageReplayModule extends DataEnvelopeReplayModule {
  this += { ctx =>
    ctx.addSerializers(CompoundHashSerializer)
    ctx.addDeserializers(CompoundHashDeserializer)
  }
}
