/*
 * Fills a RecyclerView with payment choices: items whose itemType is "title" use the header
 * layout, and all others use the payment-method row. bindItem routes each row by itemType to a
 * binder that sets the name, colour, Glide-loaded icon and click handler. Generator and paper taps
 * go to the OnItemClickListener. Web and signing taps open fragments through the host
 * MainActivity. Third-party taps launch an external payment app with the amount, or open its Play
 * Store page. The amount is read from the fragment's "calcAmt" argument as text and parsed again
 * on each tap.
 */
package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import reserve.MemberWebFragment;

import app.dialog.MessageDialogs;

import image.ImageLoadOption;

import java.util.ArrayList;
import java.util.List;

import app.signing.SigningFragment;

import app.net2.ResourceUtils;

import app.pay.model.ItemBase;
import app.pay.model.GeneratorItem;
import app.pay.model.PaperItem;
import app.pay.model.SigningItem;
import app.pay.model.ThirdPayItem;
import app.pay.model.TitleItem;
import app.pay.model.WebItem;

public class PaymentMethodAdapter extends RecyclerView.Adapter {
    /**
     * Keeps the list passed to the constructor by reference. Each element must be an ItemBase
     * subclass that matches its itemType, because the binders cast it.
     */
    private List items;
    private Fragment fragment;
    /**
     * Taken from the parent in onCreateViewHolder, so it is null until the first row is created.
     * The pay methods and Glide calls depend on it, and the casts to MainActivity require the host
     * to be that activity.
     */
    private Context context;
    /**
     * Stays "" when "calcAmt" is absent. Parsing then fails, so signing gets a null amount and
     * third-party payment gets 0.
     */
    private String amountText ="";
    /**
     * Read at tap time, so a listener set after binding still applies. While it is null, generator
     * and paper taps do nothing.
     */
    private OnItemClickListener listener;


    public PaymentMethodAdapter(Fragment f, ArrayList items) {
        this.fragment = f;
        this.items = items;
        // The fare to charge, as the payment pages before this list carry it in their arguments.
        if (f.getArguments() != null && f.getArguments().containsKey("calcAmt"))
            this.amountText = String.valueOf(f.getArguments().getInt("calcAmt"));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();
        // View type 0 comes from getItemViewType for "title" items; every other item uses the
        // payment row layout.
        if ( viewType ==0 ){
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_title, parent, false);

            return new TitleViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_payment_method, parent, false);

            return new ItemViewHolder(view);
        }
    }
     class TitleViewHolder extends RecyclerView.ViewHolder{
        TextView titleText;
         TitleViewHolder(@NonNull View view) {
            super(view);
            titleText = view.findViewById(R.id.title);
        }
     }

     class ItemViewHolder extends RecyclerView.ViewHolder{
        TextView titleText;
        ImageView iconView;
        LinearLayout container;;

         ItemViewHolder(@NonNull View view) {
            super(view);
            titleText = view.findViewById(R.id.title);
            iconView = view.findViewById(R.id.iconPic);
            container = view.findViewById(R.id.container);
        }
     }



    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {

            // The holder class was picked from this same item's view type, so a title item always
            // reaches bindTitle.
            ItemBase item = (ItemBase) items.get(position);
            if (viewHolder instanceof TitleViewHolder){
            bindTitle((TitleViewHolder) viewHolder, item);

        }else {
             bindItem((ItemViewHolder) viewHolder, item);
            }
    }

    private void bindItem(ItemViewHolder viewHolder, ItemBase item) {
        // An itemType matching none of these branches leaves the row's views as they were.
        if (item.itemType.equals("generator")){
            bindGenerator(viewHolder, item);
        } else if(item.itemType.equals("web")){
            bindWeb(viewHolder, item);
        } else if(item.itemType.equals("taishin")){
            bindTaishin(viewHolder, item);
        } else if(item.itemType.equals("signing")){
            bindSigning(viewHolder, item);
        } else if(item.itemType.equals("third_pay")){
            bindThirdPay(viewHolder, item);
        } else if(item.itemType.equals("paper")){
            bindPaper(viewHolder, item);
        }

    }

    private void bindTitle(TitleViewHolder viewHolder, ItemBase item){
        TitleItem titleItem = (TitleItem) item;
        viewHolder.titleText.setText(titleItem.title);
        viewHolder.titleText.setTextColor(ResourceUtils.getColor(fragment.getContext(), R.color.darkgrey));
    }

    private void bindGenerator(ItemViewHolder viewHolder, ItemBase item){
        GeneratorItem generator = (GeneratorItem) item;
        String iconUrl = generator.iconUrl;
        viewHolder.titleText.setText(generator.name);
        viewHolder.titleText.setTextColor(ResourceUtils.getColor(fragment.getContext(), R.color.darkgrey));
        // Loads the icon URL into the row's image view using the shared default load options.
        Glide.with(context).load(iconUrl).apply(ImageLoadOption.DEFAULT).into(viewHolder.iconView);
        viewHolder.container.setOnClickListener(v->onGeneratorClick(generator, v));
    }

    private void onGeneratorClick(GeneratorItem item, View v){
        if(listener != null){
            listener.onItemClick(item);
        }
    }


    private void bindWeb(ItemViewHolder viewHolder, ItemBase item){
        WebItem webItem = (WebItem) item;
        String iconUrl = webItem.iconUrl;
        viewHolder.titleText.setText(webItem.name);
        viewHolder.titleText.setTextColor(ResourceUtils.getColor(fragment.getContext(), R.color.darkgrey));
        Glide.with(context).load(iconUrl).apply(ImageLoadOption.DEFAULT).into(viewHolder.iconView);
        viewHolder.container.setOnClickListener(v->onWebClick(webItem, v));
    }

    private void onWebClick(WebItem item, View v){
        ((MainActivity)context).showFragment(MemberWebFragment.newInstance(item.toUrl));
    }

    private void bindPaper(ItemViewHolder viewHolder, ItemBase item){
        PaperItem paper = (PaperItem) item;
        String iconUrl = paper.iconUrl;
        viewHolder.titleText.setText(paper.name);
        viewHolder.titleText.setTextColor(ResourceUtils.getColor(fragment.getContext(), R.color.darkgrey));
        Glide.with(context).load(iconUrl).apply(ImageLoadOption.DEFAULT).into(viewHolder.iconView);
        viewHolder.container.setOnClickListener(v->onPaperClick(paper, v));
    }

    private void onPaperClick(PaperItem item, View v){
        if(listener != null){
            listener.onItemClick(item);
        }
    }

    private void bindTaishin(ItemViewHolder viewHolder, ItemBase item){
        // This item type has no binding; reaching here always ends in an exception.
        java.util.Objects.requireNonNull(item);
        throw null;
    }

    private void bindSigning(ItemViewHolder viewHolder, ItemBase item){
        SigningItem signing = (SigningItem) item;
        String iconUrl = signing.getIconUrl();
        viewHolder.titleText.setText(signing.getName());
        viewHolder.titleText.setTextColor(ResourceUtils.getColor(fragment.getContext(), R.color.darkgrey));
        Glide.with(context).load(iconUrl).apply(ImageLoadOption.DEFAULT).into(viewHolder.iconView);
        viewHolder.container.setOnClickListener(
                new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // Example: amountText "250" gives 250; "" throws NumberFormatException and
                        // leaves null, which is passed on unchanged.
                        Integer amount = null;
                        try{ amount = Integer.parseInt(amountText); }catch (Exception e){}
                        ((MainActivity)PaymentMethodAdapter.this. context).showFragment(SigningFragment.newInstance(signing.itemId, amount));
                    }
                }
        );
    }


    private void bindThirdPay(ItemViewHolder viewHolder, ItemBase item){
        ThirdPayItem thirdPay = (ThirdPayItem) item;
        String iconUrl = thirdPay.getIconUrl();
        viewHolder.titleText.setText(thirdPay.getName());
        viewHolder.titleText.setTextColor(ResourceUtils.getColor(fragment.getContext(), R.color.darkgrey));
        Glide.with(context).load(iconUrl).apply(ImageLoadOption.DEFAULT).into(viewHolder.iconView);
        viewHolder.container.setOnClickListener(v->onThirdPayClick(thirdPay, v));
    }

    private void onThirdPayClick(ThirdPayItem item, View v){
        // Unlike signing, a failed parse here falls back to 0, because payByMethod takes a
        // primitive int.
        Integer amount = 0;
        try{ amount = Integer.parseInt(amountText); }catch (Exception e){}
        payByMethod(item, amount);
    }

    private void payByMethod(ThirdPayItem item, int amount) {
        // Dispatches on the item id; an unrecognised id only shows a notice dialog saying this
        // payment method is not supported.
        switch (item.getItemId()){
            case "ipass":
                payIpass(amount); 
                break;
            case "ezcard":
                payEzcard(amount);
                break;
            case "credit":
                payCredit(amount);
                break;
            default:
                MessageDialogs.showMessage(context, "提示", "此版本不支援該支付方式。").show();
        }
    }

    public void setOnItemClickListener(OnItemClickListener l) {
        listener = l;
    }

    public void payCredit(int amount){
        try{
            // getPackageInfo throws when the app is not installed. That exception, or any failure
            // to start the link, lands in the catch and opens the app's store page instead.
            context.getPackageManager().getPackageInfo("com.tmc.creditpay", 0);
            Intent launchIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("creditpay://launch/?amount=" + amount));
            // Request code 103 identifies this launch when the result comes back to the hosting
            // fragment.
            fragment.startActivityForResult(launchIntent, 103);
        }catch (Exception ex){
            Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.tmc.creditpay"));
            fragment.startActivity(storeIntent);
        }
    }

    public void payEzcard(int amount){
        try{
            // Checks the same app and link scheme as payIpass. Only the target parameter and the
            // request code (101 here, 102 there) tell the two apart.
            context.getPackageManager().getPackageInfo("icerapi.testaar", 0);
            Intent launchIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("mtaxiezcard://launch/?target=ezcard&amount=" + amount));
            fragment.startActivityForResult(launchIntent, 101);
        }catch (Exception ex){
            Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=icerapi.testaar"));
            fragment.startActivity(storeIntent);
        }
    }

    public void payIpass(int amount){
        try{
            context.getPackageManager().getPackageInfo("icerapi.testaar", 0);
            Intent launchIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("mtaxiezcard://launch/?target=ipass&amount="+amount));
            fragment.startActivityForResult(launchIntent, 102);
        }catch (Exception ex){
            Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=icerapi.testaar"));
            fragment.startActivity(storeIntent);
        }
    }



    @Override
    public int getItemCount() {
        // Counts title rows too, so every list entry is one row.
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {

        ItemBase item = (ItemBase) items.get(position) ;
        // The comparison is null-safe, so an item with no itemType gets type 1.
        if("title".equals(item.itemType)){
            return 0;
        }else {
            return  1;
        }

    }

    /**
     * Receives generator and paper taps; other item types handle their own taps.
     */
    public interface OnItemClickListener {
         void onItemClick(ItemBase item);
    }
}
