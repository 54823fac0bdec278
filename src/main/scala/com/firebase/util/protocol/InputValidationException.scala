/*
 * Exceptions for rejected input, each carrying its reason as the exception message.
 */
package com.firebase.util.protocol

class InputValidationException(reason: String) extends Exception(reason)

/**
 * The message embeds the line and column, and $$ prints one literal dollar sign.
 */
class InvalidKeyException(line: Int, col: Int)
  extends InputValidationException(
    s"Invalid data; couldn't parse key beginning at $line:$col. Key value can't be empty or contain $$ # [ ] / or ."
  )
