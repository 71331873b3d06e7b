/*
 * Shows customers in a RecyclerView and passes taps and long presses on a row to the supplied
 * listener. The list is either replaced as a whole through setCustomers or edited in place through
 * deleteCustomer and insertUpdateCustomer, which both match rows by _id. Each row binds through
 * CustomerHolder. getItemViewType chooses the view type and onCreateViewHolder inflates it, and
 * one spare row is counted while fetchingMore is set.
 */
package com.melterio.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.melterio.databinding.CellSpinnerBinding
import com.melterio.databinding.CustomerRowBinding
import com.melterio.models.Customer
import com.melterio.utils.Common

class CustomerAdapter(val listener: OnItemClickListener) :
    RecyclerView.Adapter<BaseViewHolder<*>>() {
    /**
     * This is the list the adapter reads from, and the positions RecyclerView passes in index
     * straight into it.
     */
    private var items: ArrayList<Customer> = ArrayList()
    private var fetchingMore = false

    interface OnItemClickListener {
        fun onItemClick(customer: Customer?)
        fun onItemLongClick(customer: Customer?)
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes the caller makes to it
     * show up here. No notify call is made, so the caller must refresh the view afterwards.
     */
    fun setCustomers(items: ArrayList<Customer>) {
        this.items = items
    }

    override fun getItemCount(): Int {
        // While fetchingMore is true, one extra slot is counted past the last customer, so 5
        // customers give a count of 6.
        return if (fetchingMore) {
            items.size + 1
        } else {
            items.size
        }
    }

    override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {
        when (holder) {
            is CustomerHolder -> {
                holder.bind(items[position])
            }

            is SpinnerViewHolder -> {}
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> {
        return when (viewType) {
            TYPE_CUSTOMER -> {
                val binding =
                    CustomerRowBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                CustomerHolder(binding)
            }

            TYPE_SPINNER -> {
                val binding =
                    CellSpinnerBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                SpinnerViewHolder(binding)
            }

            else -> throw IllegalArgumentException("Invalid view type")
        }
    }

    override fun getItemViewType(position: Int): Int {
        if (position == 0 && items.size == 0) return TYPE_EMPTY
        return if (position == items.size + 1) {
            TYPE_SPINNER
        } else {
            TYPE_CUSTOMER
        }
    }

    /**
     * The customer must already be in the list. If no _id matches, indexOfFirst gives -1 and
     * removeAt throws.
     */
    fun deleteCustomer(customer: Customer) {
        val pos = items.indexOfFirst { it._id == customer._id }
        items.removeAt(pos)
        notifyItemRemoved(pos)
    }

    /**
     * Replaces the row with the same _id or appends a new one, then re-sorts by name. Because the
     * edited row can land at any position, the whole list is refreshed rather than a single item.
     */
    fun insertUpdateCustomer(customer: Customer) {
        val pos = items.indexOfFirst { it._id == customer._id }
        if (pos > -1) {
            items[pos] = customer
        } else {
            items.add(customer)
        }
        items.sortBy {
            it.name
        }
        notifyDataSetChanged()
    }

    inner class CustomerHolder(private val binding: CustomerRowBinding) :
        BaseViewHolder<View?>(binding.root), View.OnClickListener {
        /**
         * Set on each bind so that the click listener, installed once in init, reports the
         * customer this recycled holder currently shows.
         */
        private var currentCustomer: Customer? = null
        fun bind(customer: Customer) {
            currentCustomer = customer
            val address = Common.formatAddress(
                customer.address1,
                customer.address2,
                customer.address3,
                customer.address4,
                customer.address5,
                customer.postcode
            )
            binding.txtAddress.text = address
            binding.txtName.text = customer.name
            binding.txtContact.text = customer.contact
            binding.txtContact.visibility =
                if (customer.contact.isNullOrEmpty()) GONE else VISIBLE
            // The synced icon is shown only while sent is 0.
            binding.imgSynced.visibility = if (customer.sent == 0) VISIBLE else GONE
            binding.txtAddress.visibility =
                if (address.isNotEmpty()) VISIBLE else GONE
            // Set again on every bind so the long press captures the customer now bound, not one
            // from an earlier use of this holder.
            binding.root.setOnLongClickListener {
                listener.onItemLongClick(customer)
                true
            }
        }

        override fun onClick(view: View) {
            // Ignores clicks that arrive while the holder has no adapter position, such as during
            // a removal.
            if (absoluteAdapterPosition == RecyclerView.NO_POSITION) return
            if (currentCustomer != null) listener.onItemClick(currentCustomer)
        }

        init {
            binding.root.setOnClickListener(this)
        }
    }

    inner class SpinnerViewHolder constructor(binding: CellSpinnerBinding) :
        BaseViewHolder<View?>(binding.root)

    companion object {
        private const val TYPE_CUSTOMER = 1
        private const val TYPE_SPINNER = 2
        private const val TYPE_EMPTY = 3
    }
}
