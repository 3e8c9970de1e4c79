/*
 * Builds a rescue-contact panel inside a ConfirmDialog: a two-column grid of dial options plus
 * four action buttons. Grid entries come from buildPhoneList, PhoneAdapter renders them as
 * MaterialButtons, and each tap goes through OnPhoneClickListener to onPhoneSelected, which either
 * dials the stored number or first fetches one with BookPhoneRequest. Dialing opens the system
 * dialer with a tel: URI and then dismisses the panel. The action buttons open chat, a
 * contact-list dialog, a placeholder toast, or a reassign flow whose branch depends on a stored
 * preference and GlobalState.notifyManager. Every handler disables its button in the activity's
 * lifecycleScope and re-enables it 300 ms later to absorb repeated taps.
 */
package app.dph.ui

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Rect
import android.graphics.Typeface
import android.net.Uri
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.binding.RecyclerPanelBinding
import app.delivery.ReassignDialog
import app.delivery.ReassignFeeRequest
import app.dialog.ConfirmDialog
import app.dialog.DispatchDialog
import app.dialog.MessageDialogs
import app.dialog3.FillReasonDialog
import app.net2.DimenConverter
import app.net2.PrefsHelper
import app.net2.ResourceUtils
import app.phonecall.BookPhoneRequest
import app.state.GlobalState
import com.google.android.material.button.MaterialButton
import com.zalsalix.onedrv.onedrive.Exception.ApiErrorException
import com.zalsalix.onedrv.onedrive.MainActivity
import com.zalsalix.onedrv.onedrive.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the dialog, its inflated layout and the grid for one activity; callers build it, may
 * toggle the reassign button, then call show().
 */
class PhoneDialog(
    val activity: AppCompatActivity,
    val workId: String,
) {
    private val dialogBuilder = ConfirmDialog(activity)
    /**
     * Inflated without a parent, then handed to dialogBuilder as content in init, so the panel's
     * buttons belong to this dialog.
     */
    private val binding = RecyclerPanelBinding.inflate(LayoutInflater.from(activity))
    private val phoneList: ArrayList<PhoneBean>

    init {
        dialogBuilder.setTitle("救援方式")
        dialogBuilder.addContent(binding.root)
        // The list must exist before submitList below, which is why it is built inside init rather
        // than lazily.
        phoneList = buildPhoneList()

        dialogBuilder.setCloseButtonVisible(true)

        val gridLayoutManager = GridLayoutManager(activity, 2)
        val adapter = PhoneAdapter(activity, this)

        binding.recyclerView.setLayoutManager(gridLayoutManager)

        // Raw pixels, not dp, unlike the sizes in PhoneAdapter, so the gap shrinks visually on
        // denser screens.
        val spacePx = 10
        binding.recyclerView.addItemDecoration(GridSpacingDecoration(2, spacePx))

        binding.recyclerView.setAdapter(adapter)
        binding.recyclerView.setHasFixedSize(true)

        binding.recyclerView.getAdapter()
        adapter.submitList(phoneList)

        // Set after submitList, which still works because each item's click lambda reads listener
        // only at tap time.
        adapter.setOnPhoneClickListener(object : OnPhoneClickListener {
            override fun onPhoneClick(view: View, phoneBean: PhoneBean) {
                onPhoneSelected(view, phoneBean)
            }
        })

        dialogBuilder.setLogoVisible(false)
        // Wiring: button2 opens chat, button1 lists contacts, button4 shows a placeholder toast,
        // button3 starts the reassign flow.
        binding.button2.setOnClickListener { view: View? -> onPrimaryClick(view) }
        binding.button1.setOnClickListener { view: View? -> onSecondaryClick(view) }
        binding.button4.setOnClickListener { view: View? -> onTertiaryClick(view) }
        binding.button3.setOnClickListener { view: View? -> onBookReassignClick(view) }
    }

    /**
     * The cast requires the hosting activity to be MainActivity; any other activity throws
     * ClassCastException here.
     */
    private fun onPrimaryClick(unused: View?) {
        (activity as MainActivity).gotoChatActivity(GlobalState.activeWorkId, false)

        // Briefly disable the button to block repeated taps
        activity.lifecycleScope.launch {
            binding.button2.setEnabled(false)
            delay(300)
            binding.button2.setEnabled(true)
        }
    }

    /**
     * Unlike the other buttons, button1 stays disabled for the whole IO query plus 300 ms, so a
     * slow request cannot be started twice.
     */
    private fun onSecondaryClick(unused: View?) {
        activity.lifecycleScope.launch {
            binding.button1.setEnabled(false)
            try {
                val bidWorkId = GlobalState.activeWorkId
                val request = BookPhoneRequest(bidWorkId, BookPhoneRequest.BookType.Dph)
                val contactListResult: BookPhoneRequest.BookPhoneResult =
                    withContext(Dispatchers.IO) { request.queryPhoneList() }
                DispatchDialog(activity, contactListResult).dialog.show()
            } catch (e: Exception) {
                MessageDialogs.showMessageWithLabel(
                    activity, "錯誤提示", "請稍後再試", "確定"
                ).show()
            }
            delay(300)
            binding.button1.setEnabled(true)
        }
    }

    private fun onTertiaryClick(unused: View?) {
        Toast.makeText(activity, "施工中", Toast.LENGTH_SHORT).show()

        activity.lifecycleScope.launch {
            binding.button4.setEnabled(false)
            delay(300)
            binding.button4.setEnabled(true)
        }
    }

    /**
     * Uses the book flow only when notifyManager has a book id and the bookReassignEnabled
     * preference (default false) is set; otherwise it falls back to the active work id with the
     * dialog3 request and FillReasonDialog. Requests run on IO and dialogs are shown back on Main;
     * only ApiErrorException is caught in either branch.
     */
    private fun onBookReassignClick(unused: View?) {
        val bookReassignEnabled = PrefsHelper.readBoolean(
            activity, PrefsHelper.dphVarsPrefs, "bookReassignEnabled", false
        )

        if (GlobalState.notifyManager.hasBookWid() && bookReassignEnabled) {
            activity.lifecycleScope.launch(Dispatchers.IO) {
                val bookWid = GlobalState.notifyManager.bookWid
                val request = ReassignFeeRequest(bookWid)
                try {
                    val reassignResult =
                        request.execute() as ReassignFeeRequest.BookReassignReasonResult
                    withContext(Dispatchers.Main) {
                        ReassignDialog(
                            activity,
                            GlobalState.notifyManager.bookWid,
                            reassignResult
                        ).getDialog().show()
                    }
                } catch (e: ApiErrorException) {
                    withContext(Dispatchers.Main) {
                        MessageDialogs.showMessage(
                            activity, "錯誤", "取得資訊失敗"
                        ).show()
                    }
                }
            }
        } else {
            activity.lifecycleScope.launch(Dispatchers.IO) {
                val bookWid = GlobalState.activeWorkId
                val request = app.dialog3.ReassignFeeRequest(bookWid)
                try {
                    val reassignResult =
                        request.execute() as app.dialog3.ReassignFeeRequest.ReassignFeeResult
                    withContext(Dispatchers.Main) {
                        FillReasonDialog(
                            activity,
                            GlobalState.activeWorkId,
                            reassignResult
                        ).dialog.show()
                    }
                } catch (e: ApiErrorException) {
                    withContext(Dispatchers.Main) {
                        MessageDialogs.showMessage(
                            activity, "錯誤", "取得資訊失敗"
                        ).show()
                    }
                }
            }
        }

        // Runs immediately, before the launched request finishes, so the follow-up dialog appears
        // after this panel has already closed.
        dialogBuilder.dialog.dismiss()

        activity.lifecycleScope.launch {
            binding.button3.setEnabled(false)
            delay(300)
            binding.button3.setEnabled(true)
        }
    }

    /**
     * Called with the bean's phone field, for example "AGT40000", as the request id; success dials
     * the returned number (which also dismisses the panel), failure shows the returned message.
     */
    private suspend fun fetchPhoneAndDial(bidWorkId: String) {
        val request = BookPhoneRequest(bidWorkId, BookPhoneRequest.BookType.Dph)
        request.requestBookPhone().fold(
            { phoneResult: BookPhoneRequest.BookPhoneResult -> onFetchSuccess(phoneResult) },
            { errorMessage: String -> onFetchError(errorMessage) })
    }

    private fun onFetchSuccess(result: BookPhoneRequest.BookPhoneResult) {
        dial(result.phone)
    }

    private fun onFetchError(errorMessage: String) {
        MessageDialogs.showMessage(
            activity, "錯誤提示", errorMessage
        ).show()
    }

    /**
     * Order sets grid placement: the first entry lands in the left column, the second in the
     * right.
     */
    private fun buildPhoneList(): ArrayList<PhoneBean> {
        val phoneList: ArrayList<PhoneBean> = ArrayList<PhoneBean>()
        phoneList.add(PhoneBean(PhoneType.PHONE, "撥40000 MVPN", "40000"))
        phoneList.add(PhoneBean(PhoneType.BOOK_PHONE_API, "撥通客服", "AGT40000"))
        return phoneList
    }

    /**
     * Runs on Main so the view can be toggled; the tapped item stays disabled through the direct
     * dial or the whole fetch, then 300 ms more.
     */
    private fun onPhoneSelected(view: View, phoneBean: PhoneBean) {
        activity.lifecycleScope.launch(Dispatchers.Main) {
            view.setEnabled(false)
            when (phoneBean.type) {
                PhoneType.PHONE -> dial(phoneBean.phone)
                PhoneType.BOOK_PHONE_API -> fetchPhoneAndDial(
                    phoneBean.phone
                )
            }
            delay(300)
            view.setEnabled(true)
        }
    }

    /**
     * The dial action only pre-fills the dialer, so the user still confirms the call; for the
     * PHONE entry the URI becomes tel:40000.
     */
    private fun dial(phone: String) {
        val intent = Intent("android.intent.action.DIAL")
        intent.setData(Uri.parse("tel:$phone"))
        activity.startActivity(intent)
        dismissDialog()
    }

    fun dismissDialog() {
        dialogBuilder.dialog.dismiss()
    }

    fun enableBookButton() {
        binding.button3.setEnabled(true)
        binding.button3.setAlpha(1.0f)
    }

    /**
     * Dimming to 0.35 alpha gives the disabled state a visible cue that MaterialButton's own
     * styling may not.
     */
    fun disableBookButton() {
        binding.button3.setEnabled(false)
        binding.button3.setAlpha(0.35f)
    }

    fun show() {
        dialogBuilder.dialog.show()
    }

    /**
     * type chooses the dial path, text is the button label, and phone is either a dialable number
     * or the id sent to BookPhoneRequest.
     */
    data class PhoneBean(val type: PhoneType, val text: String, val phone: String)

    class PhoneAdapter(private val context: Context, private val dialog: PhoneDialog) :
        ListAdapter<PhoneBean, PhoneAdapter.PhoneViewHolder>(
            PhoneDiffCallback
        ) {
        private var listener: OnPhoneClickListener? = null

        class PhoneViewHolder(val button: MaterialButton) : RecyclerView.ViewHolder(button)

        /**
         * Both checks use data-class equality, so any changed field makes DiffUtil treat the entry
         * as removed and re-inserted rather than updated.
         */
        object PhoneDiffCallback : DiffUtil.ItemCallback<PhoneBean>() {
            override fun areItemsTheSame(oldItem: PhoneBean, newItem: PhoneBean): Boolean {
                return oldItem == newItem
            }

            override fun areContentsTheSame(oldItem: PhoneBean, newItem: PhoneBean): Boolean {
                return oldItem == newItem
            }
        }

        fun setOnPhoneClickListener(listener: OnPhoneClickListener) {
            this.listener = listener
        }

        override fun onBindViewHolder(holder: PhoneViewHolder, position: Int) {
            val bean = getItem(position)
            holder.button.setText(bean.text)
            // The button passed on is the holder's own view, which onPhoneSelected disables while
            // the action runs.
            holder.button.setOnClickListener { view: View? ->
                if (listener != null) {
                    listener!!.onPhoneClick(holder.button, bean)
                }
            }
        }

        /**
         * Each item is a MaterialButton built in code, with no layout file; two fixed lines with
         * end ellipsizing keep all grid cells the same height.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhoneViewHolder {
            val button =
                MaterialButton(context)
            button.setPadding(
                DimenConverter.dp(context, 10),
                DimenConverter.dp(context, 30),
                DimenConverter.dp(context, 10),
                DimenConverter.dp(context, 30)
            )
            button.setLines(2)

            // ActionBar.LayoutParams is used for its start/end margin support; width fills the
            // grid cell and height wraps the two-line text.
            val params = ActionBar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            params.setMarginStart(DimenConverter.dp(context, 10))
            params.setMarginEnd(DimenConverter.dp(context, 10))
            button.setLayoutParams(params)

            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f)
            button.setTypeface(null, Typeface.BOLD)

            button.setStrokeColor(ColorStateList.valueOf(ResourceUtils.getColor(context, R.color.c80)))
            button.setStrokeWidth(DimenConverter.dp(context, 3))
            button.setTextColor(ColorStateList.valueOf(ResourceUtils.getColor(context, R.color.c80)))

            button.setEllipsize(TextUtils.TruncateAt.END)
            button.setLetterSpacing(0f)

            button.setBackgroundTintList(
                ColorStateList.valueOf(
                    ResourceUtils.getColor(
                        context,
                        R.color.white
                    )
                )
            )

            return PhoneViewHolder(button)
        }
    }

    /**
     * Splits the spacing so outer edges and the inner gutter are equal; with spanCount 2 and
     * spacing 10, column 0 gets left 10 and right 5, and column 1 gets left 5 and right 10, giving
     * a 10 px gutter.
     */
    class GridSpacingDecoration(private val spanCount: Int, private val spacing: Int) :
        RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            val position = parent.getChildAdapterPosition(view)
            val column = position % spanCount

            outRect.left = spacing - column * spacing / spanCount
            outRect.right = (column + 1) * spacing / spanCount

            // Only the first row gets top spacing
            if (position < spanCount) {
                outRect.top = spacing
            }
            outRect.bottom = spacing
        }
    }

    /**
     * PHONE dials the bean's number directly; BOOK_PHONE_API first asks the server for the number
     * to dial.
     */
    enum class PhoneType {
        PHONE,
        BOOK_PHONE_API
    }

    /**
     * Bridges adapter taps back to PhoneDialog, which registers the only implementation in init.
     */
    interface OnPhoneClickListener {
        fun onPhoneClick(view: View, phoneBean: PhoneBean)
    }
}
