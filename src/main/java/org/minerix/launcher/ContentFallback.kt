/*
 * Finds a replacement source for the item that is playing and reports at most one choice through
 * done. next turns down early the cases it can't serve, then starts a 20-second timeout and asks
 * CloudSync for the available providers. It then runs pick on the single worker thread against the
 * combined catalog database. pick ranks compatible candidates and checks each one for resume fit
 * and free room; for episodes it also matches the episode inside each candidate series. An
 * AtomicBoolean lets only the first of the timeout and the worker result through, and done is
 * skipped if the activity, owner or profile has changed since the call.
 */
package org.minerix.launcher

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

internal object ContentFallback {
  /**
   * One shared thread, so searches from separate calls run one at a time and off the main thread.
   */
  private val worker = Executors.newSingleThreadExecutor()

  /**
   * Key kept in tried and in the failure memory, for example key "k1", kind "movie" and id "42"
   * give "k1:movie:42".
   */
  fun reference(key: String, item: CatalogItem) = "$key:${item.kind}:${item.id}"

  fun next(
    activity: Activity,
    current: CatalogItem,
    position: Long,
    duration: Long,
    tried: Set<String>,
    knownEpisode: SeriesEpisode? = null,
    source: Provider? = null,
    savedProgress: WatchProgress? = null,
    historyKey: String = "",
    done: (ContentFallbackChoice?) -> Unit,
  ) {
    // Owner and profile are captured here so scope can later throw away a result that arrives
    // after either one has changed.
    val owner = ProviderLibraryOptions.owner(activity)
    val profile = ProfileStore.activeId(activity)
    val provider = source ?: runCatching { CredentialStore(activity).load() }.getOrNull()
    // && binds tighter than ||, so the first test fails only when there is neither a provider nor
    // saved progress.
    if (provider == null && savedProgress == null || !ProviderLibraryOptions(activity).combined ||
      MirrorSession.active != null || LiveDvr.recordingId() != null || tried.size >= 8
    ) {
      done(null); return
    }
    // Saved progress takes the caller's historyKey; otherwise the identity comes from the
    // provider.
    val identity = when {
      savedProgress != null -> historyKey
      provider != null -> SeriesHistory.identity(provider)
      else -> ""
    }
    // The history identity must be a 64-character lowercase hex digest.
    if (!identity.matches(Regex("[a-f0-9]{64}"))) {
      done(null); return
    }
    val memory = ContentSourceMemory(activity, owner, profile)
    // completed makes delivery happen only once; client holds the request in flight so finish can
    // cancel it.
    val completed = AtomicBoolean(false); val client = AtomicReference<XtreamClient?>()
    val main = Handler(Looper.getMainLooper()); val started = SystemClock.elapsedRealtime()
    // Matches the posted timeout, so valid() on the worker stops at the same moment the timeout
    // fires.
    val deadline = started + 20_000
    // lateinit because finish refers to timeout before it is assigned; it is set before anything
    // is posted.
    lateinit var timeout: Runnable
    // Reports the result once, cancelling the timeout and any running request.
    fun finish(choice: ContentFallbackChoice?) {
      if (completed.compareAndSet(false, true)) {
        main.removeCallbacks(timeout)
        // getAndSet(null) clears the slot, so use's finally block won't find it still set.
        client.getAndSet(null)?.cancel()
        // If scope fails, completed stays true and done is never called.
        if (scope(activity, owner, profile)) done(choice)
      }
    }
    timeout = Runnable { finish(null) }
    main.postDelayed(timeout, 20_000L)
    fun valid() = !completed.get() && scope(activity, owner, profile) &&
      SystemClock.elapsedRealtime() < deadline

    // check throws IllegalStateException when the call is no longer valid. In pick, an exception
    // from here that isn't caught ends the search with null through runCatching below.
    fun <T> use(service: Provider, work: (XtreamClient) -> T): T {
      check(valid())
      val api = XtreamClient(service, true)
      client.set(api)
      try {
        check(valid()); return work(api)
      } finally {
        // Clears the slot only if it still holds this client, so a newer one is not lost.
        client.compareAndSet(api, null); api.cancel()
      }
    }

    // Any failure, including an expired deadline, counts as no room.
    fun hasRoom(entry: SavedProvider) = runCatching {
      use(entry.provider) { api -> api.access().hasRoom }
    }.getOrDefault(false)

    fun pick(database: SearchDatabase, services: List<SavedProvider>) = run search@{
      if (!valid()) return@search null
      // Episodes are matched at series level, using the series id.
      val isEpisode = current.kind == "episode"
      val contentKind = if (isEpisode) "series" else current.kind
      val contentId = if (isEpisode) current.seriesId else current.id
      val facts = database.identity(identity, contentKind, contentId)
      val rawCandidates = database.sourceCandidates(services.map { it.key }, identity, contentKind, contentId)
      val savedAnchor = savedProgress?.let {
        SourceCandidate(SearchResult(
          "series", contentId, contentId, it.series.name, it.series.image, "", "", identity,
        ), null)
      }
      // The saved-progress anchor wins, then the first raw candidate; with neither there is
      // nothing to compare against.
      val anchor = savedAnchor ?: rawCandidates.firstOrNull() ?: return@search null
      // The anchor goes in front when it shares a listing name with the first raw candidate. With
      // saved progress and no such match, a series name search fills the list. When the anchor is
      // the raw head itself, distinctBy removes the duplicate.
      val candidates = if (rawCandidates.isNotEmpty() &&
        SourceMatchRules.sameListingName(anchor.result.name, rawCandidates.first().result.name)
      ) listOf(anchor) + rawCandidates
      else if (savedAnchor != null) listOf(anchor) + database.candidates(services.map { it.key }, "series", anchor.result.name)
        .map { SourceCandidate(it, null) }
      else rawCandidates
      // Keeps compatible results from the chosen services, with a language check only for saved
      // progress, and drops attempted ones. It orders them by service index, health (0 if fresh
      // and online, else 1), past failures and quality, plus preference and pins.
      val alternatives = SmartSourceRules.compatible(
        anchor, candidates.distinctBy { SmartSourceRules.reference(it.result) }, SourceMatchDecisions(activity)::status,
      ).map(SourceCandidate::result).filter { result ->
        services.any { it.key == result.providerKey } &&
          (savedProgress == null || LanguageFilter(activity, profile).accepts(result.name))
      }.filterNot { SmartSourceRules.attempted(it.providerKey, tried) }.let { results ->
        SmartSourceRules.order(
          results.map { result ->
            val service = services.first { it.key == result.providerKey }
            val health = ProviderHealth.cached(activity, service.provider)
            SourceRank(
              SmartSourceRules.reference(result), service.key, services.indexOf(service),
              if (ProviderHealthRules.fresh(health) && health?.state == "online") 0 else 1,
              failed = memory.failed(SmartSourceRules.reference(result)),
              height = SourceFeatures.quality(result.name, null),
            )
          }, memory.preferredFor(anchor.result, facts), ProviderLibraryOptions(activity).pinned,
        ).let { order -> order.map { rank -> results.first { SmartSourceRules.reference(it) == rank.reference } } }
      }
      if (current.kind == "movie") {
        alternatives.forEach { candidate ->
          val service = services.firstOrNull { it.key == candidate.providerKey } ?: return@forEach
          if (!valid()) return@search null
          val movie = CatalogItem(
            candidate.id, candidate.name, "movie", candidate.image, candidate.extension,
          )
          val alt = database.identity(service.key, "movie", candidate.id)
          // The duration is the caller's if positive, else the catalog's, else 0.
          if (!SourceMatchRules.resume(position, duration.takeIf { it > 0 } ?: facts?.duration ?: 0L, alt?.duration ?: 0L)) {
            return@forEach
          }
          if (hasRoom(service) && valid()) return@search ContentFallbackChoice(service, movie)
          // Reached when the resume check passed but there was no room or time ran out.
          memory.failure(reference(service.key, movie))
        }
      } else if (current.kind == "episode") {
        if (alternatives.isEmpty()) return@search null
        // No original exists with saved progress. A known episode counts only if its ids match and
        // it has explicit numbering or an air date; otherwise the current provider's series
        // details must hold exactly one episode with this id.
        val original = if (savedProgress != null) null
        else knownEpisode?.takeIf {
          it.item.id == current.id && it.item.seriesId == current.seriesId &&
            (it.explicitNumbering || it.airDate.isNotBlank())
        } ?: provider?.let { activeService ->
          use(activeService) { api ->
            val summary = SeriesSummary(current.seriesId, current.seriesName)
            api.seriesDetails(summary).episodes.singleOrNull { it.item.id == current.id }
          }
        }
        if (savedProgress == null && original == null) return@search null
        // Caps the number of series detail requests, which are the costly step.
        val maximumVerified = 8
        alternatives.take(maximumVerified).forEach { candidate ->
          if (!valid()) return@search null
          val service = services.firstOrNull { it.key == candidate.providerKey } ?: return@forEach
          val details = try {
            use(service.provider) { api -> api.seriesDetails(SeriesSummary(candidate.id, candidate.name, candidate.image)) }
          } catch (e: Exception) {
            // A detail fetch that fails is recorded and skipped; the loop goes on.
            memory.failure(SmartSourceRules.reference(candidate)); return@forEach
          }
          val language = database.itemLanguage(service.key, "series", candidate.id, candidate.name) ?: ""
          val fresh = SourceCandidate(candidate, details.identity, language)
          val assessment = SourceMatchRules.assess(
            anchor, fresh, candidates,
          )
          // A POSSIBLE match needs a stored decision with a positive status.
          if (assessment.confidence == SourceMatchRules.Confidence.NONE || (
              assessment.confidence == SourceMatchRules.Confidence.POSSIBLE &&
              SourceMatchDecisions(activity).status(anchor, fresh) <= 0
            )) return@forEach
          // Saved progress needs a strong resume resolution; otherwise the candidate is skipped.
          val resume = savedProgress?.let { history ->
            SeriesResumeRules.resolve(history, details)?.takeIf { it.strong } ?: return@forEach
          }
          // Needs exactly one equivalent episode; no match or more than one skips the candidate.
          val match = if (savedProgress == null)
            details.episodes.filter { EpisodeSourceRules.equivalent(original!!, it) }
              .singleOrNull() ?: return@forEach
          else resume!!.episode ?: return@forEach
          val key = reference(service.key, match.item)
          if (tried.contains(key)) return@forEach
          val resumeAt = if (savedProgress != null) resume!!.position else position
          // Completed history passes duration 0 to the resume check.
          val resumeDuration = if (savedProgress?.completed == true) 0L
            else duration.takeIf { it > 0 } ?: original?.durationMs ?: 0L
          if (SourceMatchRules.resume(resumeAt, resumeDuration, match.durationMs) && hasRoom(service) && valid()) {
            // The chosen provider is stored for this series before returning.
            SeriesProviderChoice.remember(activity, service.provider, details)
            return@search ContentFallbackChoice(
              service, match.item, match, EpisodeOrder.next(details.episodes, match.item.id),
              resume?.position,
            )
          }
          memory.failure(SmartSourceRules.reference(candidate))
        }
      }
      null
    }
    CloudSync.availableProviders(activity) { all ->
      if (!valid()) { finish(null); return@availableProviders }
      val visibleIds = ProviderLibraryOptions(activity).selected()
      val services = all.filter { it.key in visibleIds }
      worker.execute {
        val choice = runCatching {
          // use closes the database; any exception gives a null choice.
          SearchDatabase(activity, "combined-catalog.db").use { pick(it, services) }
        }.getOrNull()
        // Posted so that finish and done run on the main thread.
        main.post { finish(choice) }
      }
    }
  }

  /**
   * True only while the activity is alive and the owner and active profile are the ones captured
   * at the call.
   */
  private fun scope(
    activity: Activity, owner: String, profile: String,
  ) = !activity.isFinishing && !activity.isDestroyed && owner == ProviderLibraryOptions.owner(activity) &&
    profile == ProfileStore.activeId(activity)
}
