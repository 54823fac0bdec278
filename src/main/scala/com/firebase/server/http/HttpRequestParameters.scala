package com.firebase.server.http

import io.netty.handler.codec.http.QueryStringDecoder

import java.util

class HttpRequestParameters(decoder: Option[QueryStringDecoder] = None) {
  /**
   * Without a decoder there are no parameters: get returns null and size is 0.
   */
  private val _params: Option[util.Map[String, util.List[String]]] = decoder.map {d => d.parameters()}

  def foreach(f: (String, util.List[String]) => Unit) {
    _params.foreach { m =>
      m.forEach { case (key, value) =>
        f(key, value)
      }
    }
  }

  /**
   * This method will silently discard all but the first parameter value for each duplicated parameter name
   * @return The query parameters in simple map format
   */
  def toMapIgnoringDuplicates: Map[String, String] = {
    var map = Map[String, String]()

    foreach {(key, values) =>
      // Each listed name is expected to have at least one value. Only the first one is kept.
      assert(values.size() > 0)
      map += ((key, values.get(0)))
    }

    map
  }

  def get(key: String): String =
    _params match {
      case Some(params) =>
        val p = params.get(key)
        // This returns null, not an empty string, when the key is absent or has no values.
        if (p == null || p.isEmpty) null else p.get(0)
      case None => null
    }

  def size: Int =
    _params match {
      case Some(params) => params.size()
      case None => 0
    }
}
