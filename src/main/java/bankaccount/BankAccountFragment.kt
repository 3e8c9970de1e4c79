/*
 * Shows the status of a bank account and links to edit, invoice and info pages. Each onResume
 * starts a coroutine that fetches the account state from BankAccountRepository and binds it into
 * the view, and onPause cancels it. onViewCreated sets up the invoice and info buttons, and
 * bindAccount fills in the status, hint and edit action once data arrives. All navigation casts
 * the host to MainActivity and calls showFragment, so this fragment must be hosted by that
 * activity.
 */
package bankaccount

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import app.binding.FragmentBankAccountBinding
import app.feature.FeatureFlag
import app.feature.FeatureFlagChecker
import app.net2.PrefsHelper
import app.net2.ResourceUtils
import app.profile.LicenseInfoFragment
import com.zalsalix.onedrv.onedrive.MainActivity
import com.zalsalix.onedrv.onedrive.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import reserve.MemberWebFragment

class BankAccountFragment: Fragment() {
    private lateinit var rootBinding: FragmentBankAccountBinding
    /**
     * Holds the fetch started in onResume so onPause can cancel it; each resume replaces it with a
     * new job.
     */
    private var job: Job? = null

    private fun openInfoPage() {
        (activity as MainActivity).showFragment(LicenseInfoFragment())
    }

    private fun openInvoiceRecord() {
        val url = "https://pay.example/InvoiceRecord"
        val fragment = MemberWebFragment.newInstance(url, true)
        (activity as MainActivity).showFragment(fragment)
    }

    private fun openEditFragment(bankInfo: BankAccountRepository.BankAccountInfoBean) {
        // This is the edit screen in the reserve package, a different class from this one despite
        // the shared name.
        val fragment: Fragment = reserve.BankAccountFragment()
        // Each bean field is passed under a key named after that property, all as strings.
        val bundle = Bundle()
        bundle.putString("state", bankInfo.state)
        bundle.putString("bankCode", bankInfo.bankCode)
        bundle.putString("bankDeptCode", bankInfo.bankDeptCode)
        bundle.putString("bankAccount", bankInfo.bankAccount)
        bundle.putString("bankAccountUser", bankInfo.bankAccountUser)
        bundle.putString("canEditFlag", bankInfo.canEditFlag)
        fragment.arguments = bundle
        (activity as MainActivity).showFragment(fragment)
    }

    private fun refreshEditButton() {
        // Runs only from onViewCreated, so a change to the flag takes effect only when the view is
        // recreated.
        if (FeatureFlagChecker.isEnabled(FeatureFlag.USE_DPH_FUNCTION_123_SKILL)) {
            rootBinding.infoButton.visibility = View.VISIBLE
        } else {
            rootBinding.infoButton.visibility = View.GONE
        }
    }

    private fun bindAccount(bankInfo: BankAccountRepository.BankAccountInfoBean) {
        rootBinding.accountText.text = bankInfo.stateStr
        // The status text gets the warning color whatever the state is.
        rootBinding.accountText.setTextColor(ResourceUtils.getColor(context, R.color.warning))

        // A default bean from an "ERR" response has canEditFlag "U", so an unset account can still
        // be opened for editing.
        when (bankInfo.canEditFlag) {
            // R、U 可開啟編輯頁，其餘隱藏編輯圖示
            "R", "U" -> {
                rootBinding.editButton.setOnClickListener {
                    openEditFragment(bankInfo)
                }
            }
            else -> {
                rootBinding.editIcon.visibility = View.GONE
            }
        }

        // Returns an empty string when no hint is stored; the !! relies on the helper never
        // returning null.
        val hintTxt = PrefsHelper.readString(activity, PrefsHelper.dphVarsPrefs, "bankAccountHint", "")!!
        // With no stored hint, the hint view keeps its layout visibility.
        if (hintTxt.isNotEmpty()) {
            rootBinding.hintText.text = hintTxt
            rootBinding.hintText.visibility = View.VISIBLE
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The fragment manager attaches the root view itself, so the binding must not attach it to
        // the container.
        rootBinding = FragmentBankAccountBinding.inflate(inflater, container, false)
        return rootBinding.getRoot()
    }

    override fun onPause() {
        super.onPause()
        job?.cancel()
    }

    override fun onResume() {
        super.onResume()
        // lifecycleScope runs on the main thread, and fetchState moves to IO itself, so
        // bindAccount can update views directly.
        job = lifecycleScope.launch {
            BankAccountRepository().fetchState().let { response ->
                response.fold(
                    onSuccess = { data -> bindAccount(data) },
                    onFailure = { }
                )
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        refreshEditButton()
        rootBinding.invoiceButton.setOnClickListener { openInvoiceRecord() }
        rootBinding.infoButton.setOnClickListener { openInfoPage() }
    }
}
