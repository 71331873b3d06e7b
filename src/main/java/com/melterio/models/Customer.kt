/*
 * Holds one customer's contact and address details, and all fifteen parameters have defaults, so
 * Customer() builds an empty record with both ids and sent at 0.
 */
package com.melterio.models

data class Customer (
    var _id:Long = 0,

    var id:Long = 0,

     var name:String? = null,

    var email:String? = null,

    var contact:String? = null,

    var sent: Int = 0,

    var address1: String? = null,

    var address2: String? = null,

    var address3: String? = null,

    var address4: String? = null,

    var address5: String? = null,

    var postcode: String? = null,

    var address: String? = null,

    var other: String? = null,

    var notes: String? = null

)
