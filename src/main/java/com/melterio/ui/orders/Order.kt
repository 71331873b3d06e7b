/*
 * Shows one completed order read through OrderManager by its row id: totals, tenders, staff,
 * dates, customer, table, people and type, plus its lines in a RecyclerView. onCreate reads
 * settings and intent extras and builds the OrderManager before the toolbar, list and totals are
 * drawn, because all three depend on it. The menu can delete the order, email a receipt through
 * ServiceAPI and optionally save the recipient as a customer, print through SalesPrint, or edit
 * table, people and type. Deleting the order or a line (by long-press) first passes through the
 * PIN dialog when PINs are in use. The PIN result returns through onPinAccess to the matching
 * confirmation, and a confirmed line delete recalculates totals and redraws the screen.
 */
package com.melterio.ui.orders

import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.google.gson.Gson
import com.melterio.R
import com.melterio.adapters.LineAdapter
import com.melterio.data.PosandroBase
import com.melterio.databinding.OrderClosedLayoutBinding
import com.melterio.models.Line
import com.melterio.printing.SalesPrint
import com.melterio.service.ServiceAPI
import com.melterio.ui.customers.CustomerManager
import com.melterio.utils.BaseActivity
import com.melterio.utils.Extensions
import com.melterio.utils.Extensions.Companion.format2c
import com.melterio.utils.Extensions.Companion.toast
import com.melterio.utils.LineUtils
import com.melterio.utils.PinHelper
import com.melterio.utils.Shared

import org.joda.time.DateTime
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Acts as the PIN callback (onPinAccess, onTenderAccess), the line long-press listener
 * (onLongLineClick) and the receiver of print results (salesPrintUpdate).
 */
class Order: BaseActivity(), PinHelper.PinListener, LineAdapter.LineListener, SalesPrint.SalesPrintResponse {
    private lateinit var binding: OrderClosedLayoutBinding
    private lateinit var preferences: SharedPreferences
    private lateinit var orderManager: OrderManager
    private lateinit var context: Context
    /**
     * Shown in the toolbar title and in the delete-order confirmation text.
     */
    private var registerName: String? = ""
    private var auditLog = false
    private var accountID = 0
    /**
     * Together with disablePin, decides whether deletes go through the PIN dialog or straight to
     * confirmation.
     */
    private var employeeCount = 0
    /**
     * Selects the fldSent value written on customer saves and whether order-info edits reset
     * fldSent.
     */
    var liteVersion = false
    private var disablePin = false
    private var servicePercentage = 0
    /**
     * Row id of the order; used to build the OrderManager, the content URI for updates, and the
     * print task.
     */
    private var liteID: Long = 0
    private var displayReference: Long = 0
    private lateinit var lineAdapter: LineAdapter
    /**
     * Cached copy of the order; renderData reloads it, and the menu actions and dialogs read their
     * values from it.
     */
    private var order: com.melterio.models.Order? = null
    /**
     * Kept so onPause can reach the running print task's progress dialog.
     */
    private var salesPrintTask: AsyncTask<String?, Int?, String?>? = null
    /**
     * Held as a field so the asynchronous email callback and the customer dialog can close it
     * later.
     */
    var dialogEmailReceipt: MaterialDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = OrderClosedLayoutBinding.inflate(layoutInflater)
        setContentView(binding.root)

        context = this
        preferences = PreferenceManager.getDefaultSharedPreferences(this)
        // Defaults to 1, so PIN prompts stay on unless an employee count of 0 is stored.
        employeeCount = preferences.getInt("employee_count", 1)
        registerName = preferences.getString("registerName", getString(R.string.lbl_register))
        auditLog = preferences.getBoolean("audit_log", false)
        liteVersion = preferences.getBoolean("liteVersion", false)
        servicePercentage = preferences.getInt("service_charge", 0)
        accountID = preferences.getInt("accountid", 0)
        disablePin = preferences.getBoolean("disable_pin", false)

        // orderManager is only created when extras are present, and configureUI and renderData
        // both use it, so this screen must be started with the order id in its extras.
        val bundle = intent.extras
        if (bundle != null) {
            liteID = bundle.getLong("_id", 0)
            displayReference = bundle.getLong("fldDisplayReference", 0)
            orderManager = OrderManager(context, liteID)
        }

        // Order matters: the toolbar needs displayReference from the extras, and the list and
        // totals need orderManager.
        setupToolbar()
        configureUI()
        renderData()
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar.toolbar)
        supportActionBar?.apply {
            // For example, register "Till 1" and reference 42 give the title "Till 1 - 42".
            title = "$registerName - $displayReference"
            setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun configureUI() {
        lineAdapter = LineAdapter(ArrayList(), this)

        binding.recycler.apply {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            itemAnimator = DefaultItemAnimator()
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
            // The lines are loaded synchronously from the order manager and handed to the adapter
            // before it is attached.
            adapter = lineAdapter.apply { setData(orderManager.getLinesByOrderId()) }
        }
    }

    /**
     * Reloads the order on every call, so after a line deletion the totals shown are the
     * recalculated ones, and the refreshed copy is cached for later menu actions.
     */
    private fun renderData() {
            order = orderManager.getOrderById()
            order?.let {
                binding.txtTotal.text = format2c(it.total)
                binding.txtSubTotal.text = format2c(it.subTotal)
                binding.txtDiscount.text = format2c(it.discountValue)
                // The red colour is only applied when a discount exists and is never reset by a
                // later call.
                if (it.discountValue > 0) binding.txtDiscount.setTextColor(
                    ContextCompat.getColor(
                        binding.txtDiscount.context,
                        android.R.color.holo_red_light
                    )
                )
                binding.lblDiscount.text = String.format(
                    resources.getString(R.string.discount),
                    it.discountPercentage
                )
                binding.txtTax.text = format2c(it.tax)

                // The service group is revealed only when a service percentage is configured and
                // the order's serviceCharge field is 0; otherwise the group keeps its layout
                // default.
                if (servicePercentage > 0 && it.serviceCharge == 0) {
                    binding.txtServiceCharge.text = format2c(it.serviceTotal)
                    binding.grpService.visibility = View.VISIBLE
                }

                val tips = it.tips
                // Tips appear only when positive; a zero tip leaves the group as laid out.
                if (tips > 0) {
                    binding.txtTips.text = format2c(tips)
                    binding.grpTips.visibility = View.VISIBLE
                }

                binding.txtCash.text = format2c(it.cash)
                binding.txtCard.text = format2c(it.card)
                binding.txtCheque.text = format2c(it.cheque)
                binding.txtCreated.text = it.createdDate
                binding.txtCompleted.text = it.updatedDate
                binding.txtCreatedBy.text = it.createdByName
                binding.txtCompletedBy.text = it.completedByName
                binding.txtItems.text = it.items.toString()
                binding.txtLines.text = it.lines.toString()

                // The name row is revealed only for a non-empty customer.
                if (it.customer.length > 0) {
                    binding.txtName.text = it.customer.toString()
                    binding.lblName.visibility = View.VISIBLE
                    binding.txtName.visibility = View.VISIBLE
                }

                binding.txtUpdated.text = it.updatedDate

                // A null or empty type hides the whole type group; any other value is shown.
                if (it.orderType == null || it.orderType.isEmpty()) binding.grpType.visibility =
                    View.GONE else {
                    binding.txtType.text = it.orderType
                    binding.grpType.visibility = View.VISIBLE
                }

                // Called with the just-loaded order, so renderOrderInfo uses the cached copy and
                // does not read the database again.
                renderOrderInfo(it)
            }
        }

    /**
     * Without an argument, as after saving the info dialog, it re-reads the order first. Table and
     * people are each shown only when greater than zero and hidden otherwise, so clearing them in
     * the dialog also hides their rows.
     */
    private fun renderOrderInfo(order: com.melterio.models.Order? = null) {
        if (order == null) this.order = orderManager.getOrderById()
        this.order?.let {
            val table = it.table
            if (table > 0){
                binding.txtTable.text = table.toString()
                binding.lblTable.visibility = View.VISIBLE
                binding.txtTable.visibility = View.VISIBLE
            } else {
                binding.lblTable.visibility = View.GONE
                binding.txtTable.visibility = View.GONE
            }

            val people = it.people
            if (people > 0){
                binding.txtPeople.text = people.toString()
                binding.lblPeople.visibility = View.VISIBLE
                binding.txtPeople.visibility = View.VISIBLE
            } else {
                binding.lblPeople.visibility = View.GONE
                binding.txtPeople.visibility = View.GONE
            }

            if (it.orderType == null || it.orderType.isEmpty()) binding.grpType.visibility =
                View.GONE else {
                binding.txtType.text = it.orderType
                binding.grpType.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Adds items with ids 2 to 6. onOptionsItemSelected matches on these same numbers, so the two
     * methods must change together.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        super.onCreateOptionsMenu(menu)
        menu.add(0, 2, 2, R.string.delete).apply { setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW) }
        menu.add(0, 3, 3, R.string.email).apply { setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW) }
        menu.add(0, 4, 4, R.string.print).apply { setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW) }
        menu.add(0, 5, 5, R.string.lbl_order_info).apply { setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW) }
        menu.add(0, 6, 6, R.string.help).apply { setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW) }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            2 -> {
                // TYPE tells onPinAccess which confirmation to open. The action, amount and
                // references are the audit details later passed to Shared.auditLog.
                val pinDetails = Bundle().apply {
                    putString("TYPE", "fldAccessDelete")
                    putLong("_id", liteID)
                    putLong("fldDisplayReference", displayReference)
                    putString("fldAction", "DELETE ORDER")
                    putDouble("fldAmount", order?.total!!)
                }
                // A PIN is requested only when there is at least one employee and PINs are not
                // disabled. Otherwise the delete confirmation opens directly.
                if (employeeCount > 0 && !disablePin)
                    PinHelper(context).showPinDialog(pinDetails)
                else showDeleteOrderConfirmation(pinDetails)
            }
            3 -> showEmailReceiptConfirmation()
            // Printing runs in the background, and its outcome comes back through
            // salesPrintUpdate.
            4 -> salesPrintTask = SalesPrint(context, liteID, null, 0).execute()

            5 -> showEditOrderInfoDialog()

            6 -> Shared.MsgDialog(
                context,
                resources.getString(R.string.msg_closed_order),
                resources.getString(R.string.app_not)
            )
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * autoDismiss(false) keeps the dialog open until a save succeeds or Cancel is pressed. Clear
     * only empties the fields and does not write anything.
     */
    private fun showEditOrderInfoDialog() {
        val dialog = MaterialDialog.Builder(context).title(R.string.lbl_order_info)
            .customView(R.layout.closed_order_info_dialog, true)
            .positiveText(R.string.save).theme(Theme.DARK).neutralText(R.string.clear)
            .negativeText(R.string.cancel).autoDismiss(false).cancelable(false)
            .callback(object : MaterialDialog.ButtonCallback() {
                override fun onPositive(dialog: MaterialDialog) {
                    val txtTable = dialog.view.findViewById<EditText>(R.id.txtTable)
                    val txtPeople = dialog.view.findViewById<EditText>(R.id.txtPeople)
                    val spinner = dialog.view.findViewById<Spinner>(R.id.spnType)

                    // An empty field becomes 0; any other text is stored as typed without numeric
                    // checks.
                    val table = if (txtTable.text.isEmpty()) 0 else txtTable.text
                    val people = if (txtPeople.text.isEmpty()) 0 else txtPeople.text
                    // Spinner position 0 means no type and is saved as an empty string.
                    val orderType =
                        if (spinner.selectedItemPosition > 0) spinner.selectedItem.toString() else ""

                    // Field 0 of the pipe-separated order info holds the table and field 7 the
                    // type, so the split list must have at least eight entries. When the order or
                    // its info is null, fldOrderInfo is written as null.
                    val orderInfo = order?.orderInfo?.let { Extensions.splitByPipe(it) }
                    orderInfo?.set(0, table.toString())
                    orderInfo?.set(7, orderType)

                    val values = ContentValues().apply {
                        put("fldOrderInfo", orderInfo?.joinToString("|"))
                        put("fldPeople", people.toString())
                    }
                    // In the full version fldSent is reset to 0 along with the edit; the lite
                    // version leaves it unchanged.
                    if (!liteVersion) values.put("fldSent", 0)

                    val uri = ContentUris.withAppendedId(
                        PosandroBase.Order.CONTENT_ID_URI_BASE,
                        liteID
                    )
                    // Only when at least one row was updated is the info reloaded, confirmed and
                    // the dialog closed. With zero rows the dialog stays open with no message.
                    if (context.contentResolver.update(uri, values, null, null) > 0) {
                        renderOrderInfo()
                        Extensions.toast(
                            this@Order,
                            resources.getString(R.string.lbl_order_info_saved),
                            Toast.LENGTH_SHORT
                        )
                        dialog.dismiss()
                    }
                }

                override fun onNeutral(dialog: MaterialDialog) {
                    super.onNeutral(dialog)
                    val txtTable = dialog.view.findViewById<EditText>(R.id.txtTable)
                    val txtPeople = dialog.view.findViewById<EditText>(R.id.txtPeople)
                    val spinner = dialog.view.findViewById<Spinner>(R.id.spnType)

                    txtTable.text.clear()
                    txtPeople.text.clear()
                    spinner.setSelection(0)
                }

                override fun onNegative(dialog: MaterialDialog) {
                    super.onNegative(dialog)
                    dialog.dismiss()
                }
            }).build()

        // The fields are filled after build() and before show(), using the view the builder
        // inflated.
        val txtTable = dialog.view.findViewById<EditText>(R.id.txtTable)
        val txtPeople = dialog.view.findViewById<EditText>(R.id.txtPeople)
        val spinner = dialog.view.findViewById<Spinner>(R.id.spnType)
        val adapter = ArrayAdapter.createFromResource(
            this, R.array.order_type,
            android.R.layout.simple_spinner_item
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter

        // getPosition returns -1 for an unknown type, and the check also skips position 0, so the
        // spinner stays on its first entry in both cases.
        val spinnerPosition = adapter.getPosition(order?.orderType)
        if (spinnerPosition > 0) spinner.setSelection(spinnerPosition)

        // Prefills the table from field 0 of the stored order info, matching where the save
        // handler writes it.
        val orderInfo = order?.orderInfo?.let { Extensions.splitByPipe(it) }
        if (orderInfo != null) {
            txtTable.setText(orderInfo[0])
        }
        txtPeople.setText(order?.people.toString())

        dialog.show()
    }

    /**
     * An invalid address only shows a toast and keeps the dialog open. A valid one starts the
     * send, and the dialog is closed from the network callback.
     */
    private fun showEmailReceiptConfirmation() {
        dialogEmailReceipt = MaterialDialog.Builder(context).title(R.string.app_not)
            .customView(R.layout.email_receipt_dialog, true)
            .positiveText(R.string.lbl_send)
            .theme(Theme.DARK)
            .negativeText(R.string.cancel)
            .autoDismiss(false)
            .cancelable(false)
            .callback(object : MaterialDialog.ButtonCallback() {
                override fun onPositive(dialog: MaterialDialog) {
                    val txtName = dialog.view.findViewById<EditText>(R.id.txt_name)
                    val txtEmail = dialog.view.findViewById<EditText>(R.id.txt_email)

                    if (!Shared.isValidEmail(txtEmail.text.toString())) toast(
                        this@Order, resources.getString(R.string.valid_email),
                        Toast.LENGTH_SHORT
                    ) else {
                        sendReceiptEmail(
                            txtName.text.toString().trim(),
                            txtEmail.text.toString().trim()
                        )
                    }
                }

                override fun onNegative(dialog: MaterialDialog) {
                    super.onNegative(dialog)
                    dialog.dismiss()
                }
            }).show()
    }

    /**
     * When the device is offline, only a toast is shown. When online, a progress dialog is shown
     * and the account id, email, order did/ref and display reference are posted asynchronously.
     * Retrofit delivers the response on the main thread, so the callback can update dialogs
     * directly.
     */
    private fun sendReceiptEmail(name: String, email: String) {
        if (Shared.isOnline(context)) {
            val progressDialog = MaterialDialog.Builder(context).content(R.string.sending_email)
                .progress(true, 0)
                .cancelable(false).build()
            progressDialog.show()

            val map = HashMap<String, String>()

            map["accountid"] = accountID.toString()
            map["email"] = email
            map["did"] = order?.did.toString()
            map["ref"] = order?.ref.toString()
            map["orderDisplayReference"] = displayReference.toString()

            ServiceAPI.getServiceAPIClient(null).sendReceiptEmail(map)
                .enqueue(object : Callback<Any> {
                    override fun onResponse(
                        call: Call<Any>,
                        response: Response<Any>
                    ) {
                        progressDialog.dismiss()
                        dialogEmailReceipt?.dismiss()
                        val body = response.body()
                        // A missing body, as with an error status, shows the code and message (for
                        // example "500 Internal Server Error") and skips any customer saving.
                        if (body == null) {
                            Shared.MsgDialog(context, "${response.code()} ${response.message()}", resources.getString(R.string.app_not))
                            return
                        }
                        // The untyped body is serialized back to JSON so its "msg" field can be
                        // read; an empty message shows no dialog.
                        var result = Gson().toJson(body)
                        var resultJSON = JSONObject(result)
                        var msg = resultJSON.getString("msg")

                        if (msg.isNotEmpty()) Shared.MsgDialog(
                            context,
                            resultJSON.getString("msg"), resources.getString(R.string.app_not)
                        )

                        // A customer record is written only when a name was entered. Contact,
                        // address and postcode are stored blank and fldUpdated gets the current
                        // time.
                        if (name.isNotEmpty()) {
                            val values = ContentValues()
                            values.put("fldName", name)
                            values.put("fldContact", "")
                            values.put("fldEmail", email)
                            values.put("fldAddress1", "")
                            values.put("fldAddress2", "")
                            values.put("fldAddress3", "")
                            values.put("fldAddress4", "")
                            values.put("fldAddress5", "")
                            values.put("fldPostcode", "")
                            values.put("fldUpdated", Shared.fmt.print(DateTime()))

                            // The lookup is by email only. A positive result is used as the
                            // existing customer's id, so a Yes in the dialog below overwrites that
                            // record, while 0 makes insertOrUpdateCustomer insert a new one.
                            val customerExists =
                                CustomerManager.checkIfCustomerExists(context, 0, "", email)

                            if (customerExists > 0) {
                                MaterialDialog.Builder(context).title(R.string.app_not)
                                    .content(R.string.lbl_customer_already_exists)
                                    .positiveText(R.string.yes).theme(Theme.DARK)
                                    .negativeText(R.string.no).autoDismiss(false)
                                    .cancelable(false)
                                    .callback(object : MaterialDialog.ButtonCallback() {
                                        override fun onPositive(dialog: MaterialDialog) {
                                            // fldSent is 1 in the lite version and 0 otherwise,
                                            // the same rule as for a new customer below.
                                            values.put(
                                                "fldSent",
                                                if (liteVersion) 1 else 0
                                            )
                                            CustomerManager.insertOrUpdateCustomer(
                                                context,
                                                customerExists, values
                                            )
                                            dialog.dismiss()
                                            dialogEmailReceipt?.dismiss()
                                        }

                                        override fun onNegative(dialog: MaterialDialog) {
                                            super.onNegative(dialog)
                                            dialog.dismiss()
                                        }
                                    }).show()
                            } else {
                                dialogEmailReceipt?.dismiss()
                                values.put("fldSent", if (liteVersion) 1 else 0)
                                CustomerManager.insertOrUpdateCustomer(context, 0, values)
                            }
                        }
                    }

                    // On failure only the progress dialog closes, so the email dialog stays open
                    // for another attempt.
                    override fun onFailure(call: Call<Any>, t: Throwable) {
                        progressDialog.dismiss()
                    }
                })
        } else {
            toast(this, resources.getString(R.string.msg_not_online), Toast.LENGTH_SHORT)
        }
    }

    /**
     * On Yes the order is deleted, passing !liteVersion, then the audit entry is written with the
     * PIN bundle and the screen finishes. autoDismiss(false) means No must dismiss explicitly.
     */
    private fun showDeleteOrderConfirmation(pinDetails: Bundle) {
        val msg = "${resources.getString(R.string.void_order)}\n\n${registerName} - $displayReference"
        MaterialDialog.Builder(context).title(R.string.lbl_delete_order)
            .content(msg).positiveText(R.string.yes).theme(Theme.DARK).negativeText(R.string.no)
            .autoDismiss(false).cancelable(false)
            .callback(object : MaterialDialog.ButtonCallback() {
                override fun onPositive(dialog: MaterialDialog) {
                    orderManager.deleteOrderById(!liteVersion)
                    toast(
                        this@Order,
                        resources.getString(R.string.order_confirm_delete),
                        Toast.LENGTH_LONG
                    )

                    Shared.auditLog(context, auditLog, pinDetails, displayReference)

                    finish()
                }

                override fun onNegative(dialog: MaterialDialog) {
                    super.onNegative(dialog)
                    dialog.dismiss()
                }
            }).show()
    }

    /**
     * The Line object travels in the bundle as a Serializable, so the same line reaches the
     * confirmation whether or not the PIN dialog is shown in between.
     */
    override fun onLongLineClick(line: Line) {
        val pinDetails = Bundle().apply {
            putString(
                "TYPE",
                "fldAccessDeleteLine"
            )
            putString("fldAction", "DELETED LINE")
            putDouble("fldAmount", line.lineTotal)
            putSerializable("line", line)
        }

        if (employeeCount > 0 && !disablePin) PinHelper(context).showPinDialog(pinDetails)
        else showDeleteLineConfirmation(pinDetails)
    }

    /**
     * Tender access has no use on this screen, so this callback does nothing.
     */
    override fun onTenderAccess(pinDetails: Bundle) {}

    private fun showDeleteLineConfirmation(pinDetails: Bundle) {
        // The bundle must contain the "line" entry put there by onLongLineClick; the cast assumes
        // it does.
        val line = pinDetails.getSerializable("line") as Line
        line.let {
            val itemName =
                LineUtils.getItemWithForcedMods(it.item, it.forcedModifier)
            // For example, quantity 2 of an item with a forced modifier reads "2 x " followed by
            // the combined name from LineUtils.
            val msg = "${it.qty} x $itemName"
            val content =
                "${resources.getString(R.string.msg_delete_line)}\n\n$msg"
            MaterialDialog.Builder(context).title(R.string.app_not).content(content)
                .positiveText(R.string.yes).theme(Theme.DARK).negativeText(R.string.no)
                .autoDismiss(false).cancelable(false)
                .callback(object : MaterialDialog.ButtonCallback() {
                    override fun onPositive(dialog: MaterialDialog) {
                        // Totals are recalculated only when the database delete removed a row.
                        // Tender totals are then refreshed with the order's existing cash, card,
                        // cheque and tax mode. Next come the audit entry and removal from the
                        // adapter, and renderData reloads the new figures.
                        if (orderManager.deleteLineById(it.id) > 0) {
                            // Inside this block `it` is still the deleted line and `order` is the
                            // cached order.
                            order?.let { order ->
                                orderManager.updateTotals()
                                orderManager.updateTenderedTotals(
                                    it, order.cash,
                                    order.card, order.cheque, order.taxIncExc
                                )
                                Shared.auditLog(baseContext, auditLog, pinDetails, displayReference)
                                lineAdapter.deleteLine(line)

                                renderData()
                                toast(
                                    this@Order, resources.getString(R.string.lbl_line_deleted),
                                    Toast.LENGTH_LONG
                                )
                                dialog.dismiss()
                            }
                        }
                    }

                    override fun onNegative(dialog: MaterialDialog) {
                        super.onNegative(dialog)
                        dialog.dismiss()
                    }
                }).show()
        }
    }

    companion object {
        private val TAG = com.melterio.models.Order::class.java.simpleName
    }

    override fun onPause() {
        super.onPause()
        // Closes the print task's progress dialog only while the task is running, so it is not
        // left showing on the paused activity.
        if (salesPrintTask != null && salesPrintTask!!.status == AsyncTask.Status.RUNNING) (salesPrintTask as SalesPrint)._progressDialog.dismiss()
    }

    /**
     * Routes on the TYPE value set when the bundle was built; any other type is ignored.
     */
    override fun onPinAccess(pinDetails: Bundle) {
        val type = pinDetails.getString("TYPE", "")
        when (type) {
            "fldAccessDelete" -> {
                showDeleteOrderConfirmation(pinDetails)
            }

            "fldAccessDeleteLine" -> {
                showDeleteLineConfirmation(pinDetails)
            }
        }
    }

    /**
     * A null or empty error message counts as a successful print and shows a short toast; anything
     * else is shown in a message dialog.
     */
    override fun salesPrintUpdate(errorMessage: String?) {
        if (errorMessage != null && errorMessage.isNotEmpty()) {
            Shared.MsgDialog(this, errorMessage, resources.getString(R.string.app_not))
        } else {
            toast(this, resources.getString(R.string.print_success), Toast.LENGTH_SHORT)
        }
    }
}
