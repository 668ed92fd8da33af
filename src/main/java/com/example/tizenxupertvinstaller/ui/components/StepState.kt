package com.example.tizenxupertvinstaller.ui.components

/** Estado de un paso del proceso de instalación. */
enum class StepState { Pending, Active, Done, Error }
