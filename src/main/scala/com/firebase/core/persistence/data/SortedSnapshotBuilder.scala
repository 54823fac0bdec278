package com.firebase.core.persistence.data

import com.firebase.core.persistence.DocumentReadResult
import com.firebase.core.util.CurrentOperationInfo
import com.firebase.util.collections.path.{Path, PathHelpers, Priority}
import com.firebase.util.collections.tree.Tree
import com.firebase.util.data.{DataSnapshotNode, PathedSnap, ResizableUniqueSnapshotChildrenBuilder, SnapshotChildrenNode, SnapshotNullNode}
import com.firebase.util.memory.ObjectPool
import com.firebase.util.memory.CanSizeMemorySize

import scala.collection.mutable

/**
 * Builds a snapshot and its document tree from writes arriving in sorted path order.
 * Priority writes are held back and applied to the result once it is built.
 */
private[core] object SortedSnapshotBuilder {
	/**
	 * Tells the caller of add whether the write became data or was held back as a priority.
	 */
	trait AddResult
	case object DataAdded extends AddResult
	case object PriorityHeld extends AddResult
}

final class SortedSnapshotBuilder extends DocumentResultBuilder[DocumentReadResult] {
	import com.firebase.core.persistence.data.SortedSnapshotBuilder._

	private val builderPool = ObjectPool.withLimit(1023)(new ResizableUniqueSnapshotChildrenBuilder());
	/**
	 * Invariant: one builder per segment of lastPath. The top of the stack is the root level, and
	 * each deeper level sits below it. treeBuilderStack mirrors it.
	 */
	private val builderStack = new mutable.ArrayStack[ResizableUniqueSnapshotChildrenBuilder]()

	private var priorities: List[PathedSnap] = Nil
	private var invalidPriorities: List[List[String]] = Nil
	private var numDocs: Int = 0

	private val treeBuilderPool = ObjectPool.withLimit(1023)(new TreeLevelBuilder[DocumentType]())
	private val treeBuilderStack = new mutable.ArrayStack[TreeLevelBuilder[DocumentType]]

	/**
	 * The latest data write. Its value is added to its parent only when a later path leaves its
	 * branch or result closes it.
	 */
	private var lastPath: List[String] = null
	private var lastData: DataSnapshotNode = null
	private var rootData: DataSnapshotNode = null
	private var rootTree: Tree[DocumentType] = null

	override def +=(path: Path, snap: DataSnapshotNode): this.type = {
		def recordDataAdded {
			lastPath = path
			lastData = snap
		}

		// Empty snapshots are skipped and not counted in numDocs, while held priorities are
		// counted.
		if (!snap.isEmpty) {
			numDocs += 1
			if (lastPath == null) {
				if (path.isPriorityPath) {
					//holding a priority as the first write
					holdPriority(path, snap)
				} else if (path.isEmpty) {
					//replacing the root
					rootData = snap
					rootTree = Tree(DataDocument)
					recordDataAdded
				} else {
					//first write
					builderStack.push(builderPool.acquire())
					treeBuilderStack.push(treeBuilderPool.acquire())
					addBranchAtNonEmptyPath(path)
					recordDataAdded
				}
			} else {
				//usual case, not the first item
				val rootBuilder = builderStack.pop()
				val rootTreeBuilder = treeBuilderStack.pop()
				// A held priority does not touch lastPath, so the open branch stays open.
				add(rootBuilder, rootTreeBuilder, lastPath, path) match {
					case PriorityHeld => holdPriority(path, snap)
					case DataAdded => recordDataAdded
				}

				//the top-level builders were only borrowed, put them back
				builderStack.push(rootBuilder)
				treeBuilderStack.push(rootTreeBuilder)
				assert(lastPath.length == builderStack.size)
			}
		}
		this
	}

	private def add(builder: ResizableUniqueSnapshotChildrenBuilder, treeBuilder: TreeLevelBuilder[DocumentType],
					prevPath: List[String], path: List[String]): AddResult = {
		if (prevPath.isEmpty && path.isEmpty) {
			throw new InvalidDocumentLayoutException("Invalid document layout! Request: " + CurrentOperationInfo.get)
		}
		if (path.head == Priority) {
			//Ensure no children
			assert(path.tail.isEmpty, "Priorities cannot have children!")
			PriorityHeld //hold this priority
		} else {
			// This is checked before comparing heads, so a priority never closes the open branch.
			if (path.tail.nonEmpty && path.tail.head == Priority) {
				//Ensure no children
				assert(path.tail.tail.isEmpty, "Priorities cannot have children!")
				return PriorityHeld //hold this priority
			}
			// Input is sorted, so a different head means no later write can fall under prevPath.
			// Close it and open builders for the new branch.
			if (prevPath.head != path.head) {
				//We have to close all the paths here cuz we have new children coming in, no more writes coming into our prev branch
				finishSnapshotAtNonEmptyPath(builder, treeBuilder, prevPath)
				addBranchAtNonEmptyPath(path)
				DataAdded
			} else {
				// The previous write was a leaf at this key, so a write beneath it is rejected.
				if (prevPath.tail.isEmpty) {
					throw new InvalidDocumentLayoutException("Invalid document layout after " + lastPath + " Request: " + CurrentOperationInfo.get)
				}
				// This path shares a prefix with prevPath but is shorter, so in sorted order it
				// should have come before its descendants.
				if (path.tail.isEmpty) {
					throw new InvalidDocumentLayoutException("Input must be sorted, got a longer path first! Current request "
						+ CurrentOperationInfo.get + " Current Path segments: Prev: " + prevPath + " current: " + path + " lastFullPath: " + lastPath)
				}
				//they have a parent in common that is not us
				val nextBuilder = builderStack.pop()
				val nextTreeBuilder = treeBuilderStack.pop()
				val result = add(nextBuilder, nextTreeBuilder, prevPath.tail, path.tail)
				builderStack.push(nextBuilder)
				treeBuilderStack.push(nextTreeBuilder)
				result
			}
		}
	}

	private def finishSnapshotAtNonEmptyPath(builder: ResizableUniqueSnapshotChildrenBuilder,
											 treeBuilder: TreeLevelBuilder[DocumentType], path: List[String]): Unit = path match {
		case key :: Nil => {
			//We're at the first parent shared with new path, can just add this now
			builder += (key, lastData)
			treeBuilder += (key, Tree(DataDocument))
			//we're done here, everything else is handled by caller
		}
		// Levels close bottom-up. Each finished level becomes a SnapshotChildrenNode under key,
		// and its builders go back to the pool.
		case key :: tail => {
			//Not at the first shared parent with the new path, need to pop more off
			val nextBuilder = builderStack.pop()
			val nextTreeBuilder = treeBuilderStack.pop()
			finishSnapshotAtNonEmptyPath(nextBuilder, nextTreeBuilder, tail)
			val children = nextBuilder.result()
			builderPool.release(nextBuilder)
			assert(children.nonEmpty, s"Found empty children at $path")
			val node = new SnapshotChildrenNode(children)
			builder += (key, node)

			val childTree = nextTreeBuilder.result()
			treeBuilderPool.release(nextTreeBuilder)
			assert(childTree.nonEmpty)
			treeBuilder += (key, childTree)
		}
		case Nil =>
			//Something real bad happened
			throw new IllegalArgumentException("The path is supposed to be nonEmpty!")
	}

	private def addBranchAtNonEmptyPath(path: List[String]) {
		// For [a,b,c] this pushes two builders, for b and c.
		var curPath = path.tail //we grabbed a builder already for the head
		while (curPath.nonEmpty) {
			builderStack.push(builderPool.acquire())
			treeBuilderStack.push(treeBuilderPool.acquire())
			curPath = curPath.tail
		}
	}

	/**
	 *
	 * @param path path to the priority node
	 * @param snap the data in the priority node
	 */
	private def holdPriority(path: List[String], snap: DataSnapshotNode) {
		// Priorities that cannot be converted go straight to invalidPriorities.
		DataSnapshotNode.toPrioritySnap(snap) match { //aka if priority is valid for insertion into prio nodes
			case Some(priSnap) => priorities = PathedSnap(path, priSnap.asLeafNode) :: priorities
			case /* could not be converted to priority */ None => invalidPriorities = path :: invalidPriorities
		}
	}

	override def result: DocumentReadResult = {

		// A root write takes precedence. Otherwise the open branch is closed up to the root. With
		// no data writes, for example only priorities, the result is a null node and an empty
		// tree.
		val (rootSnapshot0: DataSnapshotNode, rootDocTree0: Tree[DocumentType]) = if (rootData != null) {
			(rootData, rootTree)
		} else if (lastPath != null) {
			// This pops every level off the stacks, so clear() is needed before further writes.
			val rootBuilder = builderStack.pop()
			val rootTreeBuilder = treeBuilderStack.pop()
			finishSnapshotAtNonEmptyPath(rootBuilder, rootTreeBuilder, lastPath)
			val children = rootBuilder.result()
			assert(children.nonEmpty)
			builderPool.release(rootBuilder)
			val tree = rootTreeBuilder.result()
			assert(tree.nonEmpty)
			treeBuilderPool.release(rootTreeBuilder)
			(new SnapshotChildrenNode(children), tree)
		} else {
			(SnapshotNullNode, Tree.empty[DocumentType])
		}

		var rootSnapshot: DataSnapshotNode = rootSnapshot0
		var rootDocTree: Tree[DocumentType] = rootDocTree0
		// Priorities were prepended, so they apply newest first. A set that returns the same
		// instance counts as not applied.
		priorities.foreach {
			case PathedSnap(p, s) =>
				val newRootSnapshot = rootSnapshot.set(p, s)
				if (newRootSnapshot eq rootSnapshot) {
					invalidPriorities = p :: invalidPriorities
				} else {
					rootSnapshot = newRootSnapshot
					rootDocTree = rootDocTree.setTree(p, Tree(DataDocument))
				}
		}
		// This counts every convertible priority, including those just moved to invalidPriorities.
		val numPriorities = priorities.size
		DocumentReadResult(numDocs, numPriorities, rootSnapshot, rootDocTree, invalidPriorities)
	}

	override def clear() {
		builderStack.clear()
		priorities = Nil
		invalidPriorities = Nil
		numDocs = 0
		treeBuilderStack.clear()
		lastPath = null
		lastData = null
		rootData = null
		rootTree = null
	}
}
