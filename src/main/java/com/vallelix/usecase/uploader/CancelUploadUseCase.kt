/*
 * Deletes an upload record by id on the IO scheduler, only once the returned `Completable` is
 * subscribed; a thrown exception becomes an error.
 */
package com.vallelix.usecase.uploader

import com.vallelix.dagger.IoScheduler

import io.reactivex.rxjava3.core.Completable
import io.reactivex.rxjava3.core.Scheduler

class CancelUploadUseCase(
    private val uploadRepository: UploadRepository,
    @IoScheduler private val ioScheduler: Scheduler
) {

    fun execute(id: Long) = Completable
        .fromCallable {
            uploadRepository.deleteUpload(id)
        }
        .subscribeOn(ioScheduler)
}
