/*
 * Shows a scanned recommendation item with two cards that open web pages and a title filled from a
 * server count. onCreate measures the screen and looks up the item. onViewCreated wires the panel,
 * the cards, the recycler and an observer on messageData. Each onResume refetches the count, and a
 * successful result replaces the title through that LiveData.
 */
package app.ui

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import app.binding.ItemFeatureCardBinding
import app.dialog.MessageDialogs
import app.pay.model.RecommendItem
import app.state.GlobalState
import com.zalsalix.onedrv.onedrive.MainActivity
import kotlinx.coroutines.launch
import reserve.WebPageFragment

class ScanResultFragment : Fragment() {

    private var qrRecord: RecommendItem? = null
    private lateinit var rootBinding: ItemFeatureCardBinding
    /**
     * It starts empty, so the title view is blank until a fetch succeeds. It outlives the view, so
     * a recreated view shows the last count at once.
     */
    private val messageData = MutableLiveData("")
    private var screenWidth = WindowManager.LayoutParams.WRAP_CONTENT
    private var screenHeight = WindowManager.LayoutParams.WRAP_CONTENT

    private fun measureScreen(){
        val metrics = DisplayMetrics()
        val wm = this.context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
        if(wm != null){
            @Suppress("DEPRECATION") val display = wm.defaultDisplay
            @Suppress("DEPRECATION") display.getMetrics(metrics)
            screenWidth = metrics.widthPixels
            screenHeight = metrics.heightPixels
        }
    }

    private fun openDetail(){
        val activity = this.activity as? MainActivity
        // Nothing opens when the host activity is not a MainActivity.
        if (activity != null) {
            val page = WebPageFragment()
            val driverNickName = GlobalState.nickname
            // The nickname is placed in the path unescaped, and appId is appended as an encoded
            // query parameter.
            val url = Uri.parse("https://driver-portal.example/detail/$driverNickName").buildUpon().appendQueryParameter("appId", "YOUR_APP_ID").toString()
            val args = Bundle().apply {
                putString("url", url)
                putString("method", "GET")
            }
            page.arguments = args
            activity.openFragment(page)
        }
    }

    private fun openReferral(){
        val activity = this.activity as? MainActivity
        if (activity != null) {
            val page = WebPageFragment()
            val driverNickName = GlobalState.nickname
            // This is built as a plain string, so unlike openDetail it carries no query parameter.
            val url = "https://driver-portal.example/referral/$driverNickName"
            val args = Bundle().apply {
                putString("url", url)
                putString("method", "GET")
            }
            page.arguments = args
            activity.openFragment(page)
        }
    }

    private fun setupRecycler(){
        val adapter = ImageAdapter()
        // Sizes must be set before items are bound, because onBindViewHolder scales from them.
        adapter.setItemSize(screenWidth, screenHeight)
        adapter.setItems(qrRecord?.buttons)
        rootBinding.recyclerView.layoutManager = LinearLayoutManager(this.activity, LinearLayoutManager.HORIZONTAL, false)
        rootBinding.recyclerView.adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        measureScreen()
        // A missing id falls back to an empty string. A failed lookup, or an item that is not a
        // RecommendItem, leaves qrRecord null, and onViewCreated handles that.
        val qrId = this.arguments?.getString("qrId", "") ?: ""
        qrRecord = GlobalState.connectionManager.getItem(qrId) as? RecommendItem
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View{
        rootBinding = ItemFeatureCardBinding.inflate(inflater, container, false)
        return rootBinding.root
    }

    override fun onResume() {
        super.onResume()
        // This runs on each resume, after onViewCreated, so the observer is already registered
        // when the value is set.
        lifecycleScope.launch {
            val repo = RecommendCountRepository()
            // The first lambda turns its value into text, e.g. 3 becomes "3", and the second
            // ignores the other case, so the old title stays. Setting value here happens on the
            // main thread, because lifecycleScope resumes there after fetchCount's switch to IO.
            repo.fetchCount().fold({ messageData.value = it.toString() }, {})
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (qrRecord == null) {
            MessageDialogs.showMessageWithButton(this.activity, "錯誤", "資訊錯誤，請重開APP後再嘗試", "了解") {
                (this.activity as? MainActivity)?.navigateBack()
            }.show()
            // Returning also skips the messageData observer, so counts fetched in onResume never
            // reach the screen.
            return
        }

        rootBinding.panel.textTwo.text = qrRecord?.title

        rootBinding.panel.textOne.setOnClickListener {
            (this.activity as? MainActivity)?.navigateBack()
        }

        rootBinding.panel.textThree.visibility = View.INVISIBLE

        rootBinding.firstCard.setOnClickListener {
            openReferral()
        }

        rootBinding.secondCard.setOnClickListener {
            openDetail()
        }

        // Tied to viewLifecycleOwner, so updates stop when the view is destroyed, while the
        // fragment keeps fetching.
        messageData.observe(viewLifecycleOwner) {
            rootBinding.titleView.text = it
        }

        rootBinding.subtitleView.text = qrRecord?.body

        setupRecycler()
    }
}
