/*
 * Keeps per-channel FIFO queues of optional header values (project id, project number, UUID) in
 * Netty channel attributes, and provides two sharable outbound encoders that unwrap a
 * CustomHttpResponder into its response. Each enqueue call appends one entry, and FirebaseEncoder
 * pops one entry from every queue per response, so values are matched to responses purely by
 * order. Callers therefore need one enqueue per request on each queue to keep the queues aligned.
 */
package com.firebase.server.response

import java.util.{List => JList}

import com.firebase.core.metadata.Project
import com.firebase.server.response.messages.CustomHttpResponder
import com.firebase.server.response.messages.CustomHeaders._
import com.firebase.util.logging.Logging
import io.netty.channel.ChannelHandler.Sharable
import io.netty.channel.{ChannelHandlerContext, Channel}
import io.netty.handler.codec.MessageToMessageEncoder
import io.netty.handler.codec.http.HttpHeaders
import io.netty.util.AttributeKey

object FirebaseEncoder extends Logging {

  private type SList[T] = List[Option[T]]

  private val FIREBASE_UUID           = AttributeKey.valueOf[SList[String]]("FIREBASE_UUID")
  private val FIREBASE_PROJECT_ID     = AttributeKey.valueOf[SList[String]]("FIREBASE_PROJECT_ID")
  private val FIREBASE_PROJECT_NUMBER = AttributeKey.valueOf[SList[String]]("FIREBASE_PROJECT_NUMBER")

  def enqueue(ch: Channel, value: Option[String], attributeKey: AttributeKey[SList[String]]): Unit = {
    // A never-set attribute reads as null and starts an empty list; None is still appended so a
    // request without a value keeps its slot, e.g. [Some(a)] plus None gives [Some(a), None].
    ch.attr(attributeKey).set(Option(ch.attr(attributeKey).get).getOrElse(List.empty) :+ value)
  }

  def enqueueUuid(uuid: Option[String], ch: Channel): Unit = enqueue(ch, uuid, FIREBASE_UUID)

  def enqueueProjectId(project: Option[Project], ch: Channel): Unit = enqueue(ch, project.map(_.id), FIREBASE_PROJECT_ID)

  def enqueueProjectNumber(project: Option[Project], ch: Channel): Unit = enqueue(ch, project.map(_.number), FIREBASE_PROJECT_NUMBER)

  def dequeue(ch: Channel, attributeKey: AttributeKey[SList[String]]): Option[String] = {
    var value: Option[String] = None
    var rest: SList[String] = Nil

    // Pops the head: [None, Some(b)] returns None and leaves [Some(b)]; an empty or never-set
    // queue returns None and stores Nil.
    ch.attr(attributeKey).get() match {
      case (x :: xs) =>
        value = x
        rest = xs
      case Nil       | null    =>
        value = None
        rest = Nil
    }

    ch.attr(attributeKey).set(rest)
    value
  }

  private[server] def dequeueUuid(ctx: ChannelHandlerContext) = dequeue(ctx.channel, FIREBASE_UUID)

  private[server] def dequeueProjectId(ctx: ChannelHandlerContext) = dequeue(ctx.channel, FIREBASE_PROJECT_ID)

  private[server] def dequeueProjectNumber(ctx: ChannelHandlerContext) = dequeue(ctx.channel, FIREBASE_PROJECT_NUMBER)
}

/**
 * Encoder for appending Firebase headers to every response.  Note that the values of the header are pulled from
 * attributes associated with the channel.  The attributes are scoped to a channel.
 */
@Sharable
class FirebaseEncoder extends MessageToMessageEncoder[CustomHttpResponder] {
  override protected def encode(ctx: ChannelHandlerContext, msg: CustomHttpResponder, out: JList[Object]): Unit = {
    val resp = msg.response

    // All three queues are popped on every response, even when an entry is None, so they stay in
    // step; a None entry adds no header.
    FirebaseEncoder.dequeueProjectId(ctx).foreach { x => HttpHeaders.setHeader(resp, X_FIREBASE_PROJECT_ID, x) }
    FirebaseEncoder.dequeueProjectNumber(ctx).foreach { x => HttpHeaders.setHeader(resp, X_FIREBASE_PROJECT_NUMBER, x) }
    FirebaseEncoder.dequeueUuid(ctx).foreach { x => HttpHeaders.setHeader(resp, X_FIREBASE_UUID, x) }

    out.add(resp)
  }
}

@Sharable
class FirebaseHSTSEncoder extends MessageToMessageEncoder[CustomHttpResponder] {
  override protected def encode(ctx: ChannelHandlerContext, msg: CustomHttpResponder, out: JList[Object]): Unit = {
    val resp = msg.response

    // setHeader replaces any existing value of this header rather than adding a second one.
    HttpHeaders.setHeader(resp, STRICT_TRANSPORT_SECURITY, STRICT_TRANSPORT_SECURITY_VALUE)

    out.add(resp)
  }
}
