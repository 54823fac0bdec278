package com.firebase.util.collections.map

/**
 * Represents an empty FbMap
 */

trait EmptyFbMap[A, +B] extends FbMap[A, B]
