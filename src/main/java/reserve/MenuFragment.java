/*
 * Shows a menu screen whose items are TextViews laid out in a three-column grid under a titled
 * header. Each item opens its own fragment, and the back button pops this one. Building the menu
 * needs the binding from onCreateView, so it runs in onViewCreated.
 */
package reserve;

import app.binding.CompatIncludeBinding;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.zalsalix.onedrv.onedrive.MainActivity;

import com.zalsalix.onedrv.onedrive.R;
import java.util.ArrayList;

public class MenuFragment extends BaseFragment {
    MainActivity activity;
    CompatIncludeBinding binding;

    /**
     * Menu views in display order. layoutMenuItems casts each one back to View.
     */
    ArrayList menuItems = new ArrayList<View>();

    private void addReservationItem() {
        this.addMenuItem("預約區域", R.drawable.menu_reservation, view -> this.onReservationClick(view));
    }

    /**
     * The list is cleared first so that a rebuild, such as after the view is recreated, does not
     * duplicate items. The order of the add calls sets the grid order.
     */
    private void buildMenu() {

        this.menuItems.clear();
        this.addReservationItem();
        this.addFleetGroupItem();

        this.layoutMenuItems();
    }

    /**
     * Builds a centred label with the icon drawn above the text. The item is only queued and
     * appears when layoutMenuItems runs.
     */
    private void addMenuItem(String title, int icon, View.OnClickListener clickListener) {
        TextView menuItem = new TextView(this.activity);
        menuItem.setText(title);
        menuItem.setTextSize(16);
        menuItem.setCompoundDrawablePadding(10);
        menuItem.setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0);

        menuItem.setGravity(Gravity.CENTER);

        menuItem.setOnClickListener(clickListener);

        this.menuItems.add(menuItem);
    }

    private void addFleetGroupItem() {
        this.addMenuItem("司機群組", R.drawable.menu_fleet_group, view -> this.onFleetGroupClick(view));
    }

    /**
     * Fills compat with rows of three cells. With the current two items this gives one row holding
     * both items and one empty View. Five items would give two rows, with one empty View at the
     * end.
     */
    private void layoutMenuItems() {
        this.binding.compat.removeAllViews();

        int columns = 3;

        // one row per three items; cells past the items hold empty placeholders
        for (int row = 0; row * columns < this.menuItems.size(); row++) {
            LinearLayout currentRow = new LinearLayout(this.activity);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The margin is in pixels and separates each row from the next.
            params.bottomMargin = 20;
            currentRow.setLayoutParams(params);

            this.binding.compat.addView(currentRow);
            for(int col = 0; col < columns; col++) {
                int menuIndex = row * columns + col;
                View placeHolder;

                if (menuIndex < this.menuItems.size()) {
                    placeHolder = (View) this.menuItems.get(menuIndex);
                } else {
                    placeHolder = new View(this.activity);
                }

                // Width 0 with weight 1 splits each row into three equal columns, placeholders
                // included.
                LinearLayout.LayoutParams menuItemParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
                menuItemParams.weight = 1;
                menuItemParams.gravity = Gravity.CENTER;
                placeHolder.setLayoutParams(menuItemParams);


                currentRow.addView(placeHolder);
            }
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.activity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.binding = CompatIncludeBinding.inflate(inflater, container, false);

        return this.binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The binding exists by now, so the header text and the menu can be set here.
        this.binding.footer.titleText.setText("預約權限設定");
        this.binding.footer.backButton.setOnClickListener(view1 -> this.onBackClick(view1));

        this.buildMenu();
    }

    private void onReservationClick(View view) {
        // Each tap pushes a new fragment instance.
        activity.pushFragment(new ReservationFragment());
    }

    private void onFleetGroupClick(View view) {
        activity.pushFragment(new BrimeLorFragment());
    }

    private void onBackClick(View view) {
        this.activity.popFragment();
    }
}
