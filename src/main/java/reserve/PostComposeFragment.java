/*
 * Composes a post for a room from text and uploaded images, and submits both. The user picks an
 * image from the camera or the gallery through ImagePickerDialog. onActivityResult saves each
 * picture as tmp.jpg in the app's files folder, and ImageUploadTask uploads it. Each upload's
 * reply becomes an ImageInfo that is appended to PostImageAdapter. Submitting sends the text
 * together with the images' ids and URLs, each list joined by commas, through PostSubmitTask. On
 * success a dialog leads back out through the back button's own handler. Every task start shows
 * the loading dialog, and both listener branches dismiss it.
 */
package reserve;

import app.state.GlobalState;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import tasks.FetchFriendsTask;
import com.zalsalix.onedrv.onedrive.Utils.ClickableRecyclerView;

import app.dialog.DialogHelper;
import app.dialog.MessageDialogs;

import loading.DialogFactory;

import app.net2.BaseListAdapter;

import app.net.MultipartRequest;

import chat2.Room;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

public class PostComposeFragment extends Fragment {
    private TextView backButton;
    private TextView titleView;
    private TextView submitButton;
    private TextView uploadButton;
    private EditText contentEdit;
    private ClickableRecyclerView listView;
    private PostImageAdapter adapter;
    private Dialog loadingDialog;
    /**
     * Read from the arguments in onViewCreated and handed to PostSubmitTask when the user submits.
     */
    private Room room;

    /**
     * The room must be Serializable for the bundle. onViewCreated reads it back under the same
     * "room" key.
     */
    public static PostComposeFragment newInstance(Room room) {
        Bundle arguments = new Bundle();
        arguments.putSerializable("room", room);
        PostComposeFragment fragment = new PostComposeFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    private void setupUi() {
        applyTheme();
        setupListeners();
    }

    /**
     * One fixed path, tmp.jpg in the app's files folder, serves both camera and gallery results,
     * so each new picture overwrites the previous one.
     */
    private static File getTempImageFile(Fragment fragment) {
        return new File(fragment.requireContext().getFilesDir().toString(), "tmp.jpg");
    }

    private void setupListeners() {
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) requireActivity()).navigateBack();
            }
        });

        this.submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty text ends the click silently, with no dialog and no task. Text made only
                // of spaces is not empty and is sent.
                String content = getContentEdit(PostComposeFragment.this).getText().toString();
                if (content.isEmpty()) return;
                getLoadingDialog(PostComposeFragment.this).show();
                Room room = resolveRoom(PostComposeFragment.this);
                // The adapter's list, as it stands at the moment of the click, goes to the task.
                ArrayList images = getAdapter(PostComposeFragment.this).getItems();
                ResultTask.ResultListener listener = new ResultTask.ResultListener<String>() {
                    public void onSuccess(final String it) {
                        DialogHelper.OnActionListener listener = new DialogHelper.OnActionListener() {
                            @Override
                            public void onAction() {
                                TextView back = getBackButton(PostComposeFragment.this);
                                // Leaving after success reuses the back button's handler, so both
                                // paths navigate the same way, unless the page has already left.
                                if (isAdded()) back.performClick();
                            }
                        };

                        // The title comes from the code, and the body is the server's msg text
                        // returned by PostSubmitTask. The loading dialog's context is used for it.
                        Dialog dialog = MessageDialogs.showMessageWithAction(getLoadingDialog(PostComposeFragment.this).getContext(), "投稿成功", it, listener);
                        dialog.show();
                        getLoadingDialog(PostComposeFragment.this).dismiss();
                    }

                    // On failure the typed text and the image list stay in place, so the user can
                    // submit again.
                    public void onFail(String exception) {
                        Dialog msgDialog = MessageDialogs.showMessage(getLoadingDialog(PostComposeFragment.this).getContext(), "錯誤提示", exception);
                        msgDialog.show();
                        getLoadingDialog(PostComposeFragment.this).dismiss();
                    }
                };

                PostSubmitTask task = new PostSubmitTask(room, content, images, listener);
                task.start();
            }
        });

        this.uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker's permission and picture results come back to this fragment's
                // callbacks further below.
                ChatFragment.ImagePickerDialog.createDialog(PostComposeFragment.this).show();
            }
        });

        this.listView.setOnItemLongClickListener(new ClickableRecyclerView.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View v, final int position) {
                DialogHelper.OnActionListener listener = new DialogHelper.OnActionListener() {
                    @Override
                    public void onAction() {
                        PostImageAdapter adp = getAdapter(PostComposeFragment.this);
                        // Removes the row at the position captured when the long press happened.
                        adp.removeItem(position);
                    }
                };

                Dialog dialog = MessageDialogs.showConfirmCancel(requireContext(), "提示", "是否刪除？", listener, null);
                dialog.show();

            }
        });
    }

    private void applyTheme() {
        boolean isDarkMode = GlobalState.darkMode;
        // White text in dark mode and black otherwise. The back button's icon also switches
        // between dark and light variants.
        this.titleView.setTextColor(Color.parseColor(isDarkMode ? "#FFFFFF" : "#000000"));

        int icon = isDarkMode ? R.drawable.post_icon_dark : R.drawable.post_icon_light;
        this.backButton.setCompoundDrawablesWithIntrinsicBounds(icon, 0, 0, 0);
        this.contentEdit.setTextColor(Color.parseColor(isDarkMode ? "#FFFFFF" : "#000000"));
    }

    /**
     * Uploads one file in the background. On success the reply is appended as a new image row; on
     * failure a message with the error text is shown.
     */
    private void uploadImage(File imageFile) {
        Dialog dialog = getLoadingDialog(this);
        dialog.show();

        ResultTask.ResultListener listener = new ResultTask.ResultListener<ImageInfo>() {

            public void onSuccess(final ImageInfo imageInfo) {
                PostImageAdapter adp = getAdapter(PostComposeFragment.this);
                adp.addItem(imageInfo);
                getLoadingDialog(PostComposeFragment.this).dismiss();
            }

            public void onFail(String exception) {
                Dialog msgDialog = MessageDialogs.showMessage(getLoadingDialog(PostComposeFragment.this).getContext(), "錯誤提示", "上傳失敗。\n" + exception);
                msgDialog.show();

                getLoadingDialog(PostComposeFragment.this).dismiss();
            }
        };

        ImageUploadTask task = new ImageUploadTask(imageFile, listener);
        task.start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_post_compose, container, false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 694 leads to openCamera and 855 to openGallery. Any other request code is ignored.
        if (requestCode != 694) {
            if (requestCode == 855) {
                ChatFragment.ImagePickerDialog.openGallery(this);
            }
        } else {
            ChatFragment.ImagePickerDialog.openCamera(this);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the theme is applied again and fresh listeners are installed.
        setupUi();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.backButton = (view.findViewById(R.id.back_view));
        this.titleView = view.findViewById(R.id.title);
        this.submitButton = view.findViewById(R.id.submit_button);
        this.uploadButton = view.findViewById(R.id.upload_button);
        this.contentEdit = view.findViewById(R.id.content_edit);
        this.listView = view.findViewById(R.id.list_view);

        Bundle bundle = getArguments();
        // getArguments must be non-null here, as newInstance makes it.
        this.room = (Room) bundle.getSerializable("room");

        this.loadingDialog = DialogFactory.createLoadingDialog(requireContext());
        this.adapter = new PostImageAdapter(requireContext());
        this.listView.setAdapter(this.adapter);
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            // A resultCode of -1 is Activity.RESULT_OK. The gallery code 855 needs OK and an
            // intent carrying the picked image's URI; the camera code 694 needs only OK.
            if (requestCode != 694) {
                if (requestCode == 855 && resultCode == -1 && intent != null) {
                    Uri uri = intent.getData();

                    ContentResolver content = requireContext().getContentResolver();
                    // The picked image is decoded to a Bitmap and written back as JPEG at quality
                    // 100 to tmp.jpg, so every upload is a JPEG file at the same path.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(content, uri);
                    File imageFile = getTempImageFile(this);
                    FileOutputStream fos = new FileOutputStream(imageFile);
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    // The stream is closed before uploading, so the file is fully written when
                    // ImageUploadTask reads it.
                    fos.close();
                    uploadImage(imageFile);
                }
            } else if (resultCode == -1) {
                // The camera branch reads nothing from the intent and uploads whatever tmp.jpg
                // holds.
                uploadImage(getTempImageFile(this));
            }
        } catch (Exception e) {
            // Any exception from decoding, writing the file or starting the upload shows its
            // message in a dialog.
            Dialog msgDialog = MessageDialogs.showMessage(requireContext(), "錯誤提示", e.getMessage());
            msgDialog.show();
        }
    }

    static Dialog getLoadingDialog(PostComposeFragment fragment) {
        return fragment.loadingDialog;
    }

    static TextView getBackButton(PostComposeFragment fragment) {
        return fragment.backButton;
    }

    static EditText getContentEdit(PostComposeFragment fragment) {
        return fragment.contentEdit;
    }

    static Room resolveRoom(PostComposeFragment fragment) {
        return fragment.room;
    }

    static PostImageAdapter getAdapter(PostComposeFragment fragment) {
        return fragment.adapter;
    }

    /**
     * Uploads one file as a multipart request. run returns the parsed ImageInfo as the task's
     * result.
     */
    private static class ImageUploadTask extends ResultTask {
        private final File imageFile;

        public ImageUploadTask(final File imageFile, ResultTask.ResultListener<ImageInfo> listener) {
            super(listener);
            this.imageFile = imageFile;
        }

        public ImageInfo uploadFile() {
            Map<String, MultipartRequest.FilePart> parts = new HashMap<>(1);
            // Sends a single part named "file", with file name file.jpg and type image/jpg.
            parts.put("file", new MultipartRequest.FilePart("file.jpg", imageFile, "image/jpg"));

            MultipartRequest request = new MultipartRequest();
            String url = "http://files.example/filepic/noticeboardpicup";
            request.setUrl(url);
            // Passes no plain form fields, only the file part.
            request.setParams(null, parts);

            String response = request.execute();

            Gson gson = new Gson();
            JsonObject jsonResp = gson.fromJson(response, JsonObject.class);
            // The reply must carry status 1. Otherwise its msg text is thrown as a
            // RuntimeException.
            if (jsonResp.get("status").getAsInt() != 1) {
                throw new RuntimeException(jsonResp.get("msg").getAsString());
            } else {
                // Gson fills ImageInfo's id and url from the reply's keys of the same names and
                // ignores all other keys.
                return new Gson().fromJson(jsonResp, ImageInfo.class);
            }
        }

        @Override
        public ImageInfo run() {
            return this.uploadFile();
        }
    }

    /**
     * Each item is an ImageInfo, and each row is a bare ImageView built in code.
     */
    private static class PostImageAdapter extends BaseListAdapter {
        public PostImageAdapter(final Context context) {
            super(context);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ImageInfo imageInfo = (ImageInfo) this.getItem(position);
            Glide.with(context).load(ImageInfo.getUrl(imageInfo)).into(((ImageView) holder.itemView));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The row height is 100 dp converted to pixels. For example, density 2.0 gives 200 px.
            // The width wraps the image, and adjustViewBounds keeps its aspect ratio.
            final float scale = context.getResources().getDisplayMetrics().density;
            ImageView view = new ImageView(this.context);

            view.setAdjustViewBounds(true);

            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    (int) (100.0F * scale)
            );

            view.setLayoutParams(rlp);

            // An anonymous holder is enough because there are no sub-views to look up. Binding
            // casts itemView straight to ImageView.
            return new RecyclerView.ViewHolder(view) {
            };
        }
    }

    public class PostSubmitTask extends ResultTask {
        private final Room room;
        private final String content;
        private final ArrayList images;

        public PostSubmitTask(final Room room, String content, ArrayList images, ResultTask.ResultListener<String> listener) {
            super(listener);
            this.room = room;
            this.content = content;
            this.images = images;
        }

        @Override
        public String run() {
            // The ids and the urls are joined in the same order, so entry i of each list belongs
            // to the same image. For example, two images with ids a1 and b2 give "a1,b2". No
            // images give two empty strings.
            StringBuilder pictureIds = new StringBuilder();
            StringBuilder pictureUrls = new StringBuilder();
            for (int i = 0; i < images.size(); i++) {
                if (i != 0) {
                    pictureIds.append(",");
                    pictureUrls.append(",");
                }

                ImageInfo info = (ImageInfo) images.get(i);
                pictureIds.append(ImageInfo.getId(info));
                pictureUrls.append(ImageInfo.getUrl(info));
            }

            // The apiKey from GlobalState's MQTT info and the room's topic go with the text and
            // the two joined lists.
            Map<String, String> map = new HashMap<>(6);
            map.put("apiKey", GlobalState.getMqttInfo().get_apiKey());
            map.put("topic", room.getTopic());
            map.put("content", content);
            map.put("pictureId", pictureIds.toString());
            map.put("pictureUrl", pictureUrls.toString());
            // Posts to "addroompost", and the msg string of the JSON reply becomes the task's
            // result, which the success dialog shows.
            return FetchFriendsTask.post("addroompost", map).get("msg").getAsString();
        }
    }

    /** An uploaded picture as the upload's answer names it: its id and its url. */
    private static class ImageInfo {
        /**
         * Set only by Gson from the upload reply; the code never assigns these fields.
         */
        private String id;
        private String url;

        static String getUrl(ImageInfo ii) {
            return ii.url;
        }

        static String getId(ImageInfo ii) {
            return ii.id;
        }
    }

}
