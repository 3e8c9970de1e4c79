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
     * order. createFragment builds a new fragment instance for the requested tab each time.
     */
    private val tabs = ArrayList<Pair<String, Fragment>>()
    private val webPages = ArrayList<UrlPage>(settingWebList)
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

    override fun createFragment(position: Int): Fragment = when (position) {
        0 -> SettingViewFragment()
        1 -> BankAccountFragment()
        else -> webPages[position - 2].let { WebViewFragment.newInstance(it.url, it.data) }
    }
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
