/*
 * Holds a backup of one outlet's setup, meaning address, tax rates and labels, opening hours,
 * receipt text, staff, modifiers, customers, category items and device details, as plain mutable
 * properties with no logic of their own.
 */
package com.melterio.models

class Backup {
    /**
     * This field is nullable but starts at 0, so it reads as 0 unless a caller sets it to null.
     */
    var androidVersion: Int? = 0

    var macAds: List<String>? = null

    var inventoryName:String? = null

    var outletName: String? = null

    var address1: String? = null

    var address2: String? = null

    var address3: String? = null

    var address4: String? = null

    var address5: String? = null

    var postcode: String? = null

    var contact: String? = null

    var namedDiscounts: List<String>? = null

    var outletID:Int = 0

    var email: String? = null

    var employees: List<Employee>? = null

    var modifiers: List<Modifier>? = null

    var regID:String? = null

    /**
     * tax1 to tax4 pair with taxLabel1 to taxLabel4 by their shared number, and each rate starts
     * at 0.0 rather than null.
     */
    var tax1 = 0.0

    var tax2 = 0.0

    var tax3 = 0.0

    var tax4 = 0.0

    var taxLabel1: String? = null

    var taxLabel2: String? = null

    var taxLabel3: String? = null

    var taxLabel4: String? = null

    var openingTime:String? = null

    var closingTime:String? = null

    var receiptHeader:String? = null

    var receiptFooter:String? = null

    var customers: ArrayList<Customer>? = null

    var categoryItems: List<CategoryItems>? = null

    var token:String? = null

        var deviceName:String? = null

        var deviceModel:String? = null

        var pin:String? = null

}
