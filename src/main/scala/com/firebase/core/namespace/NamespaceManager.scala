/*
 * Manages one namespace's live state: the current data persistence layer, the stable and canary
 * rules engines with the index tree derived from the stable rules, a concurrent tree of data
 * listeners, and a tree of security listeners. Reads go straight to the persistence layer using
 * query settings built from namespace metadata. Writes first prefetch, then drop values equal to
 * what is stored (resolveWrites), then persist (writeSparseTree); getBroadcastDataForChange then
 * reads the data that listeners near the changed paths need. Metadata subscriptions rebuild query
 * settings and push size limits into the persistence layer. Deploying rules moves listeners
 * between indexed and fallback forms, and migration installs a new persistence layer only after
 * the metadata update succeeds.
 */
package com.firebase.core.namespace

import java.util.concurrent.{Executor, LinkedBlockingQueue, ThreadPoolExecutor, TimeUnit}
import java.util.concurrent.locks.ReentrantReadWriteLock

import com.firebase.core.metadata._
import com.firebase.core.metadata.VersionedProperty.unwrapVersion
import com.firebase.core.namespace.profiler.Profiler
import com.firebase.core.namespace.rules.DISABLED_RULES
import com.firebase.core.namespace.rules.engine.RulesEngine
import com.firebase.core.namespace.rules.tracker.{NoOpRuleTrackerFactory, RuleTrackerFactory}
import com.firebase.core.namespace.rules.tree.{RuleNode, RuleNodeParser}
import com.firebase.core.namespace.rules.util.IndexTree
import com.firebase.core.namespace.view._
import com.firebase.core.persistence.{GenericPersistenceException, PersistenceConfig}
import com.firebase.core.security.Credentials
import com.firebase.core.persistence.backend.fbkv.{LogId, MembershipChange, ShadowModeOnDisconnectPersistence, TermInfo}
import com.firebase.core.persistence.data.{AlertingNoOpDataPersistence, DataPersistenceLayer, KeysValue, QuerySettings}
import com.firebase.core.persistence.data.QuerySettings.ParallelismSettings
import com.firebase.core.stats.{GlobalStats, NamespaceStats}
import com.firebase.core.triggers.{PublishMetadata, Publisher}
import com.firebase.core.util.{MultiMap, ProfilerClientInfo}
import com.firebase.util.collections.{ConcurrentHashMap, GenTraversableExtensions}
import com.firebase.util.collections.path._
import com.firebase.util.collections.tree.{ConcurrentTree, LeafTree, Tree}
import com.firebase.util.concurrent.LimitedExecutionContext
import com.firebase.util.data.{DataSnapshotNode, IndexDefinition, IndexSet, KeyIndex, KeysQuery, PathedSnap, PriorityIndex, Query, ReadContext, RequestContext, SnapshotNullNode, SparseSnapshotTree, ValueIndex}
import com.firebase.util.encoding.json.JSONEncoder
import com.firebase.util.logging.Logging
import com.firebase.util.memory._
import com.firebase.util.misc.{CooldownTracker, FeatureFlags, Protocol, Provider, ShutdownFlag}
import com.firebase.util.result._
import com.firebase.util.triggers.FunctionPayload
import com.google.common.annotations.VisibleForTesting

import scala.concurrent.{ExecutionContext, Future => ScalaFuture}
import scala.util.control.NonFatal

/**
 * shutdownFlag is copied into every QuerySettings this class builds, except in rewriteData, which
 * overrides it with NEVER. profiler is only consulted in stopListening. ruleTrackerFactory is
 * passed to every RulesEngine created here, stable or canary.
 */
private[namespace] class NamespaceManager(
        private[namespace] val stats: NamespaceStats,
        private[namespace] val metadata: Provider[NamespaceMetadata],
        private[namespace] val persistenceConfig: PersistenceConfig,
        private[namespace] val publisherFactory: Publisher.Factory,
        private[namespace] val ctx: ExecutionContext,
        private[namespace] val shutdownFlag: ShutdownFlag = ShutdownFlag.NEVER,
        private[namespace] var profiler: Option[Profiler] = None,
        ruleTrackerFactory: RuleTrackerFactory = NoOpRuleTrackerFactory
    ) extends Logging {
    import NamespaceManager._

    /**
     * Recomputed from stats on every call rather than stored.
     */
    private[this] def ns: NamespaceId = stats.ns

    /**
     * Mutable listener tree written by startListening, stopListening and setStableRules.
     * listenerTree returns whatever the concurrent tree's get gives at the moment of the call.
     */
    private[this] val _listenerTree = new ConcurrentTree[ListenMap]
    @VisibleForTesting
    private[namespace] def listenerTree: Tree[ListenMap] = _listenerTree.get

    /**
     * One monitor object per listened path, used by startListening so that registering a listener
     * at a path is serialized with other registrations at that path. Lookups and inserts happen
     * under the guard's read lock. doMaintenance clears the map under the write lock, so it cannot
     * remove a monitor while any startListening holds it.
     */
    private[this] final val pathLocks = new ConcurrentHashMap[Path, Object]()
    private[this] final val pathLocksGuard = new ReentrantReadWriteLock()

    /**
     * When false, doMaintenance also clears the persistence cache on every run.
     */
    private[this] var usePersistenceCache = true

    /**
     * The result depends on the backend and on concurrency values. Example: a backend other than
     * fbkv, MaxReadConcurrency 8, readConcurrency unset and DefaultReadConcurrency 4 gives
     * maxConcurrency = min(8, 4) = 4. With ParallelIndexReads on, minSizeForChildParallelism is
     * min(4, 4) = 4. On fbkv, maxConcurrency is 1, which always selects plain DEFAULT settings.
     */
    private[this] def createDefaultQuerySettings(): QuerySettings = {
        val maxConcurrency = {
            // Reads on FBKV are not run concurrently.
            if (metadata.get.persistenceBackend.value == "fbkv") {
                debug(s"b/139072136: Namespace ${ns.namespace} is currently on FBKV, ignoring read concurrency.")
                1
            } else {
                math.min(
                    FeatureFlags.MaxReadConcurrency.value,
                    unwrapVersion(metadata.get.readConcurrency)
                        .getOrElse(FeatureFlags.DefaultReadConcurrency.value))
            }
        }

        // Parallel settings are only attached when the feature flag is on and more than one
        // concurrent read is allowed. Otherwise DEFAULT settings are used unchanged.
        val settings = if (FeatureFlags.ParallelIndexReads.value && maxConcurrency > 1) {
            // A new LimitedExecutionContext is built over ctx with maxConcurrency on every
            // rebuild; parallel index reads are run on it.
            val limitedExecutionContext = new LimitedExecutionContext(ctx, maxConcurrency)
            QuerySettings.DEFAULT.copy(parallelism = Some(ParallelismSettings(
                minItemsForParallelism = 500000,
                minTreeVisitsForParallelism = 32000,
                minSizeForChildParallelism = math.min(4, maxConcurrency.toInt),
                parallelExecutionContext = limitedExecutionContext)))
        } else {
            QuerySettings.DEFAULT
        }

        // Applied last, so the shutdown flag is present whichever branch was taken above.
        settings.copy(shutdownFlag = shutdownFlag)
    }

    /**
     * The publisher is created once from the metadata at construction time. Every persistence
     * layer loaded by dataPersistenceNamed receives this same instance.
     */
    private[this] def newPublisher(md: NamespaceMetadata): Publisher = publisherFactory(PublishMetadata(md, Some(stats)))
    private[namespace] var publisher = newPublisher(metadata.get)

    // Rebuilds defaultQuerySettingsWithConcurrency only when the read concurrency or the backend
    // name changes. Any other metadata change keeps the settings already built.
    metadata.subscribe { (oldVal, newVal) =>
        if (oldVal.readConcurrency != newVal.readConcurrency || oldVal.persistenceBackend.value != newVal.persistenceBackend.value) {
            defaultQuerySettingsWithConcurrency = createDefaultQuerySettings()
        }
    }

    /**
     * Replaced by the metadata subscription above. Reads that take this value keep the settings
     * object they took, even if it is replaced mid-read.
     */
    private[namespace] var defaultQuerySettingsWithConcurrency: QuerySettings = createDefaultQuerySettings()
    private[namespace] val defaultQuerySettingsForge = QuerySettings.FORGE.copy(shutdownFlag = shutdownFlag)
    private[namespace] val defaultQuerySettingsFullRead = QuerySettings.FULL_READ.copy(shutdownFlag = shutdownFlag)
    private[namespace] val defaultQuerySettings = QuerySettings.DEFAULT.copy(shutdownFlag = shutdownFlag)

    /**
     * The listener tree as last captured. startListening uses it to decide whether a query's data
     * is already held in a view. It is refreshed by doMaintenance, resetListenerTree,
     * setStableRules and stopListening, but not by startListening, so a listen added since the
     * last refresh is not visible through it.
     */
    private[this] var listenerTreeSnapshot: Tree[ListenMap] = listenerTree

    /**
     * The backend is chosen by the metadata's persistence name. If that layer cannot be loaded, an
     * AlertingNoOpDataPersistence carrying an error message is used in its place. It is replaced
     * later by disablePersistence and migrateDataPersistence.
     */
    private[namespace] var dataPersistence: DataPersistenceLayer =
        dataPersistenceNamed(unwrapVersion(metadata.get.persistenceBackend)).getOrElse(
            new AlertingNoOpDataPersistence(
                s"Unable to process request. Cannot find persistence named ${metadata.get.persistenceBackend}"))

    private[namespace] def usePersistenceCaches(use: Boolean): Unit = {
        usePersistenceCache = use
    }

    /**
     * The old layer is stopped before it is replaced. The onDisconnect map is then pointed at the
     * no-op layer's onDisconnect persistence, so later onDisconnect operations no longer reach the
     * stopped layer.
     */
    private[namespace] def disablePersistence(onDisconnectMap: OnDisconnectMap): Unit = {
        dataPersistence.stop()
        dataPersistence = new AlertingNoOpDataPersistence()
        onDisconnectMap.setPersistence(dataPersistence.onDisconnectPersistence)
    }

    // Periodic cleanup: compaction, optional cache clearing and garbage collection.
    private[namespace] def doMaintenance(): SideEffect[NamespaceFailure] = {
        try {
            stats.timeNamespaceMaintenance {
                // Refreshes the listener snapshot that startListening reads, so it catches up with
                // listens added since the last refresh.
                listenerTreeSnapshot = listenerTree

                // Taking the write lock waits for every startListening currently holding the read
                // lock. New listens then block until the map is cleared, so no caller can be left
                // synchronizing on a monitor that has just been removed from the map.
                pathLocksGuard.writeLock().lock()
                try pathLocks.clear() finally pathLocksGuard.writeLock().unlock() // entries are recreated on demand

                // Compaction runs first, then the optional cache clear, then garbage collection.
                // Any non-fatal exception in these steps ends the run and is returned as a
                // NamespaceFailure.
                dataPersistence.doDataCompaction()
                if (!usePersistenceCache)
                    dataPersistence.clearCache()
                dataPersistence.doGarbageCollection()
            }
            SideEffect.SUCCESS
        } catch {
            case NonFatal(e) => Error(NamespaceFailure(e))
        }
    }

    /**
     * With the shadow flag on, each call loads a new "fbkv_shadow" persistence layer. Its
     * onDisconnect persistence is paired with the current one on the shared shadowModeExecutor. If
     * that layer fails to load, a warning is logged and only the current layer's onDisconnect
     * persistence is returned.
     */
    private[namespace] def newDisconnectPersistence = {
        if (FeatureFlags.FbkvOnDisconnectShadowMode.value) {
            dataPersistenceNamed("fbkv_shadow").asOption match {
                case Some(fbkvPersistence) =>
                    new ShadowModeOnDisconnectPersistence(
                        dataPersistence.onDisconnectPersistence,
                        fbkvPersistence.onDisconnectPersistence,
                        shadowModeExecutor,
                        stats)
                case None =>
                    warn("Specified FbkvOnDisconnectShadowMode feature flag, but FBKV backend is not configured.")
                    dataPersistence.onDisconnectPersistence
            }
        } else {
            dataPersistence.onDisconnectPersistence
        }
    }

    /** Whether this namespace has data. A root too large to read counts as having data. */
    private[namespace] def hasData(): Result[OperationFailure, Boolean] = {
        // The root read is capped at one node. A root that hits the cap reports DataTooLarge and
        // is counted as non-empty without reading further. An empty snapshot gives false, and any
        // other failure is passed through.
        readRoot(maxNodesToRead = Some(1)) match {
            case Error(DataTooLarge) => Value(true)
            case Value(snap) => Value(snap.nonEmpty)
            case e: Error[OperationFailure] => e
        }
    }

    /** Wipes out the namespace's storage if it holds no data. */
    private[namespace] def dropIfEmpty(): SideEffect[OperationFailure] = hasData() match {
        case Value(true) => SideEffect.SUCCESS
        // Storage is only wiped when a successful read found the root empty. If the check itself
        // fails, nothing is wiped and the error is returned.
        case Value(false) => wipeOut()
        case e: Error[OperationFailure] => e
    }

    /**
     * The steps run in order: load the target layer, copy root data (limited by maxNodesToRead),
     * copy onDisconnects, then evaluate updateMetadata. updateMetadata is by-name, so it only runs
     * if both copies succeeded. Any failure stops the new layer and leaves the current one in
     * place. If loading the target fails, nothing is stopped. With migrateData false, both copies
     * are skipped and only the metadata is updated.
     */
    private[namespace] def migrateDataPersistence(
        targetPersistenceBackend: String,
        maxNodesToRead: Option[Long],
        onDisconnectMap: OnDisconnectMap,
        migrateData: Boolean = true
    )(updateMetadata: => Result[VisibleOperationFailure, _]): Result[OperationFailure, OperationSuccess] = {
        for {
            // Get new persistence
            newPersistence <- dataPersistenceNamed(targetPersistenceBackend)

            // Taken once, so the same onDisconnect persistence receives the copied onDisconnects
            // and is later installed in the map.
            onDisconnectPersistenceFromNewPersistence = newPersistence.onDisconnectPersistence
            // The new persistence is stopped if any of the steps below fails.
            _ <- (for {
                // Copy the existing data to the new persistence if migrating data
                _ <- if (migrateData) readRoot(maxNodesToRead).flatMap(writeRoot(_, newPersistence)) else SideEffect.SUCCESS

                // Copy all onDisconnects over to new persistence explicitly
                _ <- if (migrateData) onDisconnectMap.copyTo(onDisconnectPersistenceFromNewPersistence) else SideEffect.SUCCESS

                // Update metadata
                _ <- updateMetadata
            } yield ()).errorMap { e => newPersistence.stop(); e }

        } yield {
            // Now that we've updated metadata, we are committed. Stop the old persistence,
            // and replace it with the new one.
            dataPersistence.stop()
            // The swap happens only after the metadata update succeeded. The old layer is stopped
            // first, then the new layer is installed and the onDisconnect map is redirected to it.
            dataPersistence = newPersistence
            onDisconnectMap.setPersistence(onDisconnectPersistenceFromNewPersistence)
            // The stable engine is rebuilt because each RulesEngine is constructed with a
            // persistence layer. The existing rules tree is kept, so rules are not reparsed.
            _stableRulesEngine = new RulesEngine(ns.logName, newPersistence, _stableRulesEngine.rulesTree,
                                                 ruleTrackerFactory)
            // The new layer starts without the index tree, so the current one is attached to it
            // here.
            dataPersistence.setIndexTree(_indexTree)

            OperationResult.DEFAULT_SUCCESS
        }
    }

    private[namespace] def viewDataCache(): LeafTree[DataSnapshotNode] = dataPersistence.cache
    private[namespace] def clearDataCache(): Unit = dataPersistence.clearCache()
    private[namespace] def clearBlacklist(): Unit = dataPersistence.clearBlacklist()

    /**
     * Clears every listener and refreshes the snapshot, so startListening no longer sees any
     * cached views.
     */
    private[namespace] def resetListenerTree(): Unit = {
        _listenerTree.clear()
        listenerTreeSnapshot = listenerTree
    }

    private[namespace] def reset(): Unit = {
        resetListenerTree()
        dataPersistence.reset()
    }

    /**
     * Some(n) caps the read at n nodes on top of the concurrency settings; None uses those
     * settings unchanged. hasData passes Some(1).
     */
    private[this] def readRoot(maxNodesToRead: Option[Long]): Result[OperationFailure, DataSnapshotNode] = {
        val querySettings = maxNodesToRead.fold(defaultQuerySettingsWithConcurrency) { n =>
            defaultQuerySettingsWithConcurrency.copy(maxNodesToRead = n)
        }
        getData(Nil, querySettings)
    }

    /**
     * Any exception thrown while writing the whole tree at the root becomes Unavailable with the
     * exception's message.
     */
    private def writeRoot(snap: DataSnapshotNode, p: DataPersistenceLayer): SideEffect[VisibleOperationFailure] = {
        TryConversion(scala.util.Try(p.writeTree(Nil, snap))).mapError {
            case t => Unavailable(t.getMessage)
        }.asSideEffect
    }

    /**
     * Looks up the factory for the name and builds a layer with the current metadata's document
     * size limit and cache byte limit. Any exception, whether from an unknown name or from
     * construction, is logged and returned as InvalidParameters with the exception's message.
     */
    private def dataPersistenceNamed(targetName: String): Result[VisibleOperationFailure, DataPersistenceLayer] = {
        TryConversion(scala.util.Try(
            persistenceConfig
                .dataPersistenceFactory(targetName)
                .getDataPersistence(ns, stats, publisher, unwrapVersion(metadata.get.maxDocBytesLimit), Some(metadata.get.maxDataCacheBytes))
        )).mapError {
            case t =>
                error(s"Failed to load ${ns}'s persistence backend $targetName", t)
                InvalidParameters(t.getMessage)
        }
    }

    /**
     * Initialized after dataPersistence, because the engine is constructed with that layer. Stored
     * rules are parsed as trusted, so invalid stored rules fall back to disabled rules instead of
     * failing construction. If attaching the index tree to persistence throws, the error is only
     * logged and construction goes on.
     */
    private[this] var (_stableRulesEngine, _indexTree) = {
        val parsed = parseTrustedRules(unwrapVersion(metadata.get.rules))
        val (engine, indexTree) = createRulesEngineAndIndexTree(parsed)
        scala.util.Try(dataPersistence.setIndexTree(indexTree))
            .getOrElse(error("Failed to set Encountered error setting index tree"))
        (engine, indexTree)
    }

    /**
     * A canary engine exists only when the metadata holds canary rules. It is built on the
     * persistence layer present at construction.
     */
    private[this] var _canaryRulesEngine: Option[RulesEngine] = unwrapVersion(metadata.get.rulesCanary).map(rules =>
        new RulesEngine(ns.logName, dataPersistence, parseTrustedRules(rules), ruleTrackerFactory))

    private[namespace] def rulesEngine(label: RulesetLabel): RulesEngine = label match {
        case RulesetLabel.Stable => _stableRulesEngine
        // With no canary rules installed, canary traffic is evaluated by the stable engine.
        case RulesetLabel.Canary => _canaryRulesEngine.getOrElse(_stableRulesEngine)
    }

    /**
     * Used for rules already stored in metadata. A parse error is logged and the disabled rules
     * are used instead. If even those fail to parse, an AssertionError is thrown.
     */
    private def parseTrustedRules(rules: RulesetSource): RuleNode = {
        RuleNodeParser.parse(rules, false) match {
            case Value(parsed) => parsed
            case Error(err) =>
                error(s"Stored rules for namespace $ns were invalid: $err")
                RuleNodeParser.parse(DISABLED_RULES, false).valueOr {
                    defaultErrorString => throw new AssertionError(
                        s"Default rules initialization for namespace $ns failed: $defaultErrorString")
                }
        }
    }

    /**
     * Used for rules supplied by a caller. A parse error becomes InvalidParameters, and nothing is
     * installed.
     */
    private def parseUntrustedRules(rules: RulesetSource): Result[InvalidParameters, RuleNode] =
        RuleNodeParser.parse(rules, true).errorMap(InvalidParameters)

    /**
     * The index tree is derived from the same parsed rules, so it always matches the engine it is
     * paired with.
     */
    private def createRulesEngineAndIndexTree(parsed: RuleNode): (RulesEngine, IndexTree) = {
        val engine = new RulesEngine(ns.logName, dataPersistence, parsed, ruleTrackerFactory)
        val indexTree = new IndexTree(parsed.indexTree)
        (engine, indexTree)
    }

    /**
     * Builds an engine from untrusted rules without installing it. The stable and canary engines
     * are left unchanged.
     */
    def createRulesEngine(rules: String): Result[InvalidParameters, RulesEngine] =
        parseUntrustedRules(rules).map(parsedRules => new RulesEngine(ns.logName, dataPersistence, parsedRules, ruleTrackerFactory))

    /**
     * Every access to this tree in this class happens inside a synchronized block on the tree
     * itself.
     */
    private val mSecurityListenerTree: SecurityListenerNode = new SecurityListenerNode

    // Apply changed size limits to the current persistence.
    metadata.subscribe { (oldVal, newVal) =>
        // Limits are pushed into the current layer only when they change. A layer loaded later
        // takes the document limit from metadata through dataPersistenceNamed.
        if (oldVal.maxDocBytesLimit != newVal.maxDocBytesLimit) {
            dataPersistence.setMaxDocBytesLimit(unwrapVersion(newVal.maxDocBytesLimit))
        }
        if (oldVal.maxDataCacheSize != newVal.maxDataCacheSize) {
            dataPersistence.setCacheTargetSize(unwrapVersion(newVal.maxDataCacheSize))
        }
    }

    private[namespace] def validateRules(proposedRules: String): Result[OperationFailure, OperationSuccess] =
        parseUntrustedRules(proposedRules).map(_ => OperationSuccess("rules passed validation"))

    /**
     * The canary engine is replaced first. A None canary clears it, so canary traffic falls back
     * to the stable engine. Both rule sources are parsed as trusted, so bad rules are replaced by
     * disabled rules rather than rejected.
     */
    def setRulesets(rulesets: ByLabel[RulesetSource]): Result[OperationFailure, IndexedViewChanges] = {
        _canaryRulesEngine = rulesets.canary.map(newCanaryRules =>
            new RulesEngine(ns.logName, dataPersistence, parseTrustedRules(newCanaryRules), ruleTrackerFactory))
        setStableRules(parseTrustedRules(rulesets.stable))
    }

    /**
     * Unlike setRulesets, invalid rules are rejected here with InvalidParameters and the current
     * rules stay in place.
     */
    def updateRules(newRules: String): Result[OperationFailure, IndexedViewChanges] =
        parseUntrustedRules(newRules).flatMap(parsed => setStableRules(parsed))

    /**
     * Listeners are re-sorted against the new index tree before the engine, the index tree and the
     * persistence index tree are swapped. Initial data for newly added views is then read from
     * persistence. The listener tree is only replaced inside the map, which means after that data
     * has loaded successfully.
     */
    private def setStableRules(parsed: RuleNode): Result[OperationFailure, IndexedViewChanges] = {
        val (newEngine, newIndexTree) = createRulesEngineAndIndexTree(parsed)
        stats.logRulesDeploy()

        val result = reevaluateIndexedListeners(newIndexTree, listenerTree)
        _stableRulesEngine = newEngine
        _indexTree = newIndexTree
        dataPersistence.setIndexTree(newIndexTree)
        loadInitialData(result.toAdd).map { addViews =>
            // Removals are placed before the additions in the returned change list.
            var changes: List[ViewChange] = addViews.toList
            if (result.toRemove.nonEmpty) {
                changes = new RemoveViewsChange(result.toRemove) :: changes
            }
            // replace the listener tree with the reevaluated one
            _listenerTree.set(result.newListenTree)
            listenerTreeSnapshot = listenerTree
            new IndexedViewChanges(changes)
        }
    }

    type QueryMultiMap = MultiMap[Query[_], SingleQueryListener]

    /** Priority and key indexes always count as indexed; any other index must be in the index set. */
    private[this] def isIndexed(index: IndexDefinition[_], indexSet: IndexSet): Boolean = {
        // Example: an orderByChild index on "score" counts only if indexSet contains it, while
        // priority and key ordering always count.
        index == PriorityIndex || index == KeyIndex || indexSet.contains(index)
    }

    /** Moves the fallback listeners in defaultListeners whose index now exists into newlyResolved and leaves
      * the rest in remainingDefault */
    private def partitionDefaultListeners(indexes: IndexSet, defaultListeners: Set[UnTaggedListener]):
        (QueryMultiMap, Set[UnTaggedListener]) = {
        val newlyResolved = MultiMap.newBuilder[Query[_], SingleQueryListener]

        val remainingDefault = Set.newBuilder[UnTaggedListener]
        for (listener <- defaultListeners) {
            listener match {
                // A fallback listener whose failed index now exists becomes a SingleQueryListener
                // under its original query, keeping its client and tag.
                case fall: FallbackListener => if (isIndexed(fall.failedIndex, indexes))
                    newlyResolved += fall.failedQuery -> new SingleQueryListener(fall.client, fall.tag)
                else
                    remainingDefault += fall
                // Listeners that are not fallback listeners always stay in the default set.
                case default =>
                    remainingDefault += default
            }
        }

        (newlyResolved.result, remainingDefault.result)
    }

    /** Moves the listeners in resolved whose index no longer exists into newlyFallback and leaves
      * the rest in remainingResolved */
    private[this] def partitionResolvedListeners(path: Path,
                                                 indexes: IndexSet,
                                                 resolved: QueryMultiMap): (QueryMultiMap, Set[FallbackListener]) = {
        val remainingResolved = MultiMap.newBuilder[Query[_], SingleQueryListener]
        val newlyFallback = Set.newBuilder[FallbackListener]

        for ((query, clients) <- resolved.asMap) {
            if (isIndexed(query.index, indexes)) {
                clients.foreach(remainingResolved +=  query -> _)
            } else
                // Reverse of partitionDefaultListeners: each listener on a query that lost its
                // index becomes a FallbackListener, which remembers the path, the query and the
                // tag, so it can be resolved again if the index returns.
                clients.foreach(listener => newlyFallback += new FallbackListener(listener.client, path, query, listener.tag))
        }
        (remainingResolved.result, newlyFallback.result)
    }

    /**
      * Re-evaluates listeners to see which ones should be resolved.
      *
      * @return an IndexedListenerResult where:
      *         toAdd contains the set of listeners that need to be resolved,
      *         toRemove are the queries that we no longer need because we aren't listening to anything
      *         and are Unindexed, and newTree is what our ListenTree should become.
      */
    private[this] def reevaluateIndexedListeners(
        indexTree: IndexTree, oldTree: Tree[ListenMap]): IndexedListenerResult = {
        val toRemove = Set.newBuilder[ViewSpec]
        val toAdd = Set.newBuilder[PartialAddViewChange]
        // Maps every path in the old tree. Compound listeners are carried over unchanged.
        val newTree = oldTree.map { (path, listenMap) =>
            val indexes = indexTree.indexSetAtPath(path)

            val oldDefault = listenMap.defaultListeners
            val oldResolved = listenMap.singleQueryListeners
            val (newlyResolved, unchangedDefault) = partitionDefaultListeners(indexes, oldDefault)
            val (unchangedResolved, newlyDefault) = partitionResolvedListeners(path, indexes, oldResolved)

            val newDefault = unchangedDefault ++ newlyDefault
            val newResolved = newlyResolved ++ unchangedResolved

            // Generate PartialAddViewChanges, ViewSpecs, update stats as needed.
            if (oldDefault.nonEmpty && newDefault.isEmpty) {
                toRemove += ViewSpec(path, Query.DEFAULT)
            } else if (oldDefault.isEmpty && newDefault.nonEmpty) {
                toAdd += PartialAddViewChange(ViewSpec(path, Query.DEFAULT), newlyDefault)
            }
            // Example: at path a, one fallback listener on orderByChild x and no other default
            // listeners, after rules that add index x. The listener moves to newlyResolved, the
            // default set becomes empty, and the result holds a removal of the default view at a
            // and an addition of the view for that query.
            newlyResolved.asMap.foreach { case (query, listeners) =>
                toAdd += PartialAddViewChange(ViewSpec(path, query), listeners)
                stats.logQueryIndexed(listeners.size)
                stats.logQueryOrderedByChild(listeners.size)
            }
            // Each query that lost its index gets its own view removed, since its listeners are
            // now served from the default view.
            newlyDefault.groupBy(_.failedQuery).foreach { case (query, listeners) =>
                toRemove += ViewSpec(path, query)
                stats.logQueryUnindexed(listeners.size)
            }
            ListenMap(newDefault, listenMap.compoundListeners, newResolved)
        }
        IndexedListenerResult(newTree, toRemove.result, toAdd.result)
    }

    /**
     * Every new view is loaded with a full readTree of its path, not a query read. A persistence
     * exception for any one view fails the whole set, and no AddViewChange is returned.
     */
    private[this] def loadInitialData(newViews: Set[PartialAddViewChange]): Result[OperationFailure, Set[AddViewChange]] = {
        catchingPersistenceExceptions {
            newViews.foldLeft(Set.empty[AddViewChange]) { (result, toAdd) =>
                val initialData = dataPersistence.readTree(toAdd.view.path, defaultQuerySettingsWithConcurrency)
                result + AddViewChange(toAdd.view, initialData, toAdd.listeners)
            }
        }
    }

    private[namespace] def requireIndex(path: Path, index: IndexDefinition[_]): SideEffect[IndexNotDefined] = {
        if (_indexTree.indexExists(path, index)) SideEffect.SUCCESS else Error(IndexNotDefined(path, index))
    }

    private[namespace] def getData(path: Path, query: Query[_], settings: QuerySettings):
        Result[OperationFailure, DataSnapshotNode] = query.index match {
            // Value-ordered queries are served by a full read of the path. Every other index goes
            // through queryTree.
            case ValueIndex => getData(path, settings)
            case _          => catchingPersistenceExceptions { dataPersistence.queryTree(path, query, settings) }
        }

    private[namespace] def getData(path: Path, settings: QuerySettings = defaultQuerySettingsWithConcurrency):
        Result[OperationFailure, DataSnapshotNode] =
        catchingPersistenceExceptions { dataPersistence.readTree(path, settings) }

    /**
      * @see DataPersistenceLayer.readKeys
      */
    private[namespace] def getKeys(path: Path, query: KeysQuery, settings: QuerySettings):
        Result[OperationFailure, KeysValue] =
        catchingPersistenceExceptions { dataPersistence.readKeys(path, query, settings) }

    /**
     * Flow: prefetch the locations being written, drop values that equal what is stored (unless
     * forced), persist the rest, and return what changed along with the previous values. The
     * implicit settings add the size limit's document threshold and are used by writeSparseTree.
     */
    private[namespace] def putData(
        path: Path,
        newSparseTree: SparseSnapshotTree,
        functionPayloads: Iterable[FunctionPayload],
        requestContext: RequestContext,
        writeSizeLimit: WriteSizeLimit,
        writeEvenIfNoChange: Boolean = false): Result[OperationFailure, PrePutSuccess] = {

        val maybeMaxDocWrite = QuerySettings.getMaxDocThreshold(writeSizeLimit)
        implicit val settings = defaultQuerySettingsWithConcurrency.copy(maxDocThreshold = maybeMaxDocWrite)

        val pathsToRead = {
            val skeletonBuilder = new LeafTree.Skeleton.Builder()
            // Example: a write at users with a = X, b's priority = 5 and c deleted prefetches
            // users/a and users/b. The priority is read through its parent node, and the deletion
            // of c is not read.
            newSparseTree.pushDown(path).foreach { (path, snapshot) =>
                // Only non-empty snapshots are read; a priority is read at its parent node.
                if (snapshot.nonEmpty)
                    skeletonBuilder += (if (path.isPriorityPath) path.dropRight(1) else path)
            }
            skeletonBuilder.result
        }

        for {
            // Read the data at the write locations ahead of the write
            _ <- catchingPersistenceExceptions {
                // Only prefetches. Its value is discarded, but a persistence exception here fails
                // the write before anything is compared or written.
                dataPersistence.readHint(pathsToRead, settings)
            }
            // filter out any pathedsnapshots that equal what we already have
            resolvedSnaps <- resolveWrites(path, newSparseTree, writeEvenIfNoChange)
            (maybeExistingRawSnaps, resolvedSparseTree) = resolvedSnaps
            // None means nothing was written.
            maybeCost <- writeSparseTree(path, resolvedSparseTree, functionPayloads, writeEvenIfNoChange)
        } yield {
            maybeCost match {
                case Some(cacheBytesCost) =>
                    PrePutSuccess(resolvedSparseTree, cacheBytesCost, maybeExistingRawSnaps)
                case None =>
                    // Nothing was written because the change was a no-op; return an empty change with no cost.
                    PrePutSuccess(SparseSnapshotTree.empty, 0, maybeExistingRawSnaps)
            }
        }
    }

    /**
     * A GenericPersistenceException becomes ActionNotTaken carrying its message. Every other
     * Throwable becomes InternalError.
     */
    private[namespace] def repairLayoutCorruption(path: Path): SideEffect[OperationFailure] = {
        try {
            dataPersistence.repairLayoutCorruption(path)
            SideEffect.SUCCESS
        } catch {
            case genericError: GenericPersistenceException => Error(ActionNotTaken(genericError.message))
            case t: Throwable => Error(InternalError(t.getMessage))
        }
    }

    // Reads the data at the given paths and writes it back unchanged.
    private[namespace] def rewriteData(paths: Iterable[Path]): SideEffect[OperationFailure] = {
        // Uses the NEVER shutdown flag, so this read-and-rewrite is not cut short by the
        // namespace's shutdown flag.
        val settings = defaultQuerySettingsWithConcurrency.copy(shutdownFlag = ShutdownFlag.NEVER)
        // Priority paths are collapsed to their parent nodes, and the leaves of the resulting path
        // tree are read one at a time after a prefetch.
        val pathTree = LeafTree.Skeleton.fromPaths(paths.iterator.map(p => if (p.isPriorityPath) p.dropRight(1) else p))
        dataPersistence.readHint(pathTree, settings)
        var toWrite = SparseSnapshotTree.empty
        pathTree.leafPaths.map { path =>
            val data = dataPersistence.readTree(path, settings)
            (path, data)
        }.foreach { case (path, data) =>
            toWrite = toWrite.set(path, data)
        }
        // Writes everything at the root with the force flag set, so unchanged data is still
        // written. Only success or failure is returned.
        writeSparseTree(Nil, toWrite, Nil, true)(settings).map(_ => ())
    }

    private[this] def writeSparseTree(
        path: Path,
        sparseTree: SparseSnapshotTree,
        functionPayloads: Iterable[FunctionPayload],
        writeEvenIfNoChange: Boolean)(implicit querySettings: QuerySettings): Result[OperationFailure, Option[Int]] = {
        // Example: a write reporting cost 0 gives None unless it is forced, in which case it gives
        // Some(0). A cost of 120 gives Some(120).
        val maybeCost = catchingPersistenceExceptions {
            val cost = dataPersistence.writeSparseTree(sparseTree.pushDown(path), functionPayloads, writeEvenIfNoChange, querySettings)
            // No cost is reported when nothing changed, unless the write is forced
            Some(cost).filter(_ > 0 || writeEvenIfNoChange)
        }
        // Write stats are only logged after a successful write. Locations are counted by the
        // sparse tree's iterator, and an empty tree logs neither kind of write.
        if (maybeCost.isValue) {
            sparseTree.iterator.size match {
                case 0 =>
                case 1 => stats.logSingleLocationWrite()
                case _ => stats.logMultiLocationWrite()
            }
            // Deletions are empty snapshots, so they are left out of the document write estimate.
            var nonEmptySnapshotCount = 0
            sparseTree.foreachSnapshot { snapshot =>
                if (snapshot.nonEmpty) nonEmptySnapshotCount += 1
            }
            stats.logFirestoreEstimationDocumentWriteCount(nonEmptySnapshotCount)
        }
        // A NamespaceFailure is given a recovery handler. That handler clears the cache, retries
        // the same write once with the same settings, and if the retry fails, clears the cache
        // again and throws. Other failures are returned unchanged.
        maybeCost.errorMap {
            case failure: NamespaceFailure =>
                error("Failure while writing. Will retry write on recovery.")
                failure.withNextRecoveryHandler { () =>
                    dataPersistence.clearCache()
                    writeSparseTree(path, sparseTree, functionPayloads, writeEvenIfNoChange).getOrElse {
                        dataPersistence.clearCache()
                        throw new Exception("Retry failed")
                    }
                }
            case other => other
        }
    }

    // Splits the write into the existing data it replaces and the data that actually changes.
    private[this] def resolveWrites(path: Path, newSparseData: SparseSnapshotTree, writeEvenIfNoChange: Boolean):
        Result[OperationFailure, (Option[SparseSnapshotTree], SparseSnapshotTree)] = {
        // The counters only include non-empty snapshots that survive the comparison, and they are
        // logged even if the fold ended in an error.
        var newByteCount = 0
        var newNodeCount = 0
        // The fold accumulates two trees: the previous values of the changed locations, and the
        // values that are actually written.
        val result = newSparseData.iterator(path).foldWhile((SparseSnapshotTree.empty, SparseSnapshotTree.empty)) {
            case ((current, resolved), PathedSnap(fullPath, newSnap)) =>
                // Deletions are always kept, without reading the current value, and they add
                // nothing to the previous-values tree.
                if (newSnap.isEmpty) {
                    Value((current, resolved.set(fullPath, newSnap)))
                } else {
                    currentVal(fullPath).map { existingSnap =>
                        // Example: writing 5 where 5 is already stored drops that location unless
                        // the write is forced. Writing 6 records 5 as the previous value and 6 as
                        // the new one.
                        if (!writeEvenIfNoChange && existingSnap == newSnap) {
                            (current, resolved)
                        } else {
                            newByteCount += newSnap.byteCount.toInt
                            newNodeCount += newSnap.nodeCount.toInt
                            (current.set(fullPath, existingSnap), resolved.set(fullPath, newSnap))
                        }
                    }
                }
        }
        stats.logSnapshotNodesIncoming(newNodeCount)
        stats.logSnapshotBytesIncoming(newByteCount)
        // Both trees are re-rooted at the write path. If nothing survived, the result is no
        // previous values and an empty change, which gives putData a zero-cost result.
        result.flatMap { case (current, resolved) =>
            resolved.getSparseTreeForPath(path) match {
                case Some(resolvedChangeTree) => Value((current.getSparseTreeForPath(path), resolvedChangeTree))
                case None => Value((None, SparseSnapshotTree.empty))
            }
        }
    }

    /**
     * A priority path is resolved through its parent node. A missing parent is an
     * InvalidParameters error, because a priority cannot be set on a node that does not exist.
     * Otherwise the parent's priority child is returned.
     */
    private[this] def currentVal(path: Path): Result[OperationFailure, DataSnapshotNode] = {
        if (path.isPriorityPath) {
            val readPath = path.dropRight(1)
            getData(readPath).flatMap { parentSnap =>
                if (parentSnap.isEmpty) Error(InvalidParameters("could not set priority on non-existent node"))
                else Value(parentSnap.get(Priority))
            }
        } else {
            getData(path)
        }
    }

    /**
     * For each changed location, this picks the narrowest read that still satisfies the listeners
     * around it and reads it from persistence. Every read is stored under topListenPath at its
     * relative position, so the result tree is keyed by root-most listener paths. The listener
     * tree is returned alongside, as read at the end.
     */
    private[namespace] def getBroadcastDataForChange(
        path: Path,
        changedData: SparseSnapshotTree,
        maybeExistingData: Option[SparseSnapshotTree]): Result[OperationFailure, (SparseSnapshotTree, Tree[ListenMap])] = stats.timeGetBroadcastData {
        catchingPersistenceExceptions {
            val querySettings = defaultQuerySettingsWithConcurrency
            val sizer = CanSizeAnythingIncorrectly
            // Records the listener paths whose limit queries have already been read through
            // readQuerySet, so later changed locations under the same listener skip them.
            var processedLimitQueryLocations: Tree[Unit] = Tree.empty(sizer)

            var sparseSnap = SparseSnapshotTree.empty
            changedData.pushDown(path).foreach { (dataPath, _) =>
                // If we've cleared out the listen that's triggering this change, we'll need to look up
                // the original listener location so that we can set the correct path in our result tree
                val topListenPath = listenerTree.getRootMostPathWithValue(dataPath).getOrElse(dataPath)
                val maybeCachePath: Option[Path] =
                    // Only listener maps that are not purely default are considered here. A
                    // listener exactly at the changed path means the changed path is read as it
                    // is.
                    listenerTree.getRootMostMatchingPathAndValue(dataPath, !_.isDefault) match {
                        case Some((listenPath, _)) if listenPath.length == dataPath.length => Some(listenPath)
                            // our event is nested, but since there's no dead space, we don't have to go down to that level to read
                        case Some((listenPath, listenMap)) if listenMap.listenersAreUnlimitedRangeOrDefault =>
                            // Example: a change at a/b/c with an unlimited listener at a reads
                            // only a/b, because the listener needs nothing else from a.
                            Some(dataPath.take(listenPath.length + 1))
                            // Since we've handled all compound listens at either this level or above, we just need to check regular
                            // limit/range queries.
                        case Some((listenPath, listenMap)) if (listenMap.compoundListeners.isEmpty) =>
                            // Queries qualify when they have no limit or are not ordered by value.
                            // Only the limited ones are passed to readQuerySet.
                            def queriesCanBeOptimized = listenMap.singleQueryListeners.keys.iterator.forall {
                                q => q.limit.isEmpty || q.index != ValueIndex
                            }

                            def querySet = listenMap.singleQueryListeners.keys.filter(q => q.limit.nonEmpty && q.index != ValueIndex)

                            // If we've already processed this listen, there's nothing left to do
                            if (processedLimitQueryLocations.get(listenPath).isEmpty) {
                                // If we're at the query ourselves, we'll need to cache the data at that level
                                if (path.length <= listenPath.length) {
                                    // Check to see if the path we've written was null and if its parent node was cached.
                                    // If so we can cache the child instead of the whole parent.
                                    def canUseChild = {
                                        maybeExistingData match {
                                            case Some(existingData) => path.length <= listenPath.length + 1 &&
                                                // Check to see if this was a new node
                                                existingData.getSparseTreeForPath(dataPath.slice(path.length, listenPath.length + 1))
                                                    .exists(_.isNullNode)
                                            case None => false
                                        }
                                    }

                                    changedData.getSparseTreeForPath(listenPath.drop(path.length)).get.value match {
                                        case Left(_) =>
                                            warn( s"""Expected a childmap but got a full snapshot when getting broadcast data. Listenpath: $listenPath, changePath: $path, dataPath: $dataPath.""")
                                            Some(listenPath)

                                        case Right(childMap) =>
                                            // Check to see if this was a new node. Size == 1 check first to save lookup
                                            if (childMap.size == 1 && canUseChild) {
                                                Some(dataPath.take(listenPath.length + 1))
                                            } else if (queriesCanBeOptimized) {
                                                // Reads the limited queries only for the changed
                                                // child keys, then merges the result under the
                                                // root-most listener path.
                                                val snap = dataPersistence.readQuerySet(listenPath, querySet, childMap.keys, querySettings)
                                                val prevSnap = sparseSnap.find(topListenPath).getOrElse(SnapshotNullNode)
                                                val newSnap = prevSnap.set(topListenPath.relativePathTo(listenPath), snap)
                                                sparseSnap = sparseSnap.set(topListenPath, newSnap)
                                                processedLimitQueryLocations = processedLimitQueryLocations.set(listenPath, ())(sizer)

                                                None // handled by the query set
                                            } else {
                                                Some(listenPath)
                                            }
                                    }
                                } else {
                                    // Check to see if this was a new node.
                                    val canUseChild = {
                                        maybeExistingData match {
                                            case Some(existingData) => path.length == listenPath.length + 1 &&
                                                existingData.getSparseTreeForPath(dataPath.slice(path.length, listenPath.length + 1))
                                                    .exists(_.isNullNode)
                                            case None => false
                                        }
                                    }

                                    if (canUseChild) {
                                        Some(dataPath.take(listenPath.length + 1))
                                    } else if (queriesCanBeOptimized) {
                                        // Passes only the key of the listener's child that lies on
                                        // the way to the written path.
                                        val snap = dataPersistence.readQuerySet(listenPath, querySet, List(path(listenPath.length)), querySettings)
                                        val prevSnap = sparseSnap.find(topListenPath).getOrElse(SnapshotNullNode)
                                        val newSnap = prevSnap.set(topListenPath.relativePathTo(listenPath), snap)
                                        sparseSnap = sparseSnap.set(topListenPath, newSnap)
                                        processedLimitQueryLocations = processedLimitQueryLocations.set(listenPath, ())(sizer)

                                        None // handled by the query set
                                    } else {
                                        Some(listenPath)
                                    }
                                }
                            } else
                                None
                        // Listener maps holding compound listeners, or already processed by an
                        // earlier branch, fall back to reading the whole listener path.
                        case Some((listenPath, listenMap)) => Some(listenPath)
                        case None => Some(dataPath)
                    }

                maybeCachePath foreach { cachePath =>
                    val prevSnap = sparseSnap.find(topListenPath).getOrElse(SnapshotNullNode)
                    // Merges the read into any data already gathered under the same root-most
                    // listener path, so several changes under one listener build a single
                    // snapshot.
                    val newSnap = prevSnap.set(topListenPath.relativePathTo(cachePath), dataPersistence.readTree(cachePath, querySettings))
                    sparseSnap = sparseSnap.set(topListenPath, newSnap)
                }
            }

            (sparseSnap, listenerTree)
        }
    }

    private[namespace] def reevaluateSecurityForChange(
        path: Path,
        changedData: SparseSnapshotTree,
        requestContext: RequestContext
    )(implicit rctx: ReadContext): RemovedListenPoints = stats.timeReevalation {
        // The change is rooted at the namespace root before the tree is notified. The listen
        // points that the tree reports as removed are returned.
        val rootedChangedData = changedData.pushDown(path)

        // Synchronized with all other access to the security listener tree.
        mSecurityListenerTree.synchronized {
            mSecurityListenerTree.notifyOfChange(rootedChangedData, requestContext)
        }
    }

    private[namespace] def startListening(
        listenSpec: ListenSpec,
        conn: ListenerClient,
        querySettings: QuerySettings = defaultQuerySettingsWithConcurrency,
        isNew: Boolean = true): Result[OperationFailure, ListenResult] = {
        // path is the full path of snapshot (without any children)
        val path = listenSpec.path

        // Go ahead and read data if we aren't listening on this
        // location. No need for it otherwise.
        val queryDataIsCachedInViewTree = listenSpec match {
            case TaggedListen(_, SingleViewSpec(_, query)) if !query.isDefault =>
                listenerTreeSnapshot.get(path).exists(_.contains(query))
            case _ => false
        }

        // Data is read before the path lock is taken. A query with an index defined here (other
        // than value order) is read with queryTree; every other listen gets a full read of the
        // path.
        val maybeData: Result[OperationFailure, DataSnapshotNode] =
            if (!queryDataIsCachedInViewTree) {
                listenSpec match {
                    case TaggedListen(_, SingleViewSpec(_, query))
                        if query.index != ValueIndex && _indexTree.indexExists(path, query.index) =>

                        catchingPersistenceExceptions {
                            dataPersistence.queryTree(path, query, querySettings)
                        }
                    case _ =>
                        getData(path, querySettings)
                }
            } else {
                Value(SnapshotNullNode)
            }

        // The read lock is held for the whole registration, so doMaintenance cannot clear the
        // monitor while it is in use. Listens on the same path serialize on one monitor, and the
        // finally block releases the read lock even if registration throws.
        pathLocksGuard.readLock().lock()
        val lock = pathLocks.getOrElseUpdate(path, new Object)
        try lock.synchronized {
            // synchronized so that once we start listening we are sure to get any new data that was written
            val currentListenMap = listenerTree.get(path).getOrElse(ListenMap.Empty)

            // If the read failed, no listener is registered, and the error is returned.
            maybeData.map { initialData =>
                val (listenResult, newListenMap) = {
                    listenSpec match {
                        // Indexed tagged queries become DefaultListener when the query is the
                        // default one, and SingleQueryListener otherwise. Tagged queries without
                        // an index become FallbackListener and get UnIndexedInitialData.
                        case TaggedListen(tag, SingleViewSpec(_, query)) if _indexTree.indexExists(path, query.index) =>
                            stats.logQueryIndexed()
                            query.index match {
                                case PriorityIndex => stats.logQueryOrderedByPriority()
                                case KeyIndex => stats.logQueryOrderedByKey()
                                case ValueIndex => stats.logQueryOrderedByValue()
                                case _ => stats.logQueryOrderedByChild()
                            }
                            if (query.limit.isDefined) stats.logQueryLimit()
                            if (query.isSimpleLimit) stats.logQuerySimpleLimit()
                            if (query.isRange) stats.logQueryRange()
                            if (query.isEquality) stats.logQueryEquality()

                            if (query.isDefault) {
                                val listener = new DefaultListener(conn)
                                (IndexedInitialData(initialData, listener), currentListenMap.updatedDefault(query, listener))
                            } else {
                                val listener = new SingleQueryListener(conn, tag)
                                (IndexedInitialData(initialData, listener), currentListenMap.updated(query, listener))
                            }
                        case TaggedListen(tag, SingleViewSpec(_, query)) =>
                            stats.logQueryUnindexed()
                            val listener = new FallbackListener(conn, path, query, tag)
                            (UnIndexedInitialData(initialData, listener), currentListenMap.updated(listener))
                        case listenSpec: UnTaggedListen =>
                            listenSpec.viewSpec match {
                                case c: CompoundViewSpec =>
                                    val listener = new CompoundListener(conn)
                                    (IndexedInitialData(initialData, listener), currentListenMap.updated(c.querySet, listener))

                                case SingleViewSpec(_, q) =>
                                    // Untagged single views must be default queries ordered by
                                    // priority or by key. Anything else fails these assertions.
                                    assert(q.isDefault)
                                    val index = q.index
                                    assert(index == PriorityIndex || index == KeyIndex)
                                    val listener = new DefaultListener(conn)
                                    (IndexedInitialData(initialData, listener), currentListenMap.updatedDefault(q, listener))
                            }
                    }
                }
                // The global location count only grows when the first listener arrives at a path.
                if (currentListenMap.isEmpty)
                    GlobalStats.logListenerLocationAdded()
                _listenerTree.setValue(path, newListenMap)

                // update stats
                if (isNew)
                    stats.logAddedListener()

                listenResult
            }
        } finally pathLocksGuard.readLock().unlock()
    }

    /**
     * The removal stat and the profiler entry are logged before the lookup, even when no listeners
     * exist at the path. In that case the result is DoNotRemoveView.
     */
    private[namespace] def stopListening(listenSpec: ListenSpec, conn: ListenerClient, pendingTime: Option[Long],
                                         credentials: Credentials, protocol: Protocol): UnListenResult = {
        implicit val nsStats: CooldownTracker = stats
        stats.logRemovedListener()

        val path = listenSpec.path

        profiler.foreach(_.logHandleUnlisten(path, Some(ProfilerClientInfo.fromClientInfo(conn.clientInfo)), credentials,
            protocol, pendingTime, OperationResult.DEFAULT_SUCCESS))

        listenerTree.get(path).map { currentListenMap =>
            val (newListenMap, unlistenResult) = listenSpec match {
                case TaggedListen(tag, view @ SingleViewSpec(_, singleQuery)) =>
                    // Classification uses the index tree as it is now, mirroring startListening. A
                    // fallback listener is removed from the default set, and its removal refers to
                    // the default view at the path.
                    val isIndexed = _indexTree.indexExists(path, singleQuery.index)
                    if (isIndexed) {
                        toUnListenResult(currentListenMap.removed(singleQuery, new SingleQueryListener(conn, tag)), view)
                    } else {
                        toUnListenResult(currentListenMap.removedDefault(new FallbackListener(conn, path, singleQuery, tag)), ViewSpec(path))
                    }
                case UnTaggedListen(compound: CompoundViewSpec) =>
                    toUnListenResult(currentListenMap.removed(compound.querySet, new CompoundListener(conn)), compound)
                case UnTaggedListen(single @ SingleViewSpec(_, query)) =>
                    val index = query.index
                    assert(index == PriorityIndex || index == KeyIndex)
                    toUnListenResult(currentListenMap.removedDefault(new DefaultListener(conn)), single)
            }
            // An empty listener map removes the path from the tree entirely. The snapshot is
            // refreshed either way.
            if (newListenMap.isEmpty) {
                _listenerTree.remove(path)
            } else {
                _listenerTree.setValue(path, newListenMap)
            }
            listenerTreeSnapshot = listenerTree
            unlistenResult

        }.getOrElse(DoNotRemoveView)

    }

    private[this] def toUnListenResult(compoundRemoveResult: (ListenMap, ListenRemoveResult), toRemove: ViewSpec): (ListenMap, UnListenResult) = {
        val (newListenMap, removeResult) = compoundRemoveResult
        removeResult match {
            // The view only needs removing when its last listener has gone.
            case NoListenersRemaining => newListenMap -> ViewNeedsRemove(toRemove)
            case ListenersRemain => newListenMap -> DoNotRemoveView
        }
    }

    private[namespace] def addSecurityListener(fullPath: Path, listener: SecurityListenerClient): Unit = {
        mSecurityListenerTree.synchronized {
            mSecurityListenerTree.addListener(fullPath, listener, stats)
        }
    }

    private[namespace] def removeSecurityListener(fullPath: Path, listener: SecurityListenerClient): Unit = {
        mSecurityListenerTree.synchronized {
            mSecurityListenerTree.removeListener(fullPath, listener, stats)
        }
    }

    /**
     * Builds nested maps that mirror the tree. Each node holding a listener map gets a
     * ".listeners" entry next to its children.
     */
    private[namespace] def getListensForDebugging: Map[String, Any] = listenerTree.reduce[Map[String, Any]] {
        case (maybeValue, childMap) => maybeValue match {
            case None => childMap
            case Some(listenMap) => childMap + (".listeners" -> listenMap.toMap)
        }
    }

    private[namespace] def latestCommittedId: Result[OperationFailure, LogId] = {
        scala.util.Try { dataPersistence.latestCommittedId() } match {
            case scala.util.Success(id: LogId) => Value(id)
            // IllegalStateException becomes InvalidState. Every other exception becomes
            // InvalidOperation.
            case scala.util.Failure(e: IllegalStateException) => Error(InvalidState(e.getMessage))
            case scala.util.Failure(e) => Error(InvalidOperation(e.getMessage))
        }
    }

    private[namespace] def fbkvState: ScalaFuture[Result[OperationFailure, String]] = {
        // The returned future always completes successfully. A failure of the underlying future is
        // carried as an InternalError value instead.
        dataPersistence.fbkvState().transform(v => scala.util.Success(v match {
            case scala.util.Success(v) => Value(v)
            case scala.util.Failure(e) => Error(InternalError(e.getMessage))
        }))(ctx)
    }

    private[namespace] def shutdownFbkvActor(): Unit = dataPersistence.shutdownFbkvActor()

    private[namespace] def changeMembership(membershipChange: MembershipChange): ScalaFuture[Result[OperationFailure, TermInfo]] = {
        // Only the error side is converted, to InternalError with the original reason.
        dataPersistence.changeMembership(membershipChange).map(_.errorMap(e => InternalError(e.reason)))(ctx)
    }

    private[namespace] def disableOplogTruncation(duration: Long, id: Long): Result[OperationFailure, Option[Long]] = {
        scala.util.Try { dataPersistence.disableOplogTruncation(duration, id) } match {
            case scala.util.Success(id: Option[Long]) => Value(id)
            case scala.util.Failure(e: IllegalStateException) => Error(InvalidState(e.getMessage))
            case scala.util.Failure(e) => Error(InvalidOperation(e.getMessage))
        }
    }

    /**
     * These read from and write to whichever persistence layer is current, so after a migration or
     * disablePersistence they refer to the new layer.
     */
    private[namespace] def nodesCachedCount: Long = dataPersistence.nodesCachedCount
    private[namespace] def bytesCachedCount: Long = dataPersistence.bytesCachedCount
    private[namespace] def setPersistenceDebugging(debug: Boolean): Unit = dataPersistence.debug = debug
    private[namespace] def getPersistenceDebugging: Boolean = dataPersistence.debug
    private[namespace] def setCacheDebugging(debug: Boolean): Unit = dataPersistence.cacheDebug = debug
    def getCacheDebugging: Boolean = dataPersistence.cacheDebug

    private[namespace] def wipeOut(): SideEffect[OperationFailure] = {
        // Persistence exceptions are returned as failures rather than thrown.
        catchingPersistenceExceptions {
            dataPersistence.wipeOutStorage()
        }
    }

    def getRuleCoverageReport: String =
        // The report is built by the stable engine's tracker against the stable rules currently in
        // metadata. The rendered value is unwrapped with get.
        JSONEncoder.RAW.render(_stableRulesEngine.ruleTracker.buildReport(metadata.get.rules.value)).get
}

/**
 * Holds the one shadow-mode executor shared by every manager in the process.
 */
private[namespace] object NamespaceManager {

    /** Allow up to 10 threads and a 60 second timeout for executor **/
    private val corePoolSize = 10
    private val maximumPoolSize = 10
    private val keepAliveTime = 60
    private val keepAliveTimeUnit = TimeUnit.SECONDS

    /**
     * Read once, when the executor is first built. Later flag changes do not resize the queue.
     */
    lazy private val maxPerServerBackgroundTasks = FeatureFlags.FbkvMaxPerServerBackgroundTasks.value

    /**
     * Created on first use by newDisconnectPersistence. The core and maximum sizes are equal, so
     * the pool has a fixed 10 threads. Once all 10 are busy and the bounded queue is full,
     * AbortPolicy rejects new tasks with an exception. The gauges are registered once, together
     * with the executor.
     */
    lazy private val shadowModeExecutor: Executor = {
        val exec = new ThreadPoolExecutor(
            corePoolSize, maximumPoolSize,
            keepAliveTime, keepAliveTimeUnit,
            new LinkedBlockingQueue[Runnable](maxPerServerBackgroundTasks),
            new ThreadPoolExecutor.AbortPolicy()) // Reject tasks once the queue is full

        GlobalStats.addFbkvShadowExecutorPoolSizeGauge(() => exec.getPoolSize)
        GlobalStats.addFbkvShadowExecutorActiveTaskGauge(() => exec.getActiveCount)
        GlobalStats.addFbkvShadowExecutorLargestPoolSizeGauge(() => exec.getLargestPoolSize)
        GlobalStats.addFbkvShadowExecutorQueueSize(() => exec.getQueue.size().toLong)
        GlobalStats.addFbkvShadowExecutorSubmittedTaskCount(() => exec.getTaskCount)
        GlobalStats.addFbkvShadowExecutorCompletedTaskCount(() => exec.getCompletedTaskCount)
        exec
    }
}
