/*
 * Hosts a settings panel in a fragment. onCreateView inflates the binding. onViewCreated then
 * builds a SettingsPanel from the host activity and adds the panel's root view to the container.
 */
package settingsweb

import app.binding.SettingViewBinding

import app.settings.SettingsPanel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

class SettingViewFragment : Fragment() {
    private lateinit var rootBinding: SettingViewBinding
    private lateinit var settingViewUtil: SettingsPanel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootBinding = SettingViewBinding.inflate(inflater, container, false)
        return rootBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new panel is built each time the view is created, and requireActivity throws if the
        // fragment is not attached.
        settingViewUtil = SettingsPanel(requireActivity())
        rootBinding.container.addView(settingViewUtil.rootView)
    }
}
