package com.firebase.core.metadata

/**
 * @param oldValues cas must assert current metadata values are the same as this
 * @param newValues intended metadata values
 */
case class NamespaceCompareAndSwapOptions(oldValues: NamespaceUpdateOptions,
                                          newValues: NamespaceUpdateOptions)
