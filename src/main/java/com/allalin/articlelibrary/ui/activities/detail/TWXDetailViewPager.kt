package com.allalin.articlelibrary.ui.activities.detail

import android.content.Context
import android.util.AttributeSet
import android.util.SparseArray
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPage
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPageImage
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPageMovie
import com.allalin.articlelibrary.ui.detail.fragment.TWXDetailPageWebviewer

/**
 * Pager of a detail collection (or of the one item opened from another collection): one page per item ("image" and "movie" items get their own
 * pages, every other type the web page); tells pages when they become current (onLoad) and stop
 * being current (onUnload).
 */
class TWXDetailViewPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewPager(context, attrs) {

    private var items: List<Map<String, String>> = emptyList()
    private val pages = SparseArray<TWXDetailPage>()
    private var current = -1
    private var shownFirst: TWXContentItem? = null

    init {
        addOnPageChangeListener(object : SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                pages[current]?.takeIf { it.isAdded }?.onUnload()
                current = position
                pages[position]?.takeIf { it.isAdded && it.contentItem != null }?.onLoad()
            }
        })
    }

    fun reloadData(fragmentManager: FragmentManager, project: TWXProject, collection: TWXCollection, style: TWXCollectionStyle,
                   items: List<Map<String, String>>, startContentItemId: String?, startupPageNumber: Int) {
        // a collection that does not open as detail shows the single item it was opened on
        this.items = if (collection.openCollectionAs == "detail" || startContentItemId == null) items
            else items.filter { it["id"] == startContentItemId }.ifEmpty { items }
        pages.clear()
        // the web page shown first loads at once: the activity's item, or the first item where that one (a collection link) is not here
        shownFirst = (context as? TWXDetailCollectionActivity)?.contentItem?.takeIf { item -> this.items.any { it["id"] == item.id } }
            ?: TWXContentItem().apply { id = this@TWXDetailViewPager.items.firstOrNull()?.get("id") ?: "" }
        adapter = PagesAdapter(fragmentManager, project, collection, style, startContentItemId, startupPageNumber)
        current = currentItem
        if (startContentItemId != null) goToItem(startContentItemId, startupPageNumber, false)
    }

    /** Shows the page of the item; the page number is given to the page when it is made. */
    fun goToItem(contentItemId: String, pageNumber: Int, animated: Boolean) {
        val index = items.indexOfFirst { it["id"] == contentItemId }
        if (index >= 0 && index != currentItem) setCurrentItem(index, animated)
    }

    fun isFragmentVisible(fragment: Fragment): Boolean =
        fragment is TWXDetailPage && fragment.isAdded && fragment.position == currentItem

    /** The page shown now, if it is made. */
    val currentPage: TWXDetailPage?
        get() = pages[currentItem]

    private inner class PagesAdapter(fragmentManager: FragmentManager, val project: TWXProject, val collection: TWXCollection,
                                     val style: TWXCollectionStyle, val startContentItemId: String?, val startupPageNumber: Int) :
        FragmentStatePagerAdapter(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getCount(): Int = items.size

        override fun getItem(position: Int): Fragment {
            val id = items[position]["id"]
            val page = if (id == startContentItemId) startupPageNumber else 0
            return when (items[position]["contentType"]) {
                "image" -> TWXDetailPageImage.newInstance(position, project, collection, style, id, page)
                "movie" -> TWXDetailPageMovie.newInstance(position, project, collection, style, id, page)
                else -> TWXDetailPageWebviewer.newInstance(position, project, collection, shownFirst, style, id, page)
            }
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val page = super.instantiateItem(container, position)
            if (page is TWXDetailPage) pages.put(position, page)
            return page
        }

        override fun destroyItem(container: ViewGroup, position: Int, page: Any) {
            pages.remove(position)
            super.destroyItem(container, position, page)
        }
    }
}
