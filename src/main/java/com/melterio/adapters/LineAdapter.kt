/*
 * Lists the lines of an order and shows quantity, totals, extras, discount and item text for each
 * row, passing a long-pressed line to LineListener. setData swaps the whole list through a
 * DiffUtil pass, so only changed rows update, while deleteLine removes one line by id. Rows are
 * rebound in onBindViewHolder, so every visibility and colour is set in both branches to clear
 * whatever a recycled row showed before.
 */
package com.melterio.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

import com.melterio.R
import com.melterio.databinding.OrderRowBinding
import com.melterio.models.Line
import com.melterio.utils.DiffUtilLine
import com.melterio.utils.Extensions
import com.melterio.utils.LineUtils

class LineAdapter(private var data: ArrayList<Line>, private var listener: LineListener) :
    RecyclerView.Adapter<LineAdapter.ViewHolder>() {

    interface LineListener {
        fun onLongLineClick(arrayList: Line)
    }

    /**
     * Receives the adapter's listener through its constructor, so it is the same object the
     * adapter holds.
     */
    inner class ViewHolder(
        private val binding: OrderRowBinding,
        private val listener: LineListener
    ) : RecyclerView.ViewHolder(binding.root),
        View.OnLongClickListener {
        init {
            itemView.setOnLongClickListener(this)
        }

        fun bind(line: Line) {
            binding.txtQty.text = line.qty.toString()
            binding.txtLineTotal.text = Extensions.format2c(line.lineTotal)

            // Extras show when either list has entries. Otherwise both views are hidden so a
            // recycled row does not keep the previous line's extras.
            if (line.extras.isNotEmpty() || line.extInfo.isNotEmpty()) {
                binding.txtExtras.text =
                    LineUtils.getExtras(line.extInfo, line.extras)
                binding.txtExtraTotal.text = Extensions.format2c(line.extraTotal)
                binding.txtExtras.visibility = VISIBLE
                binding.txtExtraTotal.visibility = VISIBLE
            } else {
                binding.txtExtras.visibility = GONE
                binding.txtExtraTotal.visibility = GONE
            }

            binding.txtItem.text = LineUtils.getItemWithForcedMods(line.item, line.forcedModifier)
            binding.seperator.visibility = if (line.seperator == 1) VISIBLE else GONE

            // The discount appears only for a positive value; zero or a negative value hides it.
            if (line.discountValue > 0) {
                binding.txtDiscountValue.text = Extensions.format2c(line.discountValue)
                binding.txtDiscountValue.visibility = VISIBLE
            } else {
                binding.txtDiscountValue.visibility = GONE
            }

            // Lines with more than zero points draw the item text in dark blue, and the else
            // branch resets it to white for recycled rows.
            if (line.points > 0) {
                binding.txtItem.setTextColor(
                    ContextCompat.getColor(
                        binding.txtItem.context,
                        android.R.color.holo_blue_dark
                    )
                )
            } else {
                binding.txtItem.setTextColor(
                    ContextCompat.getColor(
                        binding.txtItem.context,
                        R.color.white
                    )
                )
            }
        }

        override fun onLongClick(view: View): Boolean {
            // The line is read at the current binding position, so a holder detached from the list
            // reports nothing, but the press is consumed either way.
            if (bindingAdapterPosition != RecyclerView.NO_POSITION)
                listener.onLongLineClick(data[bindingAdapterPosition])
            return true
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val binding = OrderRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return ViewHolder(binding, listener)
    }

    override fun getItemCount(): Int {
        return data.size
    }

    fun setData(newData: ArrayList<Line>) {
        // The diff must be computed against the old list before data is replaced and dispatched
        // afterwards, so the adapter reads the new list when the updates arrive.
        val diff = DiffUtil.calculateDiff(DiffUtilLine(data, newData))
        data = newData
        diff.dispatchUpdatesTo(this)
    }

    fun deleteLine(line: Line) {
        // The line must be present. An unmatched id gives -1 and removeAt throws.
        val pos = data.indexOfFirst { it.id == line.id }
        data.removeAt(pos)
        notifyItemRemoved(pos)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(data[position])
    }
}
