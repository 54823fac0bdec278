/*
 * A plain Exception whose message comes entirely from the caller.
 */
package com.firebase.util.validate

class MaximumDepthSizeException(message:String) extends Exception(message)
