/*
 * Collects the point-of-sale data kept on the device into one backup model and uploads it to a
 * server when the user taps the backup button. onCreate reads the account, device and email values
 * from the default shared preferences, wires the button, and then configureData runs every
 * configure step on a background task. Each step fills part of the single myBackup object from
 * preferences or a content provider table. backupRestoreRequest runs on the UI thread, checks that
 * the key fields are set, and posts myBackup through Retrofit. It shows the server's "error" or
 * "msg" text in a dialog and keeps the button disabled while a request is in flight.
 */
package com.melterio.ui.setting

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Log
import android.view.View
import android.widget.Toast
import com.afollestad.materialdialogs.MaterialDialog
import com.google.gson.Gson
import com.melterio.R
import com.melterio.data.PosandroBase
import com.melterio.databinding.RestoreBinding
import com.melterio.models.CategoryItems
import com.melterio.models.Employee
import com.melterio.models.Item
import com.melterio.models.Modifier
import com.melterio.service.ServiceAPI
import com.melterio.ui.Home
import com.melterio.ui.customers.CustomerManager
import com.melterio.utils.BaseActivity
import com.melterio.utils.Common
import com.melterio.utils.Shared
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class Backup : BaseActivity() {
    private lateinit var context: Context
    private lateinit var binding: RestoreBinding
    private lateinit var mSharedPref: SharedPreferences
    /**
     * Single backup payload shared by both threads: the background steps in configureData write
     * it, and backupRestoreRequest reads and sends it when the button is tapped.
     */
    private val myBackup = com.melterio.models.Backup()
    /**
     * Stays 0 when the preference is missing, and the guard in backupRestoreRequest then refuses
     * to send.
     */
    private var accountID = 0
    private var deviceID = 0
    /**
     * Read with an empty-string default, so an unregistered device gives "" rather than null,
     * which the guard rejects.
     */
    private var email: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = RestoreBinding.inflate(layoutInflater)
        setContentView(binding.root)
        context = this
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(this)
        accountID = mSharedPref.getInt("accountid", 0)
        deviceID = mSharedPref.getInt("uid", 0)
        email = mSharedPref.getString("email", "")

        // The button can be tapped before configureData finishes. In that case outletID, regID or
        // inventoryName may still be unset, so the guard answers with the missing-data toast
        // instead of sending.
        binding.btnBackup.setOnClickListener { v: View -> backupRestoreRequest() }
        binding.dev.text = Common.getBuildText(context)
        setupToolbar()
        // Runs last, after the binding and toolbar exist, because it shows a dialog on this
        // activity.
        configureData()
    }

    private fun setupToolbar() {
        setSupportActionBar(binding.toolbar.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Shows a modal, non-cancelable spinner while the background task fills myBackup from
     * preferences and content provider queries.
     */
    private fun configureData() {
        val dialogProgress = MaterialDialog.Builder(this)
            .content(R.string.lbl_loading)
            .cancelable(false)
            .progress(true, 0)
            .build()
        dialogProgress.show()
        object : AsyncTask<Void?, Void?, Void?>() {

            // The steps run in sequence on one worker thread. configureOutletSettings sets
            // outletID and configureCategoryItems sets inventoryName, and the upload guard needs
            // both.
            @SuppressLint("StaticFieldLeak", "WrongThread", "Range")
            override fun doInBackground(vararg p0: Void?): Void? {
                configureTokens()
                configureDevice()
                configureOutletSettings()
                configureEmployees()
                configureCustomers()
                configureCategoryItems()
                configureMods()
                configureOthers()
                return null
            }

            protected override fun onPostExecute(v: Void?) {
                // The spinner stays up for an extra 2000 ms after loading finishes, so on a fast
                // load it is still visible for about two seconds.
                Handler(Looper.getMainLooper()).postDelayed({ dialogProgress.dismiss() }, 2000)
            }
        }.execute(null, null, null)
    }

    /**
     * Sends the collected backup to the server, after two checks: the device must be online and
     * the essential identifiers must be present.
     */
    private fun backupRestoreRequest() {
        // Disabling the button blocks a second tap while a request runs. Every branch below,
        // including failures and the early toasts, turns it back on.
        binding.btnBackup.isEnabled = false
        if (Shared.isOnline(this)) {
            // Every check must pass. For example, accountID 5, email "a@b", deviceID 3 and
            // outletID 0 fail here, because outletID comes from the "outletID" preference with a
            // default of 0.
            if (accountID > 0 && email!!.isNotEmpty() && deviceID > 0 && myBackup.outletID > 0 && !myBackup.regID.isNullOrEmpty() && !myBackup.inventoryName.isNullOrEmpty()) {
                val dialog_loading: MaterialDialog = MaterialDialog.Builder(this)
                    .content(R.string.lbl_restoring_data)
                    .cancelable(false).progress(true, 0)
                    .build()
                dialog_loading.show()
                val apiInterface = ServiceAPI.getServiceAPIClient(null)
                // The account, email and device ids go as separate arguments, and the whole
                // myBackup object goes as the request payload.
                val call = apiInterface.backupRestore(accountID, email, deviceID, myBackup)
                // Runs asynchronously; on Android, Retrofit delivers these callbacks on the main
                // thread, so the views and dialogs can be touched directly.
                call.enqueue(object : Callback<Any> {
                    override fun onResponse(call: Call<Any>, response: Response<Any>) {
                        // Logs the raw network response under the Home class name as the tag, at
                        // error level, on every response.
                        Log.e(Home::class.java.name,response.raw().networkResponse().toString())
                        dialog_loading.dismiss()
                        if (response.isSuccessful) {
                            try {
                                // The body arrives as an untyped Any. Gson turns it back into JSON
                                // text so JSONObject can read its keys. A null body becomes the
                                // text "null", which JSONObject rejects with a JSONException, and
                                // the catch below handles that.
                                val jObjResult = JSONObject(Gson().toJson(response.body()))
                                // "error" is checked first, so if both keys are present only the
                                // error text is shown. If neither key is present, no dialog
                                // appears and only the button is re-enabled.
                                if (jObjResult.has("error")) {
                                    val msg = jObjResult.getString("error")
                                    Shared.MsgDialog(context, msg, resources.getString(R.string.app_not))
                                } else if (jObjResult.has("msg")) {
                                    val msg = jObjResult.getString("msg")
                                    Shared.MsgDialog(context, msg, resources.getString(R.string.app_not))
                                }
                                binding.btnBackup.isEnabled = true
                            } catch (e: JSONException) {
                                e.printStackTrace()
                                binding.btnBackup.isEnabled = true
                            }
                        } else {
                            dialog_loading.dismiss()
                            binding.btnBackup.isEnabled = true
                            // Shows the HTTP status code followed by the network response's string
                            // form, for example a 500 status followed by the response description.
                            Shared.MsgDialog(context,response.code().toString()+ " "+response.raw().networkResponse(),
                                resources.getString(R.string.app_not))
                        }
                    }

                    // Called when the request never produced an HTTP response, for example a
                    // connection error. The throwable's text is shown to the user.
                    override fun onFailure(call: Call<Any>, t: Throwable) {
                        dialog_loading.dismiss()
                        binding.btnBackup.isEnabled = true
                        Shared.MsgDialog(context, t.toString(), resources.getString(R.string.app_not))
                    }
                })
            } else {
                // Reached when one of the required identifiers above is zero or empty, before any
                // network call is made.
                binding.btnBackup.isEnabled = true
                Toast.makeText(this, resources.getString(R.string.lbl_missing_essential_data), Toast.LENGTH_SHORT).show()
            }
        } else {
            binding.btnBackup.isEnabled = true
            Toast.makeText(this, resources.getString(R.string.msg_not_online), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Copies the access token and registration id from preferences, then the PIN of the user row
     * whose _id is 2.
     */
    private fun configureTokens() {
        myBackup.token = mSharedPref.getString("accessToken", "")
        myBackup.regID = mSharedPref.getString("regID", "")
        val proj_pin = arrayOf("_id", "fldPin")
        // The row with _id=2 is read here on its own, and configureEmployees leaves it out with
        // "_id!=2", so the two queries split the User table between them.
        val cur = contentResolver.query(PosandroBase.User.CONTENT_URI, proj_pin, "_id=2", null, null)
        if (cur != null) {
            cur.use {
                // If no such row exists, pin keeps whatever value the backup model already held.
                if (cur.moveToFirst()) {
                    myBackup.pin = cur.getString(cur.getColumnIndexOrThrow("fldPin"))
                }
            }
        }
    }

    private fun configureDevice() {
        myBackup.deviceName = mSharedPref.getString("registerName", "")
        // Manufacturer and model are joined with a single space into one string.
        myBackup.deviceModel = Build.MANUFACTURER + " " + Build.MODEL
        // This is the numeric API level, not the release name.
        myBackup.androidVersion = Build.VERSION.SDK_INT
    }

    /**
     * Fills the outlet identity from preferences, and the receipt, hours, tax and address fields
     * from the settings table.
     */
    private fun configureOutletSettings() {
        val projection = arrayOf(
            "_id",
            "fldHeader",
            "fldFooter",
            "fldOpeningTime",
            "fldClosingTime",
            "fldTax1",
            "fldTax2",
            "fldTax3",
            "fldTax4",
            "fldTaxLabel1",
            "fldTaxLabel2",
            "fldTaxLabel3",
            "fldTaxLabel4",
            "fldAddress1",
            "fldAddress2",
            "fldAddress3",
            "fldAddress4",
            "fldAddress5",
            "fldPostcode",
            "fldEmail",
            "fldContact"
        )

        // A missing preference leaves outletID at 0, which makes the upload guard fail.
        myBackup.outletID = mSharedPref.getInt("outletID", 0)
        myBackup.outletName = mSharedPref.getString("outletName", "")
        // No selection is passed, so every row is returned, but only the first row is read below.
        val cur = contentResolver.query(
            PosandroBase.Setting.CONTENT_URI,
            projection,
            null,
            null,
            null
        )
        if (cur != null) {
            cur.use {
                // If the settings table is empty, all the receipt, tax and address fields keep
                // their previous values in myBackup.
                if (cur.moveToFirst()) {
                    myBackup.receiptHeader = cur.getString(cur.getColumnIndexOrThrow("fldHeader"))
                    myBackup.receiptFooter = cur.getString(cur.getColumnIndexOrThrow("fldFooter"))
                    myBackup.openingTime = cur.getString(cur.getColumnIndexOrThrow("fldOpeningTime"))
                    myBackup.closingTime = cur.getString(cur.getColumnIndexOrThrow("fldClosingTime"))
                    myBackup.tax1 = cur.getDouble(cur.getColumnIndexOrThrow("fldTax1"))
                    myBackup.tax2 = cur.getDouble(cur.getColumnIndexOrThrow("fldTax2"))
                    myBackup.tax3 = cur.getDouble(cur.getColumnIndexOrThrow("fldTax3"))
                    myBackup.tax4 = cur.getDouble(cur.getColumnIndexOrThrow("fldTax4"))
                    myBackup.taxLabel1 = cur.getString(cur.getColumnIndexOrThrow("fldTaxLabel1"))
                    myBackup.taxLabel2 = cur.getString(cur.getColumnIndexOrThrow("fldTaxLabel2"))
                    myBackup.taxLabel3 = cur.getString(cur.getColumnIndexOrThrow("fldTaxLabel3"))
                    myBackup.taxLabel4 = cur.getString(cur.getColumnIndexOrThrow("fldTaxLabel4"))
                    myBackup.email = cur.getString(cur.getColumnIndexOrThrow("fldEmail"))
                    myBackup.contact = cur.getString(cur.getColumnIndexOrThrow("fldContact"))
                    myBackup.address1 = cur.getString(cur.getColumnIndexOrThrow("fldAddress1"))
                    myBackup.address2 = cur.getString(cur.getColumnIndexOrThrow("fldAddress2"))
                    myBackup.address3 = cur.getString(cur.getColumnIndexOrThrow("fldAddress3"))
                    myBackup.address4 = cur.getString(cur.getColumnIndexOrThrow("fldAddress4"))
                    myBackup.address5 = cur.getString(cur.getColumnIndexOrThrow("fldAddress5"))
                    myBackup.postcode = cur.getString(cur.getColumnIndexOrThrow("fldPostcode"))
                }
            }
        }
    }

    /**
     * Builds one Employee per User row, copying the name, the PIN and each access flag as an int
     * column value.
     */
    private fun configureEmployees() {
        val proj = arrayOf(
            "_id",
            "fldName",
            "fldPin",
            "fldAccessBI",
            "fldAccessReplenish",
            "fldAccessDiscounts",
            "fldAccessVoid",
            "fldAccessDelete",
            "fldAccessSplit",
            "fldAccessCash",
            "fldAccessModifyLine",
            "fldAccessDeleteLine",
            "fldAccessSync"
        )
        val cur = contentResolver.query(PosandroBase.User.CONTENT_URI, proj, "_id!=2", null, null)
        val employees: MutableList<Employee> = ArrayList()
        if (cur != null) {
            cur.use {
                // On an empty cursor, moveToFirst fails and isAfterLast is true, so the loop body
                // never runs and the list stays empty.
                cur.moveToFirst()
                while (!cur.isAfterLast()) {
                    val employee = Employee()
                    employee.id = cur.getLong(cur.getColumnIndexOrThrow("_id"))
                    employee.name = cur.getString(cur.getColumnIndexOrThrow("fldName"))
                    employee.pin = cur.getString(cur.getColumnIndexOrThrow("fldPin"))
                    employee.access_bi =
                        cur.getInt(cur.getColumnIndexOrThrow("fldAccessBI"))
                    employee.access_replenish =
                        cur.getInt(cur.getColumnIndexOrThrow("fldAccessReplenish"))
                    employee.access_discounts =
                        cur.getInt(cur.getColumnIndexOrThrow("fldAccessDiscounts"))
                    employee.access_void =
                        cur.getInt(cur.getColumnIndexOrThrow("fldAccessVoid"))
                    employee.access_delete =
                        cur.getInt(cur.getColumnIndexOrThrow("fldAccessDelete"))
                    employee.access_split =
                        cur.getInt(cur.getColumnIndexOrThrow("fldAccessSplit"))
                    employee.access_cash =
                        cur.getInt(cur.getColumnIndexOrThrow("fldAccessCash"))
                    employee.access_modify_line =
                        cur.getInt(cur.getColumnIndexOrThrow("fldAccessModifyLine"))
                    employee.access_delete_line =
                        cur.getInt(cur.getColumnIndexOrThrow("fldAccessDeleteLine"))
                    employee.access_sync =
                        cur.getInt(cur.getColumnIndexOrThrow("fldAccessSync"))
                    employees.add(employee)
                    cur.moveToNext()
                }
            }
        }
        // This is assigned even when the query returned null, so the backup then carries an empty
        // employee list rather than keeping an earlier one.
        myBackup.employees = employees
    }

    /**
     * Builds the category tree. For each category row, a second query loads the items whose
     * fldCategoryID matches, so a table with N categories runs N+1 queries.
     */
    private fun configureCategoryItems() {
        // inventoryName is one of the fields the upload guard requires, so an empty preference
        // here blocks the backup.
        myBackup.inventoryName = mSharedPref.getString("inventoryName", "")
        val proj = arrayOf(
            "_id",
            "fldCategory",
            "fldSortOrder",
            "fldModifierGroup",
            "fldPrinters",
            "fldParent",
            "fldDiscountable"
        )
        val projI = arrayOf(
            "_id",
            "fldCategoryID",
            "fldItem",
            "fldDescription",
            "fldPrice",
            "fldPurchasePrice",
            "fldTax",
            "fldUPC",
            "fldQOH",
            "fldTrigger",
            "fldTracked",
            "fldType",
            "fldForcedModifierGroup",
            "fldTranslation",
            "fldComposite",
            "fldReportingCategory"
        )
        val cur = contentResolver.query(PosandroBase.Category.CONTENT_URI, proj, null, null, null)
        val categories: MutableList<CategoryItems> = ArrayList()
        if (cur != null) {
            cur.use {
                cur.moveToFirst()
                while (!cur.isAfterLast()) {
                    val category = CategoryItems()
                    // The id is kept in a local because it is also used to build the item query's
                    // selection, for example "fldCategoryID=7".
                    val catId = cur.getLong(cur.getColumnIndexOrThrow("_id"))
                    category.id = catId
                    category.category = cur.getString(cur.getColumnIndexOrThrow("fldCategory"))
                    category.sort = cur.getInt(cur.getColumnIndexOrThrow("fldSortOrder"))
                    category.printers = cur.getString(cur.getColumnIndexOrThrow("fldPrinters"))
                    category.group = cur.getString(cur.getColumnIndexOrThrow("fldModifierGroup"))
                    category.parent = cur.getInt(cur.getColumnIndexOrThrow("fldParent"))
                    category.discountable = cur.getInt(cur.getColumnIndexOrThrow("fldDiscountable"))

                    // Items belonging to the current category
                    val cur_item =
                        contentResolver.query(
                            PosandroBase.Item.CONTENT_URI,
                            projI,
                            "fldCategoryID=$catId",
                            null,
                            null
                        )
                    // A fresh list is made for each category, so items never carry over from one
                    // category to the next.
                    val items: MutableList<Item> = ArrayList()
                    if (cur_item != null) {
                        cur_item.use {
                            cur_item.moveToFirst()
                            while (!cur_item.isAfterLast()) {
                                val item = Item()
                                item.id = cur_item.getLong(cur_item.getColumnIndexOrThrow("_id"))
                                item.item = cur_item.getString(cur_item.getColumnIndexOrThrow("fldItem"))
                                item.description = cur_item
                                    .getString(cur_item.getColumnIndexOrThrow("fldDescription"))
                                item.price = cur_item.getDouble(cur_item.getColumnIndexOrThrow("fldPrice"))
                                item.purchasePrice = cur_item
                                    .getDouble(cur_item.getColumnIndexOrThrow("fldPurchasePrice"))
                                item.tax = cur_item.getDouble(cur_item.getColumnIndexOrThrow("fldTax"))
                                item.upc = cur_item.getString(cur_item.getColumnIndexOrThrow("fldUPC"))
                                item.qoh = cur_item.getDouble(cur_item.getColumnIndexOrThrow("fldQOH"))
                                item.trigger = cur_item
                                    .getString(cur_item.getColumnIndexOrThrow("fldTrigger"))
                                item.tracked = cur_item.getInt(cur_item.getColumnIndexOrThrow("fldTracked"))
                                item.type = cur_item.getInt(cur_item.getColumnIndexOrThrow("fldType"))
                                item.forcedModifierGroup = cur_item
                                    .getString(cur_item.getColumnIndexOrThrow("fldForcedModifierGroup"))
                                item.translation = cur_item
                                    .getString(cur_item.getColumnIndexOrThrow("fldTranslation"))
                                item.composite = cur_item
                                    .getString(cur_item.getColumnIndexOrThrow("fldComposite"))
                                item.reportingCategory = cur_item
                                    .getString(cur_item.getColumnIndexOrThrow("fldReportingCategory"))
                                items.add(item)
                                cur_item.moveToNext()
                            }
                        }
                    }
                    // A category with no matching items still gets an empty list rather than null.
                    category.items = items
                    categories.add(category)
                    cur.moveToNext()
                }
            }
        }
        // The whole list replaces any previous category data in myBackup, even when no categories
        // were found.
        myBackup.categoryItems = categories
    }

    /**
     * Copies each row of the Extra table into a Modifier, keeping its name, price, group and type.
     */
    private fun configureMods() {
        val proj = arrayOf(
            "_id",
            "fldExtra",
            "fldPrice",
            "fldGroup",
            "fldType"
        )
        val cur = contentResolver.query(PosandroBase.Extra.CONTENT_URI, proj, null, null, null)
        val mods: MutableList<Modifier> = ArrayList()
        if (cur != null) {
            cur.use {
                cur.moveToFirst()
                while (!cur.isAfterLast()) {
                    val mod = Modifier()
                    mod.id = cur.getLong(cur.getColumnIndexOrThrow("_id"))
                    mod.modifier = cur.getString(cur.getColumnIndexOrThrow("fldExtra"))
                    mod.price = cur.getDouble(cur.getColumnIndexOrThrow("fldPrice"))
                    mod.group = cur.getString(cur.getColumnIndexOrThrow("fldGroup"))
                    mod.type = cur.getInt(cur.getColumnIndexOrThrow("fldType"))
                    mods.add(mod)
                    cur.moveToNext()
                }
            }
        }
        // Like the employee list, this is replaced with an empty list when the cursor is null or
        // has no rows.
        myBackup.modifiers = mods
    }

    /**
     * Splits two delimited preference strings into lists. An empty preference leaves the matching
     * backup field unchanged.
     */
    private fun configureOthers() {
        val list = mSharedPref.getString("namedDiscounts", "") as String
        if (list.isNotEmpty()) {
            // Entries are separated by semicolons. "A;B" gives ["A", "B"], and a trailing
            // separator, as in "A;B;", adds an empty last entry.
            myBackup.namedDiscounts = list.split(";").toList()
        }
        val macs = mSharedPref.getString("macAds", "") as String
        if (macs.isNotEmpty()) {
            // The MAC address list is comma separated, unlike the semicolon-separated discounts.
            // "x,y" gives two entries.
            myBackup.macAds = macs.split(",").toList()
        }
    }

    /**
     * Loads the customer list through CustomerManager using this activity's context, from the
     * background thread.
     */
    private fun configureCustomers() {
        myBackup.customers = CustomerManager.loadCustomers(context)
    }

    companion object

}
