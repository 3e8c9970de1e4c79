/*
 * Shows recommendation buttons as image cells. Each icon is loaded through Glide at a size scaled
 * from setItemSize, and tapping a cell posts a jump-tab command built from that button's parameter
 * on EventBus.
 */
package app.ui

import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.analytics.CommandFactory
import app.pay.model.RecommendItem
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import org.greenrobot.eventbus.EventBus

class ImageAdapter : RecyclerView.Adapter<ImageViewHolder>() {

    private var items = ArrayList<RecommendItem.RecommendButton>()

    private var itemWidth = WindowManager.LayoutParams.WRAP_CONTENT
    private var itemHeight = WindowManager.LayoutParams.WRAP_CONTENT

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val iv = holder.imageView
        Glide.with(iv.context)
            .load(items[position].iconUrl)
            .override((this.itemWidth * 0.6).toInt(), (this.itemHeight * 0.3).toInt())
            .fitCenter()
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(iv)
        iv.setOnClickListener {
            // position is captured at bind time; a reused cell gets a new listener with its new
            // position when it is rebound.
            val event = CommandFactory.buildJumpTab("qr", items[position].parameter)
            EventBus.getDefault().post(event)
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): ImageViewHolder {
        val iv = ImageView(parent.context)
        val lp = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,           // width
            ViewGroup.LayoutParams.MATCH_PARENT            // height
        )
        // Padding is in pixels, 10 on each side, and is not density-scaled.
        iv.setPadding(10, 0, 10, 0)
        iv.layoutParams = lp
        return ImageViewHolder(iv)
    }

    /**
     * list is RecommendItem's raw buttons list; every element must be a RecommendButton.
     */
    @Suppress("UNCHECKED_CAST")
    fun setItems(list: ArrayList<*>?) {
        items.clear()
        // A null list throws here. Elements are not checked, so a wrong type only fails when read
        // in onBindViewHolder.
        items.addAll(list!! as ArrayList<RecommendItem.RecommendButton>)
    }

    fun setItemSize(screenWidth: Int, screenHeight: Int){
        itemWidth = screenWidth
        itemHeight = screenHeight
    }

    override fun getItemCount(): Int {
        return items.size
    }


}
