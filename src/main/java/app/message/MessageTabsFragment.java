package app.message;

import app.binding.ConstraintTabPagerBinding;

import app.dialog.MessageDialogs;

import app.drv.messages.FirstReadMsgTask;
import app.drv.messages.ReturnMsgAnswerTask;

import app.log.BulletinMessageDao;

import app.menuconfig.ServiceConfig;

import app.bulletin.BulletinMessageDetail;

import app.state.GlobalState;

import bulletin.MessageDetailFragment;

import reserve.BaseJsonFragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.zalsalix.onedrv.onedrive.MainActivity;
import com.zalsalix.onedrv.onedrive.Utils.AsyncTask.ResultTask;

import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Hosts the message pager and its tab strip. Tab badges follow live counts, and a tab flagged as
 * alert can never stay selected.
 */
public class MessageTabsFragment extends BaseJsonFragment {


    /**
     * Records the last tab the user actually landed on. The page callback jumps back here when an
     * alert tab is picked.
     */
    private int currentTab = 0;//記錄目前哪個Tab

    private ConstraintTabPagerBinding binding;
    /**
     * Drives the bulletin tab badge. It starts at 0 and is set from the DAO's unread count in onResume.
     */
    private final MutableLiveData bulletinUnreadLive = new MutableLiveData(0);

    private MessagePagerAdapter adapter;

    /**
     * pass messages data to detail fragment
     *
     */
    void showDetail(BulletinMessageDetail data) {
        // The detail screen opens only through MainActivity. Any other host returns without doing
        // anything.
        FragmentActivity activity = getActivity();
        if (!(activity instanceof MainActivity)) {
            return;
        }
        Bundle args = new Bundle();
        args.putSerializable("data", data);
        Fragment newFragment = new MessageDetailFragment();
        newFragment.setArguments(args);
        ((MainActivity) activity).openFragment(newFragment);
    }

    /**
     * TabLayoutMediator calls this for each tab. It sets the title, and for the LOG and BULLETIN
     * tabs it also starts observing a count.
     */
    private void bindTab(TabLayout.Tab tab, int position) {
        // 設定 tab 文字
        tab.setText(adapter.getTabTitle(position));

        // Only the LOG and BULLETIN tabs follow a count. Every other tab type keeps a plain title.
        if (adapter.getTabType(position) == TabType.LOG) {
            //通知
            // WaitCount 變化時，調整 Tab 上的紅點

            FragmentActivity activity = getActivity();
            if (!(activity instanceof MainActivity)) {
                return;
            }
            // 更新tab上的未讀未回 msg 數
            GlobalState.getWaitCountLive().observe(getViewLifecycleOwner(), cnt -> {
                applyLogTab(tab, (Integer) cnt);
            });


        } else if (adapter.getTabType(position) == TabType.BULLETIN) {
            //公告
            bulletinUnreadLive.observe(getViewLifecycleOwner(), cnt -> {
                applyBulletinTab(tab, (Integer) cnt);
            });
        }

    }

    private void applyLogTab(TabLayout.Tab tab, Integer unreadCount) {
        configureTab(tab, unreadCount);
    }

    private void applyBulletinTab(TabLayout.Tab tab, Integer unreadCount) {
        configureTab(tab, unreadCount);
    }

    /**
     * Zero and non-zero counts take separate branches on the tab. The value is unboxed from
     * Integer, so neither LiveData may ever hold null.
     */
    private void configureTab(TabLayout.Tab tab, int unreadCount) {
        if (unreadCount == 0) {
            tab.removeBadge();
        } else {
            tab.getOrCreateBadge().setNumber(unreadCount);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        binding = ConstraintTabPagerBinding.inflate(inflater, container, false);

        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        BulletinMessageDao dao = BulletinMessageDao.getInstance(getActivity());
        bulletinUnreadLive.postValue(dao.getUnreadCount());
    }

    @Override
    public void onViewCreated(
            View view,
            Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter reads its tab list when it is constructed, and it must exist before the
        // mediator binds any tabs.
        adapter = new MessagePagerAdapter(this);
        binding.viewPager.setAdapter(adapter);
        // Swiping is off, so pages change only through tab selection or setCurrentItem. Both paths
        // pass through the callback below.
        binding.viewPager.setUserInputEnabled(false);

        // Arguments are autoRefresh = true and smoothScroll = false, so tab switches jump without
        // animation.
        TabLayoutMediator mediator = new TabLayoutMediator(
                binding.tabLayout,
                binding.viewPager,
                true,
                false,
                this::bindTab
        );
        mediator.attach();

        ViewPager2.OnPageChangeCallback callback = new ViewPager2.OnPageChangeCallback() {

            private void restoreTab() {
                binding.viewPager.setCurrentItem(currentTab, false);
            }

            @Override
            public void onPageSelected(int position) {
                // An alert tab is never kept as current. The alert dialog is shown and the pager
                // goes back to currentTab.
                if(!adapter.isTabAlert(position)) {
                    currentTab = position;
                    super.onPageSelected(position);
                }else{
                    ServiceConfig serviceConfig = GlobalState.getServiceConfig();
                    ServiceConfig.Companion.createConfirmDialog(MessageTabsFragment.this.getContext(), serviceConfig.getNoFuncAlert()).show();
                    // The jump back is posted so that it runs after this callback returns, not
                    // while the pager is still dispatching the change.
                    new Handler(Looper.getMainLooper())
                            .post(() -> restoreTab());
                }
            }
        };
        binding.viewPager.registerOnPageChangeCallback(callback);

    }




    /**
     * After 500 ms, selects the tab whose key equals tabName; an unknown key does nothing. For the
     * bulletin tab, the bulletin whose id is in jsonObj is then opened or answered.
     */
    public void scheduleBulletin(String tabName, JSONObject jsonObj) {
        new Handler(Looper.getMainLooper())
                .postDelayed(() -> {

                    int tabIndex = adapter.indexOfTab(tabName);
                    if (tabIndex == -1) {
                        return;
                    }
                    // Alert tabs are not filtered out here. The page callback shows the alert and
                    // restores currentTab.
                    binding.viewPager.setCurrentItem(tabIndex, false);

                    if (adapter.getTab(tabIndex).getType().equals(TabType.BULLETIN)) {
                        //公告
                        if (!jsonObj.has("id")) {
                            return;
                        }
                        String bulletinId = jsonObj.optString("id");
                        BulletinMessageDao dao = BulletinMessageDao.getInstance(getActivity());
                        BulletinMessageDetail data = dao.getBulletin(bulletinId);
                        boolean isRead = dao.isRead(bulletinId);

                        FragmentActivity activity = getActivity();
                        if (!(activity instanceof MainActivity)) {
                            return;
                        }
                        // If the bulletin is missing from the local store, an update prompt is
                        // shown instead of a detail screen.
                        if (data == null) {
                            MessageDialogs.showMessage(
                                    getActivity(),
                                    "錯誤提示",
                                    "目前APP部支援此訊息，請更新至最新版，來讀取訊息。"
                            ).show();
                            return;
                        }
                        // A bulletin that is both read and answered opens directly, with no
                        // network call.
                        if (isRead && data.isAnswered()) {

                            // 公告資料畫面
                            Bundle args = new Bundle();
                            args.putSerializable("data", data);
                            Fragment newFragment = new MessageDetailFragment();
                            newFragment.setArguments(args);

                            ((MainActivity) activity).openFragment(newFragment);
                            return;
                        }
                        // 先更新
                        if (!isRead) {
                            // Mark-read runs on its own executor and does not hold back the answer
                            // request below.
                            markRead(data);
                        }
                        // 有须回报答案则送出等回应ans
                        if (!data.isAnswered()) {
                            String bulletinSn = data.getItem().getSn();
                            ReturnMsgAnswerTask answerTask = new ReturnMsgAnswerTask(bulletinSn,
                                    new AnswerCallback(this, dao, bulletinId, data));
                            answerTask.executeOnExecutor(Executors.newSingleThreadExecutor());
                        }
                    }
                }, 500);
    }

    /**
     * The local read flag is set only when the server call succeeds. On failure the bulletin stays
     * unread, so the next visit sends the request again.
     */
    private void markRead(BulletinMessageDetail data) {
        FirstReadMsgTask task = new FirstReadMsgTask(data.getItem().getMid(), new ResultTask.ResultListener() {
            @Override
            public void onSuccess(Object object) {
                String sn = ((String) object);
                BulletinMessageDao dao = BulletinMessageDao.getInstance(getActivity());
                dao.markAsRead(data.getItem().getSn());
            }

            @Override
            public void onFail(String message) {

            }
        });
        task.executeOnExecutor(Executors.newSingleThreadExecutor());
    }

}
