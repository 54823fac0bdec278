/*
 * Abstract base class, with no members, for kinds of cluster control action.
 */
package com.firebase.core.persistence

abstract class ActionType
