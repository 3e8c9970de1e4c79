/*
 * Shows a list of message entries in a confirmation dialog with a single close button. The dialog,
 * a RecyclerView and its ListAdapter are assembled when the object is constructed, and the data
 * list is submitted once. Each row shows the send time as hour and minute, the text, and an
 * optional action button. That button posts a page-jump event on the default EventBus, built from
 * the entry's page and param.
 */
package app.dph.ui

import com.zalsalix.onedrv.onedrive.R

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.binding.MarqueeItemBinding
import app.dialog.ConfirmDialog
import app.dph.PageRouter
import app.log.MarqueeDbHelper.MarqueeBean
import app.net2.ResourceUtils
import org.greenrobot.eventbus.EventBus
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

class MessageDialog(
    activity: AppCompatActivity,
    data: ArrayList<MarqueeBean>
) {

    private val dialog: ConfirmDialog = ConfirmDialog(activity).apply {
        setTitle("訊息")
        setCloseButtonVisible(false)
        addButton(
            ConfirmDialog.createTextView(
                activity,
                "關閉",
                ResourceUtils.getColor(
                    activity,
                    R.color.colorPrimary
                )
            )
        ) { dialog, _ -> dialog?.dismiss() }
        val recyclerView = RecyclerView(activity)
        val adapter = InfoAdapter(activity)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.setHasFixedSize(false)
        recyclerView.adapter = adapter
        adapter.submitList(data)
        addContent(recyclerView)
        this.dialog.show()
    }

    fun show() {
        dialog.dialog.show()
    }

    class InfoAdapter(
        private val context: Context
    ) : androidx.recyclerview.widget.ListAdapter<MarqueeBean, InfoAdapter.ItemHolder>(InfoDiffCallback) {

        class ItemHolder(val binding: MarqueeItemBinding) : RecyclerView.ViewHolder(binding.root)

        /**
         * Identity and content are both judged by receive timestamp and text, so an entry whose
         * page or button text changes while those stay equal is not rebound.
         */
        object InfoDiffCallback : DiffUtil.ItemCallback<MarqueeBean>() {
            override fun areItemsTheSame(oldItem: MarqueeBean, newItem: MarqueeBean): Boolean {
                return oldItem.receiveTimestamps == newItem.receiveTimestamps && oldItem.text == newItem.text
            }

            override fun areContentsTheSame(oldItem: MarqueeBean, newItem: MarqueeBean): Boolean {
                return (oldItem.receiveTimestamps == newItem.receiveTimestamps && oldItem.text == newItem.text)
            }
        }

        private fun postNavigation(item: MarqueeBean) {
            EventBus.getDefault().post(PageRouter.buildJumpTab(item.page, item.param))
        }

        private fun bindItem(holder: ItemHolder, position: Int) {
            val binding = holder.binding
            val item = getItem(position)

            // serverSendTimestamps must match this pattern exactly; a value whose time part is
            // 08:07:30 shows as 08:07.
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            try {
                val dateTime = LocalDateTime.parse(item.serverSendTimestamps, formatter)

                val hour = dateTime.hour
                val minute = dateTime.minute
                binding.timeView.text = String.format(Locale.TRADITIONAL_CHINESE, "%02d:%02d", hour, minute)
            } catch (e: Exception) {
                binding.timeView.text = ""
                println("解析時間字串時發生錯誤：${e.message}")
            }

            binding.messageView.text = item.text

            // An empty page means the entry has nowhere to navigate, so no button is shown.
            binding.actionButton.visibility = if (item.page.isEmpty()) {
                View.GONE
            } else {
                View.VISIBLE
            }

            binding.actionButton.text = item.buttonText.ifEmpty {
                "前往"
            }

            // The listener is reattached on every bind, so a recycled row navigates for its
            // current entry.
            binding.actionButton.setOnClickListener {
                postNavigation(item)
            }
        }

        override fun onBindViewHolder(holder: ItemHolder, position: Int) {
            bindItem(holder, position)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemHolder {
            // Inflated with attachToParent false because RecyclerView adds the row to the parent
            // itself.
            val inflater = LayoutInflater.from(context)
            val binding = MarqueeItemBinding.inflate(inflater, parent, false)
            return ItemHolder(binding)
        }
    }
}
