package com.bratavia.berbixverify.fragments

/** A fragment that takes over the back button; it calls [onExit] if the flow should end. */
interface BackHandler {
    fun handleBack(onExit: () -> Unit)
}
