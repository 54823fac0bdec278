/*
 * Open, memberless trait whose case-object implementations mark a purge requirement.
 */
package com.firebase.core.persistence

trait PurgeRequirement
