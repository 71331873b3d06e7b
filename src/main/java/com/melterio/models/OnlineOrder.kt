/*
 * Holds one online order as a mutable record: pricing amounts, customer and delivery address
 * fields, a numeric status and its order lines; since every property has a default, it can be
 * built with no arguments and filled in afterwards.
 */
package com.melterio.models

/**
 * As a data class, equality and copy() cover every property including lines, and copy() shares the
 * same lines list rather than duplicating it.
 */
data class OnlineOrder(
    var id: Long = 0,
    var orderID: Long = 0,
    var orderType: String = "",
    var slot: String = "",
    var payment: String = "",
    var qty: Int = 0,
    var subTotal: Double = 0.0,
    var discount: Double = 0.0,
    var service: Double = 0.0,
    var total: Double = 0.0,
    var name: String = "",
    var contact: String = "",
    var delivery: Double = 0.0,
    var building: String = "",
    var address1: String = "",
    var address2: String = "",
    var postcode: String = "",
    var distance: String = "",
    var formattedAddress: String = "",
    var deliveryInstructions: String = "",
    var instructions: String = "",
    var txtID: String = "",
    var status: Int = 0,
    var created: String = "",
    var lines: List<OnlineOrderLines> = ArrayList()
)
