/*
 * Room relation holder: the embedded project plus, matched on project_id, every duration, font,
 * style, collection and item row of that project. Room ignores entitlements and scripting, so they
 * are filled only when the object is built another way, such as from the server's answer.
 */
package com.allalin.articlelibrary.data.room.models.relation

import androidx.room.Embedded
import androidx.room.Ignore
import androidx.room.Relation
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXCustomFont
import com.allalin.articlelibrary.data.room.models.TWXDuration
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.TWXProject

/** A project with everything it holds: the body of the server's application answer. */
class TWXProjectWithRelations {
    @Embedded @JvmField var project: TWXProject? = null
    @Ignore @JvmField var entitlements: TWXEntitlements? = null
    @Relation(parentColumn = "id", entityColumn = "project_id") @JvmField var durations: List<TWXDuration>? = null
    @Relation(parentColumn = "id", entityColumn = "project_id") @JvmField var fonts: List<TWXCustomFont>? = null
    @Relation(parentColumn = "id", entityColumn = "project_id") @JvmField var collectionStyles: List<TWXCollectionStyle>? = null
    @Relation(parentColumn = "id", entityColumn = "project_id") @JvmField var itemStyles: List<TWXItemStyle>? = null
    @Relation(parentColumn = "id", entityColumn = "project_id") @JvmField var collections: List<TWXCollection>? = null
    /**
     * Items are matched by project, not by collection, so this list holds the items of all of the
     * project's collections.
     */
    @Relation(parentColumn = "id", entityColumn = "project_id") @JvmField var items: List<TWXContentItem>? = null
    /**
     * Untyped nested maps, so any JSON object shape fits; Room skips this field.
     */
    @Ignore @JvmField var scripting: HashMap<String, HashMap<*, *>>? = null

    /** The reader's entitlement token, when the request carried a sign-in. */
    class TWXEntitlements {
        @JvmField var token: String? = null
    }
}
