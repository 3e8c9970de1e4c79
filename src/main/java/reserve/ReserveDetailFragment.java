/*
 * Shows one reservation's detail screen and lets the user act on it. The JSON given to newInstance
 * is parsed in onCreate into one of three card views, chosen by its "format" field. onCreateView
 * then puts that card in a scroll view, shows its memo in a bottom-sheet message view and builds
 * up to three action buttons from the current station's keys. A button may first open a menu or
 * confirm dialog, then posts the key's request to the service's key URL. A "list" reply is handed
 * to the ReserveListener and the screen closes; a "detail" reply is parsed again and redrawn in
 * place. parseDetail fills the shared fields (workId, stateId, serviceData, title, messageText,
 * contentView) that the binding steps later read, so it must run before them.
 */
package reserve;

import app.service.KeyDetail;
import app.service.Service2;
import app.service.Station;

import app.state.GlobalState;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.JsonCallback;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.PostJsonTask;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;

import app.dialog.DialogUtils;
import app.dialog.SelectListDialog;

import app.net2.ViewBackgrounds;

import app.delivery.ActionCallback;
import app.delivery.ActivityResultListener;
import app.delivery.BaseController;
import app.delivery.HistoryCardView;
import app.delivery.TicketDetailView;
import app.delivery.VoucherCard;

import logging.Logger2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ActionCallback so the courier and voucher cards can ask for a refresh through
 * onComplete or close the screen through onMessage.
 */
public class ReserveDetailFragment extends BaseJsonFragment implements ActionCallback {
    // the fragment initialization parameter
    private static final String ARG_PARAM1 = "param1";

    /**
     * Fixed at three slots, filled by bindViews, so at most the first three station keys get a
     * button.
     */
    private Button[] optionButtons = new Button[3];
    private String title;
    /**
     * Starts empty, and showDetailView hides the message view whenever it is empty, as it is for
     * the history card.
     */
    private String messageText = "";
    private TextView titleView;

    private String workId;
    private Service2 serviceData;
    private String stateId;
    private String serviceId;
    private String stateName;
    private String serviceName;
    private MainActivity activity;
    private Context context;
    /**
     * Reused by onComplete as the state group of its refresh request.
     */
    private String stateGroup;
    private ScrollView scrollView;
    /**
     * setListener must be called before a "list" reply or an onMessage call arrives, as both call
     * it without a null check.
     */
    private ReserveListener listener;

    private LinearLayout contentLayout;
    private DphTaskManager taskManager;
    private View contentView;
    private BaseController detailView;
    private TextView messageView;
    private TextView shareButton;
    private TextView closeButton;
    /**
     * Kept so onDestroyView can cancel the repeating sheet task posted in onCreateView.
     */
    private Handler sheetHandler;

    private void onCloseClicked(View v){
        exitScreen();
    }

    /**
     * The reservation travels as a string in the arguments Bundle, and onCreate parses it back
     * through parseDetail.
     */
    public static ReserveDetailFragment newInstance(JSONObject reserve) {
        ReserveDetailFragment fragment = new ReserveDetailFragment();
        Bundle args = new Bundle();

        args.putString(ARG_PARAM1, reserve.toString());
        fragment.setArguments(args);
        return fragment;
    }

    public ReserveDetailFragment() {
        // required empty public constructor
    }

    /**
     * The same method handles the first load and every "detail" refresh reply. A missing required
     * key throws JSONException partway, which is only printed, so fields assigned before it keep
     * their new values and the rest keep their old ones.
     */
    private void parseDetail(String details) {
        JSONObject json = null;
        try {
            json = new JSONObject(details);
            String format = json.optString("format", "");
            // Detaches the previous card before it is replaced, so only the new card calls back
            // into this fragment.
            if (detailView!=null)
                detailView.clearListener();
            // A missing or empty format selects the history card, which gets no listener and so
            // never triggers onComplete or onMessage.
            if (format.equals("")) {
                HistoryCardView hv = new HistoryCardView(context, json);
                detailView = hv;
                contentView = hv.getRootView();
                messageText = "";
                title = json.optString("title", "詳細資料");
                workId = json.getString("wid");
                serviceId = json.getString("svcId");
                stateId = json.getString("stId");
                stateGroup = json.getString("stGroup");
                serviceName = json.getString("svcName");
                stateName = json.getString("stName");
            } else if (format.equals("courier")) {
                TicketDetailView tv = new TicketDetailView(context, json);
                tv.setListener(this);
                detailView = tv;
                contentView = tv.getRootView();
                messageText = tv.getMemo();
                title = json.optString("title", "詳細資料");
                workId = json.getString("wid");
                serviceId = json.getString("svcId");
                stateId = json.getString("stId");
                stateGroup = json.getString("stGroup");
                serviceName = json.getString("svcName");
                stateName = json.getString("stName");
            } else if (format.equals("taxiCourier")) {
                VoucherCard voucher = new VoucherCard(activity, json);
                detailView = voucher;
                contentView = voucher.getView();
                messageText = voucher.getDescription();
                JSONObject order = json.getJSONObject("order");
                title = json.optString("title", "詳細資料");
                serviceId = json.getString("svcId");
                stateGroup = json.getString("stGroup");
                workId = order.getString("wid");
                stateId = order.getString("stId");
                stateName = order.getString("stName");
                voucher.setListener(this);

                // Block heights are known only after layout, so the scroll to the voucher's block
                // height waits for the first global layout. The listener then removes itself so
                // the jump happens only once.
                ViewTreeObserver vto = contentView.getViewTreeObserver();
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int scrollY = voucher.getBlocksHeight();
                        scrollView.smoothScrollTo(0, scrollY);
                        contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });

            }
            // svcJson is optional here, but bindOptionButtons reads serviceData, so the first
            // detail must carry it; later replies without it keep the earlier service.
            if (json.has("svcJson")) {
                serviceData = new app.service.Service2();
                JSONObject sJson = json.getJSONObject("svcJson");
                serviceData.parseFrom(sJson);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the station for stateId in the service's station map and maps key i to button i. For
     * example, with keys named "Accept" and "", button 0 shows "Accept", and buttons 1 and 2 go
     * INVISIBLE, keeping their layout space.
     */
    private void bindOptionButtons() {
        Station detailStation = (Station) serviceData.getStations().get(stateId);
        closeButton.setOnClickListener((v)->onCloseClicked(v));
        if (detailStation != null && detailStation.getKeysDetail()!=null){
            for (int i=0; i<optionButtons.length; i++){
                optionButtons[i].setText("");
                optionButtons[i].setVisibility(View.VISIBLE);
                // Clears the previous state's handler, so a hidden or reused button cannot submit
                // an old key.
                optionButtons[i].setOnClickListener(null);
                if (i >= detailStation.getKeysDetail().size()){
                    this.optionButtons[i].setVisibility(View.INVISIBLE);
                } else {
                    KeyDetail key = (KeyDetail) detailStation.getKeysDetail().get(i);
                    String color = key.getColorId();
                    String text = key.getName();
                    if (text.equals("")){
                        optionButtons[i].setVisibility(View.INVISIBLE);
                    } else {
                        optionButtons[i].setText(text);
                        styleButton(this.optionButtons[i], color);
                        // The listener captures serviceData, workId and the key as they are now; a
                        // later refresh rebinds all buttons with fresh values.
                        optionButtons[i].setOnClickListener(createOptionClickListener(serviceData, workId, key));
                    }
                }
            }
        } else {
            Logger2.log("Cur Detail Reserve Work ID: " + workId);
            Logger2.log("Cur Detail Reserve State Id: " + stateId);
        }
    }
    /**
     * Does nothing until parseDetail has produced a card; otherwise it swaps that card into the
     * scroll view and updates the message view.
     */
    private void showDetailView(){
        if (contentView!=null) {
            // A View can have only one parent, and addView throws if the card is still attached
            // elsewhere, such as after a refresh that returned the same view.
            if (contentView.getParent() != null ) {
                ((ViewGroup) contentView.getParent()).removeView(contentView);
            }
            // Removes the previous card, so the scroll view holds only the current one.
            scrollView.removeAllViews();
            contentView.setPadding(0,0,12,0);
            scrollView.addView(contentView);
            ViewBackgrounds.setStrokedBackgroundDp( messageView, "#FFFFFF",6,"#007AFF",15);
            messageView.setText(messageText);
            messageView.setVisibility("".equals(messageText) ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Builds the dialog that lets the user pick a menu item before the key is submitted.
     */
    private Dialog buildMessageDialog(Service2 svc, String wid, KeyDetail keyDetail) {
        // The confirm callback reads the user's selection only after confirmation and sends it as
        // the menu text.
        SelectListDialog cfmDialog = new SelectListDialog(context, keyDetail.getMenu());
        cfmDialog.setConfirmListener(
                () -> onMessageDialogResult(cfmDialog, svc, wid, keyDetail)
        );
        return cfmDialog.getDialog();
    }

    private View.OnClickListener createOptionClickListener(Service2 serviceData, String workId, KeyDetail selectedKey) {
        return (v)->onOptionClicked(selectedKey, serviceData, workId, v);
    }

    /**
     * The positive button submits with an empty menu text, so no "menu" object is added to the
     * request; the negative button only dismisses.
     */
    private androidx.appcompat.app.AlertDialog.Builder buildConfirmDialog(Service2 serviceData,String workId, KeyDetail selectedKey) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setTitle("確認訊息");
        builder.setMessage(selectedKey.getCfmText());
        builder.setPositiveButton("確定", (dialog, which) -> onConfirmClicked(serviceData, workId, selectedKey, dialog, which));
        builder.setNegativeButton("取消", (b, v) -> b.dismiss());
        return builder;
    }

    /**
     * Must run before showDetailView and bindOptionButtons, which use these views.
     */
    private void bindViews(View view) {
        contentLayout = view.findViewById(R.id.reserve_detail_content);
        scrollView = view.findViewById(R.id.reserve_content_scroller);
        messageView = view.findViewById(R.id.reserve_message_text);
        optionButtons[0] = view.findViewById(R.id.option1_button);
        optionButtons[1] = view.findViewById(R.id.option2_button);
        optionButtons[2] = view.findViewById(R.id.option3_button);
        closeButton = view.findViewById(R.id.reserve_history_close);
        titleView = view.findViewById(R.id.reserve_detail_title);
        shareButton = view.findViewById(R.id.share_screen_shot);
    }
    /**
     * getActivity is null once the fragment is detached, for example when a reply arrives after
     * the user has left.
     */
    private void exitScreen() {
        if (getActivity()!=null)
            ((MainActivity)getActivity()).closeScreen();
    }
    /**
     * The chosen menu text becomes "Item_selected_str" inside the request's "menu" object.
     */
    private void onMessageDialogResult(SelectListDialog cfmDialog,
                                       Service2 serviceData,
                                       String workId,
                                       KeyDetail selectedKey) {
        String menu = cfmDialog.getSelectedText();
        submitOption(serviceData, workId, selectedKey, menu);
    }

    /**
     * A key with a menu wins over one with confirm text. For example, a key with menu null and
     * confirm text "Sure?" opens the yes/no dialog, and a key with neither submits at once.
     */
    private void onOptionClicked(KeyDetail keyDetail, Service2 serviceData, String workId, View v) {
        if (keyDetail.getMenu()!=null){
            Dialog cfmDialog = buildMessageDialog(serviceData, workId, keyDetail);
            cfmDialog.show();
        }
        else if (!keyDetail.getCfmText().equals("")){
            androidx.appcompat.app.AlertDialog.Builder builder = buildConfirmDialog(serviceData, workId, keyDetail);
            builder.show();
        }
        else {
            submitOption(serviceData, workId, keyDetail, "");
        }
    }
    /**
     * Reached only from the confirm dialog's positive button; submits with no menu text.
     */
    private void onConfirmClicked(Service2 serviceData, String workId, KeyDetail selectedKey, DialogInterface dialog, int which) {
        submitOption(serviceData, workId, selectedKey, "");
    }

    /**
     * Draws the current card onto a white-filled RGB_565 bitmap, which has no alpha channel, and
     * writes it as a JPEG of quality 95 under a fixed cache name, so each share overwrites the
     * previous file. It then offers the file through a share chooser.
     */
    private void shareScreenshot(View v){
        if (contentView!=null) {
            try {
                contentView.setDrawingCacheEnabled(true);
                Bitmap myBitmap = Bitmap.createBitmap(contentView.getWidth(), contentView.getHeight(), Bitmap.Config.RGB_565);

                Canvas canvas = new Canvas(myBitmap);
                canvas.drawColor(activity.getResources().getColor(R.color.white));
                contentView.draw(canvas);

                File pictureFile = new File(activity.getCacheDir(), "reserveScreenShot.jpg");
                try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
                    myBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
                }
                // The FileProvider authority is the package name plus ".provider", which must
                // match a provider declared for the app, or getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(activity, activity.getPackageName() + ".provider", pictureFile);
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, photoURI);
                shareIntent.setType("image/jpeg");
                startActivity(Intent.createChooser(shareIntent, null));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }



    /**
     * The host must be MainActivity, or the cast throws; its task manager is taken here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        this.activity = (MainActivity)context;
        taskManager = activity.getTaskManager();
    }
    /**
     * Parsing happens here so the fields are ready before onCreateView; getArguments is set only
     * by newInstance.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String detailsJson = getArguments().getString(ARG_PARAM1);
        parseDetail(detailsJson);
    }

    /**
     * Color ids "1" to "6" each set a background through ViewBackgrounds and a text colour. Any
     * other id leaves the button's look unchanged, but the 24sp text size still applies.
     */
    void styleButton(Button button, String color) {
        switch (color) {
            case "1":
                ViewBackgrounds.setStrokedBackground(button, "#007AFF",3,"#007AFF",20);
                button.setTextColor(Color.parseColor("#FFFFFF"));
                break;
            case "2":
                ViewBackgrounds.setStrokedBackground(button, "#999999",3,"#000000",20);
                button.setTextColor(Color.parseColor("#FFFFFF"));
                break;
            case "3":
                ViewBackgrounds.setStrokedBackground(button, "#FFFFFF",3,"#000000",20);
                button.setTextColor(Color.parseColor("#000000"));
                break;
            case "4":
                ViewBackgrounds.setStrokedBackground(button, "#82D72D",3,"#82D72D",20);
                button.setTextColor(Color.parseColor("#000000"));
                break;
            case "5":
                ViewBackgrounds.setStrokedBackground(button, "#D2050B",3, "#D2050B",20);
                button.setTextColor(Color.parseColor("#FFFFFF"));
                break;
            case "6":
                ViewBackgrounds.setStrokedBackground(button, "#99D9EA",3,"#99D9EA",20);
                button.setTextColor(Color.parseColor("#FFFFFF"));
                break;
        }
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
    }

    public void setListener(ReserveListener listener) {
        this.listener = listener;
    }

    /**
     * Order matters: views are bound first, then the card, buttons and title are filled from what
     * parseDetail stored.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_reserve_detail, container, false);
        bindViews(view);
        showDetailView();
        bindOptionButtons();
        titleView.setText(title);
        // BottomSheetBehavior.from throws unless messageView's layout parameters carry a
        // bottom-sheet behavior, as under a CoordinatorLayout.
        BottomSheetBehavior bhv = BottomSheetBehavior.from(messageView);
        bhv.setHideable(true);
        bhv.setSkipCollapsed(true);
        bhv.setState(BottomSheetBehavior.STATE_EXPANDED);
        // Polls scroll position on the main looper. With scaleFactor 2 the threshold is 60 px: at
        // scrollY 40 the sheet is expanded, at 100 it is hidden.
        Handler handler = new Handler(getActivity().getMainLooper());
        sheetHandler = handler;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (scrollView.getScrollY() < GlobalState.scaleFactor * 30F)
                    bhv.setState(BottomSheetBehavior.STATE_EXPANDED);
                else
                    bhv.setState(BottomSheetBehavior.STATE_HIDDEN);
                // Reposts itself every 100 ms until onDestroyView removes all callbacks from this
                // handler.
                handler.postDelayed(this, 100);
            }
        });

        shareButton.setOnClickListener((v)->shareScreenshot(v));
        return view;
       }

    /**
     * The key supplies the reply view ("list" or "detail"), the state group and the update
     * command; cfmText here is the menu selection, or empty.
     */
    void submitOption(Service2 serviceData, String workId, KeyDetail selectedKey, String cfmText) {
        String view = selectedKey.getView();
        String stGroup = selectedKey.getStGroup();
        String updateType = selectedKey.getUpdate();
        requestDetail(serviceData, workId,view, stGroup, updateType, cfmText);
    }

    @Override
    public void onDestroyView() {
        // Stops the polling loop before the views it touches are released.
        if (sheetHandler != null)
            sheetHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The location comes from the filtered fix when GlobalState.useFilteredLocation is set,
     * otherwise from the raw one. A "menu" object is added only for non-empty menu text.
     */
    void requestDetail(Service2 serviceData, String workId,
                       final String view,
                       String stGroup,
                       String updateCmd,
                       String cfmText) {
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("wid", workId);
            jsonData.put("svcId", serviceData.getSvcId());
            jsonData.put("mid", GlobalState.driverMid);
            jsonData.put("updCmd", updateCmd);
            jsonData.put("stGroup", stGroup);
            jsonData.put("view", view);
            jsonData.put("last_wid", "");
            jsonData.put("list_cnt", "20");

            double lat = GlobalState.rawLatitude;
            double lon = GlobalState.rawLongitude;
            if (GlobalState.useFilteredLocation){
                lat = GlobalState.filteredLatitude;
                lon = GlobalState.filteredLongitude;
            }
            jsonData.put("lat", lat);
            jsonData.put("lng", lon);
            jsonData.put("chatroom", 1);
            if (cfmText.length()!=0){
                JSONObject menuJson = new JSONObject();
                menuJson.put("Item_selected_str", cfmText);
                jsonData.put("menu", menuJson);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A new single-thread executor is created for each request.
        new PostJsonTask(serviceData.getKeyUrl(), jsonData, new JsonCallback(){
            @Override
            public void onResponse(Object reply) {
                String status = "OK";
                String stGroup = "";
                String response = (String) reply;
                JSONObject json;
                try {
                    json = new JSONObject((String) reply);
                    status = json.getString("status");
                    if ("FAIL".equals(status)) {
                        String result = json.getString("status_msg");
                        stGroup = json.getString("stGroup");
                        if (!result.equals("")){
                            AlertDialog.Builder builder = new AlertDialog.Builder(context);
                            builder.setMessage(result);
                            builder.setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            });
                            AlertDialog dialog = builder.create();
                            DialogUtils.setup(dialog).show();
                        }
                    } else if ("ERR".equals(status)) {
                        return;
                    } else if ("OK".equals(status)) {
                        stGroup = json.optString("stGroup");
                    } else {
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                // The listener's setWorkId receives serviceId, then the state group and raw reply,
                // and the screen closes.
                if (view.equals("list")) {
                    listener.setWorkId(serviceId);
                    listener.setStateGroup(stGroup);
                    listener.setDetailResponse(response);
                    exitScreen();
                } else if (view.equals("detail")) {
                    parseDetail(response);
                    showDetailView();
                    bindOptionButtons();
                    titleView.setText(title);
                }
            }

        }).executeOnExecutor(Executors.newSingleThreadExecutor());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only cards that implement ActivityResultListener receive the permission result.
        if (detailView instanceof ActivityResultListener){
            ((ActivityResultListener)detailView).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        Log.d("RESERVE DETAIL FRAGMENT", "Permission Result :" + requestCode);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Sent by a card when its action is done; it reloads the same work as "detail" with no update
     * command or menu text.
     */
    @Override
    public void onComplete() {
        requestDetail(serviceData, workId,
                "detail", stateGroup, "", "");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * The card's message is passed on as the new state group before the host closes this screen.
     */
    @Override
    public void onMessage(String message) {
        listener.setStateGroup(message);
        activity.closeScreen();
    }

    /**
     * The host's side of a "list" reply or an onMessage close; setWorkId is called with the
     * service id.
     */
    public interface ReserveListener {
        public void setStateGroup(String stateGroup);
        public void setWorkId(String serviceId);
        public void setDetailResponse(String jsonDetail);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only cards that implement ActivityResultListener receive activity results, such as from
        // an intent a card started.
        if (detailView instanceof ActivityResultListener){
            ((ActivityResultListener)detailView).onActivityResult(requestCode, resultCode, data);
        }
        Log.d("RESERVE DETAIL FRAGMENT", "For Result :" + requestCode);
    }
}
