package com.firebase.core.util

import java.security.MessageDigest

import scala.util.Try

import com.firebase.util.prettyprint.DebugWriter

object Hostname {
  implicit val ordering: Ordering[Hostname] = Ordering.by(_.name)
  private implicit val writer: DebugWriter[Hostname] = DebugWriter.stringWriter.contramap[Hostname](_.name)
  private val serverRegex = "s-usc1c-s?nss-(\\d*)".r
}

case class Hostname(name: String) {
  /**
   * The first four MD5 bytes of the name are read big-endian as an Int, so the result can be
   * negative.
   */
  def hash: Int = {
    java.nio.ByteBuffer.wrap(
      MessageDigest.getInstance("MD5").digest(name.getBytes)
    ).getInt
  }

  /**
   * The number at the end of a server name such as "s-usc1c-nss-12"; None for any other name.
   */
  def serverNumber(): Option[Int] = name match {
    case Hostname.serverRegex(number) => Try(number.toInt).toOption
    case _ => None
  }
}
