/*
 * Shows a group's member mvpns as rows and lets the user remove one. Each row shows the mvpn and a
 * red delete label. Tapping the label opens a confirmation dialog, and confirming runs a
 * DeleteDriverTask. The optional DriverAdapterListener is told when loading starts and stops and
 * when a removal succeeds, so the owner can reload the list and call setDrivers again. List
 * changes are announced on the main looper through a Handler.
 */
package app.brimelor;

import app.binding.LinearTwoTextBinding;
import app.dialog.MessageDialogs;
import app.net2.ResourceUtils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.zalsalix.onedrv.onedrive.R;
import com.zalsalix.onedrv.onedrive.Utils.AbsAsyncTask.AsyncTaskCallback;

import java.util.ArrayList;

public class DriverAdapter extends RecyclerView.Adapter {

  private Context context;
  private String groupName;
  private String brimeLor;

  /**
   * This holds the mvpn strings in display order; the position passed to bindDriver indexes into
   * it.
   */
  private ArrayList drivers = new ArrayList();

  private Handler handler;

  private DriverAdapterListener listener;

  /**
   * setLoading brackets each delete request. onDriverRemoved fires only after the server returns
   * 200.
   */
  public interface DriverAdapterListener {

    void setLoading(boolean status);

    void onDriverRemoved();
  }

  class DriverViewHolder extends RecyclerView.ViewHolder {

    LinearTwoTextBinding binding;

    public DriverViewHolder(LinearTwoTextBinding binding) {
      super(binding.getRoot());
      this.binding = binding;
    }
  }

  public DriverAdapter(Context context, String brimeLor, String groupName) {
    this.context = context;
    this.brimeLor = brimeLor;
    this.groupName = groupName;
    // The Handler is bound to the main looper so setDrivers can be called from callback threads,
    // while the notification still reaches the RecyclerView on the UI thread.
    handler = new Handler(this.context.getMainLooper());
  }

  /**
   * The loading state is switched on before the task starts and switched off in both callbacks, so
   * the owner's spinner does not get stuck. When the delete fails, the error text is not passed
   * on; only the loading state is cleared.
   */
  private void runDeleteTask(String mvpn) {

    if (listener != null) {
      listener.setLoading(true);
    }

    DeleteDriverTask task = new DeleteDriverTask(context, brimeLor, mvpn, new AsyncTaskCallback() {
      @Override
      public void onSuccess(Object data) {

        if (listener != null) {
          listener.setLoading(false);
          listener.onDriverRemoved();
        }
      }

      @Override
      public void onFail(String response) {

        if (listener != null) {
          listener.setLoading(false);
        }
      }
    });

    task.execute();
  }

  private void removeDriver(String mvpn) {
    runDeleteTask(mvpn);
  }

  private void confirmRemove(String mvpn, View view) {
    Dialog dialog;

    // The confirm button runs removeDriver for the captured mvpn. The cancel button has a null
    // action, so it only closes the dialog.
    dialog = MessageDialogs.showDialog(
        context, "提示", "是否要從 " + groupName + " 移除 " + mvpn,
        "確定移除",
        () -> removeDriver(mvpn),
        "返回", null
    );
    dialog.show();
  }

  /**
   * Holders are reused, so each bind sets the text, styling and click listener again. This keeps a
   * recycled row from acting on the previous mvpn.
   */
  public void bindDriver(DriverViewHolder holder, int position) {
    String mvpn = (String) drivers.get(position);

    // secondary text
    holder.binding.secondaryText.setText(mvpn);
    holder.binding.secondaryText.setTextColor(ResourceUtils.getColor(context, R.color.colorGroupName));
    holder.binding.secondaryText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);

    // primary text
    holder.binding.primaryText.setText("刪除");
    holder.binding.primaryText.setTextColor(Color.parseColor("#FF0000"));
    // The lambda captures this row's mvpn at bind time, not the position, so the dialog names the
    // driver that was shown when the row was bound.
    holder.binding.primaryText.setOnClickListener((view) -> {
      confirmRemove(mvpn, view);
    });
  }

  @Override
  public DriverViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    LayoutInflater inflater = LayoutInflater.from(context);
    DriverViewHolder holder = new DriverViewHolder(LinearTwoTextBinding.inflate(inflater, parent, false));

    return holder;
  }

  public void setListener(DriverAdapterListener listener) {
    this.listener = listener;
  }

  /**
   * The list is replaced at once on the calling thread. Only notifyDataSetChanged is deferred to
   * the main looper.
   */
  public void setDrivers(ArrayList items) {
    drivers.clear();
    drivers.addAll(items);

    handler.post(this::notifyDataSetChanged);
  }

  @Override
  public int getItemCount() {
    return drivers.size();
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    bindDriver((DriverViewHolder) holder, position);
  }
}
