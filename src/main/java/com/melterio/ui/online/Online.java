/*
 * Runs a two-tab screen of online orders and the dialog used to accept or reject each new order.
 * While started, the activity receives OnlineOrderEvent posts from EventBus. Each event plays a
 * sound, passes the order to a PendingViewModel scoped to this activity, and opens the order
 * dialog. Both tab fragments fetch that same view model and list its orders. The dialog counts
 * down to the order's slot and sends settle or void requests. When the server returns a message,
 * the dialog writes a new status to the local order row and drops the order from the view model.
 */
package com.melterio.ui.online;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.gson.Gson;
import com.melterio.R;
import com.melterio.adapters.OnlinePendingAdapter;
import com.melterio.data.PosandroBase;
import com.melterio.databinding.TabBarLayoutBinding;
import com.melterio.events.OnlineOrderEvent;
import com.melterio.models.OnlineOrder;
import com.melterio.service.ServiceAPI;
import com.melterio.utils.BaseActivity;
import com.melterio.utils.Shared;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Online extends BaseActivity {
    private static final String TAG = Online.class.getCanonicalName();
    private TabBarLayoutBinding binding;
    private PendingViewModel pendingViewModel;
    /**
     * Holds this activity so the anonymous listeners and callbacks below can reach it as a Context
     * without writing Online.this.
     */
    private Online context;
    private MyPagerAdapter pagerAdapter;
    private MediaPlayer mp;
    /**
     * Read once in onCreate and empty when the preference is absent. The accept button refuses to
     * send a request while it is empty.
     */
    private String merchantToken;
    private SharedPreferences preferences;
    /**
     * Created on the first dialog and shared by every dialog's countdown. onDestroy removes all of
     * its pending callbacks in one call.
     */
    private Handler timerHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = TabBarLayoutBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setupToolbar();

        context = this;
        preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // The token is not re-read later, so a change to the preference takes effect only when the
        // activity is created again.
        merchantToken = preferences.getString("onlineToken","");

        pagerAdapter = new MyPagerAdapter(getSupportFragmentManager());

        // There are only two pages, so a limit of 2 keeps both fragments and their observers alive
        // while the other tab is showing.
        binding.viewPager.setOffscreenPageLimit(2);
        binding.viewPager.setAdapter(pagerAdapter);
        binding.tabLayout.setupWithViewPager(binding.viewPager);

        // ViewModelProvider(this) returns the same instance that the fragments get through
        // requireActivity(). Orders passed here therefore reach both tabs.
        pendingViewModel = new ViewModelProvider(this).get(PendingViewModel.class);
    }

    private void setupToolbar() {
        setSupportActionBar(binding.toolbar.toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Runs on the main thread because it shows a dialog and touches views. It receives events only
     * between the register call in onStart and the unregister call in onStop.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(OnlineOrderEvent event) {
        // A new player is made for every event and stored in mp, after the previous one is
        // released. onDestroy releases whichever player mp holds at that point.
        if (mp != null) {
            mp.release();
        }
        mp = MediaPlayer.create(this, R.raw.notification);
        mp.start();

        OnlineOrder order = event.order;
        // The order is handed to the shared view model before the dialog opens, so the tabs see it
        // even if the dialog is closed without a decision.
        pendingViewModel.setNewOrder(order);
        showOnlineOrderDialog(order);
    }

    /**
     * Builds a dialog that cannot be cancelled or auto-dismissed. It closes only through the close
     * menu item, a successful accept or reject, or pressing Accept while offline. Each call
     * posts its own countdown runnable on the shared timerHandler.
     */
    private void showOnlineOrderDialog(OnlineOrder order) {
        // With autoDismiss off, the buttons never close the dialog on their own. Each path below
        // decides for itself whether to call dismiss.
        final MaterialDialog dialogOnline =
                new MaterialDialog.Builder(Online.this)
                        .customView(R.layout.online_order_dialog, false)
                        .theme(Theme.DARK)
                        .autoDismiss(false)
                        .cancelable(false)
                        .build();

        Toolbar dialogToolbar = (Toolbar) dialogOnline.findViewById(R.id.toolbar);
        // The title uses order.getId(), the same id later appended to the content URI. The server
        // requests use getOrderID() instead.
        dialogToolbar.setTitle(String.format(getResources().getString(R.string.lbl_new_online_order), order.getId()));
        dialogToolbar.inflateMenu(R.menu.online_order_menu);

        dialogToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override public boolean onMenuItemClick(MenuItem arg) {
                int id = arg.getItemId();
                if (id == R.id.option_close) {
                    dialogOnline.dismiss();
                    // The countdown is stopped by the dismiss listener set below, otherwise the
                    // runnable keeps reposting itself every second after the dialog is gone.
                    return true;
                } else if (id == R.id.option_help) {
                    Shared.MsgDialog(context,
                            context.getResources().getString(R.string.lbl_numbers_indicate),
                            context.getResources().getString(R.string.help));
                    return true;
                }
                // Any other menu item is also reported as handled, so the click goes no further.
                return true;
            }
        });

        // Order Type
        ((TextView)dialogOnline.getView().findViewById(R.id.txt_order_type)).setText(order.getOrderType());

        // Delivery/Collection Details
        TextView lblSlot = dialogOnline.getView().findViewById(R.id.lbl_slot);
        Group group = dialogOnline.getView().findViewById(R.id.grp_delivery);
        // The match is exact and case-sensitive, and getOrderType() must not be null. Every other
        // value is shown as a delivery, with address and distance.
        if (order.getOrderType().equals("Collection")) {
            lblSlot.setText(getResources().getString(R.string.lbl_pickup_time));
            group.setVisibility(View.GONE);
        } else {
            lblSlot.setText(getResources().getString(R.string.lbl_delivery_time));
            ((TextView)dialogOnline.getView().findViewById(R.id.txt_address)).setText(order.getFormattedAddress());
            ((TextView)dialogOnline.getView().findViewById(R.id.txt_distance)).setText(order.getDistance());
            group.setVisibility(View.VISIBLE);
        }

        // Items
        String total_items = context.getResources().getQuantityString(R.plurals.lbl_items_at,
                order.getQty(), order.getQty(), String.format(Locale.getDefault(),"%.2f", order.getTotal()));
        ((TextView)dialogOnline.getView().findViewById(R.id.txt_total)).setText(total_items);

        // Customer
        ((TextView)dialogOnline.getView().findViewById(R.id.txt_name)).setText(order.getName());

        // Remaining
        final DateTime dtSlot = Shared.fmt.parseDateTime(order.getSlot());
        ((TextView)dialogOnline.getView().findViewById(R.id.txt_slot)).setText(Shared.fmtHM.print(dtSlot));
        if (timerHandler == null) {
            // A no-argument Handler binds to the calling thread's looper. This method is reached
            // from main-thread callbacks, so the countdown runs on the UI thread.
            timerHandler = new Handler();
        }
        final Runnable timerRunnable = new Runnable() {
            @Override
            public void run() {
                new DateTime();
                // The period runs from now to the slot. With now at 12:00:00 and a slot at
                // 12:45:30, it is 45 minutes 30 seconds. After the slot has passed, the fields
                // turn negative.
                Period period = new Period(new DateTime(), dtSlot, PeriodType.yearDayTime());
                ((TextView)dialogOnline.getView().findViewById(R.id.txt_remaining)).setText(Shared.periodOnline.print(period));
                // Reposting from inside run makes the tick repeat once a second until the runnable
                // is removed.
                timerHandler.postDelayed(this, 1000);
            }
        };
        // The first tick comes after one second, so txt_remaining keeps its layout text until
        // then.
        timerHandler.postDelayed(timerRunnable, 1000);
        // Every way the dialog closes stops its own countdown.
        dialogOnline.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Removes only this dialog's runnable. Countdowns of other open order dialogs keep
                // running on the same handler.
                timerHandler.removeCallbacks(timerRunnable);
            }
        });

        // Transaction Status
        TextView lbl_transaction_status = dialogOnline.getView().findViewById(R.id.lbl_transaction_status);
        TextView lbl_transaction_status_info = dialogOnline.getView().findViewById(R.id.lbl_transaction_status_info);
        // Exact, case-sensitive match. Any payment other than "Card" or "Cash" leaves both labels
        // with their layout text and colour.
        if (order.getPayment().equals("Card")) {
            lbl_transaction_status.setText(context.getResources().getString(R.string.lbl_transaction_authorized));
            lbl_transaction_status_info.setText(context.getResources().getString(R.string.lbl_transaction_authorized_info));
        } else if (order.getPayment().equals("Cash")) {
            lbl_transaction_status.setTextColor(context.getResources().getColor(R.color.red));
            lbl_transaction_status.setText(context.getResources().getString(R.string.lbl_transaction_cash));
            lbl_transaction_status_info.setText(context.getResources().getString(R.string.lbl_transaction_cash_info));
        }

        // Accept Order
        dialogOnline.getView().findViewById(R.id.btn_accept).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When offline, the order dialog is closed and its countdown stops through the
                // dismiss listener. The order stays in the view model and can be reopened from the
                // pending tab.
                if (Shared.isOnline(context)) {
                    // When the token is empty, only a toast appears and the order dialog stays
                    // open.
                    if (! merchantToken.isEmpty()) {
                        final MaterialDialog dialogProgress =
                                new MaterialDialog.Builder(Online.this)
                                        .content(R.string.lbl_accepting_order)
                                        .progress(true, 0)
                                        .cancelable(false)
                                        .build();

                        dialogProgress.show();

                        // Both routes send the slot and the server order id as a string. The Card
                        // route also adds the transaction id.
                        Map<String, String> requestParams = new HashMap();
                        requestParams.put("slot", order.getSlot());
                        requestParams.put("id", order.getOrderID() + "");

                        Call<Object> restOrderStatus;
                        // Every payment that is not "Card", including unknown values, goes to the
                        // cash settlement call.
                        if (order.getPayment().equals("Card")) {
                            requestParams.put("txn",order.getTxtID());
                            ServiceAPI.ServiceInterface service = ServiceAPI.getServiceAPIClient("https://orders-api.example/latest/api/");
                            restOrderStatus = service.orderSettlement(merchantToken, requestParams);
                        } else {
                            ServiceAPI.ServiceInterface service = ServiceAPI.getServiceAPIClient("https://orders-api.example/latest/api/");
                            restOrderStatus = service.orderCashSettlement(merchantToken, requestParams);
                        }

                        // enqueue returns at once. On Android, Retrofit delivers the callback on
                        // the main thread, which the dialogs and the content resolver call inside
                        // rely on.
                        restOrderStatus.enqueue(new Callback<Object>() {
                            @Override
                            public void onResponse(Call<Object> call, Response<Object> response) {
                                Log.e(TAG, response.raw().networkResponse().toString());
                                // The progress dialog is closed before the response is examined,
                                // so it goes away on every outcome.
                                dialogProgress.dismiss();
                                if (response.isSuccessful()){
                                    try {
                                        // The body arrives as a generic Object, so it is
                                        // re-serialized with Gson to read it as JSON. A missing
                                        // "msg" throws JSONException, which is shown to the user, and
                                        // the dialog stays open.
                                        JSONObject body = new JSONObject(new Gson().toJson(response.body()));
                                        // An empty "msg" on a successful response changes nothing
                                        // and shows nothing. The order dialog simply stays open.
                                        if (! body.getString("msg").isEmpty()) { // Confirm Order
                                            ContentValues orderValues = new ContentValues();
                                            // Status 2 is the value written for an accepted order.
                                            // The reject path writes -1.
                                            orderValues.put("fldStatus",2);

                                            Uri uri = ContentUris.withAppendedId(PosandroBase.OnlineOrder.CONTENT_ID_URI_BASE, order.getId());
                                            // The update returns how many rows changed. If no
                                            // local row has this id, the server result is not
                                            // reflected locally and the order dialog stays open.
                                            int rows = getContentResolver().update(uri, orderValues, null, null);
                                            if (rows > 0) {
                                                dialogOnline.dismiss();
                                                // The dismiss listener has already removed this
                                                // runnable. Removing it again has no effect.
                                                timerHandler.removeCallbacks(timerRunnable);
                                                Shared.MsgDialog(context, body.getString("msg"), getResources().getString(R.string.app_not));
                                                // The order leaves the pending list only after the
                                                // local row has been updated.
                                                pendingViewModel.removeOrder(order);
                                            }
                                        }
                                    } catch (JSONException e ) {
                                        e.printStackTrace();
                                        Shared.MsgDialog(context, e.toString(), getResources().getString(R.string.app_not));
                                    }
                                } else {
                                    try {
                                        // The error body must be JSON with an "error" field.
                                        // Anything else shows only the status code and message.
                                        JSONObject jsonObject = new JSONObject(response.errorBody().string());
                                        // The message shows the status, the reason phrase and the
                                        // server text, for example "409 Conflict - slot taken". An
                                        // empty "error" shows nothing.
                                        if (! jsonObject.getString("error").isEmpty()) {
                                            Shared.MsgDialog(context,
                                                    response.code() + " " + response.raw().message() + " - " + jsonObject.getString("error"),
                                                    getResources().getString(R.string.app_not));
                                        }
                                    } catch (JSONException | IOException e ) {
                                        e.printStackTrace();
                                        Shared.MsgDialog(context,
                                                response.code() + " " + response.raw().message(),
                                                getResources().getString(R.string.app_not));
                                    }
                                }
                            }
                            @Override
                            public void onFailure(Call<Object> call, Throwable t) {
                                dialogProgress.dismiss();
                                // After a transport failure the order dialog stays open, so Accept
                                // can be pressed again.
                                Shared.MsgDialog(context, t.toString(), getResources().getString(R.string.app_not));
                            }
                        });
                    } else {
                        Toast.makeText(context, getResources().getString(R.string.lbl_missing_merchant_token), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    dialogOnline.dismiss();
                    Toast.makeText(context, getResources().getString(R.string.msg_not_online), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Reject Order
        dialogOnline.getView().findViewById(R.id.btn_reject).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This confirmation also has autoDismiss off. Yes keeps it open until the void
                // succeeds, and No closes it in onNegative.
                new MaterialDialog.Builder(Online.this)
                        .iconRes(android.R.drawable.ic_dialog_info)
                        .title(getResources().getString(R.string.lbl_message))
                        .content(R.string.lbl_confirm_rejection)
                        .positiveText(getResources().getString(R.string.yes))
                        .negativeText(getResources().getString(R.string.no))
                        .theme(Theme.DARK)
                        .cancelable(false)
                        .autoDismiss(false)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(final MaterialDialog dialog) {
                                final MaterialDialog dialogProgress =
                                        new MaterialDialog.Builder(Online.this)
                                                .content(R.string.lbl_accepting_order)
                                                .progress(true, 0)
                                                .cancelable(false)
                                                .build();

                                dialogProgress.show();

                                // The void sends only the server order id. The Card branch adds
                                // the transaction id to the same map.
                                Map<String, String> requestParams = new HashMap();
                                requestParams.put("id", order.getOrderID() + "");

                                Call<Object> restOrderStatus;
                                // As with accept, every payment that is not "Card" goes to the
                                // cash void call.
                                if (order.getPayment().equals("Card")) {
                                    ServiceAPI.ServiceInterface service = ServiceAPI.getServiceAPIClient("https://orders-api.example/latest/api/");
                                    restOrderStatus = service.orderVoid(merchantToken, requestParams);
                                    requestParams.put("txn",order.getTxtID());
                                } else {
                                    ServiceAPI.ServiceInterface service = ServiceAPI.getServiceAPIClient("https://orders-api.example/latest/api/");
                                    restOrderStatus = service.orderCashVoid(merchantToken, requestParams);
                                }

                                restOrderStatus.enqueue(new Callback<Object>() {
                                    @Override
                                    public void onResponse(Call<Object> call, Response<Object> response) {
                                        Log.e(TAG, response.raw().networkResponse().toString());
                                        dialogProgress.dismiss();
                                        if (response.isSuccessful()){
                                            try {
                                                JSONObject body = new JSONObject(new Gson().toJson(response.body()));
                                                if (! body.getString("msg").isEmpty()) { // Reject Order
                                                    ContentValues orderValues = new ContentValues();
                                                    // Status -1 is the value written for a rejected
                                                    // order.
                                                    orderValues.put("fldStatus",-1);

                                                    Uri uri = ContentUris.withAppendedId(PosandroBase.OnlineOrder.CONTENT_ID_URI_BASE, order.getId());
                                                    int rows = getContentResolver().update(uri, orderValues, null, null);
                                                    if (rows > 0) {
                                                        // On success, both the confirmation and the order
                                                        // dialog are closed, and the order leaves the
                                                        // pending list.
                                                        dialog.dismiss();
                                                        dialogOnline.dismiss();
                                                        timerHandler.removeCallbacks(timerRunnable);
                                                        pendingViewModel.removeOrder(order);
                                                        Shared.MsgDialog(context, body.getString("msg"), getResources().getString(R.string.app_not));
                                                    }
                                                }
                                            } catch (JSONException e ) {
                                                // Here a parse failure is only logged, with no
                                                // message, and both dialogs stay open.
                                                e.printStackTrace();
                                            }
                                        } else {
                                            try {
                                                JSONObject jsonObject = new JSONObject(response.errorBody().string());
                                                if (! jsonObject.getString("error").isEmpty()) {
                                                    Shared.MsgDialog(context,
                                                            response.code() + " " + response.raw().message() + " - " + jsonObject.getString("error"),
                                                            getResources().getString(R.string.app_not));
                                                }
                                            } catch (JSONException | IOException e ) {
                                                // An error body that is not JSON with an "error"
                                                // field is only logged, so the user sees no message
                                                // on this path.
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    @Override
                                    public void onFailure(Call<Object> call, Throwable t) {
                                        dialogProgress.dismiss();
                                        Shared.MsgDialog(context, t.toString(), getResources().getString(R.string.app_not));
                                    }
                                });
                            }
                            @Override
                            public void onNegative(MaterialDialog dialog) {
                                super.onNegative(dialog);
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
        // Shown last, after every listener and text has been set.
        dialogOnline.show();
    }

    /**
     * Declared as an inner class so the field initializer can call the activity's getResources().
     * The adapter is built in onCreate, after the activity has its resources.
     */
    class MyPagerAdapter extends FragmentPagerAdapter {

        /**
         * The array needs at least two entries, because getPageTitle indexes it with positions 0
         * and 1.
         */
        private String [] tabs = getResources().getStringArray(R.array.array_online_tabs);

        private MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0 and 1 return null. getCount returning 2 keeps the pager within
            // range.
            switch(position) {
                case 0:
                    return PendingFragment.newInstance();
                case 1:
                    return SettledFragment.newInstance();
                default:
                    return null;
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabs[position];
        }

        @Override
        public int getCount() {
            return 2;
        }
    }

    /**
     * Lists pending orders from the shared view model in a three-column grid. A tap on an item
     * reopens the order dialog in the host activity.
     */
    public static class PendingFragment extends Fragment {

        @BindView(R.id.recycler_view) RecyclerView recycler_view;
        @BindView(R.id.grp_no_orders) Group grp_no_orders;
        private PendingViewModel pendingViewModel;
        private OnlinePendingAdapter mAdapter;
        /**
         * Created in onCreateView and shut down in onDestroyView, so each view gets its own
         * scheduler.
         */
        private ScheduledExecutorService refreshExecutor;

        public static PendingFragment newInstance() { return new PendingFragment(); }

        public PendingFragment() {}

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
        }

        @Override
        public void setRetainInstance(boolean retain) {
            super.setRetainInstance(retain);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.online_pending, container, false);
            ButterKnife.bind(this, root);

            pendingViewModel = new ViewModelProvider(requireActivity()).get(PendingViewModel.class);
            // The observer is bound to the activity's lifecycle rather than this fragment's view,
            // so it stays registered until the activity is destroyed.
            pendingViewModel.getOnlineOrders().observe(requireActivity(), new Observer<List<OnlineOrder>>() {
                @Override
                public void onChanged(List<OnlineOrder> orders) {
                    Log.e(TAG,"PendingFragment onChanged() - " + orders.size());
                    // mAdapter is only set in onActivityCreated, so an update that arrives before
                    // then skips the adapter. It still sets the empty-state message.
                    if (mAdapter != null) {
                        mAdapter.setData(orders);
                        mAdapter.notifyDataSetChanged();
                    }
                    noOrdersMsg(orders.size());
                }
            });

            // Refresh the list every minute on the main thread
            Handler mainHandler = new Handler(Looper.getMainLooper());
            refreshExecutor = Executors.newSingleThreadScheduledExecutor();
            // Starts at once and then runs every 60000 ms on the scheduler's thread. The work is
            // posted to the main looper because adapter notifications must run on the UI thread.
            refreshExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A full notify rebinds every visible row once a minute without
                            // changing the list.
                            mAdapter.notifyDataSetChanged();
                        }
                    });
                }
            }, 0, 60000, TimeUnit.MILLISECONDS);
            return root;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            // shutdownNow stops further runs. A notify that was already posted to the main handler
            // can still run after this.
            refreshExecutor.shutdownNow();
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            // The value is null until the view model has set a list. The adapter receives it as
            // is, and the empty-state message is set only when the list is not null.
            List<OnlineOrder> onlineOrders = pendingViewModel.getOnlineOrders().getValue();

            // A three-column GridLayoutManager, held through its LinearLayoutManager supertype.
            // Vertical orientation fills the rows left to right and scrolls down.
            LinearLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            recycler_view.setLayoutManager(layoutManager);
            recycler_view.setItemAnimator(new DefaultItemAnimator());
            mAdapter = new OnlinePendingAdapter(onlineOrders, new OnlinePendingAdapter.OnItemClickListener() {
                @Override public void onItemClick(OnlineOrder item) {
                    ((Online) getActivity()).showOnlineOrderDialog(item);
                }
            });
            recycler_view.setAdapter(mAdapter);

            if (onlineOrders != null) {
                noOrdersMsg(onlineOrders.size());
            }
        }

        private void noOrdersMsg(int orders) {
            // A count above zero hides the message with INVISIBLE, which keeps its layout space.
            // Zero shows it.
            if (orders > 0) {
                grp_no_orders.setVisibility(View.INVISIBLE);
            } else  {
                grp_no_orders.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Uses the same layout and the same view-model list as the pending tab, but taps do nothing
     * and the list has no timed refresh.
     */
    public static class SettledFragment extends Fragment {

        @BindView(R.id.recycler_view) RecyclerView recycler_view;
        @BindView(R.id.grp_no_orders) Group grp_no_orders;
        private OnlinePendingAdapter mAdapter;
        private PendingViewModel pendingViewModel;

        public static SettledFragment newInstance() {
            return new SettledFragment();
        }

        public SettledFragment() { }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
        }

        @Override
        public void setRetainInstance(boolean retain) {
            super.setRetainInstance(retain);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View root = inflater.inflate(R.layout.online_pending, container, false);
            ButterKnife.bind(this, root);

            pendingViewModel = new ViewModelProvider(requireActivity()).get(PendingViewModel.class);
            // Like the pending tab, this observer lives as long as the activity. It also receives
            // every change made through the shared view model.
            pendingViewModel.getOnlineOrders().observe(requireActivity(), new Observer<List<OnlineOrder>>() {
                @Override
                public void onChanged(List<OnlineOrder> orders) {
                    Log.e(TAG, "PendingFragment onChanged() - " + orders.size());
                    if (SettledFragment.this.mAdapter != null) {
                        SettledFragment.this.mAdapter.setData(orders);
                        SettledFragment.this.mAdapter.notifyDataSetChanged();
                    }
                    noOrdersMsg(orders.size());
                }
            });
            return root;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            List<OnlineOrder> onlineOrders = pendingViewModel.getOnlineOrders().getValue();

            LinearLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
            layoutManager.setOrientation(RecyclerView.VERTICAL);
            recycler_view.setLayoutManager(layoutManager);
            recycler_view.setItemAnimator(new DefaultItemAnimator());

            // An empty listener, so a tap on a row in this tab has no effect.
            mAdapter = new OnlinePendingAdapter(onlineOrders, new OnlinePendingAdapter.OnItemClickListener() {
                @Override public void onItemClick(OnlineOrder item) {
                }
            });
            recycler_view.setAdapter(mAdapter);

            if (onlineOrders != null) {
                noOrdersMsg(onlineOrders.size());
            }
        }

        /**
         * A count above zero hides the message with INVISIBLE, which keeps its layout space. Zero
         * shows it.
         */
        private void noOrdersMsg(int orders) {
            if (orders > 0) {
                grp_no_orders.setVisibility(View.INVISIBLE);
            } else  {
                grp_no_orders.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop. Registering twice without unregistering would make
        // EventBus throw.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every countdown runnable still queued for open dialogs, so none run
        // after the activity is gone.
        if (timerHandler != null) {
            timerHandler.removeCallbacksAndMessages(null);
        }
        if (mp != null) {
            mp.release();
            // Cleared after release so the released player is never reused or released twice.
            mp = null;
        }
    }
}
