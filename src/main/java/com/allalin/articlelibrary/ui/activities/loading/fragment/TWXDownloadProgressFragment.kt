/*
 * Keeps a percent per item id and a byte size per item id. On every update it recomputes one
 * weighted percentage, a downloaded/total byte line, an error line and the button label. The
 * hosting activity feeds it sizes through setDefaultOfflineFileSizeProgress or setData, per-item
 * stages through onArticleDownloadedUpdateProgress, and failures through increaseDownloadError and
 * setNoSpaceLeftError. When sizes are missing, it reads them from the download job found by this
 * fragment's tag. After an error the button retries through TWXBaseCollectionActivity; otherwise
 * it acts as back.
 */
package com.allalin.articlelibrary.ui.activities.loading.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.allalin.articlelibrary.R
import com.allalin.articlelibrary.data.download.TWXDownloadManager
import com.allalin.articlelibrary.data.download.models.TWXArticleUpdate
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.kits.TWXColorKit
import com.allalin.articlelibrary.kits.TWXDiskUsageKit
import com.allalin.articlelibrary.ui.activities.base.TWXBaseCollectionActivity

/**
 * Shows the progress of a collection's offline download (tagged with the download id), its errors
 * and a cancel or retry button. Progress is weighted by the size of each item's content.
 */
class TWXDownloadProgressFragment : Fragment() {

    /**
     * The last computed weighted percent, from 0 to 100. It is left unchanged while the map is
     * empty, so it does not drop back to 0.
     */
    var valueProgressBar: Int = 0
        private set
    /** Percent per item id. */
    var offlineProgressZipFiles: MutableMap<String?, Int>? = HashMap()
        private set
    /**
     * Byte size per item id. A missing or null size counts as 0 bytes but still carries a weight
     * of 1 in the percentage.
     */
    private var zipSizes: MutableMap<String?, Long?> = HashMap()
    private var totalSizeToDownload = 0L
    private var sizeDownloaded = 0L
    private var errors = 0
    /**
     * -1 means no out-of-space error; any value from 0 up is the size quoted in that error.
     */
    private var noSpaceSize = -1L

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_download_progress, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        arguments?.let { readArguments(it) }
        arguments?.getParcelable<TWXCollectionStyle>("style")?.backgroundColor?.let {
            view.setBackgroundColor(TWXColorKit.parseColor(it))
        }
        view.findViewById<TextView>(R.id.download_progress_title).text = arguments?.getString("title")
        view.findViewById<Button>(R.id.download_progress_button).setOnClickListener {
            // After an error the tap clears both error states, redraws, and then asks the activity
            // to restart the offline download. If the host is another activity type, the restart
            // is skipped but the errors stay cleared.
            if (errors > 0 || noSpaceSize >= 0) {
                errors = 0
                noSpaceSize = -1
                updateViews()
                (activity as? TWXBaseCollectionActivity)?.retryToggleOfflineOptionCollectionOnline()
            } else {
                activity?.onBackPressed()
            }
        }
        updateViews()
    }

    /**
     * Adds each new id at 0% without touching ids that already have progress, so a late size list
     * does not reset them.
     */
    fun setDefaultOfflineFileSizeProgress(sizes: MutableMap<String?, Long?>) {
        zipSizes = sizes
        for (key in sizes.keys) {
            if (!offlineProgressZipFiles!!.containsKey(key)) offlineProgressZipFiles!![key] = 0
        }
    }

    fun onArticleDownloadedUpdateProgress(
        stage: Int, itemId: String?, tag: String, progress: Int,
        zips: MutableMap<String?, Long?>, images: MutableMap<String?, Int?>
    ) {
        // Only an empty map from the caller is filled, and it is filled in place, so the caller's
        // map changes too.
        if (zips.isEmpty()) {
            // The sizes were not estimated beforehand: take them from the running offline job.
            @Suppress("UNCHECKED_CAST")
            val status = activity?.let { TWXDownloadManager.getJobManager(it) }?.getDownloadStatus(getTag())
            (status?.get("offlineZipFilesSize") as? Map<String?, Long?>)?.let { zips.putAll(it) }
            @Suppress("UNCHECKED_CAST")
            (status?.get("offlineImagesSize") as? Map<String?, Int?>)?.let { images.putAll(it) }
            (status?.get("totalSizeToDownload") as? Long)?.let { totalSizeToDownload = it }
        }
        // Seeds every id at 0% the first time, so the total weight already includes items that
        // have not reported yet.
        if (offlineProgressZipFiles!!.isEmpty()) setDefaultOfflineFileSizeProgress(zips)
        zipSizes = zips
        when (stage) {
            // Capped at 99 until the DONE stage, so an item reporting 100 while still downloading
            // never shows as finished. Other stages leave the map unchanged but still redraw.
            TWXArticleUpdate.STAGE_DOWNLOADING -> offlineProgressZipFiles!![itemId] = progress.coerceAtMost(99)
            TWXArticleUpdate.STAGE_DONE -> offlineProgressZipFiles!![itemId] = 100
        }
        updateViews()
    }

    fun increaseDownloadError() {
        errors++
        updateViews()
    }

    fun setNoSpaceLeftError(size: Long) {
        noSpaceSize = size
        updateViews()
    }

    /** Values of a reattached download: sizes, what is already downloaded and the button text. */
    fun setData(args: Bundle) {
        // Merging into the arguments lets updateViews find "buttonText" later. A fragment without
        // arguments keeps none and falls back to the cancel label.
        arguments?.putAll(args)
        readArguments(args)
        @Suppress("UNCHECKED_CAST")
        (args.getSerializable("offlineZipFilesSize") as? MutableMap<String?, Long?>)?.let { setDefaultOfflineFileSizeProgress(it) }
        // Percentages already recorded by the running job override the seeded zeros, so a
        // reattached view shows the real progress.
        val status = activity?.let { TWXDownloadManager.getJobManager(it) }?.getDownloadStatus(getTag())
        (status?.get("offlineProgressZipFiles") as? Map<*, *>)?.forEach { (key, percent) ->
            offlineProgressZipFiles!![key as String?] = (percent as Number).toInt()
        }
        updateViews()
    }

    fun setTotalToDownload(args: Bundle) {
        readArguments(args)
        updateViews()
    }

    private fun readArguments(args: Bundle) {
        // Only keys that are present are read, so a bundle without them keeps the earlier values.
        if (args.containsKey("totalSizeToDownload")) totalSizeToDownload = args.getLong("totalSizeToDownload")
        if (args.containsKey("sizedownloaded")) sizeDownloaded = args.getLong("sizedownloaded")
    }

    /**
     * Each item weighs its size, with a minimum of 1. Items of 1000 and 3000 bytes at 50% and 100%
     * give (500+3000)/4000, or 87%. The byte count uses the raw size, so an unknown-size item adds
     * weight but no bytes.
     */
    private fun updateViews() {
        var total = 0.0
        var done = 0.0
        var bytes = 0L
        for ((key, percent) in offlineProgressZipFiles!!) {
            val size = zipSizes[key] ?: 0L
            val weight = size.coerceAtLeast(1L).toDouble()
            total += weight
            done += weight * percent / 100
            bytes += size * percent / 100
        }
        // Truncated to an integer: 87.5 becomes 87.
        if (total > 0) valueProgressBar = (done * 100 / total).toInt()
        // The percentage is computed before this return, so valueProgressBar stays current even
        // while no view exists.
        val view = view ?: return
        view.findViewById<ProgressBar>(R.id.download_progress_bar).progress = valueProgressBar
        // The job's total wins when it is positive; otherwise the sum of the known sizes is used.
        val totalBytes = if (totalSizeToDownload > 0) totalSizeToDownload else zipSizes.values.sumOf { it ?: 0L }
        // maxOf shows the larger of the bytes estimated from percentages and the downloaded size
        // passed in the arguments.
        view.findViewById<TextView>(R.id.download_progress_status).text = getString(
            R.string.download_progress_status, valueProgressBar,
            TWXDiskUsageKit.readableFileSize(maxOf(bytes, sizeDownloaded)), TWXDiskUsageKit.readableFileSize(totalBytes)
        )
        val error = view.findViewById<TextView>(R.id.download_progress_error)
        error.text = when {
            // The out-of-space error takes precedence over the error count.
            noSpaceSize >= 0 -> getString(R.string.offline_monolithic_no_space, TWXDiskUsageKit.readableFileSize(noSpaceSize))
            errors > 0 -> getString(R.string.download_progress_errors, errors)
            else -> null
        }
        error.visibility = if (error.text.isNullOrEmpty()) View.GONE else View.VISIBLE
        // Any visible error turns the button into retry, matching the retry branch of the click
        // listener.
        view.findViewById<Button>(R.id.download_progress_button).text =
            if (error.visibility == View.VISIBLE) getString(R.string.download_retry)
            else arguments?.getString("buttonText") ?: getString(R.string.cancel)
    }
}
