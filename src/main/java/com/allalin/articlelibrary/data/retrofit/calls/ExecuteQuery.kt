/*
 * Applies a finished project response to the Room database on a worker thread. On success it reads
 * the response and the loader through callback.requestCallback.runCallback.loader. For a 304
 * network response it only stores the code and the country code. For a 200 response with a body it
 * first upserts the project. It then fully replaces durations, fonts and collection and item
 * styles for the project. It merges collections and items with the stored rows so that local state
 * survives. Finally it sets the country code from the scripting data.
 */
package com.allalin.articlelibrary.data.retrofit.calls

import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.converter.DateTypeConverter
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.relation.TWXProjectWithRelations
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXGsonKit

import org.json.JSONObject

internal class ExecuteQuery constructor(private val callback: ResponseCallback, private val database: TWXDatabase) : Runnable {
    override fun run() {
        // An unsuccessful response leaves both the database and loader.code unchanged.
        if (callback.apiResponse.isSuccessful) {
            // With an OkHttp cache, a conditional request can report 200 to the caller while its
            // network response is 304; the stored data is then current, so nothing is written.
            if (callback.apiResponse.raw().networkResponse() != null && callback.apiResponse.raw().networkResponse()!!.code() == 304) {
                callback.requestCallback.runCallback.loader.code = callback.apiResponse.raw().networkResponse()!!.code()
                setCountryCode((callback.apiResponse.body() as TWXProjectWithRelations?)?.scripting)
            } else if (callback.apiResponse.code() == 200 && callback.apiResponse.body() != null) {
                val twxProjectWithRelations = callback.apiResponse.body() as TWXProjectWithRelations
                // set response code
                callback.requestCallback.runCallback.loader.code = callback.apiResponse.code()

                // update current project
                twxProjectWithRelations.project?.let {
                    // The stored project is read before the insert so its local showUnpublished
                    // value is copied onto the incoming project.
                    val currentProject = database.projectsDao()!!.getProjectById(it.id)
                    if (currentProject != null) {
                        it.showUnpublished = currentProject.showUnpublished
                    }
                    // The entitlement token is passed only when entitlements are present,
                    // otherwise null.
                    if (twxProjectWithRelations.entitlements != null) {
                                database.projectsDao()!!.insert(
                                    ApplicationCalls.setProjectValues(
                                        currentProject,
                                        it,
                                        twxProjectWithRelations.entitlements!!.token
                                    )
                                )
                            } else {
                        database.projectsDao()!!.insert(
                            ApplicationCalls.setProjectValues(currentProject, it, null)
                        )
                    }
                    it.saveAdvancedFilterLog(callback.requestCallback.runCallback.loader.activity)
                }
                // set durations
                database.durationDao()!!.deleteAllByProjectId(callback.requestCallback.runCallback.loader.projectId)
                // Delete-then-insert replaces the rows: if the response has no durations, the
                // project ends with none stored.
                twxProjectWithRelations.durations?.forEach { duration ->
                    database.durationDao()!!.insert(duration)
                }
                // set fonts
                database.fontsDao()!!.deleteAllByProjectId(callback.requestCallback.runCallback.loader.projectId)
                // Fonts take the loader's projectId, whereas item styles below take the project id
                // from the response body.
                twxProjectWithRelations.fonts?.forEach { font ->
                    font.projectId = callback.requestCallback.runCallback.loader.projectId
                    database.fontsDao()!!.insert(font)
                }
                // set collection styles
                database.collectionStyleDao()!!.deleteAllByProjectId(callback.requestCallback.runCallback.loader.projectId)
                twxProjectWithRelations.collectionStyles?.forEach { collectionStyle ->
                    database.collectionStyleDao()!!.insert(collectionStyle)
                }

                // set collections, keeping the stored offline state
                twxProjectWithRelations.collections?.let { collections ->
                    database.collectionsDao()!!.getCursorAllByProjectId(callback.requestCallback.runCallback.loader.projectId).use {
                        // Walks the stored collections. A stored row that is still in the response
                        // keeps its is_offline value, is re-inserted and is removed from the
                        // incoming list. A stored row missing from the response is deleted.
                        // Example: stored A,B and response B,C gives B updated with its offline
                        // flag, A deleted and C inserted by the loop further down.
                        if (it!!.count > 0) {
                            it.moveToFirst()

                            while (true) {
                                val collection =
                                    collections.getCollection(it.getString(it.getColumnIndex("id")))
                                // The removal casts the list to ArrayList, so the response list
                                // must be a mutable ArrayList.
                                if (collection != null) {
                                    val currentIsOffline: Boolean =
                                        it.getInt(it.getColumnIndex("is_offline")) == 1
                                    collection.offline = currentIsOffline
                                    database.collectionsDao()!!.insert(collection)
                                    (collections as ArrayList<TWXCollection>).remove(collection)
                                } else {
                                    database.collectionsDao()!!
                                        .delete(it.getString(it.getColumnIndex("id")))
                                }
                                // Ends the walk after the last row; an empty cursor is skipped by
                                // the count check above.
                                if (it.moveToNext())
                                    continue
                                break
                            }
                        }
                    }
                    // Only collections with no stored row are left here, and they are inserted
                    // with the offline value from the response.
                    for (collection in collections) {
                        database.collectionsDao()!!.insert(collection)
                    }
                }
                // set items styles
                database.itemStyleDao()!!.deleteAllByProjectId(callback.requestCallback.runCallback.loader.projectId)
                twxProjectWithRelations.itemStyles?.forEach { itemStyle ->
                    itemStyle.projectId = twxProjectWithRelations.project!!.id
                    database.itemStyleDao()!!.insert(itemStyle)
                }
                // set items, keeping the stored visit date, content url and free state
                twxProjectWithRelations.items?.let {
                    // Same merge as for collections, but it keeps last_visit, content_url_string
                    // and is_free from the stored row.
                    database.itemDao()!!.getCursorAllByProjectId(callback.requestCallback.runCallback.loader.projectId)
                        .use { cursor ->
                            if (cursor!!.count > 0) {
                                cursor.moveToFirst()

                                while (true) {
                                    val item = it.getItem(cursor.getString(cursor.getColumnIndex("id")))
                                    if (item != null) {
                                        // last_visit is stored as a long and converted back to a
                                        // date with DateTypeConverter.
                                        item.lastVisit = DateTypeConverter.toDate(
                                            cursor.getLong(
                                                cursor.getColumnIndex(
                                                    "last_visit"
                                                )
                                            )
                                        )
                                        item.contentUrlString =
                                            cursor.getString(cursor.getColumnIndex("content_url_string"))
                                        item.free =
                                            cursor.getInt(cursor.getColumnIndex("is_free")) == 1
                                        database.itemDao()!!.insert(item)
                                        (it as ArrayList<TWXContentItem>).remove(item)
                                    } else {
                                        database.itemDao()!!
                                            .delete(cursor.getString(cursor.getColumnIndex("id")))
                                    }
                                    if (cursor.moveToNext()) continue
                                    break
                                }
                            }

                        }
                    // Inserts the items that had no stored row, using their values from the
                    // response.
                    for (item in it) {
                        database.itemDao()!!.insert(item)
                    }
                }

                twxProjectWithRelations.scripting?.let { setCountryCode(it) }
            }
        }
    }

    /**
     * The map is turned into a Gson tree, and each top-level value is serialized and parsed again
     * as an org.json JSONObject, so each value must be a JSON object or the parse throws. Every
     * entry with a CountryCode key overwrites the setting, so the last one wins. Example:
     * {"s":{"CountryCode":"CH"}} stores "CH".
     */
    private fun setCountryCode(jsonTree: HashMap<String, HashMap<*, *>>?) {
        if (jsonTree != null) {
            val json = TWXGsonKit.getGson().toJsonTree(jsonTree)
            val jsonObject = json.asJsonObject

            for (element in jsonObject.entrySet()) {
                val value = element.value
                val entryJson = TWXGsonKit.getGson().toJson(value)
                val currentJson = convertStringToJson(entryJson)

                if (currentJson.has("CountryCode")) {
                    val currentCountryCode = currentJson.get("CountryCode")
                    TWXReaderSettings.setCountryCode(currentCountryCode.toString())
                }
            }
        }
    }

    /**
     * Linear search that returns the first item with a matching id, or null.
     */
    private fun List<TWXContentItem>.getItem(id: String): TWXContentItem? {
        return find {
            it.id == id
        }
    }

    private fun List<TWXCollection>.getCollection(id: String): TWXCollection? {
        return find {
            it.id == id
        }
    }

    private fun convertStringToJson(value: String): JSONObject =
        JSONObject(value)
}
