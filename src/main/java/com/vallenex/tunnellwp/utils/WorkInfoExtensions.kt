package com.vallenex.tunnellwp.utils

import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.work.WorkInfo

/**
 * observeForever for one work request's info, removed once the work has finished, as a finished
 * request changes no more.
 */
fun LiveData<WorkInfo>.observeUntilFinished(onChanged: (WorkInfo) -> Unit) {
    observeForever(object : Observer<WorkInfo> {
        override fun onChanged(workInfo: WorkInfo) {
            onChanged(workInfo)
            if (workInfo.state.isFinished) removeObserver(this)
        }
    })
}
