/*
 * Signals a Samsung API error as an IOException.
 */
package com.example.tizenxupertvinstaller.cert

import java.io.IOException

class SamsungApiException(message: String) : IOException(message)
