/*
 * Shows a list of payment choices, made of section titles and payable items, and turns a tap on an
 * item into an action. A tap can open a screen through MainActivity, notify an OnPayListener, post
 * a jump-tab command on EventBus, or launch an external card or credit-pay app by deep link. Each
 * row's itemType string picks both its layout and the ItemBase subclass it is cast to. The amount
 * given to setAmount is read only when a tap happens, by the generator, signing and pay-app
 * handlers. While attached to a RecyclerView, the adapter stays bound to TaxiMeterBleService and
 * listens for meter data.
 */
package app.payment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.services.TaxiMeterBleService;

import app.ble.BleStatus;

import app.ble.scan.BleScanService;
import app.analytics.CommandFactory;
import app.dialog.MessageDialogs;
import app.net2.ResourceUtils;
import app.pay.model.ItemBase;
import app.pay.model.GeneratorItem;
import app.pay.model.PaperItem;
import app.pay.model.QrSigningItem;
import app.pay.model.SigningItem;
import app.pay.model.ThirdPayItem;
import app.pay.model.TitleItem;
import app.pay.model.WebItem;
import app.signing.SigningFragment;
import app.signing.SigningPaymentFragment;
import app.util.PopupListener;

import org.greenrobot.eventbus.EventBus;

import reserve.MemberWebFragment;
import reserve.PaymentFragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declared abstract, so instances come from a subclass. Every item must be an ItemBase whose
 * itemType matches one of the strings handled in bindItem or "title".
 */
public abstract class PaymentListAdapter extends RecyclerView.Adapter {
    /**
     * Overwritten with each parent's context in onCreateViewHolder. The pay-app launchers also use
     * it for package lookups.
     */
    private Context context;
    /**
     * Holds the caller's ArrayList itself, not a copy, so changes to it show once RecyclerView is
     * notified. Positions index straight into it.
     */
    private List items;
    /**
     * Optional. When it is null, a generator tap falls back to an EventBus command.
     */
    private OnPayListener payListener;
    /**
     * Supplies the context for colour lookups and starts the external pay apps. Their results
     * therefore come back to this fragment with request code 101, 102 or 103.
     */
    private Fragment fragment;
    /**
     * Kept as raw text and parsed on each tap. The empty default fails to parse: signing turns
     * that into null, while QR-signing and pay-app taps turn it into 0.
     */
    private String amount = "";

    /**
     * Receives the tapped generator item together with the amount string unparsed, for example
     * "150" or "".
     */
    public static interface OnPayListener{
        void onPay(GeneratorItem generatorItem, String amount);
    }

    /**
     * Stores the list by reference. No service is bound and no image is loaded until the
     * RecyclerView attaches.
     */
    public PaymentListAdapter(Fragment fragment,  ArrayList items ){
        this.fragment = fragment;
        this.items = items;
    }

    /**
     * No rebind is needed after a change, because the click handlers read this field at tap time
     * rather than capturing it at bind time.
     */
    public void setAmount(String amount){
        this.amount = amount;
    }

    public void setPayListener(OnPayListener listener){
        this.payListener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 0 for "title" and 1 for every other type. onCreateViewHolder compares against
        // these same two values.
        ItemBase itemData = (ItemBase)items.get(position);
        if( "title".equals(itemData.itemType) )
            return 0;
        else
            return 1;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        Context mContext = recyclerView.getContext();
        context = mContext;
        // BIND_AUTO_CREATE starts the service if it is not running. The listener is registered
        // later, in bleConnection, once the binder arrives.
        Intent intent = new Intent(mContext, TaxiMeterBleService.class);
        mContext.bindService(intent, bleConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        Context mContext = recyclerView.getContext();
        // Must use the same context the service was bound with; otherwise unbindService throws
        // IllegalArgumentException.
        mContext.unbindService(bleConnection);

    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // This context is reused by Glide, the click handlers and the BLE callback. They cast it
        // to MainActivity and Activity, so the list must be hosted in MainActivity. It is first
        // set when the adapter is attached, before the service is bound.
        context = parent.getContext();
        if(viewType == 0){
            // attachToRoot is false because RecyclerView adds the row view itself. Passing the
            // parent still lets the layout's params resolve.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_pay_title,parent,false);
            return new TitleViewHolder(v);
        }else{
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_pay_item,parent,false);
            return new ItemViewHolder(v);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemBase itemData = (ItemBase)items.get(position);
        // Dispatch goes by holder class, and only view type 0 produces a TitleViewHolder.
        if( holder instanceof TitleViewHolder )
            bindTitleItem((TitleViewHolder) holder, itemData);
        else
            bindItem((ItemViewHolder)holder,itemData);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Holds the header row's single text view.
     */
    class TitleViewHolder extends RecyclerView.ViewHolder{
        TextView titleView;

        TitleViewHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.title_text);
        }
    }


    /**
     * container is the tap target for the whole row, while titleText and imageView show the item's
     * name and icon.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleText;
        ImageView imageView;
        LinearLayout container;

        ItemViewHolder(View itemView) {
            super(itemView);
            this.titleText = itemView.findViewById(R.id.title_text);
            this.imageView = itemView.findViewById(R.id.image_view);
            this.container = itemView.findViewById(R.id.container_layout);
        }
    }

    private void bindItem(ItemViewHolder holder, ItemBase itemData) {
        // Matching is exact and case-sensitive. Each bind method casts to its own subclass, so an
        // item whose class disagrees with its itemType throws ClassCastException.
        if( itemData.itemType.equals("generator") ){
            bindGeneratorItem(holder,itemData);
        }else if( itemData.itemType.equals("web") ){
            bindWebItem(holder,itemData);
        }else if( itemData.itemType.equals("paper")){
            bindPaperItem(holder,itemData);
        }else if( itemData.itemType.equals("taishin")){
            bindTaishinItem(holder, itemData);
        }else if( itemData.itemType.equals("signing") ){
            bindSigningItem(holder, itemData);
        }else if( itemData.itemType.equals("qr_signing") ){
            bindQrSigningItem(holder, itemData);
        }else if( itemData.itemType.equals("third_pay") ){
            bindThirdPayItem(holder, itemData);
        }
    }

    private void bindSigningItem(ItemViewHolder holder, ItemBase itemData) {
        // The click listener below reads amount when tapped, not when bound.
        SigningItem signingItem = (SigningItem)itemData;
        String iconUrl = signingItem.getIconUrl();
        holder.titleText.setText( signingItem.getName() );
        // The colour is looked up through the fragment's context rather than the adapter's stored
        // one.
        holder.titleText.setTextColor(ResourceUtils.getColor(fragment.getContext(), R.color.white_text));
        // DiskCacheStrategy.ALL keeps both the downloaded original and the resized image on disk.
        // A recycled row can therefore show the icon again without a network fetch.
        RequestBuilder requestBuilder = Glide.with(context)
                .load(iconUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        requestBuilder.into(holder.imageView);
        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Starts as null, so a failed parse reaches SigningFragment as null. For example,
                // "150" gives 150, while "" or "12.5" throw NumberFormatException and leave null.
                Integer intAmount = null;
                try{
                    intAmount = Integer.parseInt(amount);
                }catch(Exception exception){}
                ((MainActivity) context).showFragment(SigningFragment.newInstance(signingItem.itemId, intAmount));
            }
        });
    }

    private void bindQrSigningItem(ItemViewHolder holder, ItemBase itemData) {
        QrSigningItem _itemData = (QrSigningItem)itemData;
        String iconUrl = _itemData.getIconUrl();
        holder.titleText.setText( _itemData.getName() );
        holder.titleText.setTextColor(ResourceUtils.getColor(fragment.getContext(), R.color.white_text));
        RequestBuilder requestBuilder = Glide.with(context)
                .load(iconUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        requestBuilder.into(holder.imageView);
        // Taps go through onQrSigningClicked, which falls back to 0 instead of null.
        holder.container.setOnClickListener((view)-> onQrSigningClicked(_itemData, view));
    }

    private void bindThirdPayItem(ItemViewHolder holder, ItemBase itemData) {
        ThirdPayItem _itemData = (ThirdPayItem)itemData;
        String iconUrl = _itemData.getIconUrl();
        holder.titleText.setText( _itemData.getName() );
        holder.titleText.setTextColor(ResourceUtils.getColor(fragment.getContext(), R.color.white_text));
        RequestBuilder requestBuilder = Glide.with(context)
                .load(iconUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        requestBuilder.into(holder.imageView);
        // Taps go through onThirdPayClicked, which picks the external app from the item id.
        holder.container.setOnClickListener((view)-> onThirdPayClicked(_itemData, view));
    }

    private void bindTaishinItem(ItemViewHolder holder, ItemBase itemView) {
        // Taishin items cannot be bound; this always throws
        throw new NullPointerException();
    }

    private void bindPaperItem(ItemViewHolder holder, ItemBase itemData) {
        PaperItem _itemData = (PaperItem)itemData;
        String iconUrl = _itemData.iconUrl;
        holder.titleText.setText( _itemData.name );
        holder.titleText.setTextColor(ResourceUtils.getColor(fragment.getContext(), R.color.white_text));
        RequestBuilder requestBuilder = Glide.with(context)
                .load(iconUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        requestBuilder.into(holder.imageView);
        // Paper and web taps open screens without using the amount.
        holder.container.setOnClickListener((View view)-> onPaperClicked(_itemData,view));
    }

    private void bindWebItem(ItemViewHolder holder, ItemBase itemData) {
        WebItem _itemData = (WebItem)itemData;
        String iconUrl = _itemData.iconUrl;
        holder.titleText.setText( _itemData.name );
        holder.titleText.setTextColor(ResourceUtils.getColor(fragment.getContext(), R.color.white_text));
        RequestBuilder requestBuilder = Glide.with(context)
                .load(iconUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        requestBuilder.into(holder.imageView);
        holder.container.setOnClickListener( (View view)-> onWebClicked(_itemData,view) );
    }

    private void bindGeneratorItem(ItemViewHolder holder, ItemBase itemData) {
        GeneratorItem _itemData = (GeneratorItem)itemData;
        String iconUrl = _itemData.iconUrl;
        holder.titleText.setText( _itemData.name );
        holder.titleText.setTextColor(ResourceUtils.getColor(fragment.getContext(), R.color.white_text));
        RequestBuilder requestBuilder = Glide.with(context)
                .load(iconUrl)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        requestBuilder.into(holder.imageView);
        holder.container.setOnClickListener( (View view)-> onGeneratorClicked(_itemData,view) );
    }

    private void bindTitleItem(TitleViewHolder holder, ItemBase itemData) {
        // Title rows get no click listener.
        TitleItem _itemData = (TitleItem)itemData;
        holder.titleView.setText( _itemData.title );
        holder.titleView.setTextColor(ResourceUtils.getColor(fragment.getContext(), R.color.white_text));
    }

    private void onGeneratorClicked(GeneratorItem itemData, View view) {
        // A registered listener takes over entirely; the jump command is posted only when no
        // listener is set.
        if( payListener != null )
            payListener.onPay(itemData, amount);
        else {
            // With amount "200", the payload holds the item's id under "Id" and cash as the string
            // "200", not a number.
            JSONObject payload = new JSONObject();
            try {
                payload.put("Id", itemData.itemId);
                payload.put("cash", amount);
            } catch (JSONException e) {
                // A failed put is only logged. The command is still posted with whatever keys were
                // already added.
                e.printStackTrace();
            }
            // The command built by CommandFactory.buildJumpTab carries the tab name "qr" and this
            // payload, and goes out on the default EventBus.
            EventBus.getDefault().post(CommandFactory.buildJumpTab("qr", payload));
        }
    }

    /**
     * Opens the item's toUrl in a MemberWebFragment shown by the hosting MainActivity.
     */
    private void onWebClicked(WebItem itemData, View view) {
        ((MainActivity) context).showFragment(MemberWebFragment.newInstance(itemData.toUrl));
    }

    /**
     * Opens a PaymentFragment for the item's id.
     */
    private void onPaperClicked(PaperItem itemData, View view) {
        ((MainActivity) context).showFragment(PaymentFragment.newInstance(itemData.itemId) );
    }

    private void onQrSigningClicked(QrSigningItem itemData, View view) {
        // Defaults to 0, so an empty or non-integer amount opens SigningPaymentFragment with 0.
        Integer intAmount = 0;
        try{
            intAmount = Integer.parseInt(amount);
        }catch(Exception exception){}
        ((MainActivity) context).showFragment(SigningPaymentFragment.newInstance(itemData.itemId, intAmount));
    }

    private void onThirdPayClicked(ThirdPayItem itemData, View view) {
        // The 0 default matters here: payWithMethod takes a primitive int, so a null Integer would
        // throw when unboxed.
        Integer intAmount = 0;
        try{
            intAmount = Integer.parseInt(amount);
        }catch(Exception exception){}
        payWithMethod(itemData, intAmount);
    }

    private void payWithMethod(ThirdPayItem itemData, int amount) {
        // The choice is made by item id. The id must be non-null, because a switch on a null
        // String throws NullPointerException.
        switch(itemData.getItemId()){
            case "ipass":
                openIpass(amount);
                break;
            case "ezcard":
                openEzcard(amount);
                break;
            case "credit":
                openCreditPay(amount);
                break;
            default:
                // Any other id shows a notice dialog saying this version does not support that
                // payment method.
                MessageDialogs.showMessage(context,"提示","此版本不支援該支付方式。").show();
        }
    }

    /**
     * Checks that the card app's package is installed, then opens its deep link with target ezcard
     * and the amount; for example, 150 gives amount=150. getPackageInfo throws
     * NameNotFoundException when the app is absent. Any exception, including no activity for the
     * link, opens the app's store page instead.
     */
    public void openEzcard(int payAmount)
    {
        try
        {
            context.getPackageManager().getPackageInfo("icerapi.testaar", 0);
            Intent initint = new Intent(Intent.ACTION_VIEW, Uri.parse("mtaxiezcard://launch/?target=ezcard&amount=" + payAmount));
            // Request code 101 lets the fragment's result handler tell this launch apart from the
            // other two.
            fragment.startActivityForResult(initint, 101);
        }
        catch (Exception e)
        {
            Intent iBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=icerapi.testaar"));
            fragment.startActivity(iBrowser);
        }
    }

    /**
     * Same app and flow as openEzcard, but with target ipass and request code 102.
     */
    public void openIpass(int payAmount)
    {
        try
        {
            context.getPackageManager().getPackageInfo("icerapi.testaar", 0);
            Intent initint = new Intent(Intent.ACTION_VIEW, Uri.parse("mtaxiezcard://launch/?target=ipass&amount=" + payAmount));
            fragment.startActivityForResult(initint, 102);
        }
        catch (Exception e)
        {
            Intent iBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=icerapi.testaar"));
            fragment.startActivity(iBrowser);
        }

    }

    /**
     * Checks a separate credit-pay package and launches its own scheme with request code 103. A
     * failure again opens that app's store page.
     */
    public void openCreditPay(int payAmount){

        try
        {
            context.getPackageManager().getPackageInfo("com.tmc.creditpay", 0);
            Intent initint = new Intent(Intent.ACTION_VIEW, Uri.parse("creditpay://launch/?amount=" + payAmount));
            fragment.startActivityForResult(initint, 103);
        }
        catch (Exception e)
        {
            Intent iBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.tmc.creditpay"));
            fragment.startActivity(iBrowser);
        }
    }


    /**
     * Called by TaxiMeterBleService once registered. State changes are ignored, and each meter
     * data update only triggers the pending popup callback.
     */
    private final TaxiMeterBleService.MeterListener bleCallback = new TaxiMeterBleService.MeterListener() {
        @Override
        public void onStateChanged(int newState, int oldState) {

        }

        // runOnUiThread runs the block at once when already on the UI thread and posts it
        // otherwise. This requires the stored context to be an Activity.
        @Override
        public void onMeterData(BleStatus status) {
            ((Activity) context).runOnUiThread(()->{
                applyPending();
            });
        }
        // Passes null to the callback, and does nothing while pendingCallback is null.
        private void applyPending(){
            if( pendingCallback != null )
                pendingCallback.apply(null);
        }
    };

    /**
     * Casts the binder to BleScanService.LocalBinder and its service to TaxiMeterBleService, so
     * the bound service must return that binder. The listener is added once per connection.
     */
    private final ServiceConnection bleConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            BleScanService.LocalBinder binder = (BleScanService.LocalBinder) service;
            bleService=(TaxiMeterBleService) binder.getService();
            bleService.addListener(bleCallback);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {

        }

    };

    /**
     * Null until onServiceConnected runs.
     */
    private TaxiMeterBleService bleService;
    /**
     * Applied with null on each meter update while it is set.
     */
    private PopupListener pendingCallback=null;

}
