/*
 * Shows a team member's number taken from the view model it shares with the activity. It also
 * offers a button that asks that model for the current car. A successful value from results is
 * written into the extra row, and a failure sends the activity back. The button's coroutine
 * reports success in a dialog that resets the model before going back, and reports failure in a
 * plain notice.
 */
package app.qrscan

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import app.binding.TextRowBinding
import app.dialog.MessageDialogs
import app.net2.Result
import com.zalsalix.onedrv.onedrive.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class TeamEditFragment: Fragment() {
    /**
     * Set in onCreateView; every handler below reads it, so none may run before the view is
     * inflated.
     */
    lateinit var rootBinding: TextRowBinding
    // Shared with the hosting activity
    private val viewModel: VehicleCheckViewModel by viewModels(
        ownerProducer = { requireActivity() },
        extrasProducer = { requireActivity().defaultViewModelCreationExtras },
        factoryProducer = { requireActivity().defaultViewModelProviderFactory })

    private fun handleResult(result: Result<UserData>?) {
        // A null value is ignored here, while the vehicle check screen treats null as a reason to
        // leave.
        result ?: return
        result.fold(
            onSuccess = { user ->
                rootBinding.extraView.text = "隊編: ${user.mvpn}"
            },
            onFailure = { message ->
                (activity as? MainActivity)?.goBack()
            })
    }
    private fun showMessage(message: String) {
        MessageDialogs.showMessageWithLabel(
            requireContext(), "提示", message,
            "確認"
        ).show()
    }
    private fun showActionMessage(message: String) {
        MessageDialogs.showMessageWithButton(
            requireContext(), "提示", message, "確認"
        ) {
            // Reset runs before going back, as the header back button does, so both exits leave
            // the shared model in the same state.
            viewModel.reset()
            (activity as? MainActivity)?.goBack()
        }.show()
    }
    private fun loadCar() {
        // Runs on the main dispatcher so the dialogs can be shown right after loadCurrentCar
        // returns; the job is cancelled with the fragment's lifecycle.
        lifecycleScope.launch(Dispatchers.Main) {
            val result = viewModel.loadCurrentCar()
            result.fold(onSuccess = {
                showActionMessage(it)
            }, onFailure = {
                showMessage(it)
            })
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootBinding = TextRowBinding.inflate(inflater, container, false)
        return rootBinding.root
    }
    override fun onStart() {
        super.onStart()
        (activity as? MainActivity)?.showBottomBar()
    }
    override fun onResume() {
        // onResume follows onStart, so the bar shown in onStart is hidden again by the time the
        // screen becomes interactive.
        super.onResume()
        (activity as? MainActivity)?.hideBottomBar()
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootBinding.header.titleText.text = "隊員資料"
        rootBinding.header.backButton.setOnClickListener {
            viewModel.reset()
            (activity as? MainActivity)?.goBack()
        }
        rootBinding.labelView.text = "回收QR碼"
        rootBinding.labelView.visibility = View.VISIBLE
        rootBinding.labelView.setOnClickListener {
            loadCar()
        }
        // The view lifecycle owner stops updates once the view is destroyed and delivers any value
        // already held when the view is re-created.
        viewModel.results.observe(viewLifecycleOwner) {handleResult(it) }
    }
}
