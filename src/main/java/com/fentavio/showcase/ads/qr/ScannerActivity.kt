/*
 * Full-screen camera activity that scans one barcode and returns its text to the caller. The
 * camera starts in onCreate if CAMERA permission is already held, or else after the user grants
 * it. isCameraStarted stops onResume from starting it a second time, and onPause stops the camera
 * and clears the flag. The first decoded result is returned under QR_CODE_TEXT with RESULT_OK, and
 * the activity finishes. If permission is denied, the activity stays open with no camera running.
 */
package com.fentavio.showcase.ads.qr

import android.Manifest.permission.CAMERA
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.fentavio.showcase.Utils
import com.google.zxing.Result
import me.dm7.barcodescanner.zxing.ZXingScannerView

class ScannerActivity : AppCompatActivity(), ZXingScannerView.ResultHandler {
    private var mScannerView: ZXingScannerView? = null
    /**
     * True from startScanner until the next onPause.
     */
    private var isCameraStarted = false
    private val CAMERA_REQUEST_CODE = 101

    public override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        mScannerView = ZXingScannerView(this)
        setContentView(mScannerView)
        setupPermissions()
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        supportActionBar?.hide()
    }

    private fun startScanner(){
        // Registering this activity as handler routes decoded results to handleResult.
        mScannerView!!.setResultHandler(this)
        mScannerView!!.startCamera()
        isCameraStarted = true
    }

    public override fun onResume() {
        super.onResume()
        // Starts the camera again after onPause stopped it.
        if (!isCameraStarted && ContextCompat.checkSelfPermission(this, CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startScanner()
        }
    }

    public override fun onPause() {
        super.onPause()
        mScannerView!!.stopCamera()
        isCameraStarted = false
    }

    private fun setupPermissions() {
        val permission = ContextCompat.checkSelfPermission(this,
            CAMERA)

        if (permission != PackageManager.PERMISSION_GRANTED) {
            makeRequest()
        } else {
            startScanner()
        }
    }

    private fun makeRequest() {
        ActivityCompat.requestPermissions(this,
            arrayOf(CAMERA),
            CAMERA_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            CAMERA_REQUEST_CODE -> {
                // An empty grantResults array, as when the request is interrupted, is treated the
                // same as a denial.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.i(Utils.TAG, "Permission has been granted by user")
                    startScanner()
                } else {
                    Log.i(Utils.TAG, "Permission has been denied by user")
                }
            }
        }
    }

    override fun handleResult(rawResult: Result?) {
        val resultIntent = Intent()
        // A null result puts a null extra, but hasExtra in the fragment still reports the key as
        // present.
        resultIntent.putExtra(QR_CODE_TEXT, rawResult?.text)
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    companion object {
        /**
         * Request code QRCodeReaderFragment uses to start this activity and to recognise its
         * result.
         */
        const val QR_CODE_SCANNER = 102
        const val QR_CODE_TEXT = "QR_CODE_TEXT"
    }
}
