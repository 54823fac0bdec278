/*
 * Data-free case-object variant of PurgeRequirement, matched by identity in patterns.
 */
package com.firebase.core.persistence

case object PurgeUnnecessary extends PurgeRequirement
