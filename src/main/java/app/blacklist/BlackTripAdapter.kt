/*
 * Shows trips as rows of name, detail and a status button coloured by blackSet. A tap on the
 * button turns into a Trip with blackSet toggled, which is handed to the ItemClickListener. Lists
 * come in through ListAdapter and are diffed with DiffCallback.
 */
package app.blacklist

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.binding.TextTripleBinding
import app.dialog.MessageDialogs
import app.evsabex.ItemClickListener
import app.net2.ResourceUtils
import com.zalsalix.onedrv.onedrive.R

class BlackTripAdapter(private val context: Context, private val clickListener: ItemClickListener) :
    ListAdapter<Trip, BlackTripAdapter.ViewHolder>(DiffCallback) {

    class ViewHolder(val binding: TextTripleBinding) : RecyclerView.ViewHolder(binding.root)

    object DiffCallback : DiffUtil.ItemCallback<Trip>() {
        /**
         * blackSet is part of identity, so a trip whose blackSet changes is treated as a removed
         * item plus a new one, not as an updated row.
         */
        override fun areItemsTheSame(oldItem: Trip, newItem: Trip): Boolean =
            oldItem.tripId == newItem.tripId && oldItem.blackSet == newItem.blackSet

        /**
         * This is the same test as areItemsTheSame, so items judged the same always count as
         * having equal contents.
         */
        override fun areContentsTheSame(oldItem: Trip, newItem: Trip): Boolean =
            oldItem.tripId == newItem.tripId && oldItem.blackSet == newItem.blackSet
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = TextTripleBinding.inflate(LayoutInflater.from(context), parent, false)
        return ViewHolder(binding)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        setText(holder, position)
    }

    private fun setText(holder: ViewHolder, position: Int) {
        val item = getItem(position)

        with(holder) {
            binding.nameView.text = item.name
            // A blackSet of "0" means not blacklisted: the name and detail are dark red and the
            // status reads "設定拒接" in white. Any other value gives dark green text and the label
            // "解除拒接".
            binding.nameView.setTextColor(
                ResourceUtils.getColor(
                    context, if (item.blackSet == "0") R.color.darkred else R.color.darkgreen
                )
            )
            binding.valueView.text = item.detail
            binding.valueView.setTextColor(
                ResourceUtils.getColor(
                    context, if (item.blackSet == "0") R.color.darkred else R.color.darkgreen
                )
            )
            binding.statusView.text = if (item.blackSet == "0") "設定拒接" else "解除拒接"

            binding.statusView.setTextColor(
                ResourceUtils.getColor(
                    context, if (item.blackSet == "0") R.color.white else R.color.darkgreen
                )
            )
            // The toggled value is written to the result of item.copy(), not to item itself.
            binding.statusView.setOnClickListener { view ->
                val blackItem = item.copy()
                if (blackItem.blackSet == "0") {
                    // Blacklisting needs confirmation. func runs only from the confirm button,
                    // setting "1" and passing the position captured at bind time. Cancel has a
                    // null action and changes nothing.
                    val func = {
                        blackItem.blackSet = "1"
                        clickListener.onItemClick(view, position, blackItem)
                    }
                    MessageDialogs.showDialog(
                        context,
                        "提醒您",
                        "把乘客設黑名單，您的客人會愈來愈少，接單數會下降。不挑客，服務業收入才會好。您確定要黑名單此乘客嗎？",
                        "確定",
                        func,
                        "取消",
                        null
                    ).show()
                } else {
                    // Lifting the blacklist happens at once, with no dialog; for example, a row
                    // with blackSet "1" sends a copy with "0".
                    blackItem.blackSet = "0"
                    clickListener.onItemClick(view, position, blackItem)
                }
            }
        }
    }
}
