/*
 * Field-free ConnectionBody case class; any two instances are equal.
 */
package com.firebase.server.protocol

case class ClientSwitchAck() extends ConnectionBody
