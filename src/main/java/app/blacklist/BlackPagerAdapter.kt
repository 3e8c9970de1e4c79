/*
 * Supplies the blacklist pager's two pages, a ListFragment at position 0 and an ItemListFragment
 * otherwise, together with tab titles in the same order.
 */
package app.blacklist

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import logging.Logger2

class BlackPagerAdapter(fragment: Fragment) : FragmentStateAdapter(fragment) {
    override fun getItemCount(): Int = 2

    override fun createFragment(position: Int): Fragment {
        return if (position == 0) {
            ListFragment()
        } else {
            ItemListFragment()
        }
    }

    fun getTitle(position: Int): String {
        return try {
            val items = ArrayList<String>()
            items.add("24小時內行程")
            items.add("已設拒接")
            // A position outside 0..1 throws IndexOutOfBoundsException, which is logged and turned
            // into an empty title.
            items[position]
        } catch (e: Exception) {
            Logger2.log("Get Black Fragment Title Error")
            Logger2.recordException(e)
            ""
        }
    }
}
