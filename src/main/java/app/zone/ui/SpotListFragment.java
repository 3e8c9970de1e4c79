/*
 * Shows the spot list screen: a header with a back button, a fixed column-header row, and a
 * RecyclerView fed by SpotAdapter. onViewCreated builds the views, then starts a SpotLoginTask. On
 * success its callback hands the SpotList to the adapter. On failure it shows a message dialog
 * whose action navigates back. The activity captured in onAttach is used for navigation, the
 * adapter and the task.
 */
package app.zone.ui;

import binding.SpotListBinding;
import app.dialog.MessageDialogs;
import app.spot.SpotAdapter;
import app.spot.SpotList;
import app.spot.SpotLoginTask;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

import reserve.BaseJsonFragment;

public class SpotListFragment extends BaseJsonFragment
{
    private MainActivity activity;
    private SpotListBinding binding;
    private SpotAdapter adapter;
    private SpotLoginTask loadTask;

    private void onBackClick(View view)
    {
        activity.goBack();
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here.
        activity = (MainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        binding = SpotListBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        binding.header.title.setText("實體班點");
        binding.header.backButton.setOnClickListener(this::onBackClick);
        adapter = new SpotAdapter(activity);

        // The header reuses the row layout so its labels line up with the row fields: textFive for
        // the name, textFour for free slots, textThree for the count. textTwo, textOne and the
        // icon are hidden, as they are in the rows.
        binding.columnHeader.container.setBackgroundColor(Color.parseColor("#A0A0A0"));
        binding.columnHeader.rightIcon.setVisibility(View.GONE);
        binding.columnHeader.textOne.setVisibility(View.GONE);
        binding.columnHeader.textOne.setText("最愛");
        binding.columnHeader.textFive.setText("班點名稱");
        binding.columnHeader.textFour.setText("剩餘\n空位");
        binding.columnHeader.textThree.setText("車場\n人數");
        binding.columnHeader.textTwo.setText("總共");
        binding.columnHeader.textTwo.setVisibility(View.GONE);
        binding.columnHeader.textOne.setTextColor(Color.parseColor("#000000"));
        binding.columnHeader.textFive.setTextColor(Color.parseColor("#000000"));
        binding.columnHeader.textFour.setTextColor(Color.parseColor("#000000"));
        binding.columnHeader.textThree.setTextColor(Color.parseColor("#000000"));
        binding.columnHeader.textTwo.setTextColor(Color.parseColor("#000000"));


        // setHasFixedSize tells RecyclerView that changes to the list's contents never change its
        // own size.
        binding.recyclerView.setAdapter(adapter);
        binding.recyclerView.setHasFixedSize(true);
        binding.recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // A new task is created on each onViewCreated, so recreating the view reloads the list.
        loadTask = new SpotLoginTask(activity, new AsyncTaskCallback()
        {
            private void goBack()
            {
                activity.goBack();
            }

            @Override
            public void onSuccess(Object result)
            {
                // getView() is null when the view was destroyed before the task finished.
                // Returning here avoids touching the adapter of a screen that is gone.
                if (getView() == null) return;
                // The cast relies on SpotLoginTask passing a SpotList as its result.
                showSpots((SpotList)result);
            }

            public void showSpots(SpotList result)
            {
                adapter.updateList(result);
            }

            @Override
            public void onFail(String failMessage)
            {
                if (getView() == null) return;
                // The dialog's action leaves this screen once the user acknowledges the failure.
                MessageDialogs.showMessageWithAction(activity, "提示", failMessage, ()->goBack()).show();
            }
        });
        loadTask.execute();
    }
}
