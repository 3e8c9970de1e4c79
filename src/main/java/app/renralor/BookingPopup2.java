package app.renralor;

import app.state.BookingMessages;
import app.state.GlobalState;

import android.content.Context;
import android.content.res.ColorStateList;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;

import com.google.android.material.button.MaterialButton;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.services.DphTaskManager;
import com.zalsalix.onedrv.onedrive.ui.DphPopupActivity;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import java.time.format.DateTimeFormatter;

import app.net2.ResourceUtils;

import app.event.EventMessage;

import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

import app.net2.JsonMessages;

/**
 * Booking-order popup that shows pickup and drop-off text with two keys, then answers with a "bAt"
 * bid through BookingMessages plus a "PP" EventMessage.
 */
public class BookingPopup2 extends DphPopup implements BidActionListener {
   // 保存工单号
   private final String workId3;
   // 保存上车消息
   private final String onCarMessage;
   // 保存下车消息
   private final String offCarMessage;
   // 保存显示时间
   private final String showTime;
   // 保存预约时间
   private final String bookTime;
   // 保存应收金额文案
   private final String fareText;
   // 保存1键按钮文案
   private final String key1Text;
   // 保存扩展信息字符串
   private final String extData;
   // 预约时间与当前时间加30后的比较结果
   private final boolean withinBookingWindow;

   // 构造器，解析参数
   public BookingPopup2(DphPopupActivity popupActivity, DphTaskManager manager, JSONObject json) {
      super(popupActivity, manager, json);
      // 提取标题、工单号、坐标、服务ID、文案等参数
      title = json.optString("title");
      // optString turns missing keys into empty strings, which the later isEmpty checks rely on.
      workId3 = json.optString("workid");
      gpsX = json.optDouble("gpsx", 0.0);
      gpsY = json.optDouble("gpsy", 0.0);
      serviceId = json.optString("svcid", "book");
      onCarMessage = json.optString("onCarMsg");
      offCarMessage = json.optString("offCarMsg");
      showTime = json.optString("showTime");
      bookTime = json.optString("bookTime");
      fareText = json.optString("fareText");
      key1Text = json.optString("key1Text");
      giveUpLabel = json.optString("giveUpKey", "放弃");
      popupType = json.optString("type");
      extData = json.optString("ext_data", "{}");
      timeoutSeconds = json.optInt("timeout", -1);
      expirationTime = json.optLong("expiration_time");
      hasDirectionApi = false;
      tripInfo = "";
      duration = -1;
      hasTitle = false;
      hasGps = false;

      // 解析预约时间，并与当前时间加30后比较
      LocalDateTime now = LocalDateTime.of(LocalDate.now(),
            LocalTime.now());
      // bookTime must follow "yyyy-MM-dd HH:mm:ss"; fillInfoPanel reads it with the same pattern,
      // so change both together.
      withinBookingWindow = LocalDateTime
            .parse(bookTime, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
            .isBefore(now.plusMinutes(30L));

      // 设置过期时间
      int countdownSeconds = json.optInt("countdown", 12);
      // This second read replaces the value set above; without "expiration_time" it becomes now in
      // epoch seconds plus countdown, e.g. 1000 + default 12 = 1012.
      expirationTime = json.optLong(
            "expiration_time",
            System.currentTimeMillis() / 1000 + countdownSeconds
      );
   }

   // 1键点击回调
   private void onKey1Click(View view) {
      // Index 1 pairs with key1Text in keyTextFor and maps to bid "1" in mapBidCode.
      dismiss(1);
   }

   // 2键点击回调
   private void onKey2Click(View view) {
      // Index 6 pairs with giveUpLabel in keyTextFor and maps to bid "b" in mapBidCode.
      dismiss(6);
   }

   // 转换投标码
   private String mapBidCode(String code) {
      // -1 also means "not a number", so "-1" itself and non-numeric codes both pass through
      // unchanged.
      int codeInt = -1;
      try {
         codeInt = Integer.parseInt(code);
      } catch (Exception ignored) {
      }

      if (codeInt != -1) {
         // Any number up to 4 other than -1 becomes "1", e.g. "0" and "3"; 7 and above are
         // returned as given.
         if (codeInt <= 4) return "1";
         if (codeInt == 5 && expiresSoon) return "q_3";
         if (codeInt == 5) return "0";
         if (codeInt == 6) code = "b";
      }

      return code;
   }

   // 构建扩展数据JSON
   private JSONObject buildExtData() {
      try {
         // Malformed ext_data yields an empty object, so the message is still built.
         return new JSONObject(extData);
      } catch (JSONException e) {
         return new JSONObject();
      }
   }

   // 根据按钮索引返回文案
   private String keyTextFor(int idx) {
      if (idx == 1) return key1Text;
      if (idx == 6) return giveUpLabel;
      return "";
   }

   // 发送投标消息
   private void sendBid(String code, boolean reread) {
      // A JSONException stops filling at the failing field, yet the partial message is still sent.
      JSONObject message = new JSONObject();
      try {
         message.put("wid", workId3);
         message.put("mid", GlobalState.driverMid);
         message.put("cmd", "bAt");
         // "1" only while the order stage is idle.
         message.put("meter", GlobalState.isOrderStageIdle() ? "1" : "0");
         message.put("key_mins", "-1");
         message.put("ext_dat", buildExtData());
         message.put("bid", mapBidCode(code));
         message.put("app_distance", -1);
         message.put("app_duration", -1);
         message.put("gpsy", GlobalState.getCurrentLatitude());
         message.put("gpsx", GlobalState.getCurrentLongitude());
         message.put("mvpn", GlobalState.driverMvpn);
         message.put("carno", GlobalState.carNo);
         message.put("pin12", GlobalState.nickname);
         message.put("carid", GlobalState.carId);
         message.put("autobid", "");
         message.put("reread", reread ? "1" : "0");
         message.put("single", "1");
         message.put("way", "");
      } catch (JSONException ignored) {
      }

      BookingMessages.sendMessage(taskManager, serviceId, message);
   }

   // 根据标题和预约时间生成提示文案
   private void fillInfoPanel() {
      // The spans are SPAN_EXCLUSIVE_EXCLUSIVE, so text appended later does not inherit colour
      // or size.
      SpannableStringBuilder builder = new SpannableStringBuilder();
      int start;
      if (title.isEmpty()) {
         // The leading space is the character the ImageSpan at 0..1 covers.
         builder.append(" ");
         builder.setSpan(new ImageSpan(activity, R.mipmap.ic_listen_audio_black), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         start = builder.length();
         // Span bounds are taken before appending, e.g. start 1 and "10:30" give 1..6.
         builder.append(showTime)
               .setSpan(new ForegroundColorSpan(ResourceUtils.getColor(activity, R.color.white100)), start,
                     showTime.length() + start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         builder.append("\n\n");
      } else {
         builder.append(" ");
         builder.setSpan(new ImageSpan(activity, R.mipmap.img_0_jiesuanerbai_black), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         start = builder.length();
         DateTimeFormatter inputFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
         // Reformatted to "MM-dd HH:mm" and drawn 1.5 times larger; the input pattern matches the
         // constructor's.
         String bookText = LocalDateTime.parse(bookTime, inputFormat)
               .format(DateTimeFormatter.ofPattern("MM-dd HH:mm"));
         builder.append(bookText);
         builder.setSpan(new ForegroundColorSpan(ResourceUtils.getColor(activity, R.color.white100)), start,
               bookText.length() + start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         builder.setSpan(new RelativeSizeSpan(1.5f), start, bookText.length() + start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         builder.append("\n\n");
      }

      start = builder.length();
      // Always appended, even when empty; the drop-off line below is skipped when empty.
      builder.append(onCarMessage)
            .setSpan(new ForegroundColorSpan(ResourceUtils.getColor(activity, R.color.green)), start,
                  onCarMessage.length() + start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      builder.append("\n\n");
      if (!offCarMessage.isEmpty()) {
         start = builder.length();
         builder.append(offCarMessage)
               .setSpan(new ForegroundColorSpan(ResourceUtils.getColor(activity, R.color.green)), start,
                     offCarMessage.length() + start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
         builder.append("\n\n");
      }

      // Without rootView the text is built but not shown.
      if (rootView != null) {
         TextView infoView = rootView.findViewById(R.id.gps_info_textview);
         infoView.setText(builder);
         infoView.setMovementMethod(new ScrollingMovementMethod());
      }
   }

   // 更新弹窗标题
   private void updateTitle() {
      titleView.setTextColor(ResourceUtils.getColor(activity, R.color.white100));
      titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 50.0f);
      // An empty title still gets the colour and 50dp size but keeps the view's existing text and
      // visibility.
      if (!title.isEmpty()) {
         titleView.setText(title);
         titleView.setVisibility(View.VISIBLE);
      }
   }

   @Override
   public boolean isDirectionApi() {
      // The constructor forces hasDirectionApi to false, so this is true exactly when withinBookingWindow
      // is false.
      return hasDirectionApi || !withinBookingWindow;
   }

   @Override
   public void createView(Context context) {
   }

   @Override
   protected void reportBidScreen() {
      // Without a task manager nothing is reported.
      if (taskManager == null) return;

      try {
         JSONObject message = new JSONObject();
         message.put("cmd", "bid_scr");
         message.put("state", "pop_up");
         message.put("wid", getWorkId());
         // Reports 0 for distance and duration, while sendBid sends -1.
         message.put("app_distance", 0);
         message.put("app_duration", 0);
         message.put("type", popupType);
         message.put("ext_dat", buildExtData());
         taskManager.sendUpJson(serviceId, "ggs", false, message.toString());
      } catch (JSONException e) {
         // On failure the screen report is skipped and only logged.
         Logger2.log("buildBidScrException");
         Logger2.logException(e);
      }
   }

   @Override
   public void onBidAction(String bidCode, boolean reread) {
      sendBid(bidCode, reread);
   }

   // 初始化弹窗视图和按钮事件
   @Override
   public void bindPopup() {
      // The screen report goes out first, before any of the view lookups below.
      reportBidScreen();

      MaterialButton key1Button = rootView.findViewById(R.id.button_ignore);
      if (key1Button != null) {
         key1Button.setIcon(null);
         key1Button.setBackgroundTintList(
               ColorStateList.valueOf(ResourceUtils.getColor(activity, R.color.blue)));
         key1Button.setText(key1Text);
         key1Button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
         key1Button.setTextColor(
               ResourceUtils.getColor(activity, R.color.white87));
         key1Button.setOnClickListener(v -> onKey1Click(v));
      }

      MaterialButton key2Button = rootView.findViewById(R.id.button_grab);
      if (key2Button != null) {
         key2Button.setIcon(null);
         key2Button.setBackgroundTintList(
               ColorStateList.valueOf(ResourceUtils.getColor(activity, R.color.red)));
         key2Button.setText(giveUpLabel);
         key2Button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
         key2Button.setTextColor(
               ResourceUtils.getColor(activity, R.color.white87));
         key2Button.setOnClickListener(v -> onKey2Click(v));
      }

      // These lookups expect every id in the layout; only the buttons and the pick-order layout
      // are null-checked.
      rootView.findViewById(R.id.text_title)
            .setBackgroundColor(ResourceUtils.getColor(activity, R.color.white20));
      rootView.findViewById(R.id.text_ignore_time)
            .setBackgroundColor(ResourceUtils.getColor(activity, R.color.white20));
      rootView.findViewById(R.id.info_panel)
            .setBackgroundColor(ResourceUtils.getColor(activity, R.color.white20));
      rootView.findViewById(R.id.text_cancel_fail)
            .setBackgroundColor(ResourceUtils.getColor(activity, R.color.white20));
      // INVISIBLE keeps the divider's space.
      rootView.findViewById(R.id.divider_line).setVisibility(View.INVISIBLE);
      rootView.findViewById(R.id.info_panel).setVisibility(View.VISIBLE);
      rootView.findViewById(R.id.order_info_layout).setVisibility(View.GONE);

      LinearLayout pickOrderLayout = rootView.findViewById(R.id.button_pick_order);
      if (pickOrderLayout != null) {
         pickOrderLayout.setVisibility(View.GONE);
      }

      rootView.findViewById(R.id.text_cancel_fail).setVisibility(View.VISIBLE);
      updateTitle();
      fillInfoPanel();
      // Both countdown views must be assigned before startCountdown.
      countdownView = rootView.findViewById(R.id.new_order_ignore_timer_textview);
      secondaryCountdownView = rootView.findViewById(R.id.text_grab_time);
      startCountdown();
      if (hintView != null) {
         hintLayout.setVisibility(View.GONE);
      }

      if (!fareText.isEmpty()) {
         // text_title, styled above as a header, is reused to show the fare when one is given.
         TextView fareView = rootView.findViewById(R.id.text_title);
         fareView.setText(fareText);
         fareView.setVisibility(View.VISIBLE);
      }
   }

   @Override
   public boolean handleCustomKey(String key) {
      // key must be non-null; only the exact string "BP" is handled.
      return key.equals("BP");
   }

   // 执行按钮动作，发送结果并关闭弹窗
   @Override
   public void performAction(int keyCode) {
      // The popup closes before the bid is sent; reread carries expiresSoon.
      stopCountdown();
      onReady();
      closeActivity();
      String keyStr = String.valueOf(keyCode);
      // The bid carries the code mapped by mapBidCode, while the "PP" event below carries the raw
      // number.
      sendBid(keyStr, expiresSoon);
      EventBus bus = EventBus.getDefault();
      JSONObject rst = new JSONObject();
      try {
         rst.put("cmd", "PP");
         rst.put("argStr", keyStr);
         rst.put("type", popupType);
         rst.put("keyText", keyTextFor(keyCode));
         // If building the event fails, no event is posted, though the bid has already gone out.
         bus.post(new EventMessage(
               JsonMessages.wrapDphData(rst)));
      } catch (JSONException ignored) {
      }
   }
}
