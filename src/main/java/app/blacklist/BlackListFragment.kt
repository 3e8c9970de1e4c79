/*
 * Hosts the blacklist screen: a title bar above a two-tab pager whose pages and labels come from
 * BlackPagerAdapter. The binding is inflated in onCreateView and must exist before onViewCreated
 * wires the back button, adapter and mediator.
 */
package app.blacklist

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import app.binding.TabPagerBinding
import com.google.android.material.tabs.TabLayoutMediator
import com.zalsalix.onedrv.onedrive.MainActivity

class BlackListFragment : Fragment() {
    private lateinit var rootBinding: TabPagerBinding

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        rootBinding = TabPagerBinding.inflate(inflater, container, false)
        return rootBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootBinding.includedBar.titleText.text = "設拒接黑名單"
        // The back button only works when the host activity is a MainActivity; otherwise a tap
        // does nothing.
        rootBinding.includedBar.backButton.setOnClickListener { _ ->
            (activity as? MainActivity)?.goBack()
        }

        val adapter = BlackPagerAdapter(this)
        rootBinding.viewPager.adapter = adapter
        // Swiping is turned off, so pages change only through the tabs.
        rootBinding.viewPager.isUserInputEnabled = false

        val layout = rootBinding.tabLayout
        val pager = rootBinding.viewPager
        // autoRefresh true keeps the tabs in step with adapter changes, and smoothScroll false
        // jumps straight to the chosen page.
        TabLayoutMediator(layout, pager, true, false) { tab, position ->
            tab.text = adapter.getTitle(position)
        }.attach()
    }
}
