/*
 * Holds a trigger definition whose name and topic have passed regex checks, and builds function
 * payloads from it. The constructor is private, so callers go through parse. payloadForContext
 * combines the trigger's event type, topic and name with a request's path, params, auth and data
 * into a FunctionPayload. toMap exports the definition as key/value pairs, and parseResource
 * splits resource strings into a ResourceRef.
 */
package com.firebase.util.triggers

import com.firebase.util.collections.path.{Path, PathHelpers, PathPattern, PathPatternHelpers}
import com.firebase.util.data._
import com.firebase.util.result.{Error, _}

case class EventFlowTrigger private (name: String,
                                     pattern: PathPattern,
                                     eventType: EventType,
                                     filter: Option[String],
                                     topicName: String) {

  /**
   * The event time is the request's server timestamp rendered as an RFC 3339 string. The event id
   * is built from the request info, the path string and this trigger's name.
   */
  def payloadForContext(namespace: String,
                                 path: Path,
                                 params: Map[String, String],
                                 auth: FunctionAuth,
                                 data: DataSnapshotNode,
                                 change: SparseSnapshotTree,
                                 projectNumber: String,
                                 requestInfo: FunctionRequestInfo): FunctionPayload = {

    val sharedPayload = SharedFunctionPayload(
      eventType,
      params,
      auth,
      FunctionData(data, change),
      namespace,
      path.toPathString,
      ServerValues.millisToRFC3339(requestInfo.serverTimestamp),
      FunctionPayload.eventId(requestInfo, path.toPathString, name)
    )

    FunctionPayload(
      projectNumber,
      namespace,
      topicName,
      requestInfo,
      sharedPayload
    )
  }

  private def toResource(namespace: String, path: Path): String = {
    s"projects/_/instances/$namespace/refs/${path.toPathString}"
  }

  override def toString: String =
    s"EventFlowTrigger($name, $pattern, $eventType, $filter, $topicName)"

  def toMap: Map[String, Any] = {
    var map = Map(
      "name" -> name,
      "path" -> pattern.toAbsolutePathString,
      "event" -> eventType.name,
      "topic" -> topicName
    )

    // The filter key is added only when a filter is set, so readers of the map must treat it as
    // optional.
    filter.foreach { filterStr =>
      map += ("filter" -> filterStr)
    }

    map
  }
}

object EventFlowTrigger {
  /**
   * Each thread gets its own Matcher because a Matcher keeps mutable match state; reset then
   * reuses that one Matcher for every new input.
   */
  private val nameMatcher = new ThreadLocal[java.util.regex.Matcher] {
    // Accepts projects/P/locations/L/functions/F or projects/P/flows/F, where no segment may
    // contain a slash, so projects/p/flows/f matches but projects/p/flows/f/x does not.
    override def initialValue = "^projects/[^/]*/((locations/[^/]*/functions/[^/]*)|(flows/[^/]*))$".r.pattern.matcher("")
  }
  private val topicMatcher = new ThreadLocal[java.util.regex.Matcher] {
    // For example, projects/p/topics/t matches while projects/p/topics/t/extra is rejected.
    override def initialValue = "^projects/[^/]*/topics/[^/]*$".r.pattern.matcher("")
  }
  /**
   * The ref group is greedy and may contain slashes: projects/p/instances/db/refs/a/b gives
   * project p, instance db and ref a/b.
   */
  private val resourcePattern = "^projects/([^/]*)/instances/([^/]*)/refs/(.*)$".r

  /**
    * Returns a new EventFlowTrigger instance if all arguments are valid.
    */
  def parse(name: String, pattern: PathPattern, event: EventType,
           filter: Option[String], topic: String): Result[String, EventFlowTrigger] =
    for {
      validName <- parseName(name)
      validTopic <- parseTopic(topic)
    } yield EventFlowTrigger(validName, pattern, event, filter, validTopic)

  private def parseWithMatcher(input: String, matcher: ThreadLocal[java.util.regex.Matcher], errorMsg: String) = {
    // matches() needs the whole string to fit the pattern, and on success the input is returned
    // unchanged.
    if (matcher.get().reset(input).matches()) {
      Value(input)
    } else {
      Error(errorMsg)
    }
  }

  /**
    * Returns the name if valid, or an error message if the name is invalid.
    */
  def parseName(name: String): Result[String, String] = {
    parseWithMatcher(name, nameMatcher, TriggerDefinition.ERROR_INVALID_NAME)
  }

  /**
    * Returns the topic name if valid, or an error message if the topic is invalid.
    */
  def parseTopic(topic: String): Result[String, String] = {
    parseWithMatcher(topic, topicMatcher, TriggerDefinition.ERROR_INVALID_TOPIC)
  }

  /**
    * Returns a ResourceRef (project, instance and reference) if the resource is valid, or
    * an error message if the resource is invalid.
    */
  def parseResource(resource: String): Result[String, ResourceRef] = {
    resource match {
      case resourcePattern(project, instance, unparsedRef) => {
        for {
          // A resource that fits the outer pattern can still fail here when its ref text does not
          // parse as a PathPattern.
          parsedRef <- PathPattern(unparsedRef)
        } yield ResourceRef(project, instance, parsedRef)
      }
      case _ => Error(TriggerDefinition.ERROR_INVALID_RESOURCE)
    }
  }
}
