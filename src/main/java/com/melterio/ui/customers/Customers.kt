/*
 * Shows the customers stored in the local database, lets the user search them by name, add or edit
 * one through a checked form dialog, delete one on the server and then locally, and pull the list
 * from a web service. onCreate reads the liteVersion flag, builds the toolbar and list, then fills
 * data through CustomerManager. data holds the full list, and a search hands only a filtered copy
 * to customerAdapter. After a save, either the whole list is reloaded or a single row is refreshed
 * through onMessageEvent, which EventBus also calls on the main thread while the activity is
 * started. In lite mode the server refresh is hidden or stopped, and saved rows get fldSent set to
 * 1.
 */
package com.melterio.ui.customers

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.PreferenceManager
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.SearchView
import android.widget.Toast

import androidx.appcompat.app.ActionBar
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.google.android.material.snackbar.Snackbar
import com.melterio.R
import com.melterio.adapters.CustomerAdapter
import com.melterio.data.PosandroBase
import com.melterio.databinding.SwipeviewRecyclerBinding
import com.melterio.events.CustomerSyncEvent
import com.melterio.models.Customer
import com.melterio.service.ServiceAPI
import com.melterio.utils.BaseActivity
import com.melterio.utils.Shared

import java.util.regex.Pattern

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.joda.time.DateTime

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Customers : BaseActivity(), SearchView.OnQueryTextListener,
    CustomerAdapter.OnItemClickListener {
    private lateinit var binding: SwipeviewRecyclerBinding
    /**
     * Set to the activity in onCreate; the dialog and network callbacks use it to show dialogs and
     * toasts.
     */
    lateinit var context: Context

    /**
     * Full customer list as last loaded from the database; search filters read from it, and the
     * delete and sync-event paths keep it in step with the adapter.
     */
    var data = ArrayList<Customer>()
    /**
     * Created with the activity itself as its click listener, so onItemClick and onItemLongClick
     * below receive the row taps.
     */
    var customerAdapter = CustomerAdapter(this)
    /**
     * When true, the sync menu item is hidden, pull-to-refresh does nothing and saved rows are
     * stored with fldSent 1.
     */
    var liteVersion = false

    /**
     * Default shared preferences, assigned in onCreate; besides liteVersion they supply the
     * accountid and email sent with both web service calls.
     */
    private var preferences: SharedPreferences? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SwipeviewRecyclerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        context = this

        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // The flag is read before the UI is built, so the refresh listener and the options menu
        // already see it.
        liteVersion = preferences!!.getBoolean("liteVersion", false)

        setupToolbar()
        configureUI()
        loadDataFromDB()
    }

    override fun onStart() {
        super.onStart()
        // Registration is paired with onStop, so onMessageEvent only receives bus events while the
        // screen is started.
        EventBus.getDefault().register(this)
    }

    override fun onStop() {
        super.onStop()
        EventBus.getDefault().unregister(this)
    }

    /*
     * LOAD DATA
     */
    private fun loadDataFromDB() {
        // Clearing first stops repeated reloads from duplicating rows; the adapter is then handed
        // data again and redrawn in full.
        data.clear()
        val list = CustomerManager.loadCustomers(baseContext)
        data.addAll(list)

        customerAdapter.setCustomers(data)
        customerAdapter.notifyDataSetChanged()

        // No count is passed, so the title uses a fresh database count rather than list.size.
        updateToolbarTitle()
        noDataText(list.size)
    }

    private fun noDataText(size: Int) {
        binding.txtNoData.text = resources.getString(R.string.lbl_no_customers)
        // The empty-list label shows only for zero rows; any other count hides it.
        binding.txtNoData.visibility = if (size == 0) View.VISIBLE else View.GONE
    }

    private fun updateToolbarTitle(customerCount: Int? = null) {
        // Null means ask the database; a search passes the visible count instead, so 3 matches out
        // of 20 customers puts 3 in the title.
        val count = customerCount ?: CustomerManager.getCustomerCount(baseContext)

        val actionBar: ActionBar? = supportActionBar
        if (actionBar != null) {
            actionBar.title = String.format(resources.getString(R.string.lbl_customers_count), count)
        }
    }

    /*
     * SETUP UI
     */
    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar.toolbar)
        val actionBar: ActionBar? = supportActionBar
        // Turns on the toolbar's up arrow.
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun configureUI() {
        with(binding.recycler) {
            itemAnimator = DefaultItemAnimator()
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            adapter = customerAdapter
        }

        // Pull-to-refresh fetches from the server unless in lite mode, where the spinner is
        // stopped at once.
        binding.mySwipeRefreshLayout.setOnRefreshListener {
            if (!liteVersion) {
                getDataFromWS()
            } else {
                binding.mySwipeRefreshLayout.isRefreshing = false
            }
        }
    }

    /*
     * 1. SHOW DIALOG TO ADD NEW CUSTOMER OR EDIT CUSTOMER
     * 2. DELETE CUSTOMER
     */
    private fun showCustomerDialog(customer: Customer?) {
        // The title names the customer when editing and is a fixed label when adding.
        val title = if (customer != null) {
            String.format(resources.getString(R.string.lbl_edit_customer), customer.name)
        } else {
            resources.getString(R.string.lbl_add_new_customer)
        }

        val dialog = MaterialDialog.Builder(this)
            .title(title)
            .customView(R.layout.customer_details, true)
            .theme(Theme.DARK)
            .positiveText(R.string.save)
            .neutralText(R.string.clear)
            .negativeText(R.string.cancel)
            .autoDismiss(false)
            .cancelable(false)
            .callback(object : MaterialDialog.ButtonCallback() {
                // autoDismiss is off, so Save does not close the form by itself; validateCustomer
                // closes it only when the input passes, and a form with errors stays on screen.
                override fun onPositive(dialog: MaterialDialog) {
                    validateCustomer(customer, dialog)
                }

                // Clear empties every field but keeps the dialog open, also when an existing
                // customer is being edited.
                override fun onNeutral(dialog: MaterialDialog) {
                    super.onNeutral(dialog)
                    clearFormFields(dialog)
                }

                override fun onNegative(dialog: MaterialDialog) {
                    super.onNegative(dialog)
                    dialog.dismiss()
                }
            }).build()

        // Editing fills all eleven fields from the customer; a new customer starts with the
        // layout's blank form.
        if (customer != null) {
            with(dialog.view) {
                findViewById<EditText>(R.id.txt_customer).setText(customer.name)
                findViewById<EditText>(R.id.txt_contact).setText(customer.contact)
                findViewById<EditText>(R.id.txt_email).setText(customer.email)
                findViewById<EditText>(R.id.txt_address1).setText(customer.address1)
                findViewById<EditText>(R.id.txt_address2).setText(customer.address2)
                findViewById<EditText>(R.id.txt_address3).setText(customer.address3)
                findViewById<EditText>(R.id.txt_address4).setText(customer.address4)
                findViewById<EditText>(R.id.txt_address5).setText(customer.address5)
                findViewById<EditText>(R.id.txt_postcode).setText(customer.postcode)
                findViewById<EditText>(R.id.txt_other).setText(customer.other)
                findViewById<EditText>(R.id.txt_notes).setText(customer.notes)
            }
        }
        dialog.show()
    }

    /**
     * Resets the same eleven fields that showCustomerDialog fills.
     */
    private fun clearFormFields(dialog: MaterialDialog) {
        with(dialog.view) {
            findViewById<EditText>(R.id.txt_customer).setText("")
            findViewById<EditText>(R.id.txt_email).setText("")
            findViewById<EditText>(R.id.txt_contact).setText("")
            findViewById<EditText>(R.id.txt_address1).setText("")
            findViewById<EditText>(R.id.txt_address2).setText("")
            findViewById<EditText>(R.id.txt_address3).setText("")
            findViewById<EditText>(R.id.txt_address4).setText("")
            findViewById<EditText>(R.id.txt_address5).setText("")
            findViewById<EditText>(R.id.txt_postcode).setText("")
            findViewById<EditText>(R.id.txt_other).setText("")
            findViewById<EditText>(R.id.txt_notes).setText("")
        }
    }

    /**
     * The delete runs on the server first, and the local row is removed only after a successful
     * response, so an offline device or a failed call leaves the customer in place.
     */
    private fun showDeleteDialog(customer: Customer) {
        MaterialDialog.Builder(this)
            .title(String.format(resources.getString(R.string.lbl_delete_customer), customer.name))
            .content(R.string.lbl_delete_customer_confirm)
            .theme(Theme.DARK)
            .positiveText(R.string.yes)
            .negativeText(R.string.no)
            .autoDismiss(false)
            .cancelable(false)
            .callback(object : MaterialDialog.ButtonCallback() {
                override fun onPositive(dialog: MaterialDialog) {
                    if (Shared.isOnline(baseContext)) {
                        val progressDialog = MaterialDialog.Builder(context)
                            .content(R.string.lbl_loading)
                            .progress(true, 0)
                            .cancelable(false)
                            .build()
                        progressDialog.show()

                        val aPI = ServiceAPI.getServiceAPIClient(null)
                        // The server is given the customer's server id, while the local delete
                        // below uses the database row id _id.
                        val call = aPI.deleteCustomer(
                            preferences!!.getInt("accountid", 0).toLong(),
                            preferences!!.getString("email", ""),
                            customer.id
                        )
                        call.enqueue(object : Callback<Any> {
                            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                                Log.e(TAG, "${response.raw().networkResponse()}")
                                // Both the progress dialog and the confirmation close on any
                                // response, success or error.
                                progressDialog.dismiss()
                                dialog.dismiss()
                                if (response.isSuccessful) {
                                    val uri = ContentUris.withAppendedId(
                                        PosandroBase.Customer.CONTENT_ID_URI_BASE, customer._id
                                    )
                                    val rowsDeleted = contentResolver.delete(uri, null, null)
                                    // The adapter and list change only when a row was actually
                                    // deleted; if no row is deleted, the screen stays as it was.
                                    if (rowsDeleted > 0) {
                                        customerAdapter.deleteCustomer(customer)
                                        // data is the adapter's own list unless a search is shown,
                                        // so the entry may already be gone from it.
                                        data.removeAll { it._id == customer._id }
                                        updateToolbarTitle()
                                    }
                                } else {
                                    // The error text is the HTTP code and reason, for example 404
                                    // Not Found.
                                    Shared.MsgDialog(
                                        context, "${response.code()} ${response.raw().message()}",
                                        resources.getString(R.string.app_not)
                                    )
                                }
                            }

                            override fun onFailure(call: Call<Any>, t: Throwable) {
                                progressDialog.dismiss()
                                dialog.dismiss()
                                Shared.MsgDialog(
                                    context, t.toString(),
                                    resources.getString(R.string.app_not)
                                )
                            }
                        })
                    } else {
                        // When offline, nothing is sent: the confirmation closes and a toast
                        // explains why.
                        dialog.dismiss()
                        Toast.makeText(
                            context,
                            resources.getString(R.string.msg_not_online), Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                override fun onNegative(dialog: MaterialDialog) {
                    super.onNegative(dialog)
                    dialog.dismiss()
                }
            }).show()
    }

    /**
     * Checks each field and collects every error so they are reported together; only when there
     * are none does it build ContentValues and pick how to store them.
     */
    private fun validateCustomer(customer: Customer?, dialog: MaterialDialog) {

        val txt_customer = dialog.view.findViewById<EditText>(R.id.txt_customer)
        val txt_email = dialog.view.findViewById<EditText>(R.id.txt_email)
        val txt_contact = dialog.view.findViewById<EditText>(R.id.txt_contact)

        val txt_address1 = dialog.view.findViewById<EditText>(R.id.txt_address1)
        val txt_address2 = dialog.view.findViewById<EditText>(R.id.txt_address2)
        val txt_address3 = dialog.view.findViewById<EditText>(R.id.txt_address3)
        val txt_address4 = dialog.view.findViewById<EditText>(R.id.txt_address4)
        val txt_address5 = dialog.view.findViewById<EditText>(R.id.txt_address5)

        val txt_postcode = dialog.view.findViewById<EditText>(R.id.txt_postcode)
        val txt_other = dialog.view.findViewById<EditText>(R.id.txt_other)
        val txt_notes = dialog.view.findViewById<EditText>(R.id.txt_notes)

        val messages = ArrayList<String>()
        val builder = StringBuilder()
        val contactStringLength = txt_contact.text.toString().trim().length

        // Validation Regex
        val namePattern = "^[a-zA-Z0-9À-ž\\s]{2,50}$"
        // Empty fields are skipped; a filled name must be 2 to 50 ASCII letters, digits,
        // whitespace or characters in the À to ž range. The emptiness test uses untrimmed text, so
        // a name of only spaces counts as filled and then fails, because its trimmed form is
        // empty.
        if (txt_customer.text.toString().isNotEmpty() && !Pattern.matches(
                namePattern,
                txt_customer.text.toString().trim())
        ) {
            messages.add(resources.getString(R.string.invalid_name))
        }

        // The contact must be 8 to 11 ASCII digits and nothing else, so 0123456789 passes and 0123
        // 456 789 fails on its inner spaces.
        val contactPattern = Pattern.compile("^[0-9]{8,11}$")
        if (contactStringLength > 0 && !contactPattern.matcher(
                txt_contact.text.toString().trim())
                .matches()
        ) {
            messages.add(resources.getString(R.string.lbl_invalid_contact_number))
        }

        if (txt_email.text.toString().trim().isNotEmpty()) {
            // Email is optional, but when given it must pass Shared.isValidEmail.
            if (!Shared.isValidEmail(txt_email.text.toString())) {
                messages.add(resources.getString(R.string.lbl_invalid_email))
            }
        }

        // Address lines also allow hyphens, commas and full stops; each line is checked on its
        // own, and its message is formatted with its number from 1 to 5.
        val addressPattern = Pattern.compile("^[a-zA-Z0-9À-ž\\s\\-,.]{2,50}$")
        if (txt_address1.text.toString().isNotEmpty() && !addressPattern.matcher(
                txt_address1.text.toString().trim()).matches()
        ) {
            messages.add(
                String.format(
                    resources.getString(R.string.invalid_address), 1
                )
            )
        }
        if (txt_address2.text.toString().isNotEmpty() && !addressPattern.matcher(
                txt_address2.text.toString().trim()).matches()
        ) {
            messages.add(
                String.format(
                    resources.getString(R.string.invalid_address), 2
                )
            )
        }
        if (txt_address3.text.toString().isNotEmpty() && !addressPattern.matcher(
                txt_address3.text.toString().trim()).matches()
        ) {
            messages.add(
                String.format(
                    resources.getString(R.string.invalid_address), 3
                )
            )
        }
        if (txt_address4.text.toString().isNotEmpty() && !addressPattern.matcher(
                txt_address4.text.toString().trim()).matches()
        ) {
            messages.add(
                String.format(
                    resources.getString(R.string.invalid_address), 4
                )
            )
        }
        if (txt_address5.text.toString().isNotEmpty() && !addressPattern.matcher(
                txt_address5.text.toString().trim()).matches()
        ) {
            messages.add(
                String.format(
                    resources.getString(R.string.invalid_address), 5
                )
            )
        }
        // A postcode must be 2 to 8 letters, digits or whitespace after trimming.
        val postcodePattern = "^[a-zA-Z0-9À-ž\\s]{2,8}$"
        if (txt_postcode.text.toString().isNotEmpty() && !Pattern.matches(
                postcodePattern,
                txt_postcode.text.toString().trim())
        ) {
            messages.add(resources.getString(R.string.invalid_postcode))
        }

        // Trim control characters and spaces from both ends of the contact number
        val obj: CharSequence = txt_contact.text.toString()
        var startIndex = 0
        var endIndex = obj.length - 1
        var startFound = false

        // Moves startIndex forward past characters at or below the space code, then moves endIndex
        // back the same way; for "  0123 " it stops at indices 2 and 5 and yields 0123. Empty or
        // all-blank text gives an empty result, because the loop ends with startIndex past
        // endIndex.
        while (startIndex <= endIndex) {
            val startMatch = obj[if (!startFound) startIndex else endIndex] <= ' '
            if (!startFound) {
                if (!startMatch) {
                    startFound = true
                } else {
                    startIndex++
                }
            } else {
                if (!startMatch) break
                endIndex--
            }
        }
        val contactTrimmed = obj.subSequence(startIndex, endIndex + 1).toString()
        // At least one way to reach the customer is required: an empty contact together with a
        // blank email is an error.
        if (contactTrimmed.isEmpty() && txt_email.text.toString().trim().isEmpty()) {
            messages.add(resources.getString(R.string.lbl_contact_email_required))
        }

        // Other and notes allow zero characters, so a field of only spaces passes here; the limits
        // are 45 and 500 characters.
        if (txt_other.text.toString().isNotEmpty() && !Pattern.matches(
                "^[a-zA-Z0-9À-ž\\s\\-,.]{0,45}$",
                txt_other.text.toString().trim())
        ) {
            messages.add(resources.getString(R.string.invalid_other))
        }
        if (txt_notes.text.toString().isNotEmpty() && !Pattern.matches(
                "^[a-zA-Z0-9À-ž\\s\\-,.]{0,500}$",
                txt_notes.text.toString().trim())
        ) {
            messages.add(resources.getString(R.string.invalid_notes))
        }

        // Errors are joined one per line, so two messages become first then second on the next
        // line, shown in one dialog with the form left open.
        if (messages.isNotEmpty()) {
            var space = ""
            for (message in messages) {
                builder.append(space).append(message)
                space = "\n"
            }
            Shared.MsgDialog(
                context, builder.toString(),
                resources.getString(R.string.app_not)
            )
        } else {

            // Every field is stored trimmed, and fldUpdated gets the current time as formatted by
            // Shared.fmt.
            val values = ContentValues()
            values.put("fldName", txt_customer.text.toString().trim())
            values.put("fldContact", txt_contact.text.toString().trim())
            values.put("fldEmail", txt_email.text.toString().trim())

            values.put(
                "fldAddress1",
                txt_address1.text.toString().trim())
            values.put(
                "fldAddress2",
                txt_address2.text.toString().trim())
            values.put(
                "fldAddress3",
                txt_address3.text.toString().trim())
            values.put(
                "fldAddress4",
                txt_address4.text.toString().trim())
            values.put(
                "fldAddress5",
                txt_address5.text.toString().trim())
            values.put("fldPostcode", txt_postcode.text.toString().trim())
            values.put("fldOther", txt_other.text.toString().trim())
            values.put("fldNotes", txt_notes.text.toString().trim())

            val dt = DateTime()
            values.put("fldUpdated", Shared.fmt.print(dt))

            // Passes the current row id, or 0 for a new customer, with the raw contact and email
            // text; a positive result is the id the save is written under once the user confirms.
            val customerId = CustomerManager.checkIfCustomerExists(
                baseContext,
                customer?._id ?: 0L,
                txt_contact.text.toString(),
                txt_email.text.toString()
            )

            // Yes saves under the returned id and refreshes that row; No closes only this
            // confirmation and leaves the form open for changes.
            if (customerId > 0) {
                val customerExistsDialog = MaterialDialog.Builder(context)
                    .title(R.string.app_not)
                    .content(R.string.lbl_customer_already_exists)
                    .theme(Theme.DARK)
                    .positiveText(R.string.yes)
                    .negativeText(R.string.no)
                    .autoDismiss(false)
                    .cancelable(false)
                    .callback(object : MaterialDialog.ButtonCallback() {
                        override fun onPositive(dialog2: MaterialDialog) {

                            // 1 in lite mode, otherwise 0, the same rule as the direct save path
                            // below.
                            values.put("fldSent", if (liteVersion) 1 else 0)
                            CustomerManager.insertOrUpdateCustomer(baseContext, customerId, values)
                            // Called directly rather than posted on the bus, so the row is
                            // refreshed at once by the same handler the bus uses.
                            onMessageEvent(CustomerSyncEvent(customerId))
                            dialog2.dismiss()
                            dialog.dismiss()

                            showSavedMessage()
                        }

                        override fun onNegative(dialog: MaterialDialog) {
                            super.onNegative(dialog)
                            dialog.dismiss()
                        }
                    }).show()
            } else {
                // In this path the form closes before the save is written.
                dialog.dismiss()
                values.put("fldSent", if (liteVersion) 1 else 0)

                // An edited customer that already has a server id is saved through CustomerManager
                // under that id, and then only its row is refreshed.
                if (customer != null && customer.id > 0) {
                    CustomerManager.insertOrUpdateCustomer(baseContext, customer.id, values)
                    onMessageEvent(CustomerSyncEvent(customer.id))
                } else if (customer != null) {
                    // A customer not yet sent has no server id, so its own row is updated.
                    contentResolver.update(ContentUris.withAppendedId(PosandroBase.Customer.CONTENT_ID_URI_BASE, customer._id), values, null, null)
                    loadDataFromDB()
                } else {
                    CustomerManager.insertOrUpdateCustomer(baseContext, 0L, values)
                    // The new row's id is not known here, so the list is reloaded from the database.
                    loadDataFromDB()
                }
                showSavedMessage()
            }
        }
    }

    /**
     * Shared by both save paths; the title is recounted from the database because a save may have
     * added a row.
     */
    fun showSavedMessage() {
        Snackbar.make(
            binding.root,
            resources.getString(R.string.msg_customer_saved), Snackbar.LENGTH_LONG
        ).show()

        updateToolbarTitle()
    }

    /*
     * GET DATA FROM WEB SERVER
     */
    private fun getDataFromWS() {
        // When offline, the refresh spinner is stopped and no call is made.
        if (!Shared.isOnline(this)) {
            binding.mySwipeRefreshLayout.isRefreshing = false
            Toast.makeText(this, resources.getString(R.string.msg_not_online), Toast.LENGTH_SHORT).show()
            return
        }

        // The progress dialog cannot be cancelled, so it stays until the callback below closes it.
        val progressDialog = MaterialDialog.Builder(this)
            .content(R.string.lbl_loading)
            .cancelable(false)
            .progress(true, 0)
            .build()
        progressDialog.show()

        // The same account id and email as the delete call identify the account to the service.
        val accountId = preferences?.getInt("accountid", 0)?.toLong()
        val email = preferences?.getString("email", "")
        val aPI = ServiceAPI.getServiceAPIClient(null)
        aPI.getCustomers(accountId!!, email).enqueue(object : Callback<ArrayList<Customer>> {
            override fun onResponse(call: Call<ArrayList<Customer>>, response: Response<ArrayList<Customer>>) {
                Log.e(TAG, "${response.raw().networkResponse()}")
                binding.mySwipeRefreshLayout.isRefreshing = false
                if (response.isSuccessful) {
                    val customers = response.body()!!
                    // An empty list leaves local data untouched; otherwise CustomerManager saves
                    // the rows and the list is reloaded from the database.
                    if (customers.size > 0) {
                        CustomerManager.saveCustomers(baseContext, customers)
                        loadDataFromDB()
                    }
                } else {
                    Shared.MsgDialog(context, "${response.code()} ${response.raw().message()}",
                            resources.getString(R.string.app_not))
                }
                // The isShowing guard lets this run on every response path without closing an
                // already closed dialog.
                if (progressDialog.isShowing) progressDialog.dismiss()
            }

            override fun onFailure(call: Call<ArrayList<Customer>>, t: Throwable) {
                binding.mySwipeRefreshLayout.isRefreshing = false
                if (progressDialog.isShowing) progressDialog.dismiss()
                // The failure's message text is shown as returned, without the HTTP code used for
                // error responses.
                Shared.MsgDialog(context, t.message,
                    resources.getString(R.string.app_not))
            }
        })
    }

    /*
     * MENU
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)

        // Items are added in code: search with the default id 0, sync id 1, add id 2 and help id
        // 3; onOptionsItemSelected switches on these ids.
        val searchMenuItem = menu.add(resources.getString(R.string.lbl_search))
        searchMenuItem.setIcon(R.drawable.ic_baseline_search_24)
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        val searchView = SearchView(this)
        searchView.queryHint = resources.getString(R.string.lbl_enter_customer_name)
        // The activity itself receives the query changes, in onQueryTextChange.
        searchView.setOnQueryTextListener(this)
        searchMenuItem.actionView = searchView

        val refreshMenuItem = menu.add(0, 1, 1, resources.getString(R.string.sync))
        refreshMenuItem.setIcon(R.drawable.ic_baseline_sync_24)
        refreshMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        // Lite mode has no server sync, so its menu item is hidden.
        if (liteVersion) refreshMenuItem.isVisible = false

        val addMenuItem = menu.add(0, 2, 2, resources.getString(R.string.lbl_new))
        addMenuItem.setIcon(R.drawable.ic_action_add_person)
        addMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM or MenuItem.SHOW_AS_ACTION_WITH_TEXT)

        val helpMenuItem = menu.add(0, 3, 3, R.string.help)
        helpMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)

        return true
    }

    override fun onOptionsItemSelected(menuItem: MenuItem): Boolean {

        when (menuItem.itemId) {
            2 -> {
                showCustomerDialog(null)
            }
            1 -> {
                // A server sync is refused while unsynced local customers exist, and a message is
                // shown instead.
                if (CustomerManager.checkIfAnyUnsyncedCustomers(baseContext)) {
                    Shared.MsgDialog(
                        this, resources.getString(R.string.lbl_unsynced_customers),
                        resources.getString(R.string.app_not)
                    )
                } else {
                    getDataFromWS()
                }
            }
            3 -> {
                Shared.MsgDialog(
                    this, resources.getString(R.string.help_customer),
                    resources.getString(R.string.app_not)
                )
            }
        }

        // Every selection is then passed on to the superclass, so ids not listed here still reach
        // it.
        return super.onOptionsItemSelected(menuItem)
    }

    /*
     * 1. SEARCH CUSTOMERS
     * 2. VIEW CUSTOMER DETIALS
     * 3. DELETE CUSTOMER
     */
    override fun onQueryTextChange(query: String): Boolean {
        if (query.isNotEmpty()) {
            // Matching is a case-insensitive substring test on name, so "an" matches Joanna; the
            // adapter gets a new list, and data stays whole.
            val filteredData = data.filter { customer -> customer.name!!.contains(query, true) }
            customerAdapter.setCustomers(ArrayList(filteredData))
            customerAdapter.notifyDataSetChanged()

            updateToolbarTitle(filteredData.size)
        } else {
            // An empty query puts back the full list and its count.
            customerAdapter.setCustomers(data)
            customerAdapter.notifyDataSetChanged()

            updateToolbarTitle(data.size)
        }

        return true
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        // Returning false leaves the submit action to SearchView's default handling.
        return false
    }

    override fun onItemClick(customer: Customer?) {
        showCustomerDialog(customer)
    }

    override fun onItemLongClick(customer: Customer?) {
        // A long press opens the delete confirmation for the pressed customer.
        showDeleteDialog(customer!!)
    }

    /**
     * Runs on the main thread for bus events and for direct calls after a save; ids of 0 or less
     * are ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(customerSyncEvent: CustomerSyncEvent) {
        if (customerSyncEvent.id > 0) {
            val customer = CustomerManager.getCustomerById(baseContext, customerSyncEvent.id)
            if (customer != null) {
                // Entries are matched by local _id: an existing entry is replaced in place,
                // otherwise the customer is appended. The adapter is then updated and data is
                // re-sorted by name, with a null name sorting first.
                val customerIndex = data.indexOfFirst { it._id == customer._id }
                if (customerIndex > -1) {
                    data[customerIndex] = customer
                } else {
                    data.add(customer)
                }
                customerAdapter.insertUpdateCustomer(customer)

                data.sortWith { o1, o2 -> compareValues(o1.name, o2.name) }
            }
        }
    }

    companion object {
        /**
         * Tag for the Log.e lines that print each raw network response.
         */
        val TAG: String = Customers::class.java.simpleName
    }
}
