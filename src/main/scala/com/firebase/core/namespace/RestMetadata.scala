/*
 * Pairs a URI string with a method string, both stored as given.
 */
package com.firebase.core.namespace

case class RestMetadata(uri: String, method: String)
