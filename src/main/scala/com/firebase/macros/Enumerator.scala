/*
 * Declares an empty generic trait Enumerator with no members.
 */
package com.firebase.macros

trait Enumerator[T] {

}
