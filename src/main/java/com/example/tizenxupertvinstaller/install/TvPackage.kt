package com.example.tizenxupertvinstaller.install

import java.io.File

/** A downloaded .wgt with the version it was published as and the ids read from its config.xml. */
data class TvPackage(
    val version: String,
    val file: File,
    val appId: String,
    val packageId: String,
)
