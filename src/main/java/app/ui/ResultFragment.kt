/*
 * Shows a recommendation item picked by the qrId argument. onCreate measures the screen and looks
 * the item up, and onCreateView inflates the card layout. onViewCreated then either shows an error
 * dialog that navigates back, or fills the title, the body and a horizontal button strip.
 */
package app.ui

import android.content.Context
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import app.binding.ItemCardListBinding
import app.dialog.MessageDialogs
import app.pay.model.RecommendItem
import app.state.GlobalState
import com.zalsalix.onedrv.onedrive.MainActivity

class ResultFragment: Fragment(){

    private var qrRecord: RecommendItem? = null
    private lateinit var rootBinding: ItemCardListBinding
    /**
     * These stay at WRAP_CONTENT when no WindowManager is found, and ImageAdapter then scales that
     * value.
     */
    private var screenWidth = WindowManager.LayoutParams.WRAP_CONTENT
    private var screenHeight = WindowManager.LayoutParams.WRAP_CONTENT

    private fun measureScreen(){
        val metrics = DisplayMetrics()
        val wm = this.context?.getSystemService(Context.WINDOW_SERVICE) as WindowManager?
        if(wm != null){
            @Suppress("DEPRECATION") val display = wm.defaultDisplay
            @Suppress("DEPRECATION") display.getMetrics(metrics)
            // These are pixels of the default display, read in onCreate so setupRecycler has them
            // before any view exists.
            screenWidth = metrics.widthPixels
            screenHeight = metrics.heightPixels
        }
    }

    private fun setupRecycler(){
        val adapter = ImageAdapter()
        adapter.setItemSize(screenWidth, screenHeight)
        // qrRecord is non-null here, but a null buttons list would make setItems throw.
        adapter.setItems(qrRecord?.buttons)
        rootBinding.recyclerView.layoutManager = LinearLayoutManager(this.activity, LinearLayoutManager.HORIZONTAL, false)
        rootBinding.recyclerView.adapter = adapter
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        measureScreen()
        val qrId = this.arguments?.getString("qrId", "") ?: ""
        // The lookup result is kept only if it is a RecommendItem; otherwise onViewCreated shows
        // the error dialog.
        qrRecord = GlobalState.connectionManager.getItem(qrId) as? RecommendItem
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View{
        rootBinding = ItemCardListBinding.inflate(inflater, container, false)
        return rootBinding.root
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (qrRecord == null) {
            MessageDialogs.showMessageWithButton(this.activity, "錯誤", "資訊錯誤，請重開APP後再嘗試", "了解") {
                (this.activity as? MainActivity)?.navigateBack()
            }.show()
            // Returning skips all listeners and the recycler, leaving only the dialog's back
            // action.
            return
        }

        rootBinding.panel.textOne.setOnClickListener {
            (this.activity as? MainActivity)?.navigateBack()
        }

        // INVISIBLE hides the third panel text but keeps its layout space.
        rootBinding.panel.textThree.visibility = View.INVISIBLE

        rootBinding.titleView.text = qrRecord?.title

        rootBinding.subtitleView.text = qrRecord?.body
        setupRecycler()
    }
}
