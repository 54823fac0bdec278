package com.firebase.util.concurrent

import com.firebase.util.concurrent.Scheduler.Position

/*
 * For a given type of Atom, describe how a set of those Atoms can be organized into Batches such
 * that all of the Atoms in a given batch can be executed concurrently, and all of the Atoms in
 * batch N can be completed before the Atoms in batch N + 1 begin.
 */
object Scheduler {

  /**
   * Abstract class representing basic capabilities, and markers as to how an atom should be
   * positioned when creating a schedule
   *
   * @param rank by what rank should this be ordered
   */
  abstract class Position(val rank: Int)

  /**
   * For Atoms that we can concurrently with others of this class, and in any order, relative only
   * to other members of this Class
   *
   * @param priority the priority to assign (lower goes first)
   */
  case class Batchable(priority: Int) extends Position(2*priority)

  /**
   * For Atoms that we can't or don't want to run concurrently. These will be scheduled into a batch
   * of just that Atom
   *
   * @param priority the priority to assign (lower goes first)
   */
  case class Unbatchable(priority: Int) extends Position(2*priority + 1)

  /**
   * Lets a scheduler for T order values of type S by mapping each one through fn.
   */
  implicit class SchedulerExtensions[T](val outer: Scheduler[T]) extends AnyVal {
    def on[S](fn: S => T): Scheduler[S] = new Scheduler[S] {
      override def position(value: S): Position = outer.position(fn(value))
    }
  }

}

abstract class Scheduler[T] {
  /**
   * @return the Role this atom will play in scheduling
   */
  def position(atom: T): Position

  /**
   * Given a set of Atoms, organize them into an ordered collection of batches, where every Atom
   * in batch N can be executed concurrently, and all must complete before any atom in batch N + 1
   * begins
   */
  final def schedule(atoms: Seq[T]): Seq[Seq[T]] = {
    // sortBy is stable, so atoms with equal rank keep their input order. Empty input gives no
    // batches.
    groupAdjacentAtoms(atoms.sortBy(position(_).rank))
  }

  private def groupAdjacentAtoms(atoms: Seq[T]): Seq[Seq[T]] = {
    val builder = Seq.newBuilder[Seq[T]]
    var currentBatch = List.empty[T]

    for {
      v <- atoms
    } {
      // Checking only the head is enough, because every atom in a batch has the same Batchable
      // priority.
      if (currentBatch.nonEmpty && !shouldBatch(currentBatch.head, v)) {
        builder += currentBatch
        currentBatch = List.empty[T]
      }
      // Prepending leaves each batch in reverse sorted order. That is fine, since atoms in a batch
      // run concurrently.
      currentBatch = v :: currentBatch
    }
    if (currentBatch.nonEmpty) {
      builder += currentBatch
    }
    builder.result()
  }

  private def shouldBatch(a: T, b: T): Boolean = {
    (position(a), position(b)) match {
      // Unbatchable never matches, so each one always ends up in a batch of its own.
      case (Scheduler.Batchable(p1), Scheduler.Batchable(p2)) => p1 == p2
      case _                                                  => false
    }
  }
}
