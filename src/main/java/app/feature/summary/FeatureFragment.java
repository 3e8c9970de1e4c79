/*
 * Shows a heading and label–value rows built from a SkillList fetched by SkillOptionsTask, with a
 * footer button that goes back. onAttach stores the host MainActivity and onCreateView the
 * binding, and every drawing method needs both, so they only work after those two calls. onResume
 * starts a fetch only while the summary field is null, and shows a loading message until the task
 * reports back. Later resumes redraw from the cached summary. showMessage and renderSummary both
 * clear binding.sectionLayout first, so it holds either one message or one full summary.
 */
package app.feature.summary;

import app.binding.IncludedPanelBinding;

import app.net2.ResourceUtils;

import app.skill.SkillList;

import app.skill.SkillOptionsTask;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.fragment.app.Fragment;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FeatureFragment extends Fragment {

    MainActivity activity;
    IncludedPanelBinding binding;

    /**
     * Cached result of the first successful fetch; while it is null, onResume starts a new fetch.
     */
    SkillList summary;

    /**
     * Adds one row: the title plus a full-width colon in bold, then the plain content. Both pair
     * members are cast to String, so any other type throws ClassCastException. For title "AB" the
     * text starts "AB：", and the bold span covers indexes 0 to 3, the title length plus the colon.
     */
    private void addPairRow(Pair pair) {

        TextView textView = new TextView(activity);

        String title = (String) pair.first;
        String content = (String) pair.second;

        SpannableStringBuilder spannable = new SpannableStringBuilder();
        spannable.append(title + "：");
        spannable.setSpan(
                new StyleSpan(Typeface.BOLD),
                0,
                title.length() + 1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        spannable.append(content);

        LinearLayout.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        // Margins are raw pixel values, unlike the text size, which is in sp.
        layoutParams.topMargin = 30;
        layoutParams.bottomMargin = 30;
        layoutParams.leftMargin = 40;
        textView.setLayoutParams(layoutParams);
        textView.setText(spannable);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
        textView.setTextColor(ResourceUtils.getColor(activity, R.color.white));
        binding.sectionLayout.addView(textView);
    }

    /**
     * Adds a bold 26sp heading; layout gravity and text gravity are both set so the text sits
     * centred in the full-width view.
     */
    private void addTitleRow(String title) {

        TextView textView = new TextView(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.bottomMargin = 30;
        textView.setLayoutParams(layoutParams);
        textView.setGravity(Gravity.CENTER);
        textView.setText(title);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26.0f);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextColor(ResourceUtils.getColor(activity, R.color.white));
        binding.sectionLayout.addView(textView);
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        activity = (MainActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = IncludedPanelBinding.inflate(inflater, container, false);

        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        binding.footer.titleText.setText("司機特徵");
        binding.footer.actionButton.setOnClickListener(v -> onActionClick(v));
    }


    @Override
    public void onResume() {
        super.onResume();

        if (summary == null) {
            showMessage("讀取中，請稍後");

            SkillOptionsTask task = new SkillOptionsTask(new ResultTask.ResultListener() {
                @Override
                public void onSuccess(Object object) {

                    // The local variable shadows the field, which is why the next line qualifies
                    // the field with FeatureFragment.this.
                    SkillList summary = (SkillList) object;
                    FeatureFragment.this.summary = summary;
                    renderSummary();
                }

                @Override
                public void onFail(String error) {
                    showMessage(error);
                }
            });
            // Each fetch gets its own single-thread executor. Calling shutdown right after
            // submitting lets the queued task finish and then ends the thread.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            task.executeOnExecutor(executor);
            executor.shutdown();

        } else {

            renderSummary();
        }
    }

    private void onActionClick(View view) {
        activity.goBack();
    }

    /**
     * Clears the layout, adds the heading from getTitleMemo, then adds one row per option across
     * every group in order, with no per-group heading. Two groups with 3 and 1 options give the
     * heading plus 4 rows. Requires summary to be non-null.
     */
    private void renderSummary() {
        binding.sectionLayout.removeAllViews();
        addTitleRow(summary.getTitleMemo());

        for (int i = 0; i < summary.getSkills().size(); i++) {
            SkillList.SkillItem groupItem = (SkillList.SkillItem) summary.getSkills().get(i);

            for (int j = 0; j < groupItem.getOptions().size(); j++) {
                Pair pairItem = (Pair) groupItem.getOptions().get(j);
                addPairRow(pairItem);
            }
        }
    }

    /**
     * Replaces all content with one centred bold text that fills the layout; it serves both the
     * loading notice and fetch errors.
     */
    private void showMessage(String message) {

        binding.sectionLayout.removeAllViews();

        TextView messageTextView = new TextView(activity);

        LinearLayout.LayoutParams layoutParams = new LinearLayoutCompat.LayoutParams(
                LinearLayoutCompat.LayoutParams.MATCH_PARENT, LinearLayoutCompat.LayoutParams.MATCH_PARENT
        );

        layoutParams.gravity = Gravity.CENTER;
        messageTextView.setLayoutParams(layoutParams);
        messageTextView.setText(message);
        messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26.0f);
        messageTextView.setGravity(Gravity.CENTER);
        messageTextView.setTypeface(null, Typeface.BOLD);
        messageTextView.setTextColor(ResourceUtils.getColor(activity, R.color.white));
        binding.sectionLayout.addView(messageTextView);
    }

}
