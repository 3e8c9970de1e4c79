package settingsweb

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

import app.net2.UrlPage

import bankaccount.BankAccountFragment

import java.util.ArrayList

import kotlin.Pair

class SettingTabsAdapter(fragment: Fragment,
                           settingWebList: ArrayList<UrlPage>): FragmentStateAdapter(fragment)
{
    /**
     * Tab order is fixed: settings at 0, account at 1, then one web tab per list entry in list
     * order. Fragments are built once here, so createFragment returns the same instance each time.
     */
    private val tabs = ArrayList<Pair<String, Fragment>>()
    init {
        // 設定分頁
        tabs.add(Pair("設定",SettingViewFragment()))

        val bankFragment = BankAccountFragment()
        tabs.add(Pair("帳號",bankFragment))

        settingWebList.forEach {
            val name     = it.name
            val url      = it.url
            val postData = it.data
            tabs.add(Pair(name, WebViewFragment.newInstance(url,postData))) // WebView 分頁
        }
    }

    override fun createFragment(position: Int): Fragment = tabs[position].second
    override fun getItemCount(): Int = tabs.size

    /**
     * Returns the first match, or null when no tab has that name. With duplicate names, later tabs
     * cannot be reached by name.
     */
    fun indexOfTab(tabName: String): Int? {
        tabs.forEachIndexed { index, pair ->
            if (pair.first == tabName)
                return index
        }
        return null
    }

    fun getTabName(position: Int): String {
       return tabs[position].first
    }
}
