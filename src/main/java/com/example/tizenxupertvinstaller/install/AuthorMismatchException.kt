package com.example.tizenxupertvinstaller.install

import java.io.IOException

/**
 * The TV refused the install because the installed app carries another author's signature.
 * Carries the raw install output so the caller can branch programmatically.
 */
class AuthorMismatchException(val output: String) : IOException("The installed app has another author certificate")
