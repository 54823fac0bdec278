package com.firebase.util.encoding.json

import java.io.File
import java.lang.reflect.{ParameterizedType, Type}
import java.nio.charset.StandardCharsets

import com.firebase.util.encoding.{CachingEncoder, Encoder}
import com.firebase.util.encoding.snapshot.{RenderPriority, SnapshotFeature, SnapshotReader}
import com.fasterxml.jackson.core.`type`.TypeReference
import com.fasterxml.jackson.core.{JsonFactory, JsonParser}
import com.fasterxml.jackson.databind.{Module, ObjectMapper, ObjectWriter}
import com.firebase.util.collections.path.Path

import scala.util.{Failure, Success, Try}

/**
 * JSON encoder class. Really just a wrapper around Jackson's Object Mapper and
 * Writer with some custom settings (cf. apply() below).
 */
class JSONEncoder(private[this] val writer: ObjectWriter,
                  val mapper: ObjectMapper) extends Encoder[String] {
  /**
   * Serialize an object to JSON
   *
   * @param data the object to serialize
   * @return a Success monad with the resultant string if succeeded; a Failure otherwise
   */
  def render(data: Any): Try[String] = {
    data match {
      // Raw strings skip the writer and are returned unchanged, with no quoting or escaping.
      case str: JSONEncoderRawString => Success(stringToIOFormat(str.str))
      case _ => Try(writer.writeValueAsString(data))
    }
  }

  def renderTo[Output](data: Any)(implicit ev: JSONEncoder.Renderable[Output]): Try[Output] = {
    data match {
      case str: JSONEncoderRawString => Success(ev.stringToOutputFormat(str.str))
      // Unlike render, this catches every Throwable, including fatal ones, and returns it as a
      // Failure.
      case _ => try {
        Success(ev.render(data, writer))
      } catch {
        case t: Throwable => Failure(t)
      }
    }
  }

  /**
   * Deserialize an object from a JSON string
   *
   * @param raw the stringified JSON
   * @tparam T The type to deserialize to
   * @return a Success monad with the deserialized JSON object if succeeded; a
   *         Failure otherwise
   */
  def parse[T: Manifest](raw: String): Try[T] = {
    // Passed explicitly, since implicit search here misses the companion's later implicit objects.
    parse[String, T](raw)(manifest[T], JSONEncoder.StringParsable)
  }

  def parse[Input, Output: Manifest](input: Input)(implicit ev: JSONEncoder.Parsable[Input]): Try[Output] = {
    Try {
      val typeRef = typeReference[Output]
      val tpe = typeRef.getType
      // When no type argument is given, the compiler infers Nothing. This guard turns that into a
      // Failure instead of letting Jackson target Nothing's runtime class.
      assert(tpe != nothingType, "Deserializing to Nothing. Did you forget a type parameter?")
      val parser = ev.createParser(mapper.getFactory, input)
      try {
        val result = mapper.readValue(parser, typeRef)
        // Only a single JSON value may be present: after readValue, any further token such as the
        // second value in "1 2" or the "x" in "{}x" turns the result into a Failure.
        if (parser.nextToken() != null) {
          throw new Exception("Extraneous characters after successful JSON parsing")
        }
        result
      } finally {
        parser.close()
      }
    }
  }

  /**
   * Deserialize an object from JSON with the given prefix path in effect
   * for the snapshot reader.
   *
   * @example
   * {{{
   * encoder.parse[SomeClass[T]](path, string)
   * }}}
   * @param prefixPath the prefix path to apply while parsing
   * @param str the stringified JSON
   * @tparam T The type to deserialize to
   * @return a Success monad with the deserialized JSON object if succeeded; a
   *         Failure otherwise
   */
  def parse[T: Manifest](prefixPath: Path, str: String): Try[T] = {
    // The prefix path applies only while this single parse runs.
    SnapshotReader.withPrefixPath(prefixPath) {
      parse[T](str)
    }
  }

  /**
   * Get a Jackson type reference for the given type
   *
   * @tparam T The type to reference
   * @return a type reference for T
   */
  def getTypeRef[T: Manifest]: TypeReference[T] = typeReference[T]

  /**
   * Get the underlying JsonParser for a JSON string
   *
   * @param raw stringified JSON
   * @return a parser for raw
   */
  def getParser(raw: String) = {
    // This parser has no trailing-content check, unlike parse.
    mapper.getFactory.createParser(raw)
  }

  /**
   * Built through the same typeReference path as parse, so the comparison above is equality of
   * runtime classes.
   */
  private val nothingType = typeReference[Nothing].getType
  private[this] def typeReference[T: Manifest]: TypeReference[T] = {
    new TypeReference[T] {
      // TypeReference would read T from the generic superclass, where it is only an abstract type
      // variable. Overriding getType supplies the full type from the Manifest instead.
      override def getType = typeFromManifest(manifest[T])
    }
  }

  /**
   * Recurses through type arguments. For example, Map[String, Seq[Long]] becomes a
   * ParameterizedType with raw type Map, argument String, and a nested ParameterizedType for Seq.
   * A type without arguments is just its runtime class.
   */
  private[this] def typeFromManifest(m: Manifest[_]): Type = {
    if (m.typeArguments.isEmpty) { m.runtimeClass }
    else new ParameterizedType {
      def getRawType = m.runtimeClass
      def getActualTypeArguments = m.typeArguments.map(typeFromManifest).toArray
      // Null means the raw type is not nested inside another type.
      def getOwnerType = null
    }
  }

  override protected def stringToIOFormat(s: String): String = s
}

object JSONEncoder {
  trait Parsable[T] {
    def createParser(factory: JsonFactory, input: T): JsonParser
  }

  implicit object StringParsable extends Parsable[String] {
    override def createParser(factory: JsonFactory, input: String): JsonParser = factory.createParser(input)
  }

  implicit object CharArrayParsable extends Parsable[Array[Char]] {
    override def createParser(factory: JsonFactory, input: Array[Char]): JsonParser = factory.createParser(input)
  }

  implicit object ByteArrayParsable extends Parsable[Array[Byte]] {
    override def createParser(factory: JsonFactory, input: Array[Byte]): JsonParser = factory.createParser(input)
  }

  implicit object FileParsable extends Parsable[File] {
    override def createParser(factory: JsonFactory, input: File): JsonParser = factory.createParser(input)
  }

  trait Renderable[T] {
    def render(data: Any, writer: ObjectWriter): T
    def stringToOutputFormat(s: String): T
  }

  implicit object StringRenderable extends Renderable[String] {
    override def render(data: Any, writer: ObjectWriter): String = writer.writeValueAsString(data)
    override def stringToOutputFormat(s: String): String = s
  }

  implicit object ByteArrayRenderer extends Renderable[Array[Byte]] {
    override def render(data: Any, writer: ObjectWriter): Array[Byte] = writer.writeValueAsBytes(data)
    override def stringToOutputFormat(s: String): Array[Byte] = s.getBytes(StandardCharsets.UTF_8)
  }

  /**
   * A raw JSON encoder with no special rendering/serialization options
   */
  val RAW = JSONEncoder()

  /**
   * A raw JSON encoder with pretty-print & priority rendering
   */
  val RAW_PRETTY_PRINT = JSONEncoder(
    snapshotFeatures = Set(RenderPriority),
    jsonFeatures     = Set(PrettyPrint)
  )

  /**
   * A raw JSON encoder used for parsing objects and ignoring comments
   */
  private[this] val RAW_WITH_COMMENTS = JSONEncoder(jsonFeatures = Set(AllowComments))

  /**
   * Parses a file into a JSON object
   *
   * @param filename the full path filename of the file to read
   * @tparam T a type tag for the output type
   * @return a Success monad with the parsed JSON object if succeeded. A Failure
   *         monad otherwise.
   */
  def parseFile[T: Manifest](filename: String): Try[T] = {
    // Uses the comment-tolerant encoder, so files may contain comments. A missing file shows up as
    // a Failure.
    RAW_WITH_COMMENTS.parse[File, T](new File(filename))
  }

  /**
   * Parses a file into a JSON object
   *
   * @param file the file to read
   * @tparam T a type tag for the output type
   * @return a Success monad with the parsed JSON object if succeeded. A Failure
   *         monad otherwise.
   */
  def parseFile[T: Manifest](file: File): Try[T] = {
    RAW_WITH_COMMENTS.parse[File, T](file)
  }

  /**
   * Takes a raw JSON string, parses it, and re-serializes it
   *
   * @param jsonString a raw JSON string to parse
   * @param isPretty pretty-print output?
   * @return the parsed and re-serialzed string
   */
  def stripComments(jsonString: String, isPretty: Boolean) = {
    val outputEncoder = if(isPretty) JSONEncoder.RAW_PRETTY_PRINT else JSONEncoder.RAW
    // The input must have an object at the top level. Any parse error is thrown to the caller,
    // because nothing here wraps it in a Try. Comments are accepted on input and never appear in
    // the output.
    outputEncoder.mapper.writeValueAsString(
      RAW_WITH_COMMENTS.mapper.readValue(jsonString, classOf[Map[String, Object]])
    )
  }

  /**
   * Construct a JSON encoder with the given properties
   *
   * @param snapshotFeatures Features to enable for snapshot processing
   * @param jsonFeatures     Features to enable for JSON processing
   * @param extraModules     Any extra modules to load into the object mapper
   * @param caching          Whether or not to enable caching for rendering
   * @param maxSize          An optional maximum size passed on to the JSON primitives
   * @return A configured JSON encoder
   */
  def apply(snapshotFeatures: Set[SnapshotFeature] = Set.empty,
            extraModules: Set[Module] = Set.empty,
            jsonFeatures: Set[JSONFeature] = Set.empty,
            caching: Boolean = false,
            maxSize: Option[Int] = None): JSONEncoder = {
    val (writer, mapper) = JSON.encoderPrimitivesForFeatures(
      snapshotFeatures = snapshotFeatures,
      extraModules = extraModules,
      jsonFeatures = jsonFeatures,
      sizeLimit = maxSize
    )
    // With caching on, CachingEncoder is mixed into the same writer and mapper.
    if(caching) {
      new JSONEncoder(writer, mapper) with CachingEncoder[String]
    } else {
      new JSONEncoder(writer, mapper)
    }
  }
}
