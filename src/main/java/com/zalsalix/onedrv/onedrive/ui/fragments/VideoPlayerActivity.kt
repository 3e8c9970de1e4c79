/*
 * Plays a video or image URL passed in the intent and wraps the viewing in a lesson session.
 * onCreate starts the session with the "id" extra and stores the returned session id in itemPath.
 * onResume attaches a media controller, starts playback once the view is prepared, and makes an
 * image click end the session and close the screen. If starting the session fails, itemPath is
 * left unchanged.
 */
package com.zalsalix.onedrv.onedrive.ui.fragments

import android.net.Uri
import android.os.Bundle
import android.widget.MediaController
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import app.advertising.AdItem
import app.binding.VideoPanelBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class VideoPlayerActivity: AppCompatActivity() {

    private var url: String? = null
    private var pathType: Int = 0
    private var controller: MediaController?=null
    private lateinit var binding: VideoPanelBinding
    private val repository = LessonSessionRepository()
    private var fileId = ""
    /**
     * This stays "0" until startSession succeeds, so a click before that ends the session at
     * ".../0".
     */
    private var itemPath = "0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = VideoPanelBinding.inflate(layoutInflater)
        setContentView(binding.root)

        url = intent.getStringExtra("url")
        pathType = intent.getIntExtra("path_type",0)
        // A missing extra sends an empty lessonId to the server.
        fileId = intent.getStringExtra("id") ?: ""

        lifecycleScope.launch(Dispatchers.Main){
            // Remember the session id returned by the server so the session can be closed later
            repository.startSession(fileId).fold({
                itemPath = it
            }, {

            })
        }
    }

    override fun onResume() {
        super.onResume()

        // A new controller is created on every resume and replaces the previous one on the view.
        controller=MediaController(this)
        controller?.setAnchorView(binding.videoView)
        binding.videoView.setMediaController(controller)
        binding.videoView.setOnPreparedListener {
            binding.videoView.start()
        }

        // Any pathType other than these two leaves the view with no source.
        if (pathType == AdItem.TYPE_VIDEO)
            binding.videoView.setVideoPath(url)
        else if (pathType == AdItem.TYPE_IMAGE)
            binding.videoView.setVideoURI(url?.let { Uri.parse(it) })
        binding.imageView.setOnClickListener {
            lifecycleScope.launch(Dispatchers.Main){
                val result = repository.endSession(fileId,itemPath)
                // finish runs whether endSession succeeded or failed.
                finish()
            }
        }
    }
}
