/*
 * Full-screen viewer for one image whose URL arrives in the "imageUrl" extra. Every touch on the
 * image goes to both a GestureDetector and a ScaleGestureDetector. Pinching multiplies the shared
 * scale and applies it to the view, dragging moves the view within bounds derived from that scale
 * and the screen size, and the scaling flag freezes dragging while a pinch is in progress. A
 * single tap or back finishes with RESULT_OK and an empty intent. The static visible flag is true
 * from onStart or onResume until onPause.
 */
package com.zalsalix.onedrv.onedrive.chatting.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalsalix.onedrv.onedrive.R;
import com.squareup.picasso.Picasso;

public class ChatPhotoActivity extends AppCompatActivity
{
    /**
     * Static, so it is shared across instances and can be read without a reference to the
     * activity.
     */
    public static boolean visible = false;

    private ImageView photoView;
    /**
     * Cumulative zoom; each pinch step multiplies it, e.g. factors 1.1 then 1.1 give 1.21.
     */
    private float scale = 1.f;
    private boolean scaling = false;

    private class GestureListener extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onDown(MotionEvent e)
        {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            Log.d("[fl][CPA]", "onFling, ");
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            Log.d("[fl][CPA]", "onScroll, distanceX=" + distanceX + ", distanceY=" + distanceY);

            float newX = photoView.getX();
            float newY = photoView.getY();

            // During a pinch the position is not moved but is still re-clamped below, so a
            // shrinking scale pulls an out-of-bounds image back inside.
            if (!scaling)
            {
                newX -= distanceX;
                newY -= distanceY;
            }

            WindowManager wm = (WindowManager)photoView.getContext()
                    .getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // clamp the position against the scaled image size and the screen size
            float targetWidth = photoView.getWidth() * scale;
            // Half the overflow of the scaled width past the screen width: a 1080-pixel-wide view
            // at scale 2 on a 1080-pixel screen gives (2160 - 1080) / 2 = 540, so X stays within
            // -540..540, while at scale 1 or less the bound is 0 and X is pinned to 0.
            float left = Math.max(0.f, (targetWidth - size.x) / 2.f);
            if (newX > left)
                newX = left;
            else if (newX < -left)
                newX = -left;

            float targetHeight = photoView.getHeight() * scale;
            // Same bound for the vertical axis, using the scaled height against the screen height.
            float top = Math.max(0.f, (targetHeight - size.y) / 2.f);
            if (newY > top)
                newY = top;
            else if (newY < -top)
                newY = -top;

            photoView.setX(newX);
            photoView.setY(newY);

            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            Log.d("[fl][CPA]", "onSingleTapUp");
            finishWithResult();
            return true;
        }
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener
    {
        @Override
        public boolean onScale(ScaleGestureDetector detector)
        {
            scale *= detector.getScaleFactor();
            photoView.setScaleX(scale);
            photoView.setScaleY(scale);
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector)
        {
            scaling = true;
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector)
        {
            scaling = false;
        }
    }

    private void loadImage(String url)
    {
        // A null URL leaves photoView unset and installs no touch handling, so the screen shows
        // the bare layout.
        if (url == null)
            return;

        photoView = findViewById(R.id.photoView);
        Picasso.with(this).load(url).into(photoView);

        final GestureDetector gestureDetector = new GestureDetector(this,
                new GestureListener());
        final ScaleGestureDetector scaleDetector = new ScaleGestureDetector(this,
                new ScaleListener());

        photoView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                Log.d("[fl][CPA]", "onTouch, ");
                gestureDetector.onTouchEvent(event);
                scaleDetector.onTouchEvent(event);
                // Returning true keeps this view receiving the rest of each gesture, so the return
                // values of the listener callbacks never reach the framework.
                return true;
            }
        });
    }

    @Override
    protected void onPause()
    {
        visible = false;
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        visible = true;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        visible = true;
    }

    @Override
    public void onBackPressed()
    {
        Log.d("[fl][CPA]", "onBackPressed");
        finishWithResult();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_photo);

        Intent intent = getIntent();
        Bundle extra = intent.getExtras();
        loadImage(extra.getString("imageUrl"));
    }

    private void finishWithResult()
    {
        // 처리후 다시 돌아갈때
        Intent intent = new Intent();
        // Both exit paths return RESULT_OK with no data, so the caller learns only that the viewer
        // closed.
        setResult(RESULT_OK, intent);
        finish();
    }
}
