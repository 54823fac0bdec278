package com.firebase.core.namespace.view

import com.firebase.core.stats.NamespaceStats
import com.firebase.util.data.DataSnapshotNode
import com.firebase.util.logging.Logging

object ViewCreator extends Logging {
  def create(viewSpec: ViewSpec, initialData: DataSnapshotNode, stats: NamespaceStats): View = {
    viewSpec match {
      case viewSpec: SingleViewSpec => {
        viewSpec.query match {
          //The default view is the most common and deserves special treatment.
          case query if query.isDefault => new DefaultView(viewSpec, stats)
          case query => query.limit match {
            case None => new UnlimitedRangeView(viewSpec, viewSpec.query, initialData, stats)
            case Some(limit) => new LimitedRangeView(stats, viewSpec, limit, initialData)
          }
        }
      }
      case viewSpec: CompoundViewSpec => {
        val multipleQueries = viewSpec.querySet
        //If any of the queries is the default one, just use the default view
        if (multipleQueries.exists(_.isDefault)) {
          new DefaultView(viewSpec, stats)
        } else if (multipleQueries.size == 1 && multipleQueries.head.isSimpleLimit) {
          //A single simple limit query gets its own view
          new SimpleLimitView(stats, viewSpec, multipleQueries.head, initialData)
        } else {
          val queriesSize = multipleQueries.size
          // Past 20 queries only a warning is logged; the compound view is still built.
          if (queriesSize > 20) {
            warn(s"Excessive number of queries at ${viewSpec.path} ($queriesSize): ${multipleQueries}")
          }
          new CompoundQueryView(stats, viewSpec, multipleQueries)
        }
      }
    }
  }
}
