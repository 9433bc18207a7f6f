package com.bratavia.berbixverify.fragments

interface CameraPermissionListener {
    fun onPermissionGranted()
}
