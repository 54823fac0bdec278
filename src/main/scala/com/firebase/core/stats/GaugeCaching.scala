/*
 * Declares a trait with no members, so mixing it in adds nothing.
 */
package com.firebase.core.stats

trait GaugeCaching {
}
