/*
 * An IOException that also carries an SdbFailure category with its message and cause.
 */
package com.example.tizenxupertvinstaller.sdb

import java.io.IOException

class SdbException(
    val failure: SdbFailure,
    message: String,
    cause: Throwable? = null,
) : IOException(message, cause)
