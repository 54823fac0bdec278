/*
 * Collects key and child-tree pairs for one tree level in parallel arrays that grow as needed, and
 * notes whether keys came in ascending order; result sorts both arrays together only when they did
 * not, then builds the level, and clear resets everything for reuse.
 */
package com.firebase.core.persistence.data

import java.util

import com.firebase.util.FbSorting.sortAssociativeArrays
import com.firebase.util.collections.Builder2
import com.firebase.util.collections.map.FbMap._
import com.firebase.util.collections.tree.Tree
import com.firebase.util.collections.tree.Tree.fromChildren
import com.firebase.util.memory.CanSize

/**
 * A custom builder for building one level of a tree.
 */
final class TreeLevelBuilder[T](implicit evidence: CanSize[T]) extends Builder2[String, Tree[T], Tree[T]] {
	private var keys = new Array[String](16)
	private var values = new Array[Tree[T]](16)
	private var size = 0
	private var isSorted = true
	private var lastKey: String = null

	override def +=(key: String, value: Tree[T]): this.type = {
		// Each key is compared only with the one before it, and once out of order the flag stays
		// false until clear.
		if (isSorted && lastKey != null && lastKey.compareTo(key) > 0) {
			isSorted = false
		}
		// Capacity doubles, so the 17th entry grows both arrays from 16 to 32.
		if (size >= keys.length) {
			keys = util.Arrays.copyOf(keys, size * 2)
			values = util.Arrays.copyOf(values, size * 2)
		}
		keys(size) = key
		lastKey = key
		values(size) = value
		size += 1
		this
	}

	override def clear() {
		while (size > 0) {
			size -= 1
			keys(size) = null
			values(size) = null
		}
		isSorted = true
		lastKey = null
	}

	override def result: Tree[T] = {
		if (!isSorted) {
			sortAssociativeArrays(keys, values, 0, size)
		}
		val treeLevel = buildFromSortedSeqs(keys, values, size)
		fromChildren(treeLevel)
	}
}
