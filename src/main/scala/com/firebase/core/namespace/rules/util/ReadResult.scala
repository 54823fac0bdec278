package com.firebase.core.namespace.rules.util

import com.firebase.util.collections.path.Path

/* ReadResults are used for subrequests (i.e., evaluation of
 * rules that is done as part of the evaluation of other
 * rules). They simply take a boolean decision value (allow/deny)
 * and a list of Paths. The Paths are the list of data feeds that
 * the subrequest had to read in order to complete its
 * evaluation. The dependent data feeds are important because if
 * a subsequent change occurs to one of the
 * dependent data feeds, we need to recheck any earlier passing
 * subrequests.
 */
sealed abstract class ReadResult(val isSuccess : Boolean)

/**
 * A denial keeps the evaluation errors but no paths; only an allowed result records the data it
 * read for later rechecks.
 */
case class ReadDenied(executionErrors : List[RulesEngineException]) extends ReadResult(isSuccess = false)
case class ReadAllowed(dependentDataPaths : List[Path]) extends ReadResult(isSuccess = true)
