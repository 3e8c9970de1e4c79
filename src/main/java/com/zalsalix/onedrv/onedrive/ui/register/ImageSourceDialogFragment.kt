/*
 * Shows a dialog that lets the user take a photo or pick one from the gallery for a document type
 * passed as "type". The host supplies the three ActivityResultLaunchers through the setters.
 * onViewCreated hands their current values to the option click handlers, so the setters must be
 * called before the view is created. Each add*Option method builds a TextView and appends it to
 * optionViews. rebuildOptionViews then places those views in contentLayout with dividers between
 * them. The camera option checks the CAMERA permission and either launches capture into temp.jpg
 * through a FileProvider URI or requests the permission. The gallery option deletes temp.jpg
 * first, and every option ends by dismissing.
 */
package com.zalsalix.onedrv.onedrive.ui.register

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import com.zalsalix.onedrv.onedrive.R
import app.binding.ButtonPanelBinding
import app.net2.DisplayDensity
import app.net2.ResourceUtils
import java.io.File

class ImageSourceDialogFragment : DialogFragment() {

    companion object {
        fun newInstance(type: String): ImageSourceDialogFragment {
            val fragment = ImageSourceDialogFragment()
            val bundle = Bundle()
            bundle.putString("type", type)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Read from the arguments in onCreate; it picks the subtitle, and a null or empty value
     * dismisses the dialog.
     */
    private var type: String? = null
    private lateinit var binding: ButtonPanelBinding
    /**
     * The order of the add calls is the display order, because rebuildOptionViews lays out this
     * list as it stands.
     */
    private val optionViews = ArrayList<TextView>()

    // 回呼 / Launchers
    private var cameraPermissionLauncher: ActivityResultLauncher<String>? = null
    /**
     * Both this field and the one above stay null until their setter is called; with a null
     * launcher, a tap only dismisses the dialog.
     */
    private var cameraLauncher: ActivityResultLauncher<Uri>? = null
    private var galleryLauncher: ActivityResultLauncher<Array<String>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        type = arguments?.getString("type")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = ButtonPanelBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * The width is 85% of the screen, e.g. 1080 px gives 918 px, while the height wraps the option
     * list.
     */
    override fun onStart() {
        super.onStart()
        val metrics = Resources.getSystem().displayMetrics
        dialog?.window?.let {
            it.setLayout(
                (metrics.widthPixels * 0.85).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (type.isNullOrEmpty()) {
            dialog?.dismiss()
        }

        binding.detailText.text = "請選擇方式"
        binding.subtitleText.text = getTypeTitle(type)

        // 按鈕
        addCameraOption(cameraPermissionLauncher, cameraLauncher)
        addGalleryOption(galleryLauncher)
        addCancelOption()

        // 攔截返回鍵
        installBackKeyListener()

        // 依需求動態調整UI
        rebuildOptionViews()
    }

    // ===== 公開注入方法 =====

    //    相機權限
    fun setCameraPermissionLauncher(launcher: ActivityResultLauncher<String>?) {
        this.cameraPermissionLauncher = launcher
    }

    //    拍照
    fun setCameraLauncher(launcher: ActivityResultLauncher<Uri>?) {
        this.cameraLauncher = launcher
    }

    //    相簿
    fun setGalleryLauncher(launcher: ActivityResultLauncher<Array<String>>?) {
        this.galleryLauncher = launcher
    }

    // ===== 工具：UI 組件 =====

    private fun addCameraOption(
        cameraPermissionLauncher: ActivityResultLauncher<String>?,
        cameraLauncher: ActivityResultLauncher<Uri>?
    ) {
        // With no attached context the option is skipped, and the list shrinks accordingly.
        val ctx = context ?: return
        TextView(ctx).apply {
            text = "拍照"
            setTextColor(ResourceUtils.getColor(ctx, R.color.ordinaryButton))
            setOnClickListener {
                onCameraOptionClicked(ctx, cameraLauncher, cameraPermissionLauncher)
            }
            optionViews.add(this)
        }
    }

    private fun addGalleryOption(galleryLauncher: ActivityResultLauncher<Array<String>>?) {
        val ctx = context ?: return
        TextView(ctx).apply {
            text = "相冊"
            setTextColor(ResourceUtils.getColor(ctx, R.color.ordinaryButton))
            setOnClickListener {
                onGalleryOptionClicked(ctx, galleryLauncher)
            }
            optionViews.add(this)
        }
    }

    private fun addCancelOption(){
        val ctx = context ?: return
        // run and apply behave the same here, because the block's result is unused.
        TextView(ctx).run {
            text = "取消"
            setTextColor(ResourceUtils.getColor(ctx, R.color.requiredRed))
            setOnClickListener {
                onCancelOptionClicked()
            }
            optionViews.add(this)
        }
    }

    // ===== 相機/相簿/取消 動作 =====

    // 有相機權限時直接拍照，否則先請求權限
    private fun onCameraOptionClicked(
        context: Context,
        cameraLauncher: ActivityResultLauncher<Uri>?,
        cameraPermissionLauncher: ActivityResultLauncher<String>?
    ) {
        // Both branches dismiss, so the permission result is handled outside this dialog.
        if (hasCameraPermission(context)) {
            cameraLauncher?.launch(getTempImageUri(context))
        } else {
            cameraPermissionLauncher?.launch(Manifest.permission.CAMERA)
        }
        dismiss()
    }

    private fun onGalleryOptionClicked(
        context: Context,
        galleryLauncher: ActivityResultLauncher<Array<String>>?
    ) {
        deleteTempFile(context)
        galleryLauncher?.launch(arrayOf("image/*"))
        dismiss()
    }

    private fun onCancelOptionClicked() {
        dismiss()
    }

    // 返回鍵被攔截，不關閉對話框
    private fun installBackKeyListener() {
        // Returning true consumes every event for the back key, both press and release, so the
        // dialog stays open; other keys return false and are handled normally.
        dialog?.setOnKeyListener { _, keyCode, _ ->
            keyCode == KeyEvent.KEYCODE_BACK
        }
    }

    private fun getTypeTitle(type: String?): String {
        // An unknown type falls through to an empty subtitle.
        return when (type) {
            "drvLicense" -> "職業小型車駕照"
            "profLicense" -> "計程車駕駛人職業登記"
            "carLicense" -> "汽車行照"
            else -> ""
        }
    }

    private fun rebuildOptionViews() {
        binding.contentLayout.removeAllViews()
        binding.contentLayout.orientation = LinearLayout.VERTICAL

        val activeCams = optionViews
        // With the three standard options the layout becomes option, divider, option, divider,
        // option, because no divider follows the last view.
        activeCams.forEachIndexed { index, view ->
            view.apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                gravity = Gravity.CENTER
                setBackgroundColor(Color.parseColor("#00000000"))
                setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f)
                // Adds 20 dp above and below the text, converted with the density factor, e.g. 20
                // × 3.0 = 60 px.
                setPadding(0, (20 * DisplayDensity.getDensity()).toInt(), 0, (20 * DisplayDensity.getDensity()).toInt())
            }
            binding.contentLayout.addView(view)

            if (index != activeCams.size - 1) {
                // The divider is 1 dp tall with a 1 dp side margin; at density 2.75, toInt
                // truncates 2.75 to 2 px.
                val line = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (1 * DisplayDensity.getDensity()).toInt()
                )
                line.setMargins((1 * DisplayDensity.getDensity()).toInt(), 0, (1 * DisplayDensity.getDensity()).toInt(), 0)
                // 建立分隔線並加入版面
                val viewLine = View(context).apply {
                    setBackgroundColor(Color.parseColor("#F3F3F3"))
                    layoutParams = line
                }
                binding.contentLayout.addView(viewLine)
            }
        }
    }

    private fun hasCameraPermission(context: Context): Boolean {
        return androidx.core.content.ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED
    }

    private fun getTempImageUri(context: Context): Uri {
        val tempFile = File(context.filesDir.toString(), "temp.jpg")
        // The authority is packageName + ".provider" and must match a FileProvider in the manifest
        // whose paths cover filesDir, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(
            context,
            "${context.packageName}.provider",
            tempFile
        )
    }

    private fun deleteTempFile(context: Context) {
        // Uses the same filesDir/temp.jpg path as getTempImageUri; a missing file is skipped
        // silently, and only an existing file's delete outcome is logged.
        val tempFile = File(context.filesDir.toString(), "temp.jpg")
        if (tempFile.exists()) {
            if (tempFile.delete()) {
                Log.d("REMOVE_TEMP_FILE", "Result: ok")
            } else {
                Log.d("REMOVE_TEMP_FILE", "Result: failed")
            }
        }
    }
}
