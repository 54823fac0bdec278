package com.firebase.server.management

/**
 * Management endpoint keys, grouped by the HTTP method they belong to. As final constants they can
 * serve as stable identifiers in pattern matches.
 */
object ServerManagementEndpoints {
  
  /**
   * These are the keys used for GET requests.
   */
  object GET {
    final val SERVER_INFO       = "serverInfo"

    final val NAMESPACE_STATS   = "namespaceStats"
    final val GLOBAL_STATS      = "globalStats"

    final val CLUSTER_HASH      = "clusterHash"
    final val VNODE_HASH        = "vnodeMappingHash"
    final val OVERRIDES_HASH    = "overridesMappingHash"
  }

  /**
   * These are the keys used for POST requests.
   */
  object POST {
    final val ANNEALING_RELOAD  = "annealingReload"
    final val HANDOFF_SIGNAL    = "handoffSignal"
    final val YOUNG_GC          = "youngGc"
    final val FULL_GC           = "fullGc"
  }

  /**
   * These are the keys used for PATCH requests.
   */
  object PATCH {
    final val EXPERIMENT_FLAGS  = "experiments"
  }
}
