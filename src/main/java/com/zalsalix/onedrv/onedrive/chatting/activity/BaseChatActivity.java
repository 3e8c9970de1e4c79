/*
 * Abstract chat screen base that turns a camera shot or a picked gallery image into an uploaded
 * image message handed to the subclass. onCreate registers three activity-result launchers and an
 * ImageLoader. openCamera either launches the camera straight at the FileProvider URI of
 * filesDir/temp.jpg or first requests the camera permission, whose grant then launches it;
 * openGallery opens the image-only photo picker, whose result is copied into that same file. Both
 * paths end in uploadFile, which runs an UploadImageTask and on success builds a ChatMessage
 * marked mine and passes it to sendImageMessage. openCamera and openGallery need onCreate to have
 * run, since the launchers are null until then.
 */
package com.zalsalix.onedrv.onedrive.chatting.activity;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import chat.ChatUtils;

import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;
import com.zalsalix.onedrv.onedrive.chatting.item.ChatMessage;
import com.squareup.picasso.Picasso;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.messages.MessagesListAdapter;

import tasks.UploadImageTask;
import upload.FileUtils;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class BaseChatActivity extends AppCompatActivity implements
        MessagesListAdapter.OnLoadMoreListener,
        MessagesListAdapter.SelectionListener

{
    private final String logTag = BaseChatActivity.class.getSimpleName();
    protected MessagesListAdapter messageList;

    protected final String userId = "0";
    protected ImageLoader imageLoader;

    private ActivityResultLauncher<Uri> cameraLauncher;
    private ActivityResultLauncher<PickVisualMediaRequest> pickerLauncher;
    private ActivityResultLauncher<String> permissionLauncher;

    private int lastScrollPosition;

    /**
     * Left empty, so reaching the end of the list loads nothing more from this base class.
     */
    @Override
    public void onLoadMore(int page, int totalItemsCount)
    {
    }

    @Override
    public void onSelectionChanged(int position)
    {
        // Stores the value reported through onSelectionChanged.
        lastScrollPosition = position;
    }

    /**
     * Called from the upload task's success callback with a file message carrying the path the
     * task reported; uploadFile always passes true for bInMainThread, and subclasses decide what
     * that flag changes.
     */
    protected abstract void sendImageMessage(
            ChatMessage msg, boolean bInMainThread
    );

    /**
     * Backs the ImageLoader set in onCreate; payload is ignored and Picasso fills the view
     * asynchronously.
     */
    private void loadImage(ImageView imageView, String url, Object payload)
    {
        Picasso.with(this).load(url).into(imageView);
    }

    /**
     * Uploads only when the camera reports a saved photo; a cancelled or failed capture ends the
     * flow with nothing sent.
     */
    private void onCameraResult(Boolean result)
    {
        if (result)
            uploadFile(FileUtils.getTempFile(this));
    }

    private void onPickedImage(Uri uri)
    {
        // The picker delivers null when the user leaves without choosing an image.
        if (uri == null)
            return;
        // A failed copy returns null and uploads nothing. The upload reads FileUtils.getTempFile,
        // so both must name the same file.
        if (saveUriToTempFile(this, uri) == null)
            return;
        uploadFile(FileUtils.getTempFile(this));
    }

    /**
     * Runs after the permission dialog opened by openCamera; a denial ends the flow silently,
     * while a grant launches the camera at the same temp URI openCamera would use.
     */
    private void onCameraPermissionResult(Boolean result)
    {
        if (result)
            cameraLauncher.launch(getTempFileUri());
    }

    private static File saveUriToTempFile(Context context, Uri uri)
    {
        // Returns null when the copy failed.
        File file = new File(context.getFilesDir(), "temp.jpg");

        if (uri != null)
        {
            // try-with-resources closes the descriptor and both streams even when the copy throws.
            try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor
                        (uri, "r");
                 FileInputStream fis = new FileInputStream(descriptor.getFileDescriptor());
                 FileOutputStream fos = new FileOutputStream(file))
            {
                // The loop writes only the count each read returns, so after two 8192-byte reads
                // of a 20000-byte image the final 3616-byte write adds no stale buffer bytes.
                byte[] buffer = new byte[8192];

                BufferedInputStream bis = new BufferedInputStream(fis);
                int read;
                while ((read = bis.read(buffer)) != -1)
                    fos.write(buffer, 0, read);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return null;
            }
        }
        return file;
    }

    public void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        // With nothing focused, a fresh View stands in so getWindowToken is not called on null.
        if (view == null)
            view = new View(this);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public void openGallery()
    {
        // ChatUtils.removeTempFile runs before the picker opens, ahead of any new write to the
        // temp file.
        ChatUtils.removeTempFile(this);
        pickerLauncher.launch(
                new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build()
        );
    }

    public void openCamera()
    {
        ChatUtils.removeTempFile(this);
        // With the permission already granted the camera opens at once; otherwise
        // onCameraPermissionResult continues the flow after the dialog.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED)
        {
            cameraLauncher.launch(getTempFileUri());
        }
        else
            permissionLauncher.launch(Manifest.permission.CAMERA);
    }

    private Uri getTempFileUri()
    {
        String tmpPath = getFilesDir().toString();
        File file = new File(tmpPath, "temp.jpg");

        // The authority is the package name plus ".provider", which must match a FileProvider
        // declared for the app or getUriForFile throws.
        return FileProvider.getUriForFile
                (this, getPackageName() + ".provider", file);
    }

    private void uploadFile(File file)
    {
        Log.d(logTag, "startUploadFile");

        // A null file skips the upload without any callback.
        if (file != null)
        {
            UploadImageTask fileUploadTask =
                    new UploadImageTask(file, new ResultTask.ResultListener<String>()
                    {
                        @Override
                        public void onFail(String error)
                        {
                            Log.d(logTag, error);
                        }

                        @Override
                        public void onSuccess(String path)
                        {
                            Log.d(logTag, path);

                            // setFilePath also sets the type to file, generateMsgId gives a random
                            // seven-digit id, and the time is taken in milliseconds when the
                            // upload succeeds, not at capture.
                            ChatMessage msg = new ChatMessage();
                            msg.setFilePath(path);
                            msg.updateTimeNow();
                            msg.generateMsgId();
                            msg.setMine(true);

                            // 사진 전송
                            sendImageMessage(msg, true);
                        }
                    });
            fileUploadTask.start();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        imageLoader = this::loadImage;

        // Registered here because activity-result launchers must be registered before the activity
        // is started.
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(),
                result -> onCameraResult(result));

        pickerLauncher = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),
                result -> onPickedImage(result));

        permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                result -> onCameraPermissionResult(result));
    }
}
