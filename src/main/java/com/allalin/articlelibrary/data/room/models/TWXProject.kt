/*
 * Room entity for a project row, also parcelled as JSON through TWXModelJson. Boolean and Float
 * fields are primitive, matching their NOT NULL columns, while text and date fields stay nullable.
 * advancedFilterLog is not a column: Room ignores it, so it lives only in memory and in the
 * parcel's JSON, and saveAdvancedFilterLog copies it to a file.
 */
package com.allalin.articlelibrary.data.room.models

import android.app.Activity
import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.allalin.articlelibrary.kits.core.TWXLogger
import java.io.File
import java.util.Date

/** A publication: its settings from the server plus the values kept on the device. */
@Entity(tableName = "projects")
class TWXProject : Parcelable {
    @PrimaryKey @JvmField var id: String = ""
    @JvmField var title: String? = null
    @ColumnInfo(name = "entitlement_token") @JvmField var entitlementToken: String? = null
    @ColumnInfo(name = "entitlements_enabled") @JvmField var entitlementsEnabled: Boolean = false
    @ColumnInfo(name = "entitlements_auto_logout") @JvmField var entitlementsAutoLogout: Boolean = false
    @ColumnInfo(name = "entitlements_login_title") @JvmField var entitlementsLoginTitle: String? = null
    @ColumnInfo(name = "entitlements_logout_title") @JvmField var entitlementsLogoutTitle: String? = null
    @ColumnInfo(name = "entitlements_login_description") @JvmField var entitlementsLoginDescription: String? = null
    @ColumnInfo(name = "entitlements_logout_description") @JvmField var entitlementsLogoutDescription: String? = null
    @ColumnInfo(name = "show_unpublished") @JvmField var showUnpublished: Boolean = false
    /**
     * Date fields go to INTEGER columns, which needs a Room converter for Date; in parcels
     * TWXModelJson writes them as epoch milliseconds.
     */
    @ColumnInfo(name = "last_visit") @JvmField var lastVisit: Date? = null
    /**
     * This column name has to match last_recieved_uri in TWXSchema exactly.
     */
    @ColumnInfo(name = "last_recieved_uri") @JvmField var lastRecievedUri: String? = null
    @ColumnInfo(name = "next_full_reload") @JvmField var nextFullReload: Date? = null
    @ColumnInfo(name = "nav_bar_tint_color") @JvmField var navBarTintColor: String? = null
    @ColumnInfo(name = "nav_bar_background_color") @JvmField var navBarBackgroundColor: String? = null
    @ColumnInfo(name = "nav_bar_foreground_color") @JvmField var navBarForegroundColor: String? = null
    @ColumnInfo(name = "title_font_id") @JvmField var titleFontId: String? = null
    /**
     * Defaults to 0f and is stored in the REAL NOT NULL column title_font_size.
     */
    @ColumnInfo(name = "title_font_size") @JvmField var titleFontSize: Float = 0f
    @ColumnInfo(name = "allow_social_sharing") @JvmField var allowSocialSharing: Boolean = false
    @ColumnInfo(name = "blur_when_in_background") @JvmField var blurWhenInBackground: Boolean = false
    @ColumnInfo(name = "offline_mode") @JvmField var offlineMode: Boolean = false
    @ColumnInfo(name = "support_email") @JvmField var supportEmail: String? = null
    @ColumnInfo(name = "privacy_policy_url") @JvmField var privacyPolicyUrl: String? = null
    @ColumnInfo(name = "privacy_policy_button_title") @JvmField var privacyPolicyButtonTitle: String? = null
    @ColumnInfo(name = "search_collection_style_id") @JvmField var searchCollectionStyleId: String? = null
    @ColumnInfo(name = "search_cell_style_id") @JvmField var searchCellStyleId: String? = null
    @ColumnInfo(name = "use_hamburger_menu") @JvmField var useHamburgerMenu: Boolean = false
    @ColumnInfo(name = "hamburger_menu_width") @JvmField var hamburgerMenuWidth: Float = 0f
    /** Log of the server's advanced filter for this device; only kept on disk, see [saveAdvancedFilterLog]. */
    @Ignore @JvmField var advancedFilterLog: String? = null

    fun getId(): String = id

    /**
     * An empty token counts the same as no token.
     */
    fun hasEntitlementToken(): Boolean = !entitlementToken.isNullOrEmpty()

    /**
     * Reports only the stored flag and does not look at the token.
     */
    fun supportsEntitlements(): Boolean = entitlementsEnabled

    /** Writes the advanced filter log of the last project load to the cache dir (advanced-filter.log). */
    fun saveAdvancedFilterLog(activity: Activity?) {
        // Without a log or an activity there is nothing to write, and both cases return quietly.
        val log = advancedFilterLog ?: return
        if (activity == null) return
        try {
            // Each call overwrites the file with the latest log; writeText uses UTF-8.
            File(activity.cacheDir, "advanced-filter.log").writeText(log)
        } catch (e: Exception) {
            TWXLogger.error(e)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = TWXModelJson.write(this, dest)

    companion object {
        @JvmField val CREATOR = TWXModelJson.creator(TWXProject::class.java)
    }
}
