package com.firebase.util.triggers

import java.util.regex.Pattern

import com.firebase.util.collections.path._
import com.firebase.util.data.{DataSnapshotNode, ServerValues, SparseSnapshotTree}
import com.firebase.util.result._

/**
 * Definition for a single function trigger
 *
 * @param name of the trigger
 * @param pattern to match to the path that triggered the event
 * @param eventType event type that will trigger a call to the function
 * @param topicName topic on PubSub that the function subscribes to
 * @param namespacePattern namespace segment to match, present exactly for eventarc event types
 */
case class TriggerDefinition private (
  name: String,
  pattern: PathPattern,
  eventType: EventType,
  topicName: String,
  namespacePattern: Option[PathPatternComponent])
{
    // Every instance holds the rule that a namespace pattern is present exactly when the event
    // type is eventarc, so the .get in matchNamespace only runs when it is defined.
    require(eventType.eventarc == namespacePattern.isDefined)

    def matchNamespace(namespace: String, region: String): Boolean = {
        // Non-eventarc triggers match any namespace and region. An eventarc trigger in region
        // "us-central1" also needs "/locations/us-central1/triggers/" in its name.
        !eventType.eventarc ||
          (namespacePattern.get.matchPath(namespace) &&
            name.contains(s"/locations/${region}/triggers/"))
    }

    def payloadForContext(namespace: String,
                          path: Path,
                          params: Map[String, String],
                          auth: FunctionAuth,
                          data: DataSnapshotNode,
                          change: SparseSnapshotTree,
                          projectNumber: String,
                          requestInfo: FunctionRequestInfo): FunctionPayload = {
        val pathStr = path.toPathString
        val rendered = SharedFunctionPayload(
            eventType,
            params,
            auth,
            FunctionData(data, change),
            namespace,
            pathStr,
            ServerValues.millisToRFC3339(requestInfo.serverTimestamp),
            FunctionPayload.eventId(requestInfo, pathStr, name)
        )
        FunctionPayload(
          projectNumber,
          namespace,
          topicName,
          requestInfo,
          rendered
        )
    }

    override def toString: String = s"TriggerDefinition(${name}, ${pattern}, ${eventType}, ${topicName})"

    def toMap: Map[String, Any] = {
        // The namespacePattern key appears only for eventarc triggers.
        Map(
            "name" -> name,
            "path" -> pattern.toAbsolutePathString,
            "event" -> eventType.name,
            "topic" -> topicName
        ) ++
          namespacePattern.map(p => Map("namespacePattern" -> p)).getOrElse(Map.empty)
    }
}

object TriggerDefinition {
    val ERROR_MISSING_FIELDS = "Flow expected to be the strings 'name', 'path', 'event', 'topic' and the optional string 'filter'"
    val ERROR_INVALID_NAME = "Invalid name"
    val ERROR_INVALID_TOPIC = "Invalid topic"
    val ERROR_INVALID_EVENT = "Invalid event"
    val ERROR_INVALID_RESOURCE = "Invalid resource"
    val ERROR_NAMESPACE_PATTERN_REQUIRED = "namespacePattern required"

    /**
     * Two name forms are accepted: "projects/p/flows/f" and "projects/p/locations/l/functions/f".
     * Each segment must be non-empty and contain no '/'.
     */
    private val gcfNameMatcher = "^projects/[^/]+/(flows|locations/[^/]+/functions)/[^/]+$".r.pattern
    private val eventarcNameMatcher = "^projects/[^/]+/locations/[^/]+/triggers/[^/]+$".r.pattern
    private val topicMatcher = "^projects/[^/]+/topics/[^/]+$".r.pattern

    /**
     * This is used for trigger names as well as topics.
     */
    private def validate(pattern: Pattern, input: String, error: String): SideEffect[String] =
        if (pattern.matcher(input).matches()) SideEffect.SUCCESS else Error[String](error)

    // Validate the name and topic and parse the path, producing a TriggerDefinition if all are valid
    // or an error otherwise.
    def parse(name: String,
              pattern: String,
              event: EventType,
              topic: String,
              maybeNamespacePattern: Option[String] = None): Result[String, TriggerDefinition] = {
        if (event.eventarc) {
            validate(eventarcNameMatcher, name, ERROR_INVALID_NAME).flatMap { _ =>
                validate(topicMatcher, topic, ERROR_INVALID_TOPIC).flatMap { _ =>
                    PathPattern.parseEventarc(pattern).flatMap { validPattern =>
                        // This check runs before the .get on the next line, so a missing
                        // namespacePattern becomes an error rather than an exception.
                        Result.errorIf(maybeNamespacePattern.isEmpty)(ERROR_NAMESPACE_PATTERN_REQUIRED).flatMap { _ =>
                            PathPattern.parseEventarc(maybeNamespacePattern.get).flatMap { validNamespacePattern =>
                                // matchNamespace compares one namespace string against one
                                // component, so a multi-segment pattern is rejected here.
                                Result.errorIf(validNamespacePattern.size != 1)("namespacePattern must be a single segment").map { _ =>
                                    TriggerDefinition(name, validPattern, event, topic, Some(validNamespacePattern.head))
                                }
                            }
                        }
                    }
                }
            }
        } else {
            validate(gcfNameMatcher, name, ERROR_INVALID_NAME).flatMap { _ =>
                validate(topicMatcher, topic, ERROR_INVALID_TOPIC).flatMap { _ =>
                    PathPattern.parse(pattern).flatMap { validPattern =>
                        // A namespacePattern on a non-eventarc trigger is rejected rather than
                        // ignored, which keeps the constructor's rule.
                        Result.errorIf(maybeNamespacePattern.isDefined)("namespacePattern not expected").map { _ =>
                            TriggerDefinition(name, validPattern, event, topic, None)
                        }
                    }
                }
            }
        }
    }

    // Same as 'parse', but with a map that contains the function definition, with keys 'name', 'path',
    // 'event', 'topic', and 'namespacePattern', where 'namespacePattern' is optional.
    def fromMap(m: Map[String, String]): Result[String, TriggerDefinition] = {
        // If any of the four required keys is absent, this is None and fromMap reports missing
        // fields. An absent namespacePattern is passed on as None.
        val maybeResult = for {
            name <- m.get("name")
            pattern <- m.get("path")
            event <- m.get("event")
            topic <- m.get("topic")
        } yield for {
            eventValue <- EventType.parse(event)
            definition <- TriggerDefinition.parse(name, pattern, eventValue, topic, m.get("namespacePattern"))
        } yield definition

        maybeResult.getOrElse(Error(ERROR_MISSING_FIELDS))
    }

    // Add a new trigger definition to an existing collection, potentially replacing
    // a previous rule with the same name.
    def upsert(triggers: Set[TriggerDefinition], newTrigger: TriggerDefinition): Set[TriggerDefinition] = {
        // The new trigger replaces any existing one with the same name. If the input set holds
        // several triggers sharing a name, only one survives.
        val added = triggers.map(t => t.name -> t).toMap + (newTrigger.name -> newTrigger)
        added.values.toSet
    }
}
