/*
 * Shows the stored notification messages in a RecyclerView and keeps the list live while the
 * fragment is resumed. It also runs the refresh flow that fetches a QR invite. MessageWriter
 * supplies the saved messages and calls onMessageAdded for new ones, but only between onResume and
 * onPause. The refresh icon posts true to loadingLiveData and starts a TranslateQrTask whose
 * InviteCallback later posts false and shows the dialog from buildQrDialog. The observer set in
 * onViewCreated turns those values into showing or dismissing one reusable loading dialog.
 * Pressing that dialog's button opens ChatActivity for the returned room.
 */
package app.message;

import app.binding.ConstraintListBinding;

import app.dialog.ConfirmDialog;
import app.dialog.MealOrderDialog;

import app.log.MessageWriter;

import app.net2.MessageAdapter;
import app.net2.ResourceUtils;

import app.state.GlobalState;

import app.translate.QrResponse;
import app.translate.TranslateQrTask;

import listener.MessageListener;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.chatting.activity.ChatActivity;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import app.feature.FeatureFlag;
import app.feature.FeatureFlagChecker;

import loading.DialogFactory;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.LinearLayoutManager;

import app.log.NotificationMessage;

import java.util.ArrayList;
import java.util.List;

public class LogFragment extends Fragment implements MessageListener {

    /**
     * This flag is static, so it is shared by every instance. onMessageAdded uses it to decide
     * whether to clear the wait count and redraw.
     */
    public static boolean isVisible = false;

    private ConstraintListBinding binding;

    private MessageAdapter adapter;
    private DphTaskManager taskManager;
    private LinearLayoutManager layoutManager;
    private List records = new ArrayList<>();
    Dialog dialog;
    /**
     * Shared with InviteCallback, which posts false from a background result. postValue is used so
     * any thread can write it.
     */
    final MutableLiveData loadingLiveData
            = new MutableLiveData(false);

    /**
     * Returns null if detached or if encoding fails. The QR side is 60% of the shorter screen
     * edge; for example, a 1080×2340 screen gives 1080 × 0.6 = 648 px.
     */
    Dialog buildQrDialog(QrResponse response) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return null;
        }

        DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
        int min = Math.min(dm.heightPixels, dm.widthPixels);
        int qrSize = (int) (min * 0.6);

        // 创建对话框
        ConfirmDialog confirmDialog = new ConfirmDialog(getActivity());
        confirmDialog.setTitle(response.getUsername());
        confirmDialog.setCancelable(true);
        confirmDialog.setCloseButtonVisible(true);

        // 内容区域
        LinearLayout contentLayout = new LinearLayout(activity);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER);

        // 当前二维码图片视图
        ImageView qrCodeImageView = new ImageView(getActivity());
        Bitmap qrCodeBitmap = null;
        try {
            qrCodeBitmap = new com.journeyapps.barcodescanner.BarcodeEncoder().encodeBitmap(response.getQrCode(), BarcodeFormat.QR_CODE, qrSize, qrSize);
        } catch (WriterException e) {
            return null;
        }
        qrCodeImageView.setImageBitmap(qrCodeBitmap);
        contentLayout.addView(qrCodeImageView);

        // 二维码信息
        TextView qrCodeInfo = new TextView(activity);
        qrCodeInfo.setPadding(20, 0, 20, 10);
        qrCodeInfo.setText(response.getMessage());
        qrCodeInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        qrCodeInfo.setTextColor(ResourceUtils.getColor(activity, R.color.colorAccent));
        contentLayout.addView(qrCodeInfo);

        confirmDialog.addContent(contentLayout);

        // 添加确定按钮
        confirmDialog.addButton(
                ConfirmDialog.createTextView(activity, "客掃碼後，司機進聊天", ResourceUtils.getColor(activity, R.color.orange)),
                (dialog, selected) -> {
                    // This lambda's dialog is the QR dialog passed by ConfirmDialog, not the
                    // loading-dialog field.
                    startChat(response, dialog, selected);
                });

        return confirmDialog.getDialog();

    }

    /**
     * Dismisses only the loading dialog kept in the field. It does nothing before the dialog has
     * been created or after detach.
     */
    private void dismissDialog() {
        if (getActivity() == null || dialog == null) {
            return;
        }

        dialog.dismiss();
    }

    /**
     * The dialog parameter shadows the field, so this closes the QR dialog before ChatActivity
     * starts with the room's wid and isAgent=false.
     */
    private void startChat(QrResponse response, Dialog dialog, View selected) {

        dialog.dismiss();
        Intent intent = new Intent(getActivity(), ChatActivity.class);
        Bundle extras = new Bundle();
        extras.putBoolean("isAgent", false);
        extras.putString("wid", response.getWid());
        intent.putExtras(extras);
        startActivity(intent);

    }

    /**
     * The observer receives the current value when the view starts. With the initial false value,
     * this calls dismissDialog, which returns early while no dialog exists.
     */
    private void onLoadingChanged(boolean loading) {
        if (loading) {
            showQrDialog();
        } else {
            dismissDialog();
        }
    }

    private void showHelpDialog(View view) {
        MealOrderDialog.create(getContext(), taskManager).show();
    }

    private void onRefreshClick(View view) {
        // Loading is posted before the attach check, so the loading dialog appears as soon as the
        // observer runs. InviteCallback clears it when the task finishes.
        loadingLiveData.postValue(true);
        if (getActivity() == null) {
            return;
        }

        TranslateQrTask task = new TranslateQrTask(
                getActivity(),
                new InviteCallback(this)
        );
        task.execute();
    }


    /**
     * Toggles between the empty-state title and the list, then redraws the whole list and jumps to
     * the newest message.
     */
    private void updateViews() {
        binding.titleText.setVisibility(
                adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE
        );
        binding.recyclerList.setVisibility(
                adapter.getItemCount() == 0 ? View.GONE : View.VISIBLE
        );

        adapter.notifyDataSetChanged();
        scrollToBottom();

    }

    private void bindListeners() {
        binding.firstIcon.setOnClickListener(this::showHelpDialog);
        binding.secondIcon.setOnClickListener(this::onRefreshClick);

        // When the message feature flag is off, the content area is hidden but the icons stay
        // wired.
        if (!FeatureFlagChecker.isEnabled(FeatureFlag.SHOW_MESSAGE_FUNCTION)) {
            binding.contentLayout.setVisibility(View.GONE);
        }
    }

    private void setupList() {
        // records is replaced here once. Later reloads refill this same object in place, so it
        // stays the list that was handed to MessageAdapter.
        records = MessageWriter.getInstance(getContext()).loadMessages();
        binding.recyclerList.setHasFixedSize(false);

        layoutManager = new LinearLayoutManager(getActivity());
        binding.recyclerList.setLayoutManager(layoutManager);

        adapter = new MessageAdapter(records);
        binding.titleText.setVisibility(
                records.isEmpty() ? View.VISIBLE : View.GONE
        );
        binding.recyclerList.setVisibility(
                records.isEmpty() ? View.GONE : View.VISIBLE
        );

        binding.recyclerList.setAdapter(adapter);
    }


    /**
     * Creates the loading dialog lazily on first use and reuses it afterwards.
     */
    private void showQrDialog() {
        if (getActivity() == null) {
            return;
        }
        if (dialog == null) {
            dialog = DialogFactory.createLoadingDialog(getActivity());
        }
        dialog.show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a MainActivity, because the task manager used by the help dialog comes
        // from it.
        MainActivity activity = (MainActivity) context;
        taskManager = activity.getTaskManager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * The binding must exist before bindListeners and setupList, since both reach views through
     * it.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        binding = ConstraintListBinding.inflate(inflater, container, false);
        bindListeners();
        setupList();
        return binding.getRoot();
    }

    /**
     * The loading dialog is dismissed with the view but kept in the field, so showQrDialog can
     * reuse it.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dialog != null) {
            dialog.dismiss();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
        isVisible = false;
        // Listening stops here. onResume restores the listener and isVisible, so the two always change
        // together.
        MessageWriter.getInstance(getContext()).setListener(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Messages are reloaded from storage before the listener is set again. This picks up
        // anything written while paused without the same message also arriving through
        // onMessageAdded during the reload.
        reloadMessages();
        MessageWriter.getInstance(getContext()).setListener(this);
        isVisible = true;
        // 清空repair count
        GlobalState.getWaitCountLive().postValue(0);
        // isVisible has just been set, so this redraws at once with the reloaded records.
        refreshIfVisible();
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onViewCreated(
            View view,
            Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The view lifecycle owner removes the observer when the view is destroyed, so no stale
        // view gets loading updates.
        loadingLiveData.observe(getViewLifecycleOwner(), loading -> onLoadingChanged((Boolean) loading));
    }

    @Override
    public void onMessageAdded(NotificationMessage message) {
        // The wait count is cleared only while a list is on screen.
        if (isVisible) {
            // 清空repair count
            GlobalState.getWaitCountLive().postValue(0);
        }
        records.add(message);
        // Keeps the list capped. At 199 entries, adding one reaches 200 and the oldest is removed,
        // so the list holds at most 199 after each add.
        if (200 <= records.size()) {
            records.remove(0);
        }

        refreshIfVisible();
    }

    /**
     * Clears and refills in place instead of assigning, so the adapter's list object stays the
     * same.
     */
    public void reloadMessages() {
        MessageWriter writer = MessageWriter.getInstance(getContext());
        records.clear();
        records.addAll(writer.loadMessages());
    }

    public void scrollToBottom() {
        layoutManager.scrollToPosition(records.size() - 1);
    }


    /**
     * runOnUiThread makes updateViews touch views on the main thread even when a message arrives
     * on another thread. Nothing redraws while paused, because isVisible is false then.
     */
    public void refreshIfVisible() {
        Activity activity = getActivity();
        if (isVisible && activity != null) {
            activity.runOnUiThread(this::updateViews);
        }
    }

}
