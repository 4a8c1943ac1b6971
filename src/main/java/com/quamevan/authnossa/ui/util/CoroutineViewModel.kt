/*
 * A ViewModel that is also a coroutine scope on the main dispatcher; onCleared cancels any job in
 * its list that is not already cancelled.
 */
package com.quamevan.authnossa.ui.util

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainCoroutineDispatcher

open class CoroutineViewModel : ViewModel(), CoroutineScope {

    override val coroutineContext: MainCoroutineDispatcher = Dispatchers.Main

    protected val jobs = arrayListOf<Job>()

    override fun onCleared() {
        super.onCleared()
        jobs.forEach {
            if (!it.isCancelled) {
                it.cancel()
            }
        }
    }

    /**
     * Appends to whichever list is passed in, and only jobs in the field list are cancelled on
     * clear.
     */
    fun add(jobs: ArrayList<Job>, job: Job) {
        jobs.add(job)
    }
}
