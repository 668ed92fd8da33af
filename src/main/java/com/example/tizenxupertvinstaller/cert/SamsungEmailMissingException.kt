/*
 * IOException with a fixed Spanish message asking the user to add a verified email.
 */
package com.example.tizenxupertvinstaller.cert

import java.io.IOException

class SamsungEmailMissingException : IOException(
    "Tu cuenta Samsung no tiene un correo verificado. Agrégalo en account.samsung.com e inténtalo de nuevo.",
)
