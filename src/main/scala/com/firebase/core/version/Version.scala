/*
 * Loads the firebase.version classpath resource as Java properties when Version is first used, and
 * exposes them as an immutable String map.
 */
package com.firebase.core.version

import scala.collection.JavaConverters._

object Version {
  val props = {
    val res = getClass.getResourceAsStream("/firebase.version")
    val prop =  new java.util.Properties()
    try prop.load(res) finally res.close()
    val builder = Map.newBuilder[String,String]
    prop.entrySet().asScala.foreach(entry => builder += ((entry.getKey.toString, entry.getValue.toString)))
    builder.result()
  }
}
