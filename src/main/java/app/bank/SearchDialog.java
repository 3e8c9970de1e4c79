/*
 * Shows a picker of BankItem names with a search box and reports the choice to a
 * BankAccountFragment.SelectCallback. show() builds the dialog through DialogHelper and hides its
 * message area. setupList then wires an EditText to a SearchAdapter, so each edit refilters the
 * rows shown in a ListView. Tapping a row calls onSelect and dismisses the dialog, while the
 * single button and other cancel paths call onCancel instead. The adapter keeps a full copy and a
 * filtered copy of the items, and rows index into the filtered copy.
 */
package app.bank;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.R;

import reserve.BankAccountFragment;

import app.dialog.DialogHelper;

import java.util.ArrayList;

public abstract class SearchDialog extends DialogHelper {

    /**
     * list supplies the rows. An empty list hides the search box and the list area, leaving only
     * the title and the close button.
     */
    public static Dialog show(final Activity activity, String title, ArrayList<BankItem> list, final BankAccountFragment.SelectCallback selectCallback) {
        final Dialog dialog = DialogHelper.createDialog(activity);
        TextView titleView = dialog.findViewById(R.id.dialog_title);
        TextView messageView = dialog.findViewById(R.id.dialog_message);
        messageView.setVisibility(View.GONE);
        LinearLayout listLayout = dialog.findViewById(R.id.dialog_list);
        LinearLayout buttonLayout = dialog.findViewById(R.id.dialog_buttons);

        DialogHelper.setTitleText(titleView, title);

        setupList(dialog, activity, listLayout, list, selectCallback);

        DialogHelper.setLayoutOrientation(buttonLayout, LinearLayout.VERTICAL);
        ArrayList<TextView> buttonList = new ArrayList<>();
        // Requests exactly one TextView, which becomes the close button at index 0.
        DialogHelper.addTextViews(activity, buttonList, 1, buttonLayout.getOrientation());
        DialogHelper.addViewsWithDividers(activity, buttonLayout, buttonList, buttonLayout.getOrientation());

        TextView close = buttonList.get(0);

        buttonLayout.setGravity(Gravity.CENTER);

        addCloseButton(dialog, close);

        // The close button, back-press and outside taps all cancel the dialog without a selection,
        // which reports onCancel.
        dialog.setCancelable(true);
        // A row tap uses dismiss rather than cancel, so this listener never fires after a
        // selection. Only cancel paths such as the close button reach it.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                selectCallback.onCancel();
            }
        });

        return dialog;
    }

    private static EditText createSearchBox(Context context, final SearchAdapter adapter) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.density;
        EditText searchEdit = new EditText(context);
        LinearLayout.LayoutParams paramsSearchEdit = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        searchEdit.setLayoutParams(paramsSearchEdit);
        searchEdit.setHint("搜尋");
        searchEdit.setTextColor(Color.parseColor("#000000"));
        searchEdit.setBackgroundColor(Color.parseColor("#FFFFFF"));
        // Sets a left padding of 15 dp converted to pixels, e.g. 45 px at density 3.0; the other
        // sides are zero.
        searchEdit.setPadding((int)(15 * density), 0, 0 ,0);

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Refilters with the whole box text on every edit, so deleting back to empty
                // restores all items.
                adapter.filter(s.toString());
            }
        });
        return searchEdit;
    }

    private static void addCloseButton(final Dialog dialog, TextView closeButton) {
        closeButton.setText("返回");
        closeButton.setTextColor(Color.parseColor(blueColor));
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Uses cancel rather than dismiss, so the OnCancelListener set in show() reports
                // onCancel.
                dialog.cancel();
            }

        });
    }

    private static void setupList(Dialog dialog, Context context, LinearLayout listLayout, ArrayList list, BankAccountFragment.SelectCallback selectCallback) {

        ListView listView = new ListView(context);
        // The adapter is created before the search box because the box's text listener needs it.
        SearchAdapter adapter = new SearchAdapter(context, dialog, list, selectCallback);

        EditText searchEdit = createSearchBox(context, adapter);

        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        listLayout.addView(searchEdit);
        listLayout.addView(listView);
        listLayout.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) listLayout.getLayoutParams();
        param.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float density = metrics.density;
        // Fixes the list area at 300 dp whatever the item count, e.g. 600 px at density 2.0.
        param.height = (int)(density * 300);

        // Checked once, at setup. An empty input hides the whole area, search box included.
        if (adapter.getCount() == 0) {
            listLayout.setVisibility(View.GONE);
        }
    }

    private static class SearchAdapter extends BaseAdapter {

        Context context;
        /**
         * allItems is fixed after construction. filteredItems is what getCount and getView read,
         * and filter rebuilds it.
         */
        ArrayList<BankItem> allItems = new ArrayList<>();
        ArrayList<BankItem> filteredItems = new ArrayList<>();
        BankAccountFragment.SelectCallback listener;

        Dialog dialog;

        String query = "";

        SearchAdapter(Context context, Dialog dialog, ArrayList<BankItem> items, BankAccountFragment.SelectCallback listener) {
            this.context = context;
            // Both lists get their own copies of the caller's elements, so later changes to the
            // passed list do not alter the picker.
            allItems.clear();
            allItems.addAll(items);
            filteredItems.addAll(items);
            this.dialog = dialog;
            this.listener = listener;
        }

        public void filter(String keyword) {

            filteredItems.clear();
            for (int i = 0; i < allItems.size(); i++) {
                // Case-sensitive substring match on the name. An empty keyword matches every item,
                // because contains("") is true.
                if (allItems.get(i).name.contains(keyword)) {
                    filteredItems.add(allItems.get(i));
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return filteredItems.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are built in code once and then reused. The holder stored as the view's tag
            // means a recycled row is not rebuilt.
            ItemHolder holder;

            if (convertView == null) {
                DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
                float density = metrics.density;

                holder = new ItemHolder();

                ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                holder.row = new LinearLayout(context);
                holder.label = new TextView(context);
                holder.label.setLayoutParams(layoutParams);
                // Padding is 15 dp on the left and 18 dp top and bottom, e.g. 45 px and 54 px at
                // density 3.0.
                holder.label.setPadding((int)(15 * density), (int)(18 * density), 0, (int)(18 * density));
                holder.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                holder.label.setGravity(Gravity.LEFT);
                holder.row.addView(holder.label);
                convertView = holder.row;
                convertView.setTag(holder);
            } else {
                holder = (ItemHolder) convertView.getTag();
            }

            holder.row.setBackgroundColor(Color.parseColor("#00FFFFFF"));
            holder.label.setText(filteredItems.get(position).name);
            holder.label.setTextColor(Color.parseColor("#000000"));

            // The listener is replaced on each bind, so a recycled row selects its current
            // position in filteredItems, not the position it was first built for.
            holder.row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onSelect(filteredItems.get(position));
                    dialog.dismiss();
                }
            });

            return convertView;
        }

        class ItemHolder {
            LinearLayout row;
            TextView label;
        }
    }

}
