/*
 * Builds the trip summary dialog: a header, the caller's message with the order note, a list of
 * the visible stops, a confirm button and a dismiss button. A modify button is added when duty is
 * not active and notifyManager has no booking. Most decisions read shared GlobalState fields
 * (orderInfo, dispatchMode, newOrderFlag, notifyManager, alertMessages), which must be set before
 * building. The inner adapter turns each visible stop into a row whose change-route link opens a
 * navigation dialog. When alertMessages holds a route for that stop, the link offers a choice
 * between the stored route and automatic navigation instead. This method does not call show().
 */
package app.dialog;

import app.feature.FeatureFlag;
import app.feature.FeatureFlagChecker;
import app.net2.NavigationHelper;
import app.net2.RoutePoint;
import app.net2.ResourceUtils;
import app.order.OrderInfo;
import app.state.GlobalState;
import app.trip.Stop;
import app.trip.StopList;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;

import reserve.AddressInputFragment;
import reserve.BaseMainFragment;
import reserve.DropoffFragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public abstract class TripInfoDialogs extends DialogHelper {

    private static void styleHeader(TextView header) {
        header.setText("本次行程");
        header.setTextColor(Color.parseColor(blueColor));
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
    }

    public static Dialog show(Activity activity, StopList stopList, String message, String highlight) {
        // A null callback leaves the confirm button as a plain close.
        return showWithAction(activity, stopList, message, highlight, null);
    }

    public static Dialog showWithAction(Activity activity, StopList stopList, String message, String highlight, final OnActionListener callback) {
        final Dialog dialog = createDialog(activity);

        final TextView headerText  = dialog.findViewById(R.id.title);
        final TextView mainMessage = dialog.findViewById(R.id.message);
        // confirmBtn and modifyBtn are views from the layout itself, not generated action views;
        // modifyBtn stays as the layout declares it unless bindChangeButton runs.
        final Button   confirmBtn  = dialog.findViewById(R.id.action_button);
        final TextView modifyBtn   = dialog.findViewById(R.id.modify_button);
        final LinearLayout routeList = dialog.findViewById(R.id.route_list);

        styleHeader(headerText);
        // message must be non-null because setupMessage calls replace on it.
        setupMessage(mainMessage, message, highlight);
        // fillRouteList reads GlobalState.orderInfo and its routeNote, so both must be non-null
        // here.
        fillRouteList(activity, routeList, stopList);

        final LinearLayout actionBar = dialog.findViewById(R.id.vertical_actions);
        setLayoutOrientation(actionBar, LinearLayout.VERTICAL);

        final ArrayList<TextView> buttons = new ArrayList<TextView>();
        // Only one generated view is needed, and it becomes the dismiss button.
        addTextViews(activity, buttons, 1, actionBar.getOrientation());
        addViewsWithDividers(activity, actionBar, buttons, actionBar.getOrientation());

        actionBar.setGravity(Gravity.CENTER);

        bindConfirmButton(dialog, confirmBtn, callback);
        bindDismissButton(dialog, buttons.get(0));

        // Under this condition every inner branch binds the modify button, so only this outer test
        // decides whether it is shown. A trip that serves a booking keeps its stops.
        if (!GlobalState.isDutyActive() && GlobalState.notifyManager.getBooking() == null) {
            // These tests call equals on newOrderFlag and read orderInfo.locked, so both must be
            // set whenever the outer test passes.
            if (GlobalState.newOrderFlag.equals("Y") && !GlobalState.orderInfo.locked && GlobalState.dispatchMode >= 5) {
                bindChangeButton(activity, dialog, modifyBtn);
            } else if (!GlobalState.newOrderFlag.equals("Y") && !GlobalState.orderInfo.locked && GlobalState.dispatchMode >= 5) {
                bindChangeButton(activity, dialog, modifyBtn);
            } else if (!FeatureFlagChecker.isEnabled(FeatureFlag.ENABLE_CHANGE_OFF_CAR_ADDRESS)) {
                bindChangeButton(activity, dialog, modifyBtn);
            } else {
                bindChangeButton(activity, dialog, modifyBtn);
            }
        }

        dialog.setCancelable(true);
        return dialog;
    }

    /**
     * Returns the note prefixed by a newline, or "" for a null OrderInfo; a null note field still
     * concatenates as "\nnull".
     */
    private static String formatNote(OrderInfo orderInfo) {
        if (orderInfo != null) {
            return "\n" + orderInfo.note;
        }
        return "";
    }

    private static void bindConfirmButton(final Dialog dialog, final Button confirmBtn, final OnActionListener callback) {
        confirmBtn.setVisibility(View.VISIBLE);
        confirmBtn.setTextColor(Color.parseColor(blueColor));
        confirmBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        // Dismisses before the callback, so the callback runs with the dialog closed.
        confirmBtn.setOnClickListener(v -> {
            dialog.dismiss();
            if (callback != null) {
                callback.onAction();
            }
        });
    }

    private static void bindChangeButton(final Activity activity, final Dialog dialog, final TextView modifyBtn) {
        modifyBtn.setText("修改");
        modifyBtn.setTextColor(Color.parseColor(redColor));
        // Style 1 is Typeface.BOLD, and a null typeface keeps the default family.
        modifyBtn.setTypeface(null, 1);
        modifyBtn.setVisibility(View.VISIBLE);
        modifyBtn.setOnClickListener(v -> {
            dialog.dismiss();
            // The cast happens at click time, so an Activity that is not a MainActivity fails only
            // when the button is tapped.
            MainActivity mainActivity = (MainActivity) activity;
            // newOrderFlag must be non-null. "Y", or a fixed-fare trip, opens DropoffFragment.
            // Anything else opens AddressInputFragment.
            BaseMainFragment target = GlobalState.newOrderFlag.equals("Y") || GlobalState.notifyManager.isFixFare()
                    ? DropoffFragment.newInstance(false)
                    : AddressInputFragment.newInstance(false);
            mainActivity.showFragment(target);
        });
    }

    private static void bindDismissButton(final Dialog dialog, TextView dismissBtn) {
        dismissBtn.setText("我知道了");
        dismissBtn.setTextColor(Color.parseColor(blueColor));
        dismissBtn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
        // Only closes; unlike the confirm button, it runs no callback.
        dismissBtn.setOnClickListener(v -> dialog.dismiss());
    }

    private static void fillRouteList(Context context, LinearLayout routeListView, final StopList stopList) {

        // A new ListView is added on each call, so each dialog's route_list container gets its own
        // list.
        final ListView stopListView = new ListView(context);
        final TripListAdapter adapter = new TripListAdapter(context, stopList);

        stopListView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        routeListView.addView(stopListView);
        routeListView.setVisibility(View.VISIBLE);

        // The height is written into the container's existing LayoutParams. Density converts 300dp
        // to pixels and the cast truncates: density 2.625 gives 787.5, so 787 px.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) routeListView.getLayoutParams();
        float density = context.getResources().getDisplayMetrics().density;
        params.height = (int) (density * 300.0f);

        // With no visible stops the whole container is hidden, and the note and hint views added
        // below land inside it, so they do not show either.
        if (adapter.getCount() == 0) {
            routeListView.setVisibility(View.GONE);
        }

        // routeNote must be non-null, and an empty note adds no view.
        if (GlobalState.orderInfo.routeNote.length() != 0) {
            TextView noteText = new TextView(context);
            noteText.setText(GlobalState.orderInfo.routeNote);
            noteText.setTextColor(ResourceUtils.getColor(context, R.color.black));
            noteText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
            // setPadding takes raw pixels, so this spacing does not scale with density, unlike the
            // 300dp height.
            noteText.setPadding(20, 40, 20, 0);
            routeListView.addView(noteText);
        }

        // Same unlocked and dispatchMode >= 5 test as the first two branches of the modify-button
        // block in showWithAction.
        if (!GlobalState.orderInfo.locked && GlobalState.dispatchMode >= 5) {
            // Height 0 with weight 1 lets the hint take the space left along a vertical container.
            LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f);

            TextView hintText = new TextView(context);
            hintText.setLayoutParams(hintParams);
            hintText.setGravity(Gravity.CENTER);
            hintText.setText("按修改，設下車地導航、背娃");
            hintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
            hintText.setTextColor(Color.parseColor("#FF0000"));
            routeListView.addView(hintText);
        }
    }

    private static void setupMessage(TextView messageText, String message, String title) {
        // Newlines in the caller's message are dropped, so "A\nB" becomes "AB", and the only line
        // breaks are the ones added for the note.
        message = message.replace("\n", "");
        // orderInfo is passed as the OrderInfo.
        String note = formatNote(GlobalState.orderInfo);
        // formatNote already starts with a newline, so adding another leaves a blank line: message
        // "A" and note "B" show as "A\n\nB".
        if (!note.equals("")) {
            messageText.setText(message + "\n" + note);
        } else {
            messageText.setText(message);
        }
        messageText.setVisibility(View.VISIBLE);
        messageText.setTextColor(Color.parseColor(blackColor));
        messageText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
        messageText.setGravity(Gravity.LEFT);
    }

    // ---- inner adapter ----

    private static class TripListAdapter extends BaseAdapter {

        Context context;
        /**
         * Holds only the stops flagged visible, in StopList order; every position the adapter uses
         * indexes this list, not the full stop list.
         */
        ArrayList<Stop> filteredStops = new ArrayList<>();
        /**
         * Count of all stops, hidden ones included; 0 for a null StopList.
         */
        int totalStops;
        /**
         * Size of filteredStops; it is the row count, and index visibleStops - 1 is treated as the
         * end point.
         */
        int visibleStops;

        private String getAddressText(ArrayList<Stop> stops, int position) {
            Stop stop = stops.get(position);
            return "地址: " + stop.display;
        }

        /**
         * The last row gets no text, and a null lockDt leaves the label with nothing after it. Row
         * 0 still gets text here, but getArrivalVisibility hides it.
         */
        private String getArrivalText(ArrayList<Stop> stops, int position) {
            Stop stop = stops.get(position);
            if (position == visibleStops - 1) {
                return "";
            }
            String salaryTime = stop.lockDt;
            return "抵達時間: " + (salaryTime != null ? salaryTime : "");
        }

        private int getArrivalVisibility(ArrayList<Stop> stops, int position) {
            // Visibility and text are both keyed to visibleStops.
            if (position == 0 || position == visibleStops - 1) {
                return View.GONE;
            }
            return View.VISIBLE;
        }

        /**
         * Same rule as the arrival text, but read from startDt and shown on the first row too.
         */
        private String getDepartureText(ArrayList<Stop> stops, int position) {
            Stop stop = stops.get(position);
            if (position == visibleStops - 1) {
                return "";
            }
            String salaryTime = stop.startDt;
            return "開始時間: " + (salaryTime != null ? salaryTime : "");
        }

        private int getDepartureVisibility(ArrayList<Stop> stops, int position) {
            if (position == visibleStops - 1) {
                return View.GONE;
            }
            return View.VISIBLE;
        }

        /**
         * Example with 4 visible stops: rows 0 to 3 are labelled 起點, 中途點1, 中途點2 and 終點. With a
         * single stop, row 0 matches the first test and is labelled 起點, never 終點.
         */
        private String getStopLabelText(ArrayList<Stop> stops, int position) {
            String label;
            if (position == 0) {
                label = "起點";
            } else if (position == visibleStops - 1) {
                label = "終點";
            } else {
                label = "中途點" + position;
            }
            return label + ":";
        }

        /**
         * Entry position - 1 of alertMessages is cast to a RoutePoint list and used as this stop's
         * stored route, while the other button opens createNavigationDialog for the same position.
         * Both showDialog actions dismiss first and then navigate. showDialog does not show the
         * dialog, so show() is called here.
         */
        private void showChangeRouteDialog(final int position) {
            Dialog switchDialog = MessageDialogs.showDialog(context, "導航",
                    "定價車不論司機怎麼走，價格是固定的。", "照定價車路線導航",
                    () -> NavigationHelper.navigateToRoute(context, (ArrayList<RoutePoint>) GlobalState.alertMessages.get(position - 1)),
                    "由Google自動導航",
                    () -> NavigationHelper.createNavigationDialog(context, position).show()
            );
            switchDialog.show();
        }

        /**
         * alertMessages is indexed at position - 1, so it is used only when position >= 1 and size
         * >= position. Example: with 2 entries, row 2 reads index 1 and gets the choice dialog,
         * while row 3 or row 0 falls back to the plain navigation dialog.
         */
        private void onChangeClick(final int position, View view) {
            if (GlobalState.alertMessages.size() < position
                    || GlobalState.alertMessages.size() == 0
                    || position == 0) {
                Dialog dialog = NavigationHelper.createNavigationDialog(context, position);
                dialog.show();
                return;
            }
            showChangeRouteDialog(position);
        }

        @Override
        public int getCount() {
            return visibleStops;
        }

        @Override
        public Object getItem(int position) {
            // Rows are built from filteredStops by position in getView, so this returns no item.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Keeps a row's views on its tag so a recycled convertView skips the findViewById lookups.
         */
        static class ViewHolder {
            LinearLayout _container;
            TextView _nameText;
            TextView _changeText;
            TextView _addressText;
            TextView _departureText;
            TextView _arrivalText;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            if (convertView == null) {
                // Inflated without a parent, so the inflater does not apply the root layout params
                // from the XML.
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_gm_s3_takedown, null);

                holder = new ViewHolder();
                holder._container = (LinearLayout) convertView.findViewById(R.id.item_holder);
                holder._nameText = (TextView) convertView.findViewById(R.id.title);
                holder._changeText = (TextView) convertView.findViewById(R.id.change_route);
                holder._addressText = (TextView) convertView.findViewById(R.id.txt_address);
                holder._departureText = (TextView) convertView.findViewById(R.id.txt_dept);
                holder._arrivalText = (TextView) convertView.findViewById(R.id.txt_arv);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // For a list typed as Stop, this passes for any non-null entry.
            if (filteredStops.get(position) instanceof Stop) {
                holder._container.setBackgroundColor(Color.parseColor("#00FFFFFF"));

                holder._nameText.setText(getStopLabelText(filteredStops, position));
                holder._nameText.setTextColor(Color.parseColor("#000000"));
                holder._nameText.setVisibility(View.VISIBLE);

                holder._addressText.setText(getAddressText(filteredStops, position));
                holder._addressText.setTextColor(Color.parseColor("#000000"));
                holder._addressText.setVisibility(View.VISIBLE);

                holder._departureText.setText(getDepartureText(filteredStops, position));
                holder._departureText.setVisibility(getDepartureVisibility(filteredStops, position));
                holder._departureText.setTextColor(Color.parseColor("#000000"));

                holder._arrivalText.setText(getArrivalText(filteredStops, position));
                holder._arrivalText.setVisibility(getArrivalVisibility(filteredStops, position));
                holder._arrivalText.setTextColor(Color.parseColor("#000000"));

                // The listener is set on every bind so a recycled row acts on its current
                // position, not the one it was created for.
                holder._changeText.setOnClickListener(v -> onChangeClick(position, v));
                holder._changeText.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        TripListAdapter(Context ctx, StopList stopList) {
            context = ctx;
            filteredStops.clear();

            if (stopList != null) {
                for (int i = 0; i < stopList.stops.size(); i++) {
                    // Each entry is cast to Stop, so a non-Stop entry throws; hidden stops are
                    // skipped, which shifts later positions down.
                    if (((Stop) stopList.stops.get(i)).visible) {
                        filteredStops.add((Stop) stopList.stops.get(i));
                    }
                }
            }

            totalStops = stopList != null ? stopList.stops.size() : 0;
            visibleStops = filteredStops.size();
        }
    }
}
