/*
 * Parses REST request bodies into either a single snapshot or a sparse tree of merge values,
 * recording decoding allocation in the namespace stats and returning parse failures as Result
 * errors. The single-value path also checks the decoded size and depth against the target path and
 * rejects non-priority values written to a priority path.
 */
package com.firebase.server.protocol

import com.firebase.core.stats.NamespaceStats
import com.firebase.server.rest.REST_ENCODER
import com.firebase.util.collections.path.{Path, PathHelpers, validateFirebasePath}
import com.firebase.util.data.{DataSnapshotNode, SnapAndDepth, SparseSnapshotTree}
import com.firebase.util.logging.Logging
import com.firebase.util.protocol.InputValidationException
import com.firebase.util.result.{Error, Result, SideEffect, TryConversion}
import com.firebase.util.validate.ErrorStrings

object RestSnapshotParser extends Logging {

  def parseToSnapshot(snapJson: String, curPath: Path, nsStats: NamespaceStats): Result[Throwable, DataSnapshotNode] =
    nsStats.measureDecodingBytesAllocated(TryConversion(REST_ENCODER.parse[SnapAndDepth](curPath, snapJson)).asResult) flatMap { snapAndDepth =>
      // The parser reports the path bytes and depth it measured; if they exceed the limits for
      // curPath, the string error becomes an InputValidationException and later steps are skipped.
      validateFirebasePath(curPath, snapAndDepth.maxPathBytes, snapAndDepth.maxDepth).errorMap(new InputValidationException(_)) flatMap { path =>
        // Priority paths only accept values that are valid priorities
        (if (PathHelpers(path).isPriorityPath && !DataSnapshotNode.isValidPriority(snapAndDepth.snap)) {
          Error(new InputValidationException(ErrorStrings.ERROR_MSG_INVALID_PRIORITY))
        } else {
          SideEffect.SUCCESS
        }) map { _ =>
          snapAndDepth.snap
        }
      }
    }

  def parseToSparseSnapshot(s: String, curPath: Path, nsStats: NamespaceStats): Result[Throwable, SparseSnapshotTree] =
    nsStats.measureDecodingBytesAllocated(TryConversion(REST_ENCODER.parse[Map[String, SnapAndDepth]](curPath, s)).asResult) flatMap { mergeDescendants =>
      // Any tree-building error becomes an InputValidationException; otherwise the tree is
      // returned unchanged.
      SparseSnapshotTree.fromMapAtPath(curPath, mergeDescendants).errorMap(new InputValidationException(_)) map { sparseSnap =>
        sparseSnap
      }
    }
}
