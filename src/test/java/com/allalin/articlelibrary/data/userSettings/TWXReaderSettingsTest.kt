package com.allalin.articlelibrary.data.userSettings

import com.allalin.articlelibrary.TWXTestState
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.kits.TWXDebugKit
import com.allalin.articlelibrary.kits.TWXFileKit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowStatFs
import java.net.URL

class TWXReaderSettingsTest : TWXTestState() {
    @Test
    fun theShippedSettingsFileIsReadAtStartAndPointsAtTheLocalServer() {
        // The application read the file in onCreate.
        assertEquals("sample-app", TWXReaderSettings.applicationId())
        assertEquals("sample-project", TWXReaderSettings.projectId())
        // Each base URL must end in "/", as Retrofit requires of base URLs that relative paths are
        // resolved against.
        for (url in listOf(TWXReaderSettings.apiBaseUrl(), TWXReaderSettings.newAnalyticsApiUrl())) {
            assertEquals("127.0.0.1", URL(url).host)
            assertTrue(url.endsWith("/"))
        }
        assertFalse(TWXDebugKit.isDebugMode() || TWXReaderSettings.isReviewerMode() || TWXReaderSettings.isScannedApp())
        // The parts are joined with no separator: "release." plus "sample-app" plus the package
        // name.
        assertEquals(TWXFileKit.databasePath(app) + "release.sample-appcom.allalin.articlelibrary.sqlite",
            TWXDatabaseHelper.getDatabasePath(app))
        // max_free_space 0: the free space of the device is the limit.
        ShadowStatFs.registerStats(app.filesDir, 100, 50, 50)
        assertEquals(50L * ShadowStatFs.BLOCK_SIZE, TWXReaderSettings.maxFreeSpace(app))

        // The reader's own choices override the file; the server's country code comes as JSON text.
        assertFalse(TWXReaderSettings.includeUnpublishedArticles())
        // The setter overrides the file's value, which was false.
        TWXReaderSettings.setIncludeUnpublishedArticles(true)
        assertTrue(TWXReaderSettings.includeUnpublishedArticles())
        // The country code is stored as the quoted JSON text and read back without its quotes, as
        // BE.
        TWXReaderSettings.setCountryCode("\"BE\"")
        assertEquals("BE", TWXReaderSettings.getCountryCode())
        assertTrue(TWXPreferences.sendAnalyticsData(app))
        // Sending analytics is on by default, and the setter turns it off.
        TWXPreferences.setSendAnalyticsData(false, app)
        assertFalse(TWXPreferences.sendAnalyticsData(app))
    }
}
