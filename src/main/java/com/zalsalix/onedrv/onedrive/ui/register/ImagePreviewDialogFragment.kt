/*
 * Shows the image at a URI string in a dialog sized to 85% of the screen, with a loading indicator
 * visible until Glide either delivers the image or fails. The companion factories store the URI,
 * and optionally a type, in the fragment arguments, and onViewCreated reads them back. A non-empty
 * type shows actionButton, whose tap passes that type to the listener given through setListener.
 * Tapping thumbnailImage dismisses the dialog.
 */
package com.zalsalix.onedrv.onedrive.ui.register

import android.annotation.SuppressLint
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import app.binding.PhotoLoadingBinding
import indicator.LoadingIndicator

class ImagePreviewDialogFragment : DialogFragment() {

    /**
     * Callback for the action button; onLicenseTypeSelected receives the same type string stored
     * under "type" in the arguments.
     */
    interface LicenseUploadDialogListener {
        fun onLicenseTypeSelected(type: String)
    }

    private lateinit var binding: PhotoLoadingBinding
    /**
     * Stays null until setListener is called; a tap with no listener does nothing. Unlike the
     * arguments, it is held only in this field.
     */
    private var listener: LicenseUploadDialogListener? = null

    companion object {
        /**
         * No "type" key is stored, so type reads as null and the action button stays hidden.
         */
        fun newInstance(imageUri: String): ImagePreviewDialogFragment {
            val fragment = ImagePreviewDialogFragment()
            val bundle = Bundle()
            bundle.putString("image_uri", imageUri)
            fragment.arguments = bundle
            return fragment
        }

        fun newInstanceWithType(imageUri: String, type: String): ImagePreviewDialogFragment {
            val fragment = ImagePreviewDialogFragment()
            val bundle = Bundle()
            bundle.putString("image_uri", imageUri)
            bundle.putString("type", type)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        binding = PhotoLoadingBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Sizes the window from the system display metrics, e.g. a 1080×2400 px screen gives a
     * 918×2040 px dialog, and replaces the default window background with a transparent one.
     */
    override fun onStart() {
        super.onStart()
        val metrics = Resources.getSystem().displayMetrics
        dialog?.window?.let {
            it.setLayout(
                (metrics.widthPixels * 0.85).toInt(),
                (metrics.heightPixels * 0.85).toInt()
            )
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    @SuppressLint("CheckResult")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val authUse = arguments?.getString("image_uri")
        val type = arguments?.getString("type")
        val imageUri = if (authUse != null) Uri.parse(authUse) else null

        // Shown before the request starts; both listener callbacks hide it, so it disappears
        // whether the load succeeds or fails.
        binding.loadingIndicator.visibility = View.VISIBLE
        binding.loadingIndicator.setIndicator(LoadingIndicator())

        Glide.with(this)
            .load(imageUri)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    binding.loadingIndicator.visibility = View.GONE
                    // Returning false leaves Glide's default handling in place, so the target is
                    // still updated as usual.
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    binding.loadingIndicator.visibility = View.GONE
                    return false
                }
            })
            .diskCacheStrategy(DiskCacheStrategy.ALL)
            .into(binding.photoView)

        // 動態控制按鈕顯示
        binding.actionButton.visibility = if (type.isNullOrEmpty()) View.GONE else View.VISIBLE
        binding.actionButton.setOnClickListener {
            // type is captured once from the arguments when the view is created, so later argument
            // changes don't affect this click.
            if (!type.isNullOrEmpty()) {
                listener?.onLicenseTypeSelected(type)
            }
        }

        binding.thumbnailImage.setOnClickListener {
            dismiss()
        }
    }

    /**
     * Passing null clears the callback.
     */
    fun setListener(listener: LicenseUploadDialogListener?) {
        this.listener = listener
    }
}
