package com.allalin.articlelibrary.data.download.models

import com.allalin.articlelibrary.data.room.models.TWXContentItem

/**
 * One download event of an article job: its stage, the item and the progress (0-100) of the stage.
 */
class TWXArticleUpdate(
    val tag: String,
    val stage: Int,
    val item: TWXContentItem,
    val progress: Int,
    val throwable: Throwable? = null
) {
    companion object {
        const val STAGE_STARTED = 1
        const val STAGE_DOWNLOADING = 2
        const val STAGE_UNPACKING = 3
        const val STAGE_DONE = 4
        const val STAGE_STOPPED = 5
        const val STAGE_FAILED = 112
    }
}
