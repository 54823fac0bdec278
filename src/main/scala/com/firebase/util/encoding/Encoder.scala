/*
 * Contract for rendering any value into the encoder's format, or into any output type with a
 * Renderable instance.
 */
package com.firebase.util.encoding

import com.firebase.util.encoding.json.JSONEncoder

import scala.util.Try

trait Encoder[IOFormat] {
  def render(data: Any): Try[IOFormat]
  def renderTo[Output](data: Any)(implicit ev: JSONEncoder.Renderable[Output]): Try[Output]
  protected def stringToIOFormat(str: String): IOFormat
}
