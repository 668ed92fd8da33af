package com.example.tizenxupertvinstaller.install

import java.io.IOException

/**
 * The TV answered but refused the install.
 *
 * Carries the raw install output so the caller can log it whole.
 */
class TvInstallException(val output: String) : IOException("The TV could not install the package")
