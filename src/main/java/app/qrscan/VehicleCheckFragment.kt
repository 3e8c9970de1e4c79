/*
 * Shows the vehicle check result for the user held in the view model it shares with the activity.
 * When results delivers a successful user, startCheck runs checkCar in a coroutine and writes the
 * inspection's number and result text. The correction button is enabled only when that user has a
 * QR code. A null or failed result, or the Return choice in the error dialog, sends the activity
 * back, while Retry reruns the check with the same user.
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

class VehicleCheckFragment: Fragment() {
    lateinit var rootBinding: TextRowBinding
    // Shared with the hosting activity
    private val viewModel: VehicleCheckViewModel by viewModels(
        ownerProducer = { requireActivity() },
        extrasProducer = { requireActivity().defaultViewModelCreationExtras },
        factoryProducer = { requireActivity().defaultViewModelProviderFactory })
    private fun onCarLoaded(result: Result<UserData>?) {
        // A null value leaves the screen, which the team screen does not do.
        result ?: run { (activity as? MainActivity)?.goBack(); return }
        result.fold(
            onSuccess = { user ->
                startCheck(user)
            },
            onFailure = { message ->
                (activity as? MainActivity)?.goBack()
            })
    }
    private fun showInspection(inspection: InspectionResult, user: UserData) {
        rootBinding.extraView.text = "隊編: ${inspection.mvpn}\n${inspection.result}"
        // An empty QR code disables the correction button and dims it. For example, qrcode = ""
        // gives isEnabled false and alpha 0.35f, while any non-empty code gives full opacity.
        val enabled = user.qrcode.isNotEmpty()
        rootBinding.valueView.isEnabled = enabled
        rootBinding.valueView.alpha = if (enabled) 1f else 0.35f
    }
    private fun showCheckError(message: String, user: UserData) {
        // Retry calls startCheck again with the same user, so each press starts a new checkCar
        // call.
        MessageDialogs.showDialog(requireContext(),
            "錯誤提示",message,
            "再試一次",
            { startCheck(user) },
            "返回",
            { (activity as? MainActivity)?.goBack() }
        ).show()
    }
    private fun startCheck(user: UserData) {
        lifecycleScope.launch(Dispatchers.Main) {
            val result = viewModel.checkCar()
            result.fold(onSuccess = {
                showInspection(it, user)
            }, onFailure = {
                showCheckError(it, user)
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
        super.onResume()
        (activity as? MainActivity)?.hideBottomBar()
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootBinding.header.backButton.setOnClickListener {
            // This only resets the model; unlike the team screen, it does not call goBack itself.
            viewModel.reset()
        }
        rootBinding.header.titleText.text = "驗車結果"
        rootBinding.labelView.text = "進入驗車"
        rootBinding.labelView.visibility = View.VISIBLE
        rootBinding.labelView.setOnClickListener {
            (activity as? MainActivity)?.showFragment(VehicleCheckFragment2())
        }
        rootBinding.valueView.text = "更正錯誤隊編"
        rootBinding.valueView.visibility = View.VISIBLE
        rootBinding.valueView.setOnClickListener {
            (activity as? MainActivity)?.showFragment(PairingFragment())
        }
        // A value that results already holds is delivered when the view is created, so the check
        // can start without the user doing anything.
        viewModel.results.observe(viewLifecycleOwner) { onCarLoaded(it) }
    }
}
