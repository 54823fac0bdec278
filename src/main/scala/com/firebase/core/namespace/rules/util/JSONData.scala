/*
 * Gives parsed JSON maps and sequences one child-lookup interface. wrap turns maps into
 * JSONObject, sequences into JSONArray, integral numbers into Double and null into EmptyObject.
 * JSONObject and JSONArray wrap every child they return, so lookups chain, and a missing key, bad
 * index or non-numeric name yields EmptyObject rather than an error.
 */
package com.firebase.core.namespace.rules.util

/**
 * Provides a unified interface for accessing JSON data.
 * It wraps JSON maps and arrays that are returned from the JSON parser.
 */
trait JSONData {
  def child(childName: String) : Any
}

object JSONData {
  final val EmptyObject: JSONData = new JSONData {
    // Returns itself, so a chain of lookups that passes through a missing value stays EmptyObject
    // to the end.
    def child(childName: String) = JSONData.EmptyObject
  }

  final val Types: Array[Any] = Array(
    classOf[String],
    classOf[Double],
    classOf[Boolean],
    classOf[JSONData],
    JSONData.EmptyObject
  )

  /**
    * @return The wrapped object, or EmptyObject for null
    */
  def wrap(data: Any) = {
    assert(data.isInstanceOf[scala.collection.Map[_, _]] || data.isInstanceOf[scala.collection.Seq[_]]
      || data.isInstanceOf[String] || data.isInstanceOf[Double] || data.isInstanceOf[java.math.BigInteger]
      || data.isInstanceOf[Long] || data.isInstanceOf[Int] || data.isInstanceOf[Boolean] || (data == null),
        "JSONData.wrap() expects JSON types, but got "
      + data.toString + " of class " + data.getClass
    )
    data match {
      case jsonMap: scala.collection.Map[String, Any] => new JSONObject(jsonMap)
      case jsonList: scala.collection.Seq[Any] => new JSONArray(jsonList)
      // Int, Long and BigInteger all become Double, so 5 becomes 5.0 and callers meet one numeric
      // type.
      case int: Int => int.toDouble
      case long: Long => long.toDouble // Should probably be BigDecimal
      case bigInt: java.math.BigInteger => bigInt.doubleValue() // Should probably be BigDecimal
      case null => JSONData.EmptyObject
      case x => x
    }
  }
}

class JSONObject(map: scala.collection.Map[String, Any]) extends JSONData {
  override def child(childName: String) = {
    map.get(childName) match {
      case Some(childData) => JSONData.wrap(childData)
      case None => JSONData.EmptyObject
    }
  }
}

class JSONArray(seq: scala.collection.Seq[Any]) extends JSONData {
  override def child(childName: String) = {
    try {
      val index = childName.toInt
      // For a three-element sequence, "2" yields the wrapped third element, while "3" or "-1"
      // yields EmptyObject.
      if (0 <= index && index < seq.length) {
        JSONData.wrap(seq(index))
      } else {
        JSONData.EmptyObject
      }
    } catch {
      case nfe: NumberFormatException => JSONData.EmptyObject
    }
  }
}
