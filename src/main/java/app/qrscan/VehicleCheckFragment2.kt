/*
 * Loads an inspection web page for the user data held in the activity-shared VehicleCheckViewModel
 * and turns the page's reported result into a text summary. onViewCreated calls loadWebPage, which
 * needs a stored result, builds the query from its fields, runs setupWebView and then loads the
 * URL. The WebViewClient watches every resource request, and one matching a marker path carries a
 * json query parameter. That json is parsed and passed to renderResult, which hides the WebView
 * and shows the summary. Both back actions clear the view model and return to the main screen, and
 * the bottom bar is visible only while the fragment is resumed.
 */
package app.qrscan

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import app.binding.WebPanelBinding
import com.zalsalix.onedrv.onedrive.MainActivity
import com.zalsalix.onedrv.onedrive.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONException
import org.json.JSONObject

/**
 * 驗車頁面
 * 以 WebView 載入驗車網頁並顯示驗車結果
 */
class VehicleCheckFragment2 : Fragment() {

    /**
     * Assigned in onCreateView; being lateinit, any access before that throws.
     */
    lateinit var rootBinding: WebPanelBinding
    /**
     * activityViewModels returns the instance scoped to the host activity, so the lookup stored by
     * earlier scan screens is visible here.
     */
    private val viewModel: VehicleCheckViewModel by activityViewModels()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        rootBinding = WebPanelBinding.inflate(inflater, container, false)
        return rootBinding.root
    }

    override fun onResume() {
        super.onResume()
        (activity as? MainActivity)?.showBottomBar()
    }

    override fun onPause() {
        super.onPause()
        (activity as? MainActivity)?.hideBottomBar()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootBinding.header.titleText.text = "驗車"
        loadWebPage()
    }

    private fun loadWebPage() {
        // With no stored result, or a null from getOrNull, the method returns at once and the
        // WebView stays empty.
        val data = viewModel.results.value?.getOrNull() as UserData? ?: return
        // appendQueryParameter URL-encodes each value, so field values containing spaces or
        // ampersands cannot break the query.
        val baseUrl = "https://ckcar-api.example/checkcar/checkcar.aspx"
        // 2️⃣ Build query 參數
        val uri = Uri.parse(baseUrl).buildUpon()
            .appendQueryParameter("pin12", data.pin12)
            .appendQueryParameter("carid", data.carId)
            .appendQueryParameter("device", "resp2page")
            .appendQueryParameter("ck_name", data.mvpn)
            .build()
        // 4️⃣ 建立 WebView
        setupWebView()

        // 5️⃣ Load to WebView
        rootBinding.webView.loadUrl(uri.toString())
        // This back action applies while the page is shown; renderResult later replaces it with
        // onRetryClick.
        rootBinding.header.backButton.setOnClickListener {
            onBackClick(it)
        }
    }
    private fun onBackClick(view: View) {
        // reset uses postValue, so the cleared value reaches observers later on the main thread,
        // not before returnToMain runs.
        viewModel.reset()
        // 取得 MainActivity 並回到主頁
        (activity as? MainActivity)?.returnToMain()
    }

    /**
     * Back action once the result panel is shown; it takes the same steps as onBackClick.
     */
    private fun onRetryClick(view: View) {
        viewModel.reset()
        // 取得 MainActivity 並回到主頁
        (activity as? MainActivity)?.returnToMain()
    }

    /**
     * Runs before loadUrl so the user agent, settings and client already apply to the first
     * request.
     */
    private fun setupWebView() {
        // 6️⃣ 設定 WebView 設定
        rootBinding.webView.settings.apply {
            val defaultUA = userAgentString
            // The result is the default agent, a space, then app id, version code and the fixed
            // string joined by slashes, as "<default> <id>/<code>/<fixed>".
            val customUA = String.format("%s %s/%s/%s", defaultUA,
                getString(R.string.app_id),
                getString(R.string.app_version_code),
                "1.11.52")
            userAgentString = customUA
            javaScriptEnabled = true  // 啟用 JavaScript
            savePassword = false
            saveFormData = false
            domStorageEnabled = true
            allowFileAccess = false
            // Zoom Control
            setSupportZoom(false)
            builtInZoomControls = true
            // 快取模式：不使用快取
            cacheMode = WebSettings.LOAD_NO_CACHE
            // 適應螢幕大小
            loadWithOverviewMode = true
            useWideViewPort = true
        }

        // WebView Client - 處理資源載入，取得驗車結果
        rootBinding.webView.webViewClient = object : WebViewClient() {

            // onLoadResource fires for every resource the page requests, not only for navigations,
            // so the page can report its result by requesting a URL.
            override fun onLoadResource(
                view: WebView,
                url: String,
            ) {
                super.onLoadResource(view, url)
                // Requests without the marker substring return here and are not logged.
                if(!url.contains("ios/use/getData")) return
                val correctUri = Uri.parse(url)
                // The value comes back decoded. If the parameter is missing, nothing is rendered.
                val jsonString = correctUri.getQueryParameter("json")
                jsonString?.apply {
                    try {
                        val jsonObject = JSONObject(this)
                        // getString throws JSONException when any key is absent, so one missing
                        // field means no summary is shown.
                        val resultTag = jsonObject.getString("rt_car_ck_result")
                        val mvpn = jsonObject.getString("rt_mvpn")
                        val carId = jsonObject.getString("rt_carid")
                        val groupId = jsonObject.getString("rt_groupid")
                        val carNo = jsonObject.getString("rt_carno")
                        val applicant = jsonObject.getString("rt_applicant")
                        // Only the exact string "1" counts as a pass; any other value, such as
                        // "01" or "", shows as a fail.
                        val resultString = if(resultTag == "1") "通過" else "不通過"

                        val helloString =  StringBuilder().apply {
                            append(String.format("五碼隊編: %s\n", mvpn))
                            append(String.format("車牌: %s\n", carId))
                            append(String.format("%s %s %s\n", groupId, carNo, applicant))
                            append(String.format("驗車結果: %s\n", resultString))
                        }.toString()

                        // lifecycleScope belongs to the fragment, so the update is cancelled once
                        // the fragment is destroyed.
                        lifecycleScope.launch(Dispatchers.Main) {
                            renderResult(helloString)
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }
                Log.d("WebView@@", "load url: $url")
            }
        }
    }

    /**
     * Swaps the panel from the WebView to the text summary and rebinds the back button.
     */
    private fun renderResult(contentText: String) {
        // 設置頂部欄位，並在內容區域設置返回點擊事件
        rootBinding.header.titleText.text = "驗車結果"
        rootBinding.header.backButton.setOnClickListener { onRetryClick(it) }
        rootBinding.webView.visibility = View.GONE
        rootBinding.contentContainer.visibility = View.VISIBLE
        rootBinding.subtitleView.text = contentText
    }
}
