/*
 * Shows the employees currently clocked in as RecyclerView rows, each with a name and the time
 * elapsed since clock-in. clockInEmployee, clockOutEmployee and clockInChanged edit the list in
 * place and send the matching insert, remove or change notification, so only that row updates.
 * setData replaces the list without notifying. A row click passes its ClockIn to the listener.
 */
package com.melterio.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melterio.R;
import com.melterio.models.ClockIn;
import com.melterio.utils.Shared;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.PeriodType;

public class EmployeeAdapter extends RecyclerView.Adapter<EmployeeAdapter.MyViewHolder> {

    private List<ClockIn> clockIns;
    private final OnItemClickListener listener;

    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView txt_name, txt_time;

        private MyViewHolder(View itemView) {
            super(itemView);
            txt_name = itemView.findViewById(R.id.txt_name);
            txt_time = itemView.findViewById(R.id.txt_time);
        }

        public void bind(final ClockIn clockIn, final OnItemClickListener listener) {
            itemView.setOnClickListener(v -> listener.onItemClick(clockIn));
        }
    }

    public EmployeeAdapter(List<ClockIn> clockIns, OnItemClickListener listener) {
        this.clockIns = clockIns;
        this.listener = listener;
    }

    public void setData(List<ClockIn> data) {
        this.clockIns = data;
    }

    /**
     * Notifying only the last position is correct because add appends to the end of the list.
     */
    public void clockInEmployee(ClockIn clockIn) {
        clockIns.add(clockIn);
        notifyItemInserted(clockIns.size() - 1);
    }

    /**
     * Removes only the first entry whose uid matches. An unknown uid changes nothing and sends no
     * notification.
     */
    public void clockOutEmployee(long uid) {
        boolean clockedIn = false;
        int position = 0;

        for (int i = 0; i < clockIns.size(); i++) {
            if (clockIns.get(i).getUid() == uid) {
                clockedIn = true;
                position = i;
                break;
            }
        }

        if (clockedIn) {
            clockIns.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Entries are matched by push ID, not uid. The new object replaces the old one at the same
     * index, so the row keeps its place.
     */
    public void clockInChanged(ClockIn clockIn) {
        int position = -1;

        for (int i = 0; i < clockIns.size(); i++) {
            if (clockIns.get(i).getPushID().equals(clockIn.getPushID())) {
                position = i;
                break;
            }
        }

        if (position >= 0) {
            clockIns.set(position, clockIn);
            notifyItemChanged(position);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.clock_in_row, viewGroup, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder myViewHolder, int i) {
        ClockIn clockIn = clockIns.get(i);
        myViewHolder.bind(clockIns.get(i), listener);

        myViewHolder.txt_name.setText(clockIn.name);

        // get time punched in
        DateTime pin = Shared.fmt.parseDateTime(clockIn.in);
        // yearDayTime has no month or week fields, so 26 hours 5 minutes becomes 1 day 2 hours 5
        // minutes before formatting.
        Period p = new Period(pin, new DateTime(), PeriodType.yearDayTime());

        myViewHolder.txt_time.setText(Shared.periodFormatterClock.print(p));
    }

    @Override
    public int getItemCount() {
        // A null list is treated as empty.
        return clockIns != null ? clockIns.size() : 0;
    }

    public interface OnItemClickListener {
        void onItemClick(ClockIn clockIn);
    }
}
