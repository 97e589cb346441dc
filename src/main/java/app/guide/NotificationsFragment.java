/*
 * Lists scheduled programme notifications, with a banner ad. onActivityCreated reads the alarm
 * list once from AlarmScheduler. An empty list shows the "no notifications" text. Otherwise a
 * NotificationsAdapter is attached, a tap opens the programme's notification screen, a long press
 * shows a hint, and a right swipe removes the row and cancels its alarm. The ad controller's
 * pause, resume and destroy follow the fragment lifecycle.
 */
package app.guide;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dalleren.guidatv.NotificationActivity;
import com.dalleren.guidatv.entities.ProgrammaTV;
import com.dalleren.guidatv.no.R;

import app.guide2.AdController;
import app.guide2.RemoteLogger;
import app.guide2.AlarmScheduler;
import app.data.AlarmList;

public class NotificationsFragment extends Fragment {

    AdController adManager;

    private RecyclerView recyclerView;
    /**
     * Stays null when the list is empty, since the adapter is created only in the non-empty
     * branch.
     */
    private RecyclerView.Adapter adapter;
    private RecyclerView.LayoutManager layoutManager;

    public static NotificationsFragment newInstance() {
        NotificationsFragment fragment = new NotificationsFragment();
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Analytics log
        RemoteLogger.logScreen("gestione_notifiche", "Gestione Notifiche");

        // Display Google Banner Ad
        adManager = new AdController();
        adManager.loadBanner(getActivity(), (LinearLayout) getView().findViewById(R.id.adMobView), "gestionenotifiche");

        // *******************************************
        // Notifiche programmate
        // *******************************************
        recyclerView = (RecyclerView) getView().findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(false);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        AlarmScheduler scheduler = new AlarmScheduler(getActivity());
        // Final so the click listener can read it. The same list backs the adapter, so positions
        // from the recycler index straight into it.
        final AlarmList notifications = scheduler.getState();

        TextView noProgrammi = (TextView) getView().findViewById(R.id.no_notifiche);

        // When the list is empty, no adapter, divider, click handler or swipe handler is attached.
        if (notifications.isEmpty()) {
            noProgrammi.setVisibility(View.VISIBLE);
        } else {
            noProgrammi.setVisibility(View.GONE);


            adapter = new NotificationsAdapter(notifications);
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
            recyclerView.setItemAnimator(new DefaultItemAnimator());
            recyclerView.setAdapter(adapter);

            // Listener per click singolo e lungo su ciascun programma della lista
            recyclerView.addOnItemTouchListener(new RecyclerClickListener(getActivity(), recyclerView, new ProgramItemListener() {
                @Override
                public void onItemClicked(View view, int position) {

                    // Any exception while reading the item or starting the activity is swallowed,
                    // so a bad position simply does nothing.
                    try {

                        // Programma selezionato
                        ProgrammaTV programmaTV = notifications.get(position);

                        Intent intent = new Intent(getActivity(), NotificationActivity.class);
                        intent.putExtra("programmaTV", (Parcelable) programmaTV);
                        intent.putExtra("normalExit", true);
                        NotificationsFragment.this.startActivity(intent);
                    } catch (Exception ignored) {
                    }

                }

                @Override
                public void onItemLongClicked(View view, int position) {
                    // A long press only shows a hint about swiping and does not change the item.
                    Toast.makeText(getActivity(), getString(R.string.swipe_dx_notifica), Toast.LENGTH_SHORT).show();
                }
            }));


            // No drag directions and only right swipes are enabled, so rows can be swiped away but
            // not reordered.
            ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.RIGHT) {
                @Override
                public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                    // Returning false refuses every move.
                    return false;
                }

                @Override
                public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                    // Recupera la posizione
                    int position = viewHolder.getAdapterPosition();

                    // Notify the RecyclerView and cancel the swiped notification
                    if (swipeDir == ItemTouchHelper.RIGHT) {
                        // The row is removed from the view first, then the scheduler cancels the
                        // alarm at the same index.
                        adapter.notifyItemRemoved(position);
                        scheduler.cancelAlarm(position);
                    }
                }
            };

            ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
            itemTouchHelper.attachToRecyclerView(recyclerView);


        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_gestione_notifiche, container, false);
        return rootView;
    }

    @Override
    public void onDestroy() {
        // adManager stays null if the fragment is destroyed before onActivityCreated has run.
        if (adManager != null) {
            adManager.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        if (adManager != null) {
            adManager.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adManager != null) {
            adManager.resume();
        }
    }
}
