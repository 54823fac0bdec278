/*
 * Writes a Query as a JSON object using the short keys that QueryDeserializer reads. Each optional
 * field that is None is left out, but both inclusive flags are always written. Keys come out in
 * the order i, sn, sp, sin, en, ep, ein, l, vf. The reader accepts any order.
 */
package com.firebase.server.protocol

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind._
import com.fasterxml.jackson.databind.ser.std.StdSerializer
import com.firebase.util.collections.path.Priority
import com.firebase.util.data.SnapAndDepth

object QuerySerializer extends StdSerializer[Query](classOf[Query]) {

  /**
   * {@inheritDoc}
   */
  override def serialize(query: Query, jgen: JsonGenerator, provider: SerializerProvider) {
    jgen.writeStartObject()

    // An index equal to Priority is not written, so it reads back as None.
    query.index filter (_ != Priority) foreach { index =>
      jgen.writeFieldName("i")
      jgen.writeString(index)
    }

    query.startName foreach { startName =>
      jgen.writeFieldName("sn")
      jgen.writeString(startName)
    }

    // Only the snapshot is written. The other two parts of SnapAndDepth are dropped here and
    // rebuilt by the deserializer on read.
    query.startPost foreach { case SnapAndDepth(snap, _, _) =>
      jgen.writeFieldName("sp")
      provider.defaultSerializeValue(snap, jgen)
    }

    // Written even when it holds the default, true.
    jgen.writeFieldName("sin")
    jgen.writeBoolean(query.startIsInclusive)

    query.endName foreach { endName =>
      jgen.writeFieldName("en")
      jgen.writeString(endName)
    }

    query.endPost foreach { case SnapAndDepth(snap, _, _) =>
      jgen.writeFieldName("ep")
      provider.defaultSerializeValue(snap, jgen)
    }

    jgen.writeFieldName("ein")
    jgen.writeBoolean(query.endIsInclusive)

    query.limit foreach { limit =>
      jgen.writeFieldName("l")
      jgen.writeNumber(limit)
    }

    query.viewFrom foreach { viewFrom =>
      jgen.writeFieldName("vf")
      jgen.writeString(viewFrom)
    }

    jgen.writeEndObject()
  }
}
