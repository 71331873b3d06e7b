/*
 * Lists pending online orders with their id, type, customer name, item count and total, time slot
 * and time since creation, and reports a tapped order to the listener. The context is taken from
 * the parent in onCreateViewHolder and reused in onBindViewHolder to read resources. Both times
 * are parsed with Shared.fmt and printed with the Shared formatters.
 */
package com.melterio.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.melterio.R
import com.melterio.models.OnlineOrder
import com.melterio.utils.Shared

import java.util.Locale

import org.joda.time.DateTime
import org.joda.time.Period
import org.joda.time.PeriodType

class OnlinePendingAdapter(private var list: List<OnlineOrder>, private val listener: OnItemClickListener) :
    RecyclerView.Adapter<OnlinePendingAdapter.MyViewHolder>() {

    /**
     * Set when the first holder is created. Binding always follows creation, so the !! reads below
     * find it set.
     */
    private var context: Context? = null

    /**
     * Swaps the list without notifying, so the caller must call a notify method afterwards.
     */
    fun setData(al: List<OnlineOrder>) {
        list = al
    }

    interface OnItemClickListener {
        fun onItemClick(item: OnlineOrder)
    }

    class MyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txt_id: TextView = itemView.findViewById(R.id.txt_id) as TextView
        val txt_name: TextView = itemView.findViewById(R.id.txt_name) as TextView
        val txt_order_type: TextView = itemView.findViewById(R.id.txt_order_type) as TextView
        val txt_total: TextView = itemView.findViewById(R.id.txt_total) as TextView
        val txt_slot: TextView = itemView.findViewById(R.id.txt_slot) as TextView
        val txt_elapsed: TextView = itemView.findViewById(R.id.txt_elapsed) as TextView

        fun bind(order: OnlineOrder, listener: OnItemClickListener) {
            // Replaced on each bind so a recycled row reports the order it now shows.
            itemView.setOnClickListener { listener.onItemClick(order) }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): MyViewHolder {
        val view = LayoutInflater.from(viewGroup.context).inflate(
            R.layout.online_pending_row,
            viewGroup, false
        )
        context = viewGroup.context
        return MyViewHolder(view)
    }

    override fun onBindViewHolder(myViewHolder: MyViewHolder, i: Int) {
        val order = list[i]

        myViewHolder.bind(order, listener)
        myViewHolder.txt_id.text = "#OO-" + order.id
        myViewHolder.txt_order_type.text = order.orderType
        myViewHolder.txt_name.text = order.name
        val rl = context!!.resources
        // The plural form is picked by qty, and the total is shown with two decimals in the device
        // locale, so a qty of 3 and a total of 12.5 are passed as 3 and "12.50".
        val total_items = rl.getQuantityString(R.plurals.lbl_items_at, order.qty,
            order.qty, String.format(Locale.getDefault(),"%.2f", order.total))
        myViewHolder.txt_total.text = total_items
        val st = Shared.fmt.parseDateTime(order.slot)
        // Any order type other than exactly "Collection" gets the delivery wording.
        if (order.orderType != "Collection") {
            myViewHolder.txt_slot.text = String.format(context!!.resources.getString(R.string.lbl_slot_delivery),
                Shared.fmtDisplayKitchen.print(st))
        } else {
            myViewHolder.txt_slot.text = String.format(context!!.resources.getString(R.string.lbl_slot_pickup),
                Shared.fmtDisplayKitchen.print(st))
        }

        val created = Shared.fmt.parseDateTime(order.created)
        // Measured from creation to the moment of binding, so the elapsed time shown only changes
        // when the row is bound again. yearDayTime splits the span into years, days and time
        // fields rather than months or weeks.
        val period = Period(created, DateTime(), PeriodType.yearDayTime())
        myViewHolder.txt_elapsed.text = Shared.periodFormatterClock.print(period)
    }

    override fun getItemCount(): Int {
        return list.size
    }
}
