/*
 * Shows a driver's trip-bill web page with header buttons for account settings, pay search,
 * remittance rules and the drawer. Two LiveData values drive the view: each driverIdentity value
 * is turned into a trip-bill URL together with GlobalState values and loaded into the WebView, and
 * titleVisible shows or hides the mvpn label. On airport trips the header opens an options dialog
 * whose text starts an IO lookup of a new identity and whose toggle sets title visibility, both
 * reported back through postValue.
 */
package app.wallet

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import app.analytics.CommandFactory
import app.binding.WalletBinding
import app.dialog.ActionDialog
import app.driver.DriverIdentity
import app.feature.FeatureFlag
import app.feature.FeatureFlagChecker
import logging.Logger2
import app.net2.PrefsHelper
import app.net2.ResourceUtils
import app.net2.WebViewHelper
import app.options.OptionDialogBuilder
import app.state.GlobalState
import org.greenrobot.eventbus.EventBus
import com.zalsalix.onedrv.onedrive.MainActivity
import com.zalsalix.onedrv.onedrive.R
import com.zalsalix.onedrv.onedrive.Exception.ApiErrorException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject
import reserve.BaseJsonFragment
import reserve.MemberWebFragment

class WalletFragment : BaseJsonFragment() {
    /**
     * Set in onCreateView; getBinding throws if it is read before then.
     */
    private var binding: WalletBinding? = null

    /**
     * Null when the host is not a MainActivity; openPaySearch, openMenu and setupWebView then do
     * nothing.
     */
    private var activity: MainActivity? = null
    /**
     * Starts with a default DriverIdentity(), so the observer loads the trip-bill page once the
     * view starts, before any mvpn has been chosen.
     */
    private val driverIdentity = MutableLiveData(DriverIdentity())
    /**
     * Starts true, so the mvpn label is shown until the options dialog turns it off.
     */
    private val titleVisible = MutableLiveData(true)

    private fun getBinding(): WalletBinding {
        return binding!!
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        this.activity = context as? MainActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        saveInstanceState: Bundle?
    ): View {
        binding = WalletBinding.inflate(inflater, container, false)
        return getBinding().root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The header opens the options dialog, and with it driver lookup, only on airport trips.
        if (GlobalState.isAirportTrip()) {
            getBinding().headerBar.setOnClickListener { showOptionsDialog(view = it) }
        }
        getBinding().accountSettingButton.setOnClickListener { openAccountSetting(view = it) }
        if (FeatureFlagChecker.isEnabled(FeatureFlag.SHOW_DPH_REVENUE_QUERY_FARE)) {
            getBinding().paySearchButton.setOnClickListener { openPaySearch(view = it) }
        } else {
            getBinding().paySearchButton.visibility = View.GONE
        }
        getBinding().remittanceRulesButton.setOnClickListener { showRemittanceRules(view = it) }
        getBinding().menuButton.setOnClickListener { openMenu(view = it) }

        // Configures the WebView before the observers below can load a URL into it.
        setupWebView(activity, getBinding().webView)

        // Observers are bound to the view's lifecycle, so they stop with the view and receive the
        // current value when it starts.
        driverIdentity.observe(viewLifecycleOwner) { bindTripBill(it) }

        titleVisible.observe(viewLifecycleOwner) { applyTitleVisibility(it) }

        getBinding().headerBar
            .setBackgroundColor(resources.getColor(if (FeatureFlagChecker.isDarkTheme()) R.color.dark_dark else R.color.white_dark, activity?.theme))

        getBinding().darkModeHint.visibility = if (FeatureFlagChecker.isDarkTheme()) View.VISIBLE else View.GONE
        getBinding().darkModeHint.text = ResourceUtils.getString(activity, R.string.detected_dark_mode)
    }

    private fun buildTripBillUrl(identity: DriverIdentity): String {
        // Every value is percent-encoded by Uri.Builder; Gpsx carries longitude and Gpsy latitude.
        val builder = Uri.parse("https://wallet-trail.dispatch.example/driver/tripbill").buildUpon()

        builder.appendQueryParameter("Mid", identity.mid)
        builder.appendQueryParameter("Pin12", identity.pin12)
        builder.appendQueryParameter("Pin10", identity.pin10)
        builder.appendQueryParameter("Mvpn", identity.mvpn)
        builder.appendQueryParameter("Fleet", GlobalState.fleetId)
        builder.appendQueryParameter("Carno", GlobalState.carNo)
        builder.appendQueryParameter("AppId", "YOUR_APP_ID")
        builder.appendQueryParameter("OsType", "android")
        builder.appendQueryParameter("AppVer", "1.11.52")
        builder.appendQueryParameter("AppCode", "1115213")
        builder.appendQueryParameter("Gpsx", GlobalState.getCurrentLongitude().toString())
        builder.appendQueryParameter("Gpsy", GlobalState.getCurrentLatitude().toString())
        builder.appendQueryParameter("DrvRole", GlobalState.driverRole)
        builder.appendQueryParameter("DrvSet", GlobalState.billingCode)
        // Only UI_MODE_NIGHT_YES gives "1"; night mode off or undefined gives "0", independent of
        // the app's dark-theme flag used for the header.
        builder.appendQueryParameter("DarkMode", if ((resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) "1" else "0")
        builder.appendQueryParameter("TeamRole", GlobalState.contactName)

        return builder.toString()
    }

    private fun showOptionsDialog(view: View) {
        val optionDialogBuilder = OptionDialogBuilder(this.activity)
        // The chosen text is treated as an mvpn and triggers a fresh lookup.
        optionDialogBuilder.setOnTextSelected { loadDriverIdentity(it) }
        optionDialogBuilder.setOnToggled { setTitleVisible(it) }
        optionDialogBuilder.build().show()
    }

    private fun loadDriverIdentity(mvpn: String?) {
        // Null or empty input sends no request and keeps the current page.
        if (mvpn == null || mvpn.isEmpty()) {
            return
        }

        // Runs on Dispatchers.IO because fetchDriverIdentity blocks the thread; the job belongs to
        // the view's lifecycle scope.
        viewLifecycleOwner.lifecycleScope.launch(Dispatchers.IO) {
            val fetcher = DriverIdentityFetcher(mvpn)
            // A failure, which the fetcher has logged, leaves the page as it was.
            val identity = try { fetcher.fetchDriverIdentity() } catch (e: ApiErrorException) { return@launch }
            // postValue is needed from this background thread; the observer then reloads the page
            // on the main thread.
            driverIdentity.postValue(identity)
        }
    }

    private fun setTitleVisible(visible: Boolean?) {
        titleVisible.postValue(visible ?: true)
    }

    private fun setupWebView(activity: Activity?, webView: WebView) {
        activity ?: return
        WebViewHelper.setupWebView(activity, webView)
    }

    private fun openAccountSetting(view: View) {
        try {
            val data = JSONObject()
            data.put("tab", "帳號")

            // Posts a jump-tab command for "setting" with tab "帳號" on the default EventBus; a JSON
            // failure is only logged and nothing is posted.
            val event = CommandFactory.buildJumpTab("setting", data)
            val bus = EventBus.getDefault()
            bus.post(event)
        } catch (e: JSONException) {
            Logger2.error("Build Jump Setting Account Json Exception.")
            Logger2.exception(e)
        }
    }

    private fun openPaySearch(view: View) {
        this.activity?.showFragment(MemberWebFragment.newInstance("https://pay.cabs.example/paysearch"))
    }

    private fun showRemittanceRules(view: View) {
        val activity = getActivity() as MainActivity? ?: return
        // Rules come from stored preferences; when none are stored, the empty default means no
        // dialog appears.
        val content = PrefsHelper.readString(activity, PrefsHelper.dphVarsPrefs, "remittanceRules", "")!!
        if (content.isNotEmpty()) {
            val actionDialog = ActionDialog(
                "何時匯款",
                content
            )
            activity.showDialog(actionDialog, "remittanceRules")
        }
    }

    private fun openMenu(view: View) {
        this.activity?.openDrawer()
    }

    private fun bindTripBill(identity: DriverIdentity) {
        // Each identity change also rereads GlobalState, so the position and settings sent are
        // those at load time.
        val url = buildTripBillUrl(identity)
        getBinding().webView.loadUrl(url)
        getBinding().mvpnText.text = identity.mvpn
    }

    private fun applyTitleVisibility(visible: Boolean) {
        getBinding().mvpnText.visibility = if (visible) View.VISIBLE else View.GONE
    }
}
