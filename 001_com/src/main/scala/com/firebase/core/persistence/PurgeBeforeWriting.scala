/*
 * Data-free case-object variant of PurgeRequirement, usable directly in pattern matches.
 */
package com.firebase.core.persistence

case object PurgeBeforeWriting extends PurgeRequirement
