/*
 * Shows one bulletin passed in as a BulletinMessageDetail under "data". The header card shows the
 * item's title, content and status tag. The body gets the content view and the reply view that the
 * detail itself builds. Tapping the reply view posts the detail's reply form to its reply URL, and
 * ReplyCallback handles the outcome.
 */
package bulletin;

import app.binding.DetailHeaderBinding;

import app.dialog.MessageDialogs;

import app.drv.messages.PostFormTask;

import app.net2.ResourceUtils;

import app.net2.ViewBackgrounds;

import app.bulletin.BulletinMessageDetail;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import reserve.BaseJsonFragment;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import loading.DialogFactory;

public class MessageDetailFragment extends BaseJsonFragment {

    MainActivity activity;
    DetailHeaderBinding binding;
    BulletinMessageDetail message;
    Dialog dialog;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (MainActivity) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();

        // This assumes arguments are present, as openMessageDetail always sets them.
        Serializable serializable = arguments.getSerializable("data");

        if(serializable != null && serializable instanceof BulletinMessageDetail){
            message = (BulletinMessageDetail) serializable;
        }

        // With no message, it shows an error and goes back; onViewCreated then returns early.
        if(message == null){
            MessageDialogs.showMessage(activity, "錯誤", "訊息讀取失敗").show();
            activity.goBack();
        }

        dialog = DialogFactory.createLoadingDialog(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DetailHeaderBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (message == null) return; // onCreate already showed the error and went back

        binding.footer.titleText.setText("通告訊息");
        binding.footer.backButton.setOnClickListener(this::onCloseClick);

        binding.header.unreadDot.setVisibility(View.GONE);

        //藍色
        ViewBackgrounds.setSolidBackground(binding.header.card, ResourceUtils.getColor(activity, R.color.bluePrimary), 25);
        // Web URLs, email addresses and map addresses in the content text become tappable links.
        binding.header.contentText.setAutoLinkMask(Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);

        binding.header.titleText.setText(message.getItem().getTitle());
        binding.header.titleText.setTextColor(ResourceUtils.getColor(activity, R.color.white));
        binding.header.contentText.setText(message.getItem().getContent());
        binding.header.contentText.setTextColor(ResourceUtils.getColor(activity, R.color.white));

        //藍底白框
        ViewBackgrounds.setStrokedBackground(binding.header.tagText, "#FFFFFF", 2, "#007AFF", 25);
        binding.header.tagText.setText(message.getItem().getStatusText());
        binding.header.tagText.setTextColor(message.getItem().getTagColor());

        binding.header.card.requestLayout();
        binding.header.timeText.setVisibility(View.GONE);
        binding.header.checkBox.setVisibility(View.GONE);

        // 動態插入 Body 區塊
        binding.body.removeAllViews();

        // 加入通告詳情
        View detailView = message.createContentView(activity);

        // A detail may return no content view or no reply view; a missing view is simply not
        // added.
        if(detailView != null){
            binding.body.addView(detailView);
        }

        // 加入回覆按鈕
        View replyView = message.createReplyView(activity);

        // The reply click listener is set only when a reply view exists, so without one nothing
        // can send a reply.
        if(replyView != null){
            binding.body.addView(replyView);
            replyView.setOnClickListener(this::sendReply);
        }
    }

    /**
     * Skipped when the activity is finishing. It is package-private so ReplyCallback can call it.
     */
    void dismissDialog() {
        if (!activity.isFinishing()) {
            dialog.dismiss();
        }
    }

    private void sendReply(View v) {
        // executeOnExecutor hands the task over at once, so shutdown lets it finish and then ends
        // the thread.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        new PostFormTask(
                message.getReplyUrl(),
                message.getReplyForm(),
                new ReplyCallback(this)
        ).executeOnExecutor(executor);
        executor.shutdown();
    }

    private void onCloseClick(View v) {
        activity.goBack();
    }
}
