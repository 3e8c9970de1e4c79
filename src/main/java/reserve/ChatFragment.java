/*
 * Shows one chat room's conversation. The Room passed to newInstance is read back from the
 * arguments whenever it is needed: its topic selects which incoming MQTT messages are shown and
 * where outgoing ones are published, and its name titles the screen. Between onStart and onStop
 * the fragment listens on MqttManager, and on each start it reloads the canned-message items and
 * the admin flag through background tasks. Text is sent from the input box. Photos go through the
 * picker dialog, a permission request if needed, an activity result and an upload task, then
 * become a file message published like text. The nested adapters draw the three lists, and the two
 * dialog builders stack options above a cancel entry.
 */
package reserve;

import chat.MqttManager;

import app.state.GlobalState;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import chat2.Category;
import chat2.ChatMessage;
import chat2.Room;

import com.google.gson.GsonBuilder;
import com.google.android.material.tabs.TabLayout;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;
import com.zalsalix.onedrv.onedrive.Utils.ClickableRecyclerView;

import tasks.LoadNearbyTask;
import tasks.UploadImageTask;
import tasks.UserIdTask;

import app.dialog.DialogHelper;
import app.dialog.MessageDialogs;

import loading.DialogFactory;

import app.net2.BaseListAdapter;
import app.net2.FilterableAdapter;
import app.net2.ViewBackgrounds;


import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ChatFragment extends Fragment {

    private TextView backButton;          // button_x
    private TextView titleView;           // textView_title
    private TextView adminButton;           // button_admin
    private TextView profileButton;         // button_profile

    private TextView attachButton;          // button_camera
    private TextView toggleButton;          // button_functions
    private EditText messageInput;       // editText
    private TextView sendButton;          // button_send

    private LinearLayout optionsLayout;       // action
    private TabLayout tabLayout;             /// tl
    private ClickableRecyclerView filterList;         // categories
    private RecyclerView messageList;         // content
    private ClickableRecyclerView headerList;           // header_content

    private FilterAdapter filterAdapter;
    private MessageAdapter messageAdapter;
    private HeaderAdapter headerAdapter;
    private Dialog progressDialog;

    /**
     * Stays false until UserIdTask succeeds, and a failure leaves it unchanged. Until then the
     * admin menu offers only the push toggle, and the members screen is opened with false.
     */
    private boolean isAdmin = false;


    /**
     * Kept in a field so that onStop removes the same instance that onStart added. A fresh instance would
     * never be removed.
     */
    private MqttManager.MessageListener messageListener = new MqttManager.MessageListener() {
        @Override
        public void onPostMessage(String topic, ChatMessage message) {
            // Arrives on the MQTT thread; only the room's own topic is shown, a scrolling notice in the header.
            if (topic.equals(getRoom().getTopic())) {
                // The listener runs off the UI thread, so the adapter change is posted to the
                // list's view. Type 3 messages go to headerAdapter and every other type goes to
                // messageAdapter.
                messageList.post(() -> (message.getType() == 3 ? headerAdapter : messageAdapter).addItem(message));
            }
        }
    };

    /**
     * The room goes in as a Serializable under "room", the same key getRoom reads. Keeping it in
     * the arguments lets it survive fragment recreation.
     */
    public static ChatFragment newInstance(Room room) {
        ChatFragment fragment = new ChatFragment();
        Bundle args = new Bundle();
        args.putSerializable("room", room);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chat, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        backButton = view.findViewById(R.id.button_x);
        titleView = view.findViewById(R.id.textView_title);
        adminButton = view.findViewById(R.id.button_admin);
        profileButton = view.findViewById(R.id.button_profile);
        attachButton = view.findViewById(R.id.button_camera);
        toggleButton = view.findViewById(R.id.button_functions);
        messageInput = view.findViewById(R.id.editText);
        sendButton = view.findViewById(R.id.button_send);
        optionsLayout = view.findViewById(R.id.action);
        tabLayout = view.findViewById(R.id.tl);
        filterList = view.findViewById(R.id.categories);
        messageList = view.findViewById(R.id.content);
        headerList = view.findViewById(R.id.header_content);


        // The adapters must exist before setupViews runs, because the listeners registered there
        // call into them, for example the data observer on messageAdapter.
        progressDialog = DialogFactory.createLoadingDialog(requireContext());
        filterAdapter = new FilterAdapter(requireContext());
        filterList.setAdapter(filterAdapter);
        messageAdapter = new MessageAdapter(requireContext());
        messageList.setAdapter(messageAdapter);
        headerAdapter = new HeaderAdapter(requireContext());
        headerList.setAdapter(headerAdapter);
        setupViews();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request codes match the ones ImagePickerDialog passes to requestPermissions, so a
        // granted camera permission leads straight to openCamera without a second tap.
        if (requestCode == 694) {
            if (grantResults != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ImagePickerDialog.openCamera(this);
            }
        } else if (requestCode == 855) {
            ImagePickerDialog.openGallery(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each add here pairs with the remove in onStop. Filters and admin status are reloaded on
        // every call.
        MqttManager.getInstance().addListener(messageListener);
        // Despite its name, loadMessages fills filterAdapter with the items from LoadNearbyTask,
        // not the message list.
        loadMessages();
        loadAdminStatus();
    }

    @Override
    public void onStop() {
        super.onStop();
        MqttManager.getInstance().removeListener(messageListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Code 694 is the camera request started by openCamera. The photo is already in
            // tmp.jpg, because EXTRA_OUTPUT pointed there, so nothing is read from data.
            if (requestCode == 694) {
                if (resultCode == Activity.RESULT_OK) {
                    uploadImage(buildTempImageFile(this));
                }
            } else if (requestCode == 855) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    Uri imageUri = data.getData();
                    // Code 855 is the gallery request. The picked image is decoded from its
                    // content Uri into a Bitmap so it can be written as a local file.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(requireContext().getContentResolver(), imageUri);

                    File file = buildTempImageFile(this);
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    // The bitmap is re-encoded as JPEG at quality 100 into the same tmp.jpg the
                    // camera path uses. Each pick overwrites the previous file before it is
                    // uploaded.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                    fileOutputStream.close();

                    uploadImage(file);
                }
            }
        } catch (Exception e) {
            // Any decode, file or upload-start error ends up here as a message dialog instead of
            // propagating out of the callback.
            MessageDialogs.showMessage(requireContext(), "錯誤提示", e.getMessage()).show();
        }
    }


    private void loadMessages() {
        new LoadNearbyTask(getRoom(), new ResultTask.ResultListener<ArrayList>() {
            @Override
            public void onSuccess(ArrayList items) {
                // The list replaces the filter adapter's contents. On failure the old items stay
                // and nothing is shown to the user.
                filterAdapter.setItems(items);
            }

            @Override
            public void onFail(String message) {
            }
        }).start();
    }

    private void loadAdminStatus() {
        new UserIdTask(getRoom(), new ResultTask.ResultListener<Boolean>() {
            @Override
            public void onSuccess(Boolean isRoomAdmin) {
                // The result is only stored. The admin menu and the profile button read it when
                // they are clicked, so a late answer still takes effect on the next tap.
                isAdmin = isRoomAdmin;
            }

            @Override
            public void onFail(String message) {
            }
        }).start();
    }

    private void setupViews() {
        setupAdapters();
        setupListeners();
    }

    private void uploadImage(File file) {
        // The loading dialog is dismissed in both callbacks, so the upload must always report
        // either success or failure.
        progressDialog.show();
        new UploadImageTask(file, new ResultTask.ResultListener<String>() {
            @Override
            public void onSuccess(String url) {
                // The returned URL becomes a file message that goes through the same publish path
                // as typed text.
                postMessage(ChatMessage.createFileMessage(url));
                progressDialog.dismiss();
            }

            @Override
            public void onFail(String message) {
                MessageDialogs.showMessage(
                        requireContext(), "錯誤提示",
                        "上傳失敗。\n" + message)
                        .show();
                progressDialog.dismiss();
            }
        }).start();
    }

    //  ==== Messages ====
    private void postMessage(ChatMessage message) {
        String json = new GsonBuilder()
                .registerTypeAdapter(ChatMessage.class, new ChatMessage.ChatMessageAdapter())
                .disableHtmlEscaping()
                .create().toJson(message, ChatMessage.class);
        ArrayList<String> topics = new ArrayList<>(1);
        topics.add(getRoom().getTopic());
        // Shown before it is published, as the ride chat does with its own.
        messageAdapter.addItem(message);
        // The topic list always holds exactly the room's topic. QoS 2 is MQTT's exactly-once
        // delivery level.
        MqttManager.getInstance().publishToTopics(topics, json, 2);
    }

    /**
     * Both the camera and the gallery flow use this single fixed path, tmp.jpg in the app's
     * private files directory. openCamera's FileProvider Uri and onActivityResult therefore refer
     * to the same file.
     */
    private static File buildTempImageFile(Fragment fragment) {
        File filesDir = fragment.requireContext().getFilesDir();
        return new File(filesDir.toString(), "tmp.jpg");
    }

    /**
     * Throws if the fragment has no arguments, so the fragment must be created through
     * newInstance.
     */
    private Room getRoom() {
        return (Room) requireArguments().getSerializable("room");
    }

    //  ==== UI Related ====

    private void setupAdapters() {
        titleView.setText(getRoom().getName());
    }

    private void setupListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) requireActivity()).goBack();
            }
        });

        profileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) requireActivity())
                        .showFragment(RoomMembersFragment.newInstance(
                                getRoom(),
                                isAdmin));
            }
        });

        adminButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Pair<String, DialogHelper.OnActionListener>> actions =
                        new ArrayList<>(4);

                // Admins get three navigation options ahead of the push toggle. For example, an
                // admin sees four actions plus cancel, and anyone else sees one action plus
                // cancel.
                if (isAdmin) {
                    actions.add(new Pair<>("會員管理", new DialogHelper.OnActionListener() {
                        @Override
                        public void onAction() {
                            ((MainActivity) requireActivity())
                                    .showFragment(ChatRoomFragment.newInstance(
                                            getRoom()));
                        }
                    }));
                    actions.add(new Pair<>("黑名單管理", new DialogHelper.OnActionListener() {
                        @Override
                        public void onAction() {
                            ((MainActivity) requireActivity())
                                    .showFragment(BlacklistFragment.newInstance(
                                            getRoom()));
                        }
                    }));
                    actions.add(new Pair<>("編輯罐頭訊息", new DialogHelper.OnActionListener() {
                        @Override
                        public void onAction() {
                            ((MainActivity) requireActivity())
                                    .showFragment(RoomMessageFragment.newInstance(
                                            getRoom()));
                        }
                    }));
                }

                final SharedPreferences push = requireContext().getSharedPreferences("178dispatch_push", Context.MODE_PRIVATE);
                final String topic = getRoom().getTopic();
                // Push defaults to on for a topic that has never been stored. The label and the
                // value written both come from this one read, taken when the menu opens.
                final boolean pushOn = push.getBoolean(topic, true);
                actions.add(new Pair<>(pushOn ? "關閉推播" : "開啟推播", new DialogHelper.OnActionListener() {
                    @Override
                    public void onAction() {
                        // This writes the inverse of the value read at menu time, so choosing the
                        // option flips the stored setting for this room's topic only.
                        push.edit().putBoolean(topic, !pushOn).apply();
                    }
                }));
                OptionDialog.createDialog(requireContext(), getRoom().getName(), "", actions.toArray(new Pair[0])).show();
            }
        });


        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImagePickerDialog.createDialog(ChatFragment.this).show();
            }
        });

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                // Tab 0 passes null to applyFilter. Any other tab passes its index as text, for
                // example tab 2 gives "2", which FilterAdapter compares with each item's
                // getPhoneLocal.
                if (position == 0) {
                    filterAdapter.applyFilter(null);
                } else {
                    filterAdapter.applyFilter(String.valueOf(position));
                }
            }
        });

        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (optionsLayout.getVisibility() == View.VISIBLE) {
                    optionsLayout.setVisibility(View.GONE);
                } else {
                    optionsLayout.setVisibility(View.VISIBLE);
                }
            }
        });

        filterList.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A canned message goes into the input, as the ride chat's suggestions do.
                messageInput.setText(((Category) filterAdapter.getItem(position)).getAddressLocal());
            }
        });


        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = messageInput.getText().toString();
                // An empty input sends nothing. Whitespace-only text is not trimmed, so it is
                // still sent.
                if (!content.isEmpty()) {
                    postMessage(ChatMessage.createTextMessage(content));
                    // Clearing the input happens only after postMessage has already added the
                    // message locally and handed it to MqttManager.
                    messageInput.setText(null);
                }
            }
        });

        messageList.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Each row that comes on screen records its timestamp as the room's last-read
                // mark. Scrolling back to older rows never lowers it.
                int pos = messageList.getChildAdapterPosition(view);
                ChatMessage message = (ChatMessage) messageAdapter.getItem(pos);

                SharedPreferences lastRead = requireContext().getSharedPreferences(
                        "178dispatch_last_read",
                        Context.MODE_PRIVATE);
                // The mark is keyed by topic and only moves forward. For example, a stored 1000 is
                // replaced by 1200 but is kept when a row stamped 900 appears.
                if (message.getTimestamp() > lastRead.getLong(getRoom().getTopic(), 0L)) {
                    lastRead.edit().putLong(getRoom().getTopic(), message.getTimestamp()).apply();
                }
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });

        messageAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                // The list follows new messages only when it is already at the bottom, so someone
                // reading older messages is not pulled away.
                if (!messageList.canScrollVertically(1)) {
                    // The target is the first inserted row. For example, with 10 rows and 1 insert
                    // the count becomes 11, and the list scrolls to position 10.
                    messageList.scrollToPosition(messageList.getAdapter().getItemCount() - itemCount);
                }
            }
        });

        messageList.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // When the list's bottom edge moves up, for example as the keyboard opens, the
                // content is shifted by the same amount. A bottom going from 1800 to 1200 scrolls
                // 600 pixels so the last visible messages stay in view.
                if (bottom < oldBottom) {
                    messageList.scrollBy(0, oldBottom - bottom);
                }
            }
        });

        headerList.setOnItemClickListener(new ClickableRecyclerView.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // Any tap on the header switches between showing only the first header message and
                // showing all of them.
                headerAdapter.toggleCollapsed();
            }
        });
    }

    //  ==== Adapters ====

    public static abstract class OptionDialog extends DialogHelper {

        /**
         * Builds a vertical option list on DialogHelper's base dialog: one row per action in the
         * given order, followed by a cancel row.
         */
        public static Dialog createDialog(
                Context context,
                String title, String subtitle,
                Pair<String, OnActionListener>... actions) {
            Dialog dialog = createDialog(context);

            TextView titleView = dialog.findViewById(R.id.textView_title);
            TextView subtitleView = dialog.findViewById(R.id.textView_sub_title);

            LinearLayout linearLayout = dialog.findViewById(R.id.rb);
            setLayoutOrientation(linearLayout, LinearLayout.VERTICAL);

            // One view more than there are actions. With 4 actions, views 0 to 3 take the actions
            // and view 4 becomes cancel.
            ArrayList<TextView> textViews = new ArrayList<>(actions.length + 1);
            addTextViews(context, textViews, actions.length + 1, linearLayout.getOrientation());
            addViewsWithDividers(context, linearLayout, textViews, linearLayout.getOrientation());

            linearLayout.setGravity(Gravity.CENTER);

            // 標題動作
            setTitleAndSubtitle(
                    titleView, title,
                    subtitleView, subtitle);
            // 選項動作
            for (int i = 0; i < actions.length; i++) {
                TextView textView = textViews.get(i);
                Pair<String, OnActionListener> action = actions[i];
                addOption(
                        dialog, textView,
                        action.first, action.second);
            }
            // 取消動作
            addCancelOption(dialog, textViews.get(actions.length));


            // The dialog is returned without being shown, so the caller must call show().
            enableBackKeyDismiss(dialog);

            return dialog;
        }

        private static void addOption(
                final Dialog dialog, final TextView view,
                String title, final OnActionListener onActionListener) {
            view.setText(title);
            view.setTextColor(Color.parseColor(blueColor));
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed before the action runs, so an action that opens a
                    // fragment does not leave the dialog on top.
                    dialog.dismiss();

                    if (onActionListener != null) {
                        onActionListener.onAction();
                    }
                }
            });
        }

        private static void addCancelOption(
                final Dialog dialog, final TextView view) {
            // ==== 取消選項 ====
            setTextWithColor(view, "取消", redColor);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        private static void setTitleAndSubtitle(
                final TextView titleView, String titleText,
                final TextView subTitleView, String subTitleText) {

            titleView.setText(titleText);
            titleView.setTextColor(Color.parseColor(blackColor));
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

            // An empty subtitle hides the subtitle view entirely rather than leaving a blank line.
            // The admin menu always passes "".
            if (subTitleText.equals("")) {
                subTitleView.setVisibility(View.GONE);
            } else {
                subTitleView.setText(subTitleText);
                subTitleView.setTextColor(Color.parseColor(blackColor));
                subTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            }
        }
    }

    public static abstract class ImagePickerDialog extends DialogHelper {
        static boolean hasCameraPermission(Fragment fragment) {
            return checkCamera(fragment);
        }

        static boolean hasStoragePermission(Fragment fragment) {
            return checkStorage(fragment);
        }
        /**
         * Offers exactly three rows: camera at index 0, gallery at index 1 and cancel at index 2,
         * in the order the views were created.
         */
        public static Dialog createDialog(final Fragment fragment) {
            Dialog dialog = createDialog(fragment.requireContext());

            TextView titleView = dialog.findViewById(R.id.textView_title);
            TextView subtitleView = dialog.findViewById(R.id.textView_sub_title);

            LinearLayout linearLayout = dialog.findViewById(R.id.rb);
            setLayoutOrientation(linearLayout, LinearLayout.VERTICAL);

            ArrayList<TextView> textViews = new ArrayList<>();
            addTextViews(fragment.requireContext(), textViews, 3, linearLayout.getOrientation());
            addViewsWithDividers(fragment.requireContext(), linearLayout, textViews, linearLayout.getOrientation());

            linearLayout.setGravity(Gravity.CENTER);

            // ==== 標題 ====
            setTitleStyle(
                    titleView, "請選擇方式",
                    subtitleView, "");

            // ==== 拍照選項 ====
            addCameraOption(dialog, fragment, textViews.get(0));


            // ==== 相簿選項 ====
            addGalleryOption(dialog, fragment, textViews.get(1));


            // ==== 取消選項 ====
            addCancelOption(dialog, textViews.get(2));

            enableBackKeyDismiss(dialog);

            return dialog;
        }

        private static boolean checkCamera(Fragment fragment) {
            int result = androidx.core.content.ContextCompat.checkSelfPermission(
                    fragment.requireContext(), Manifest.permission.CAMERA);
            return result == PackageManager.PERMISSION_GRANTED;
        }

        private static boolean checkStorage(Fragment fragment) {
            int result = androidx.core.content.ContextCompat.checkSelfPermission(
                    fragment.requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return result == PackageManager.PERMISSION_GRANTED;
        }

        public static void openGallery(Fragment fragment) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            // The chooser's result comes back to this fragment's onActivityResult with code 855,
            // where data.getData() supplies the picked image.
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
            fragment.startActivityForResult(
                    Intent.createChooser(intent, ""),
                    855);
        }

        public static void openCamera(Fragment fragment) {
            File file = buildTempImageFile(fragment);

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The authority is the package name plus ".provider", so a FileProvider with that
            // authority must be declared for the Uri to resolve.
            Uri photoUri = FileProvider.getUriForFile(
                    fragment.requireContext(), fragment.requireContext().getPackageName() + ".provider", file);

            // With EXTRA_OUTPUT set, the camera app writes the full image into tmp.jpg.
            // onActivityResult then uploads that file instead of reading the returned intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            fragment.startActivityForResult(intent, 694);
        }

        private static void addGalleryOption(
                final Dialog dialog,
                final Fragment fragment,
                final TextView view) {
            // ==== 相簿選項 ====
            setTextWithColor(view, "相冊", blueColor);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only WRITE_EXTERNAL_STORAGE is checked here, but the request asks for both
                    // read and write. A later grant arrives in onRequestPermissionsResult under
                    // code 855.
                    if (hasStoragePermission(fragment)) {
                        openGallery(fragment);
                    } else {
                        fragment.requestPermissions(
                                new String[]{
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                },
                                855);
                    }
                    // The dialog is dismissed whether the gallery opened or a permission prompt
                    // was raised.
                    dialog.dismiss();
                }
            });
        }

        private static void addCameraOption(
                final Dialog dialog,
                final Fragment fragment,
                final TextView view) {
            // ==== 拍照選項 ====
            setTextWithColor(view, "拍照", blueColor);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Without the CAMERA permission the request uses code 694, which makes
                    // onRequestPermissionsResult open the camera once it is granted.
                    if (hasCameraPermission(fragment)) {
                        openCamera(fragment);
                    } else {
                        fragment.requestPermissions(
                                new String[]{Manifest.permission.CAMERA},
                                694);
                    }
                    dialog.dismiss();
                }
            });
        }

        private static void addCancelOption(
                final Dialog dialog,
                final TextView view) {
            // ==== 取消選項 ====
            setTextWithColor(view, "取消", redColor);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        private static void setTitleStyle(
                final TextView titleView, String titleText,
                final TextView subTitleView, String subTitleText) {
            titleView.setText(titleText);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            titleView.setTextColor(Color.parseColor("#000000"));

            subTitleView.setText(subTitleText);
            subTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            subTitleView.setTextColor(Color.parseColor("#000000"));
        }
    }

    private static class HeaderAdapter extends BaseListAdapter {
        /**
         * Starts collapsed, so only the first header message shows until the header is tapped.
         */
        private boolean collapsed = true;

        public HeaderAdapter(Context context) {
            super(context);
        }

        public void toggleCollapsed() {
            setCollapsed(!collapsed);
        }

        public void setCollapsed(boolean collapsed) {
            this.collapsed = collapsed;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            // Collapsed with any items reports 1, expanded reports them all, and an empty list
            // reports 0. For example, 3 notices give 1 collapsed or 3 expanded.
            if (super.getItemCount() > 0) {
                return collapsed ? 1 : super.getItemCount();
            } else {
                return 0;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ChatMessage message = (ChatMessage) getItem(position);
            // Non-first rows are also hidden while collapsed, so a bind that happens before the
            // count refreshes still shows only position 0.
            holder.itemView.setVisibility(collapsed && position != 0 ? View.GONE : View.VISIBLE);
            ((TextView) holder.itemView).setText(message.getContent());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(
                ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            view.setLayoutParams(params);
            // 10 dp converted to pixels. On a density-2.0 screen the vertical padding is 20 px.
            int padding = (int) (10 * parent.getContext().getResources().getDisplayMetrics().density);
            view.setPadding(0, padding, 0, padding);
            view.setTextColor(Color.parseColor("#FFFFFF"));
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);

            return new RecyclerView.ViewHolder(view) {
            };
        }
    }

    private static class MessageAdapter extends BaseListAdapter {

        public MessageAdapter(Context context) {
            super(context);
        }

        @Override
        public MessageHolder onCreateViewHolder(
                ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.message_item_chat, parent, false);
            return new MessageHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MessageHolder h = (MessageHolder) holder;
            bindMessage(h, position);
        }

        /**
         * Every view is reset on each bind because holders are recycled, and a row from an earlier
         * message would otherwise keep its old visibility or direction.
         */
        public void bindMessage(final MessageHolder holder, int position) {
            ChatMessage message = (ChatMessage) getItem(position);

            // A message whose client id equals this device's MQTT client id is laid out
            // right-to-left, which mirrors the row so the user's own messages sit on the opposite
            // side.
            holder.itemView.setLayoutDirection(
                    message.getClientId().equals(GlobalState.getMqttInfo().get_client_id())
                            ? View.LAYOUT_DIRECTION_RTL
                            : View.LAYOUT_DIRECTION_LTR);
            // Avatar
            com.bumptech.glide.Glide.with(context)
                    .load(message.getRemark())
                    .circleCrop()
                    .placeholder(R.mipmap.taxicon)
                    .into(MessageHolder.getAvatar(holder));

            // Name
            MessageHolder.getName(holder).setText(message.getAppName());
            // Name and time text turn white while GlobalState.darkMode is set, and black
            // otherwise.
            MessageHolder.getName(holder).setTextColor(Color.parseColor(
                    GlobalState.darkMode ? "#FFFFFF" : "#000000"
            ));

            // Message
            MessageHolder.getMessageView(holder).setVisibility(View.GONE);
            // Photo
            MessageHolder.getPhoto(holder).setVisibility(View.GONE);

            // Types 0 and 1 each reveal one view. Any other type leaves both the text and the
            // photo hidden, showing just name, avatar and time.
            switch (message.getType()) {
                case 0: // text
                    ViewBackgrounds.applyStyledTextColors(
                            context,
                            MessageHolder.getMessageView(holder),
                            "#007AFF",
                            "#FFFFFF",
                            17,
                            20,
                            message.getContent());
                    MessageHolder.getMessageView(holder).setVisibility(View.VISIBLE);
                    break;
                case 1: // photo
                    // For photo messages the content field holds the image URL, the one
                    // UploadImageTask returned.
                    com.bumptech.glide.Glide.with(context).load(message.getContent()).into(MessageHolder.getPhoto(holder));
                    MessageHolder.getPhoto(holder).setVisibility(View.VISIBLE);
                    break;
            }

            // Time
            MessageHolder.getTime(holder).setText(
                    new SimpleDateFormat("HH:mm").format(
                            new Date(message.getTimestamp() * 1000L)));
            // The timestamp is in seconds and is multiplied by 1000 for Date's milliseconds. For
            // example, 90 becomes 90000 ms.
            MessageHolder.getTime(holder).setTextColor(Color.parseColor(
                    GlobalState.darkMode ? "#FFFFFF" : "#000000"
            ));
        }


        private static class MessageHolder extends RecyclerView.ViewHolder {
            private final TextView nameView;
            private final TextView messageView;
            private final ImageView photoView;
            private final TextView timeView;
            private final ImageView avatarView;

            public MessageHolder(View view) {
                super(view);
                avatarView = view.findViewById(R.id.img_ava);
                nameView = view.findViewById(R.id.text_name);
                messageView = view.findViewById(R.id.text_message);
                photoView = view.findViewById(R.id.image_message);
                timeView = view.findViewById(R.id.ti_msg);
            }

            static ImageView getAvatar(MessageHolder holder) {
                return holder.avatarView;
            }

            static ImageView getPhoto(MessageHolder holder) {
                return holder.photoView;
            }

            static TextView getMessageView(MessageHolder holder) {
                return holder.messageView;
            }

            static TextView getName(MessageHolder holder) {
                return holder.nameView;
            }

            static TextView getTime(MessageHolder holder) {
                return holder.timeView;
            }
        }
    }

    /**
     * Holds the canned-message items. A query matches an item only when it equals the item's
     * getPhoneLocal exactly, and each row shows its getAddressLocal text.
     */
    private static class FilterAdapter extends FilterableAdapter {

        public FilterAdapter(Context context) {
            super(context);
        }

        @Override
        protected boolean matches(Object item, String query) {
            return filterItems((Category) item, query);
        }

        protected boolean filterItems(Category item, String query) {
            // query is dereferenced here, so FilterableAdapter must handle the null that tab 0
            // passes before calling matches.
            return query.equals(item.getPhoneLocal());
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(
                ViewGroup parent, int i) {
            TextView view = new TextView(parent.getContext());

            ViewBackgrounds.applyStyledTextColors(
                    parent.getContext(),
                    view,
                    "#EDEDED",
                    "#007AFF",
                    15,
                    20,
                    "");

            view.setGravity(Gravity.CENTER);

            float density = parent.getContext().getResources().getDisplayMetrics().density;
            int padding = (int) (10 * density);
            view.setPadding(padding, padding, padding, padding);

            LinearLayout.LayoutParams paramLayout = new
                    LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margin is 5 dp and padding 10 dp. On a density-2.0 screen that is 10 px and 20 px.
            int margin = (int) (5 * density);
            paramLayout.setMargins(margin, margin, margin, margin);

            view.setLayoutParams(paramLayout);

            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            TextView textView = (TextView) holder.itemView;
            // The text shown here is the same getAddressLocal value that a tap copies into the
            // message input.
            textView.setText(((Category) getItem(position)).getAddressLocal());
        }
    }
}
