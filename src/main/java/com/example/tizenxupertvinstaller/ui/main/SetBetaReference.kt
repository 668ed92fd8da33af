package com.example.tizenxupertvinstaller.ui.main

import kotlin.jvm.internal.FunctionReferenceImpl

/** Method-reference equivalent of `viewModel::setBeta`, used by the install screen. */
internal class SetBetaReference(receiver: InstallerViewModel) :
    FunctionReferenceImpl(1, receiver, InstallerViewModel::class.java, "setBeta", "setBeta(Z)V", 0),
    Function1<Boolean, Any?> {
    /**
     * The receiver is always the InstallerViewModel given to the constructor, so this cast holds.
     */
    override fun invoke(p1: Boolean) = (receiver as InstallerViewModel).setBeta(p1)
}
