package com.firebase.util.data

/**
 * All the data that the server needs for a certain merge operation for the provided range
 */
trait MergeRenderable extends RenderableSnapshot
