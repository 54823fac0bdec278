package com.firebase.util.encoding.json

import com.firebase.util.logging.Logging
import com.fasterxml.jackson.module.scala.DefaultScalaModule
import com.fasterxml.jackson.databind.{Module, ObjectMapper, ObjectWriter}
import com.firebase.util.encoding.snapshot.{SnapshotModule, SnapshotFeature}
import com.firebase.util.encoding.snapshot.SnapshotWriter.SnapshotObjectMapper
import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.module.scala.experimental.ScalaObjectMapper

/**
 * A light wrapper around the Jackson JSON library.  It provides a couple modules right out of the box:
 *
 * - the snapshot module.
 * - the scala module for encoding/decoding of scala classes and primitives.
 *
 */
object JSON extends Logging {
  /**
   * A new mapper on every call keeps factory settings from one configuration from leaking into
   * another.
   */
  private def snapshotMapper : ObjectMapper = {
    val mapper = new ObjectMapper with ScalaObjectMapper
    mapper.registerModule(DefaultScalaModule)
    // registerModule returns the mapper itself, so this is the method's result.
    mapper.registerModule(SnapshotModule)
  }

  /**
   * @param snapshotFeatures the snapshot features to use such as vals/priority.
   * @param extraModules any extra user defined modules.
   * @param jsonFeatures the json features to use such as pretty printing.
   * @param sizeLimit the (optional) upper bound on how big of a payload we will ouput.  If specified this can cause
   *                  ObjectWriter to throw a MaximumPayloadSize exception.
   * @return the object writer configured given the specified features, plus the underlying object mapper.
   */
  def encoderPrimitivesForFeatures(snapshotFeatures : Set[SnapshotFeature], extraModules : Set[Module],
                                   jsonFeatures : Set[JSONFeature],sizeLimit : Option[Int] ) :
                                   (ObjectWriter,ObjectMapper) = {

    // The decorator and features below change this mapper's factory, which is why the mapper must
    // be fresh.
    val mapper = snapshotMapper

    //disable canonicalization of field names
    mapper.getFactory.disable(JsonFactory.Feature.CANONICALIZE_FIELD_NAMES)
    // With None the decorator returns the original streams, so no limit is enforced.
    mapper.getFactory().setOutputDecorator(new SizeLimitedOutputDecorator(sizeLimit))
    extraModules.foreach(mapper.registerModule(_))
    // Features are applied after all modules are registered, so a feature can adjust settings a
    // module installed.
    jsonFeatures.foreach(feature => feature.addFeature(mapper))
    //pretty printing is also passed on to the snapshot writer
    val isPrettyPrint = jsonFeatures.contains(PrettyPrint)
    (mapper.writer(snapshotFeatures, isPrettyPrint),mapper)
  }
}
