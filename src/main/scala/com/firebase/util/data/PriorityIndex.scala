/*
 * Pathed index ordering children by the value at PriorityPath.
 */
package com.firebase.util.data

object PriorityIndex extends PathedIndex(com.firebase.util.collections.path.PriorityPath)
