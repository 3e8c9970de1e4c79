package settingsweb

import app.binding.ImageWebBinding

import app.net2.TemplateFiller
import app.net2.WebViewHelper

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.fragment.app.Fragment

import java.nio.charset.StandardCharsets

class WebViewFragment : Fragment() {
    lateinit var rootBinding: ImageWebBinding
    lateinit var url : String
    lateinit var postData : String;

    /**
     * postData goes through TemplateFiller.fillTemplate on every load, reloads included, so the
     * filled body is recomputed each time. It is sent as a UTF-8 POST body.
     */
    private fun loadPostData(view : WebView, url : String, postData: String){
        val postData = TemplateFiller.fillTemplate(postData);
        view.postUrl(url,postData.toByteArray(StandardCharsets.UTF_8));
    }

    private fun onBackClick(view: View){
        // goBack runs only when history exists, so on the first page a tap does nothing.
        if(rootBinding.webView.canGoBack()){
            rootBinding.webView.goBack();
        }
    }

    private fun onReloadClick(view: View){
        loadPostData(rootBinding.webView, url, postData);
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments fall back to empty strings, so both lateinit fields are set whenever
        // onCreate runs.
        url      = arguments?.getString("url") ?: "";
        postData = arguments?.getString("postData") ?: "";
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        rootBinding = ImageWebBinding.inflate(inflater, container, false)
        return rootBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        rootBinding.primaryImage.setOnClickListener(::onBackClick);
        rootBinding.secondaryImage.setOnClickListener(::onReloadClick);
        // The web view is set up before the first load, so that load uses the configured view.
        WebViewHelper.setupWebView(requireActivity(),rootBinding.webView);
        loadPostData(rootBinding.webView, url, postData);
    }

    companion object Factory {
        /**
         * The keys "url" and "postData" must match the ones onCreate reads back.
         */
        fun newInstance(url : String, postData: String): WebViewFragment {
            val fragment = WebViewFragment()
            val args = Bundle()
            args.putString("url",  url)
            args.putString("postData", postData)

            fragment.arguments = args
            return fragment
        }
    }
}
