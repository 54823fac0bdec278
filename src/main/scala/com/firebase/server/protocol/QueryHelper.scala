package com.firebase.server.protocol

import com.firebase.core.namespace.view.{CompoundViewSpec, SingleViewSpec, ViewSpec}
import com.firebase.util.collections.path.Priority
import com.firebase.util.data
import com.firebase.util.data.{IndexDefinition, PriorityIndex, QueryBound, SnapAndDepth}
import com.firebase.util.result.{Error, Result, Value}

object QueryHelper {
  /**
   * Creates a valid data.Query instance from the given query and index, or returns a
   * human-readable error string indicating the problem.
    *
    * @param index The index to use
   * @param maybeQuery The definition of the query
   */
  def validateQuery[T](index: IndexDefinition[T], maybeQuery: Option[Query]): Result[String, data.Query[_]] = {
    // An absent query means the default query, with no checks.
    maybeQuery.fold[Result[String, data.Query[_]]](Value(data.Query.DEFAULT))(query =>
      for {
        // The first failing step's Error is returned, and later steps are skipped.
        startPost <- index.parseToStartPost(query.startPost.map(_.snap), query.startName)
        endPost <- index.parseToEndPost(query.endPost.map(_.snap), query.endName)
        // An absent limit is allowed; 0 or a negative limit is rejected.
        limit <- (if (query.limit.exists(_ <= 0)) Error("Invalid query limit") else Value(query.limit))
      } yield data.Query(
          index,
          QueryBound(startPost, query.startIsInclusive),
          QueryBound(endPost, query.endIsInclusive),
          limit,
          query.viewFrom)
    )
  }

  /**
   * Generates a valid {@link Query} instance from the given query, or returns a
   * human-readable error string about why the query was invalid.
    *
    * @param maybeQuery The definition of the query to validate
   * @return A valid query, or the error
   */
  def validateSingleQuery(maybeQuery: Option[Query]): Result[String, data.Query[_]] = {
    // With no index given, the Priority index is used.
    maybeQuery.fold[Result[String, data.Query[_]]](Value(data.Query.DEFAULT))(query =>
      IndexDefinition(query.index.getOrElse(Priority)).flatMap(index => validateQuery(index, Some(query))))
  }

  /**
   * Creates a Set of Queries from the data provided to us in a tagged listen or unlisten
   * request.
    *
    * @param opt_query The "QuerySpec" of a tagged listen or unlisten request from the client
   * @return The Set of queries specified by opt_query
   */
  def querySetFromWireProtocol(opt_query: Option[List[Query]]): Result[String, Set[data.Query[_]]] = opt_query match {
    // Only None means the default query; Some(Nil) gives an empty set.
    case None => Value(Set(data.Query.DEFAULT))
    case Some(queryList) =>
      queryList.foldLeft[Result[String, Set[data.Query[_]]]](Value(Set.empty)) {
        case (mayHaveSet, query: Query) =>
          for {
            set <- mayHaveSet
            // Compound queries always use PriorityIndex; naming any index is an error.
            index <- validateCompoundQueryIndex(PriorityIndex, query.index)
            parsedQuery <- validateQuery(index, Some(query))
          } yield {
            // Equal queries collapse into one entry.
            set + parsedQuery
          }
      }
  }

  private def validateCompoundQueryIndex(defaultIndex: IndexDefinition[_],
                                         maybeIndex: Option[String]): Result[String, IndexDefinition[_]] = maybeIndex match {
    case None => Value(defaultIndex)
    case Some(_) => Error("Compound queries may not specify an index")
  }

  private def toQuery(q: data.Query[_]): Query = {
    val (sp, sn) = q.renderStartValue
    val (ep, en) = q.renderEndValue
    Query(
      sp map (SnapAndDepth(_, 0, 0)), sn, q.startBound.isInclusive,
      ep map (SnapAndDepth(_, 0, 0)), en, q.endBound.isInclusive,
      q.limit, q.viewFrom, Some(q.index.toString)
    )
  }

  // Helper for converting a ViewSpec to the wire protocol
  def toWireProtocol(viewSpec: ViewSpec): Option[List[Query]] = viewSpec match {
    case SingleViewSpec(_, singleQuery) =>
      // A default query is sent as None, which querySetFromWireProtocol reads back as the default
      // set.
      if (singleQuery.isDefault) None
      else Some(toQuery(singleQuery) :: Nil)
    case CompoundViewSpec(_, queries) =>
      // A compound spec holding only the default query is also sent as None.
      if (queries.size == 1 && queries.head.isDefault) None
      else Some(queries.map(toQuery(_)).toList)
  }

}
