/*
 * Refreshes a collection screen after a project update request. On HTTP 200 it re-reads the
 * collection, project, root items and style on a Room database task, then either reloads the
 * screen or opens a new screen when the collection's display mode changed. Other codes and
 * failures just reload the screen. The response and failure paths shown here set the first slot of
 * the shared projectReloadDone array to true.
 */
package com.allalin.articlelibrary.ui.activities.base

import com.allalin.articlelibrary.data.callbacks.TWXCallbackWithResult
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.retrofit.base.TWXRetroCallback
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.kits.core.TWXLogger
import com.allalin.articlelibrary.ui.TWXNavigator

import java.util.Date
import java.util.Locale

internal class TWXBaseCollectionActivityUpdateProjectCallback(private val activity: TWXBaseCollectionActivity, private val projectReloadDone: BooleanArray) : TWXRetroCallback<Void>() {
	override fun onResponse(code: Int, objectT: Void?) {
		if (code == 200 && activity.collection != null) {
			TWXDatabaseHelper.executeTask(activity.context, object : RoomCallback<TWXCollection> {
				override fun executeQuery(database: TWXDatabase): TWXCollection? {
					// Looked up before the project reload so its collectionStyleId can select the
					// style below; a null result skips that step.
					val collection = database.collectionsDao()!!.find(activity.collection!!.id)

					//reload project meta
					activity.project = database.projectsDao()!!.getProjectById(activity.project!!.id)

					val root = database.collectionsDao()!!.getRoot(activity.project!!.id)
					val items = database.itemDao()!!.getAll(activity.project!!.id, root!!.id)
					// Items under the project's root collection get their offline values reset,
					// and each item passed back is redrawn through reloadContentItem.
					TWXDownloadManager.getJobManager(activity.context!!)!!.resetCollectionOfflineValues(activity.project!!, items!!, object : TWXCallbackWithResult<List<TWXContentItem?>> {
						override fun callback(result: List<TWXContentItem?>?) {
							if (result != null) {
								for (item in result) {
									activity.reloadContentItem(item)
								}
							}
						}
					})

					activity.reloadContentItem(activity.contentItem)

					//Set next reload moment
					if (activity.project != null) {
						val nextReload = Date()
						// 5 * 60000 ms = 300000 ms; the project is written back with this time as
						// nextFullReload.
						nextReload.setTime(nextReload.getTime() + 5 * 60000) //add 5 minutes
						activity.project!!.nextFullReload = nextReload
						database.projectsDao()!!.insert(activity.project)
					}

					//Get the style to which the collection is set...
					if (activity.project != null && collection != null) {
						activity.style = database.collectionStyleDao()!!.getFromCollectionStyleId(activity.project!!.id, collection.collectionStyleId)
					}
					return collection
				}

				override fun onResult(result: Any?) {
					try {
						projectReloadDone[0] = true
						// Compared ignoring case, so "List" and "list" count as the same mode and
						// lead to an in-place reload. A different mode opens a new screen for the
						// collection and finishes this one.
						if (!activity.collection!!.openCollectionAs.equals((result as TWXCollection).openCollectionAs!!.lowercase(Locale.getDefault()), ignoreCase = true)) {
							//not supported view for new collection
							TWXNavigator.navigateToViewControllerForCollection(result, null, activity.project!!, activity, true, 0)
							activity.finish()
						} else {
							//supported, reload
							activity.collection = result
							activity.reloadData()
						}
						activity.isFullReloadNeeded = false //reset after full reload
					} catch (e: NullPointerException) {
						// A null collection, openCollectionAs or project here is only logged;
						// projectReloadDone was set first, so it still reads true.
						TWXLogger.error(e)
					}

				}
			})
		} else {
			projectReloadDone[0] = true
			activity.reloadData()
		}
	}

	override fun onFailure(t: Throwable?) {
		//Error message
		if (t!!.message != null && !activity.isInvalidAppKeyException(t.message)) {
			activity.displayError(t.message)
		}

		// A failure still marks the reload done and reloads the screen, the same as a non-200
		// response.
		projectReloadDone[0] = true
		activity.reloadData()
	}
}
