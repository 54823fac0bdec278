package com.firebase.util.encoding.json

/** Wrapper for a String that should be encoded without modifications */
case class JSONEncoderRawString(str: String)
