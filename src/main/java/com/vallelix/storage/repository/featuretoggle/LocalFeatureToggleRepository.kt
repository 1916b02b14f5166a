/*
 * Keeps the local toggle model in a BehaviorSubject, filled once at construction from JSON in
 * private shared preferences on the IO scheduler. Readers subscribe through observe() or take the
 * current value through get(), and both wait for that first load. Writes go through save(), which
 * persists the JSON, publishes the model and clears the memoized API version that getApiVersion()
 * rebuilds under the same lock.
 */
package com.vallelix.storage.repository.featuretoggle

import android.content.Context
import android.content.SharedPreferences

import com.google.gson.Gson
import com.vallelix.Environment
import com.vallelix.dagger.IoScheduler
import com.vallelix.util.apiVersionsComparator
import com.vallelix.util.extractApiVersions

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.core.Scheduler
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.subjects.BehaviorSubject

class LocalFeatureToggleRepository(
    private val context: Context,
    private val gson: Gson,
    private val environment: Environment,
    @IoScheduler private val scheduler: Scheduler
) {

    companion object {
        private const val PREFS_NAME = "toggles_prefs"
        private const val PREFS_KEY = "toggles"
    }

    @Volatile
    private var cachedApiVersion: String? = null

    /**
     * Has no value until the init load emits, so get() and observe() wait for it.
     */
    private val cache: BehaviorSubject<LocalFeatureToggleModel> = BehaviorSubject.create()

    private val prefs: SharedPreferences by lazy {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    init {
        // Stored toggles are only honoured in development builds
        Completable.fromCallable {
            val toggleModel = if (environment.isDevelopmentBuild()) {
                prefs.getString(PREFS_KEY, null)?.let {
                    gson.fromJson(it, LocalFeatureToggleModel::class.java)
                } ?: LocalFeatureToggleModel()
            } else {
                LocalFeatureToggleModel()
            }
            cache.onNext(toggleModel)
        }.subscribeOn(scheduler).subscribe()
    }

    fun observe(): Observable<LocalFeatureToggleModel> {
        // Data-class equality means saving a model equal to the current one emits nothing new
        // here.
        return cache.observeOn(scheduler).distinctUntilChanged()
    }

    fun get(): Single<LocalFeatureToggleModel> {
        return cache.observeOn(scheduler).firstOrError()
    }

    fun apply(action: LocalFeatureToggleModel.() -> LocalFeatureToggleModel) {
        // Blocks the calling thread until the cache holds a value.
        val toggleModel = get().blockingGet()
        save(toggleModel.action())
    }

    @Synchronized
    fun save(modelLocal: LocalFeatureToggleModel) {
        // Cleared first so the next getApiVersion() call recomputes from the model published
        // below.
        cachedApiVersion = null
        val json = gson.toJson(modelLocal)
        // apply() writes to disk in the background; the cache is updated without waiting for it.
        prefs.edit().putString(PREFS_KEY, json).apply()
        cache.onNext(modelLocal)
    }

    fun getApiVersion(): Single<String> {
        return get().map {
            // Locks on the same monitor as save() and reads the model under the lock, so a version
            // computed from an old model is not cached during a save.
            synchronized(this) {
                cachedApiVersion ?: run {
                    val calculatedApiVersion = if (environment.isDevelopmentBuild()) {
                        // cache.value is non-null here because get() only emits once the cache has
                        // a value; the constant is used when the model yields no version.
                        cache.value!!.calculateApiVersion() ?: "1.11.11"
                    } else {
                        "1.11.11"
                    }
                    cachedApiVersion = calculatedApiVersion
                    calculatedApiVersion
                }
            }
        }
    }

    /**
     * Returns the highest version by apiVersionsComparator, or null when extractApiVersions
     * returns none.
     */
    private fun LocalFeatureToggleModel.calculateApiVersion(): String? = extractApiVersions().maxWithOrNull(apiVersionsComparator())
}
