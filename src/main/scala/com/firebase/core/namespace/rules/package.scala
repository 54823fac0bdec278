/*
 * JSON rules documents for fully denied and fully open access, plus an error message for invalid
 * key characters.
 */
package com.firebase.core.namespace

package object rules {

  val DISABLED_RULES = "{ \"rules\": { \".read\": false, \".write\": false } }"

  val DEFAULT_RULES = "{\n    \"rules\": {\n        \".read\": true,\n        \".write\": true\n    }\n}"

  val INVALID_TOKEN_ERROR = "String can't contain \".\", \"#\", \"$\", \"/\", \"[\", or \"]\""

}
