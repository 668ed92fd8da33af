/*
 * Thrown by WgtSigner when a certificate is not yet valid, carrying the date its validity starts.
 */
package com.example.tizenxupertvinstaller.signing

import java.io.IOException
import java.util.Date

class CertificateNotYetValidException(val validFrom: Date) :
    IOException("The certificate is valid from $validFrom")
