package com.firebase.util.logging

/**
 * Trait for performing decentralized error-condition tracking
 *
 * See: {@link ErrorCondition}
 */
trait ErrorToken
