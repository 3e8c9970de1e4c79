/*
 * Shows the settings pages in a ViewPager2 linked to a TabLayout, with the pages supplied by
 * SettingTabsAdapter from GlobalState.settingWebList. Callers ask for a tab by name through
 * selectTab. The name is stored and applied at once if the fragment is resumed, otherwise at the
 * next onResume. The adapter and binding are set when the view is created, which happens before
 * onResume.
 */
package settingsweb

import app.binding.ConstraintTabPagerBinding

import app.state.GlobalState

import com.google.android.material.tabs.TabLayoutMediator

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

class SettingsTabsFragment : Fragment() {
    private lateinit var rootBinding: ConstraintTabPagerBinding
    private lateinit var adapter: SettingTabsAdapter
    private var pendingTabName: String? = null // 延遲切換的標籤名稱

    /** 確保選擇 Tab **/
    private fun selectPendingTab() {
        pendingTabName?.let {
                pendingTabName = null  // 清空，防止重複執行
                val index      = adapter.indexOfTab(it)
                // An unknown name gives null, and the request is dropped because the pending name
                // was already cleared.
                if(index!=null) {
                    val tab = rootBinding.tabLayout.getTabAt(index)
                    rootBinding.tabLayout.selectTab(tab)
                }
            }
    }

    /** 初始化 ViewPager **/
    private fun setupViewPager() {
        val settingWebList = GlobalState.settingWebList;
        adapter = SettingTabsAdapter(this,settingWebList)
        val viewPager = rootBinding.viewPager
                  viewPager.adapter     = adapter
                  viewPager.isUserInputEnabled = false  // 禁用滑動

        // autoRefresh is true, so tab titles are rebuilt when the adapter changes, and
        // smoothScroll is false, so a tab click jumps straight to its page.
        TabLayoutMediator(rootBinding.tabLayout, viewPager, true, false
            , { tab, position ->  tab.setText(adapter.getTabName(position)) } // 設定標籤名稱
        ).attach()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootBinding = ConstraintTabPagerBinding.inflate(inflater, container, false)
        return rootBinding.root
    }

    /**
     * Applies a selection requested while the fragment was not resumed.
     */
    override fun onResume() {
        super.onResume()
        selectPendingTab()
    }

    /** 外部請求選擇特定標籤 **/
    fun selectTab(tabName: String) {
        pendingTabName = tabName
        if (isResumed) {
            selectPendingTab() // 如果 Fragment 已載入，直接執行
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupViewPager()
    }
}
