package app.ui

import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.analytics.CommandFactory
import app.pay.model.RecommendItem
import b9.c_2
import com.bumptech.glide.b_2
import e1.a_2

class ImageAdapter : RecyclerView.h_2<ImageViewHolder>() {

    private var items = ArrayList<RecommendItem.RecommendButton>()

    private var itemWidth = WindowManager.LayoutParams.WRAP_CONTENT
    private var itemHeight = WindowManager.LayoutParams.WRAP_CONTENT

    override fun v(holder: ImageViewHolder, position: Int) {
        val iv = holder.imageView
        // The sizes passed are 60% of itemWidth and 30% of itemHeight. For a 1080x1920 screen that
        // is 648x576 pixels.
        b_2.t(iv.context)
            .v(items[position].iconUrl)
            .b0((this.itemWidth * 0.6).toInt(), (this.itemHeight * 0.3).toInt())
            .k()
            .h(a_2.a)
            .F0(iv)
        // The click reads the position captured when the item was bound.
        iv.setOnClickListener {
            val event = CommandFactory.buildJumpTab("qr", items[position].parameter)
            c_2.c().i(event)
        }
    }

    override fun x(
        parent: ViewGroup,
        viewType: Int
    ): ImageViewHolder {
        val iv = ImageView(parent.context)
        // Width wraps the image and height fills the horizontal list.
        val lp = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,           // width
            ViewGroup.LayoutParams.MATCH_PARENT            // height
        )
        // The padding is 10 raw pixels, not dp, and separates neighbouring images.
        iv.setPadding(10, 0, 10, 0)
        iv.layoutParams = lp
        return ImageViewHolder(iv)
    }

    fun setItems(list: ArrayList<RecommendItem.RecommendButton>?) {
        items.clear()
        items.addAll(list!!)
    }

    /**
     * These are screen pixels. Call this before items are bound, or the WRAP_CONTENT defaults are
     * scaled instead.
     */
    fun setItemSize(screenWidth: Int, screenHeight: Int){
        itemWidth = screenWidth
        itemHeight = screenHeight
    }

    override fun i(): Int {
        return items.size
    }


}
