/*
 * Binds a list of AuditLog entries to RecyclerView rows inflated from audit_row. Each row shows
 * the entry's name, action, timestamp and amount. The list is held by reference and replaced with
 * setData, and a click on a row hands that row's entry to the OnItemClickListener given at
 * construction.
 */
package com.melterio.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melterio.R;
import com.melterio.models.AuditLog;

import java.util.List;

public class AuditLogsAdapter extends RecyclerView.Adapter<AuditLogsAdapter.MyViewHolder> {

    private List<AuditLog> list;
    private final OnItemClickListener listener;

    class MyViewHolder extends RecyclerView.ViewHolder {
        private TextView txt_timestamp, txt_name, txt_amount, txt_action;

        private MyViewHolder(View itemView) {
            super(itemView);
            txt_name = itemView.findViewById(R.id.txt_name);
            txt_timestamp = itemView.findViewById(R.id.txt_timestamp);
            txt_action = itemView.findViewById(R.id.txt_action);
            txt_amount = itemView.findViewById(R.id.txt_amount);
        }

        /**
         * The click handler is set again on every bind, so a recycled holder reports the entry now
         * at its position and not one it showed before.
         */
        public void bind(final AuditLog name, final OnItemClickListener listener) {
            itemView.setOnClickListener(v -> listener.onItemClick(name));
        }
    }

    public AuditLogsAdapter(List<AuditLog> list, OnItemClickListener listener) {
        this.list = list;
        this.listener = listener;
    }

    /**
     * Only the reference changes here; no notify call is made, so the caller must notify the
     * adapter before the rows change on screen.
     */
    public void setData(List<AuditLog> list) {
        this.list = list;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.audit_row, viewGroup, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder myViewHolder, int i) {
        AuditLog name = list.get(i);
        myViewHolder.bind(list.get(i), listener);

        myViewHolder.txt_name.setText(name.getName());

        // A positive reference is appended to the action: action A with reference 12 shows "A
        // (#12)". A zero or negative reference shows the action alone.
        if (name.getReference() > 0) {
            myViewHolder.txt_action.setText(name.getAction() + " (#" + name.getReference() + ")");
        } else {
            myViewHolder.txt_action.setText(name.getAction());
        }

        myViewHolder.txt_timestamp.setText(name.getTimestamp());
        // Uses the device's default locale, so the decimal separator follows the device settings.
        myViewHolder.txt_amount.setText(String.format("%.2f", name.getAmount()));

        // Both branches are needed because holders are reused. A row hidden for a zero amount must
        // become visible again when it later binds a non-zero amount.
        if (name.getAmount() == 0)
            myViewHolder.txt_amount.setVisibility(View.GONE);
        else
            myViewHolder.txt_amount.setVisibility(View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public interface OnItemClickListener {
        void onItemClick(AuditLog name);
    }
}
