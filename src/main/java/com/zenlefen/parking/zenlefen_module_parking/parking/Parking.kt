package com.zenlefen.parking.zenlefen_module_parking.parking

/**
 * A gateway's entry into the parking framework: payTicket opens the ticket lookup and payment,
 * showExtract the statement of payments.
 */
abstract class Parking {
    abstract fun payTicket()

    abstract fun showExtract()
}
