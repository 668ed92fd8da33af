package com.example.tizenxupertvinstaller.ui.remote

/** Paneles extra del remoto (None = ninguno abierto). */
private enum class Panel { None, Numbers, Colors }
