/*
 * Builds Netty full HTTP/1.1 responses from a status and a body, given either as a ByteBuf or as a
 * string encoded to UTF-8. The trait's genBasicResponse sets Content-Length from the body, and the
 * string and ByteBuf helpers build on it to add Content-Type, with status defaulting to 200 OK.
 * Each case class picks one helper in response, and two objects hold the header names and
 * content-type strings they use.
 */
package com.firebase.server.response.messages

import io.netty.buffer.{ByteBuf, Unpooled}
import io.netty.handler.codec.http.{DefaultFullHttpResponse, HttpHeaders, HttpResponse, HttpResponseStatus, HttpVersion}
import io.netty.util.CharsetUtil

trait CustomHttpResponder {
	def response: HttpResponse

	protected def genBasicResponse(status: HttpResponseStatus, content: ByteBuf) = {
		val resp = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, status, content)
		// Length comes from readableBytes at this moment, so the buffer's reader index must
		// already sit at the start of the body.
		HttpHeaders.setContentLength(resp, content.readableBytes())
		resp
	}
	protected def genStringResponse(ctype: String, dataString: String, status: Option[HttpResponseStatus] = None) = {
		// The length counts encoded bytes, not characters, so "é" yields a Content-Length of 2.
		val content = Unpooled.copiedBuffer(dataString, CharsetUtil.UTF_8)
		val resp = genBasicResponse(status.getOrElse(HttpResponseStatus.OK), content)
		HttpHeaders.setHeader(resp, "Content-Type", ctype)
		resp
	}
	protected def genByteBufResponse(ctype: String, content: ByteBuf, status: Option[HttpResponseStatus] = None) = {
		val resp = genBasicResponse(status.getOrElse(HttpResponseStatus.OK), content)
		HttpHeaders.setHeader(resp, "Content-Type", ctype)
		resp
	}
}

/**
 * The status has no OK default here, and Content-Type is set to plain text whatever the buffer
 * holds.
 */
case class BasicResponder(status: HttpResponseStatus, content: ByteBuf) extends CustomHttpResponder {
	override def response: HttpResponse = {
		val resp = genBasicResponse(status, content)
		HttpHeaders.setHeader(resp, "Content-Type", ContentTypes.PLAIN)
		resp
	}
}

case class StringResponder(ctype: String, content: String) extends CustomHttpResponder {
	/**
	 * No status is passed, so this always answers 200 OK.
	 */
	override def response: HttpResponse = genStringResponse(ctype, content)
}

object ContentTypes {
	val JAVASCRIPT = "application/javascript; charset=utf-8"
	val JSON = "application/json; charset=utf-8"
	val TEXT_EVENT_STREAM = "text/event-stream; charset=utf-8"
	val HTML = "text/html; charset=utf-8"
	val OCTET_STREAM = "application/octet-stream; charset=utf-8"
	val URL_ENCODED_FORM = "application/x-www-form-urlencoded; charset=utf-8"
	/**
	 * Unlike the other types, this one carries no charset parameter.
	 */
	val PLAIN = "text/plain"
}

/**
 * These are all the custom headers used for communication between server and client.
 */
object CustomHeaders {
	final val X_FIREBASE_AUTH_DEBUG: String = "X-Firebase-Auth-Debug"
	final val GET_ETAG_HEADER = "X-Firebase-ETag"
	final val X_FIREBASE_RESPONSE: String = "X-Firebase-Response"

	// Long-polling headers
	final val X_FIREBASE_POLL_ID: String = "X-Firebase-Poll-Id"
	final val X_FIREBASE_POLL_PW: String = "X-Firebase-Poll-Pw"
	final val X_FIREBASE_POLL_CLOSE: String = "X-Firebase-Poll-Close"

	// HSTS (HTTP Strict Transport Security) header
	final val STRICT_TRANSPORT_SECURITY: String = "Strict-Transport-Security"
	/**
	 * max-age is in seconds: 31556926 seconds is about 365.24 days.
	 */
	final val STRICT_TRANSPORT_SECURITY_VALUE: String = "max-age=31556926; includeSubDomains; preload"

	// Project identification headers
	final val X_FIREBASE_PROJECT_ID: String = "X-Firebase-Project-Id"
	final val X_FIREBASE_PROJECT_NUMBER: String = "X-Firebase-Project-Number"

	final val X_FIREBASE_UUID: String = "X-Firebase-Uuid"

	// Header for cross-site request forgery token checking
	final val X_XSRF_TOKEN: String = "X-XSRF-Token"

	final val X_FIREBASE_CLUSTER_VERSION: String = "X-Firebase-Cluster-Version"
}
