/*
 * Lists the offset methods as a three-column grid and sends the chosen one to the QR display
 * screen. buildOffsetItems flattens the numbered "Offset" sections held by the connection manager
 * into one list of title rows and items. That same list backs both the adapter and the span
 * lookup, so positions line up. A tap writes the item id into the fragment's own argument bundle
 * before navigating, while the header button opens the global payment screen with that bundle. A
 * red warning line is appended under the list.
 */
package com.zalsalix.onedrv.onedrive.ui.fragments.navPaymentFragment;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.GridLayoutManager;

import app.binding.RecyclerPanelBinding2;
import app.net2.ResourceUtils;
import app.pay.model.ItemBase;
import app.pay.model.ItemCache;
import app.pay.model.TitleItem;
import app.state.GlobalState;

import com.zalsalix.onedrv.onedrive.R;

import java.util.ArrayList;

public class DphPaymentOffsetQrListFragment extends PaymentBaseFragment
        implements PaymentMethodAdapter.OnItemClickListener {

    private RecyclerPanelBinding2 binding;
    private PaymentMethodAdapter adapter;
    private Bundle args;

    // Title rows span the whole grid row
    private int spanSizeFor(int position, ArrayList<ItemBase> items) {
        String type = items.get(position).itemType;
        // The 3 must match the span count given to the GridLayoutManager; itemType must be
        // non-null, or equals throws.
        if (type.equals("title")) return 3;
        return 1;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        args = requireArguments();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = RecyclerPanelBinding2.inflate(inflater, container, false);
        return binding.getRoot();
    }

    private void onActionClick(View v) {
        NavHostFragment.findNavController(this).navigate(R.id.action_global_payment, args);
    }

    @Override
    public void onItemClick(ItemBase item) {
        // The id goes into the bundle returned by requireArguments, so it stays there and rides
        // along with every later navigation from this fragment, including the header button's.
        args.putString("offsetId", item.itemId);
        NavHostFragment.findNavController(this).navigate(
                R.id.action_dphPaymentOffsetQrListFragment_to_qrCodeShowFragment, args);
    }

    private ArrayList<ItemBase> buildOffsetItems() {
        ArrayList<ItemBase> result = new ArrayList<>();
        int index = 0;
        // Sections are read as "Offset0", "Offset1" and so on until a key is missing. A gap ends
        // the scan, so with Offset0 and Offset2 but no Offset1, only Offset0 is listed.
        ItemCache.Section stage = GlobalState.connectionManager.getExtraItems().get("Offset" + index);
        while (true) {
            if (stage == null) break;
            // A section with an empty title adds no header row; its items join the grid directly
            // after the previous section's.
            if (stage.getTitle().length() != 0) {
                result.add(new TitleItem(stage.getTitle()));
            }
            for (int i = 0; i < stage.getItemKeys().size(); ++i) {
                String itemId = stage.getItemKeys().get(i);
                ItemBase item = GlobalState.connectionManager.getItem(itemId);
                // Keys that resolve to no item are skipped, so a section can add fewer cells than
                // it has keys.
                if (item != null) {
                    result.add(item);
                }
            }
            ++index;
            stage = GlobalState.connectionManager.getExtraItems().get("Offset" + index);
        }
        return result;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        binding.includedBar.titleText.setText("產生QR碼");
        binding.includedBar.actionButton.setOnClickListener(this::onActionClick);

        var items = buildOffsetItems();

        // Three columns, matching the full-row span of 3 returned for titles.
        var layoutManager = new GridLayoutManager(requireContext(), 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Reads the same list the adapter holds, so each position maps to the row being
                // laid out.
                return spanSizeFor(position, items);
            }
        });

        adapter = new PaymentMethodAdapter(this, items);
        adapter.setOnItemClickListener(this);

        binding.recyclerList.setLayoutManager(layoutManager);
        binding.recyclerList.setAdapter(adapter);
        // Tells RecyclerView that content changes never resize the list view itself.
        binding.recyclerList.setHasFixedSize(true);

        var warnText = new TextView(view.getContext());
        warnText.setText("注意：一趟車只能用一次好孕折抵，第二次市府不給錢。");
        warnText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        warnText.setTextColor(ResourceUtils.getColor(
                view.getContext(), R.color.md_red_700));
        var params = new LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // setMargins takes raw pixels, not density-scaled units.
        params.setMargins(20, 20, 20, 20);
        warnText.setLayoutParams(params);
        // Added as the last child of the root, below the views the layout already holds.
        binding.getRoot().addView(warnText);
    }
}
