/*
 * Keeps a process-wide list of download listeners and fans each download event out to all of them.
 * Subscribe, remove and the three push methods share one lock, and each listener is matched by
 * identity. A push only launches the callbacks: listeners that are an Activity, Fragment, View or
 * ViewHolder run on the main dispatcher, and all others run on IO. A separate list records
 * download ids of unfinished downloads.
 */
package com.allalin.articlelibrary.data.download

import android.app.Activity
import android.view.View
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate
import com.allalin.articlelibrary.kits.core.TWXLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object TWXDownloadSubscribe {

    /**
     * Guards subscribers only, so membership checks and pushes never see a half-updated list.
     */
    private val lock = Any()

    private val subscribers: ArrayList<TWXDownloaderSubscriber> = arrayListOf()

    /**
     * Holds download ids rather than listener objects, and holds each id at most once.
     */
    private val unfinishedSubscribers = arrayListOf<String>()

    @JvmStatic
    public fun subscribe(subber: TWXDownloaderSubscriber) {
        synchronized(lock) {
            // isSubberSubscribed takes the same lock again, which is fine because JVM monitors are
            // reentrant. The check uses identity, so two equal but distinct listeners are both
            // added.
            if (!isSubberSubscribed(subber)) {
                subscribers.add(subber)
            }
        }
    }

    @JvmStatic
    public fun isSubberSubscribed(subber: TWXDownloaderSubscriber): Boolean {
        synchronized(lock) {
            subscribers.forEach {
                // Returning from inside synchronized releases the lock before the caller gets
                // true.
                if (it === subber) return true
            }
        }
        return false
    }

    @JvmStatic
    public fun remove(subber: TWXDownloaderSubscriber) {
        synchronized(lock) {
            val iterator: MutableIterator<TWXDownloaderSubscriber> =
                subscribers.iterator()
            while (iterator.hasNext()) {
                // The iterator's own remove is used because removing from the list directly during
                // iteration would throw ConcurrentModificationException.
                if (iterator.next() === subber) {
                    try {
                        iterator.remove()
                    } catch (e: Exception) {
                        /* unneeded */
                    }
                }
            }
        }
    }

    /**
     * Chooses the dispatcher for each callback, so UI-bound listeners are invoked on the main
     * thread.
     */
    @Suppress("deprecation")
    private fun isUi(subscriber: TWXDownloaderSubscriber): Boolean =
        subscriber is Activity || subscriber is Fragment || subscriber is View || subscriber is RecyclerView.ViewHolder

    //region push-events
    fun pushDownloadOfflineComplete(downloadId: String) {
        synchronized(lock) {
            subscribers.forEach {
                TWXLogger.debug("TWXDownloadSubscriber (download offline completed):" + it.javaClass.simpleName)
                if (isUi(it)) {
                    // The callback only runs after the lock is released, because launch schedules
                    // the work and returns at once. Each event makes a new scope that nothing
                    // cancels.
                    CoroutineScope(Dispatchers.Main).launch {
                        it.onDownloadOfflineComplete(downloadId)
                    }
                    // Skips the IO launch, so each listener gets exactly one callback for each
                    // event.
                    return@forEach
                }
                CoroutineScope(Dispatchers.IO).launch {
                    it.onDownloadOfflineComplete(downloadId)
                }
            }
        }
    }

    fun pushDownloadArticleUpdate(update: TWXArticleUpdate) {
        synchronized(lock) {
            subscribers.forEach {
                if (isUi(it)) {
                    CoroutineScope(Dispatchers.Main).launch {
                        it.onDownloadArticleUpdate(update)
                    }
                    return@forEach
                }
                CoroutineScope(Dispatchers.IO).launch {
                    it.onDownloadArticleUpdate(update)
                }
            }
        }
    }

    fun pushDownloadArticleFailed(update: TWXArticleUpdate) {
        synchronized(lock) {
            subscribers.forEach {
                if (isUi(it)) {
                    CoroutineScope(Dispatchers.Main).launch {
                        it.onDownloadFailed(update)
                    }
                    return@forEach
                }
                CoroutineScope(Dispatchers.IO).launch {
                    it.onDownloadFailed(update)
                }
            }
        }
    }
    //endregion

    //region save-unfinished-subscriber

    @JvmStatic
    public fun saveUnfinishedDownloadSubscriber(downloadId: String?) {
        // A null id is ignored rather than stored.
        if (downloadId != null) {
            if (!unfinishedSubscribers.contains(downloadId)) {
                unfinishedSubscribers.add(downloadId)
            }
        }
    }

    @JvmStatic
    public fun subscriberUnfinishedDownloadExists(downloadId: String?): Boolean =
        if (downloadId != null) {
            unfinishedSubscribers.contains(downloadId)
        } else false

    @JvmStatic
    public fun unSaveUnfinishedDownloadSubscriber(downloadId: String?) {
        if (downloadId != null) {
            if (unfinishedSubscribers.contains(downloadId)) {
                // Because saving keeps ids unique, this removes the only occurrence.
                unfinishedSubscribers.removeAt(unfinishedSubscribers.indexOf(downloadId))
            }
        }
    }
    //endregion

    //region interface-subscriber
    interface TWXDownloaderSubscriber {
        public fun onDownloadArticleUpdate(update: TWXArticleUpdate)
        public fun onDownloadOfflineComplete(downloadId: String)
        public fun onDownloadFailed(update: TWXArticleUpdate)
    }
    //endregion
}
