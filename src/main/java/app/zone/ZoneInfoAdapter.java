/*
 * Shows ZoneInfo rows in a RecyclerView, each with a bold title and a wrapping flex row of styled
 * label/value descriptions. The background follows the enabled flag, the select icon the selected
 * flag, and a navigation button appears when GlobalState has a route stop for the zone. Tapping
 * the icon passes the zone id to the ZoneSelectListener; tapping the button opens navigation to
 * the stop's location. setItems only copies the list and sends no change notification from here.
 */
package app.zone;

import app.binding.LinearFlexCornerBinding;
import app.net2.NavigationHelper;
import app.net2.RouteStop;
import app.state.GlobalState;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.zalsalix.onedrv.onedrive.R;

import java.util.ArrayList;

public class ZoneInfoAdapter extends RecyclerView.Adapter {
  ArrayList<ZoneInfo> items = new ArrayList<>();
  /**
   * Must be set through setListener before any icon tap reaches selectZone.
   */
  ZoneSelectListener listener;
  public interface ZoneSelectListener {
    public void onZoneSelected(String zoneId);
  }
  class ZoneViewHolder extends RecyclerView.ViewHolder {
    private final LinearFlexCornerBinding binding;
    public ZoneViewHolder(LinearFlexCornerBinding binding) {
      super(binding.getRoot());
      this.binding = binding;
    }
    static LinearFlexCornerBinding getBinding(ZoneViewHolder holder) {
      return holder.binding;
    }
  }
  Context context;
  public ZoneInfoAdapter(Context ctx) { context = ctx; }
  // appends the label in small black text and the value in large bold blue text
  private SpannableStringBuilder buildStyledText(SpannableStringBuilder stylizedTxt, String label, String value) {
    // Offsets start from the builder's current length so the text can be appended after earlier
    // text: for label "Wait " and value "12" on an empty builder, start is 0, endLabel 5 and end
    // 7, giving label spans [0,5) and value spans [5,7).
    int start = stylizedTxt.length();
    int endLabel = start + label.length();
    int end = endLabel + value.length();
    ForegroundColorSpan blackTextStyle = new ForegroundColorSpan(Color.parseColor("#000000"));
    ForegroundColorSpan grayBlueTextStyle = new ForegroundColorSpan(Color.parseColor("#007AFF"));
    // The true argument makes both sizes dip rather than pixels.
    AbsoluteSizeSpan smallFontSize = new AbsoluteSizeSpan(20, true);
    AbsoluteSizeSpan largeFontSize = new AbsoluteSizeSpan(26, true);
    StyleSpan boldFont = new StyleSpan(Typeface.BOLD);
    stylizedTxt.append(label);
    stylizedTxt.append(value);

    stylizedTxt.setSpan(blackTextStyle, start, endLabel, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    stylizedTxt.setSpan(smallFontSize, start, endLabel, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

    stylizedTxt.setSpan(grayBlueTextStyle, endLabel, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    stylizedTxt.setSpan(largeFontSize, endLabel, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    stylizedTxt.setSpan(boldFont, endLabel, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    return stylizedTxt;
  }
  private TextView createDescView(ZoneInfo.ZoneDescription desc) {
    SpannableStringBuilder fullText = new SpannableStringBuilder();
    // The space is added to the label, so it falls inside the small black span and separates the
    // two parts.
    fullText = buildStyledText(fullText, desc.label + " ", desc.value);
    TextView descView = new TextView(context);
    descView.setText(fullText);
    FlexboxLayout.LayoutParams flexLayoutParams = new FlexboxLayout.LayoutParams(
      FlexboxLayout.LayoutParams.WRAP_CONTENT, FlexboxLayout.LayoutParams.WRAP_CONTENT);
    // LayoutParams margins are in pixels, so the gap changes with screen density.
    flexLayoutParams.setMargins(7, 0, 12,0);
    descView.setLayoutParams(flexLayoutParams);
    // A single line keeps each description from wrapping inside itself; the flex layout wraps
    // whole descriptions instead.
    descView.setLines(1);
    return descView;
  }
  private void openZoneLink(RouteStop station, View v) {
    NavigationHelper.navigateToLatLng(context, station.location);
  }
  private void selectZone(ZoneInfo zone, View v) {
    listener.onZoneSelected(zone.zoneId);
  }
  /**
   * Holders are recycled, so every visual property is reset on each bind; without removeAllViews,
   * the previous zone's descriptions would pile up.
   */
  public void bindZone(ZoneViewHolder holder, int position) {
    ZoneInfo zone = items.get(position);
    ZoneViewHolder.getBinding(holder).titleText.setText(zone.zoneName);
    ZoneViewHolder.getBinding(holder).titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 26);
    ZoneViewHolder.getBinding(holder).titleText.setTypeface(null, Typeface.BOLD);
    ZoneViewHolder.getBinding(holder).flexLayout.removeAllViews();
    for (int i = 0; i < zone.staticDescs.size(); i++) {
      TextView zoneDesc = createDescView(zone.staticDescs.get(i));
      ZoneViewHolder.getBinding(holder).flexLayout.addView(zoneDesc);
    }
    // Enabled rows get the light grey background and others white.
    if (zone.enabled)
      ZoneViewHolder.getBinding(holder).contentLayout.setBackgroundColor(Color.parseColor("#F4F4F4"));
    else
      ZoneViewHolder.getBinding(holder).contentLayout.setBackgroundColor(Color.parseColor("#FFFFFF"));

    // Both branches set the image and visibility so a recycled holder drops the previous zone's
    // selected state.
    if (zone.selected) {
      ZoneViewHolder.getBinding(holder).iconImage.setImageResource(R.drawable.route_select_zone);
      ZoneViewHolder.getBinding(holder).iconImage.setVisibility(View.VISIBLE);
    } else {
      ZoneViewHolder.getBinding(holder).iconImage.setImageResource(R.drawable.icon_placeholder);
      ZoneViewHolder.getBinding(holder).iconImage.setVisibility(View.GONE);
    }

    // the action button is shown only when the zone has a known station
    RouteStop station = GlobalState.findRouteStop(zone.zoneId);
    if (station != null) {
      ZoneViewHolder.getBinding(holder).actionButton.setVisibility(View.VISIBLE);
      // The lambda captures this zone's station, so a rebind replaces the old target.
      ZoneViewHolder.getBinding(holder).actionButton.setOnClickListener((v) -> { openZoneLink(station, v); });
    } else {
      ZoneViewHolder.getBinding(holder).actionButton.setVisibility(View.GONE);
    }
    // Re-set on every bind so a recycled icon reports the zone now shown, not the one bound
    // before.
    ZoneViewHolder.getBinding(holder).iconImage.setOnClickListener((v) -> selectZone(zone, v));
  }

  @Override
  public ZoneInfoAdapter.ZoneViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // attachToRoot is false because RecyclerView adds the item view to the parent itself.
    LinearFlexCornerBinding binding =
      LinearFlexCornerBinding.inflate(
        LayoutInflater.from(parent.getContext()), parent, false);

    return new ZoneInfoAdapter.ZoneViewHolder(binding);
  }
  public void setListener(ZoneInfoAdapter.ZoneSelectListener listener) {
    this.listener = listener;
  }
  /**
   * Copies the elements, so later changes to the caller's list do not reach the adapter.
   */
  public void setItems(ArrayList<ZoneInfo> list) {
    items.clear();
    items.addAll(list);
  }
  @Override
  public int getItemCount() {
    return items.size();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    // The cast holds because onCreateViewHolder only ever creates ZoneViewHolder.
    bindZone((ZoneInfoAdapter.ZoneViewHolder)holder, position);
  }
}
