/*
 * Qualifiers that tell apart injected schedulers and a dispatcher of the same type, and are kept
 * at runtime.
 */
package com.vallelix.dagger

import javax.inject.Qualifier

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class IoScheduler

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class NewThreadScheduler

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class TimerScheduler

@Qualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class IoDispatcher
