/*
 * Lists the public Downloads folder in a TextView that makes up the whole content view. When the
 * storage-read permission is missing, the folder is kept in pendingNavigation and the request is
 * launched. PermissionAndPurchaseCallback reads that field when the answer arrives and calls
 * navigateTo.
 */
package com.wireguard.android.activity

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.widget.TextView
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.io.File

/**
 * Shows the file names of a folder; a folder it may not read yet waits in pendingNavigation for the
 * storage-read permission.
 */
class TvMainActivity : AppCompatActivity() {
    var pendingNavigation: File? = null
    private lateinit var fileList: TextView

    /**
     * The cast is needed because the callback is declared for Any?; RequestPermission delivers a
     * Boolean, which the callback's id 3 branch expects.
     */
    @Suppress("UNCHECKED_CAST")
    private val permissionRequest = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
        PermissionAndPurchaseCallback(this) as ActivityResultCallback<Boolean>
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        fileList = TextView(this)
        setContentView(fileList)
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            navigateTo(downloads)
        } else {
            pendingNavigation = downloads
            permissionRequest.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    fun navigateTo(folder: File) {
        // list() returns null when the folder cannot be read or is not a directory, which leaves
        // the text empty; names are sorted as plain strings.
        fileList.text = folder.list()?.sorted()?.joinToString("\n") ?: ""
    }
}
