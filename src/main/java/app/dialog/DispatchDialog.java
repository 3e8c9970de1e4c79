/*
 * Lists the phone entries of a BookPhoneResult as tappable rows; tapping one opens the system
 * dialer with that entry's number and closes the dialog. The constructor builds everything through
 * init on the shared createDialog layout. init sets the title and the result's description, turns
 * the close view into a close control, and hides the main scroll area, button row and divider. It
 * then fills the content area with one row per entry. The dialog is not shown here; callers get it
 * from getDialog.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalsalix.onedrv.onedrive.R;

import java.util.ArrayList;

import app.phonecall.BookPhoneRequest;

public class DispatchDialog extends DialogHelper {
    /**
     * Assigned in init, which the constructor calls, so it is non-null by the time click handlers
     * or getDialog use it.
     */
    private Dialog dialog;
    private final Activity activity;
    private final BookPhoneRequest.BookPhoneResult provider;
    /**
     * Holds the phone rows. It must be assigned in init before populateNumbers adds views to it.
     */
    private LinearLayout contentLayout;

    public DispatchDialog(final Activity activity, BookPhoneRequest.BookPhoneResult provider) {
        this.activity = activity;
        this.provider = provider;

        init();
    }

    private void init() {
        dialog = createDialog(activity);

        TextView title = dialog.findViewById(R.id.common_title);
        TextView body = dialog.findViewById(R.id.common_body);
        TextView redirect = dialog.findViewById(R.id.common_redirect);
        TextView cancel = dialog.findViewById(R.id.common_close);
        View divider = dialog.findViewById(R.id.common_divider);
        LinearLayout buttonsLayout = dialog.findViewById(R.id.common_buttons);
        contentLayout = dialog.findViewById(R.id.common_content);

        String description = provider.getDesc();

        title.setText("撥給乘客");
        title.setTextColor(Color.parseColor(blackColor));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

        body.setText(description);
        body.setTextColor(Color.parseColor(blackColor));
        body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);

        // INVISIBLE hides the redirect view but keeps its space in the layout, unlike GONE.
        redirect.setVisibility(View.INVISIBLE);

        // Cancel
        cancel.setOnClickListener((v) -> onCancel(v));
        cancel.setCompoundDrawablesWithIntrinsicBounds(R.drawable.incident_dismiss, 0, 0, 0);
        cancel.setText("關閉");
        cancel.setVisibility(View.VISIBLE);

        // Layout
        setLayoutOrientation(buttonsLayout, LinearLayout.VERTICAL);

        ScrollView buttonsScrollView = dialog.findViewById(R.id.common_button_holder);
        // The cast requires the holder's parent to be a LinearLayout. A height of 0 with weight 1
        // lets the holder take the vertical space left over after its siblings.
        LinearLayout.LayoutParams buttonParams = (LinearLayout.LayoutParams) buttonsScrollView.getLayoutParams();
        buttonParams.height = 0;
        buttonParams.weight = 1.0F;

        ScrollView mainScrollView = dialog.findViewById(R.id.common_main_holder);
        mainScrollView.setVisibility(View.GONE);

        populateNumbers();

        buttonsLayout.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);
        enableBackKeyDismiss(dialog);
    }

    private TextView createPhoneButton(String buttonText, View.OnClickListener clickListener) {
        TextView textView = new TextView(activity);
        textView.setText(buttonText);
        // The padding is in pixels: 20 at the top and bottom, 30 on the right and none on the
        // left.
        textView.setPadding(0, 20, 30, 20);
        textView.setTextColor(Color.parseColor("#007AFF"));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22F);
        textView.setGravity(Gravity.CENTER);
        textView.setOnClickListener(clickListener);
        return textView;
    }

    private void populateNumbers() {
        contentLayout.setVisibility(View.VISIBLE);
        // Rows are added one per entry of getPhoneList, in list order. An empty list leaves the
        // content area visible but empty.
        ArrayList views = buildButtons(provider);
        for (int i = 0; i < views.size(); ++i) {
            View buttonView = (View) views.get(i);
            contentLayout.addView(buttonView);
        }
    }

    private ArrayList buildButtons(BookPhoneRequest.BookPhoneResult result) {
        ArrayList buttons = new ArrayList();
        ArrayList<BookPhoneRequest.BookPhoneData> dataList = result.getPhoneList();

        for (int i = 0; i < dataList.size(); i++) {
            BookPhoneRequest.BookPhoneData data = dataList.get(i);
            // Each lambda captures its own data, so each row dials the number of the entry it was
            // built from.
            TextView view = createPhoneButton(data.getMsg(), (v) -> dialNumber(data, v));
            buttons.add(view);
        }
        return buttons;
    }

    private void onCancel(View v) {
        dialog.dismiss();
    }

    private void dialNumber(BookPhoneRequest.BookPhoneData data, View v) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        // ACTION_DIAL only opens the dialer with the number filled in. The user still places the
        // call, so no call permission is needed.
        intent.setData(Uri.parse("tel:" + data.getPhone()));
        activity.startActivity(intent);
        dialog.dismiss();
    }

    public Dialog getDialog() {
        return dialog;
    }
}
