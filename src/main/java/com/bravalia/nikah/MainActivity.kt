/*
 * Hosts the site in a full-screen WebView and fills in what a plain WebView cannot do: app links
 * go to outside apps, file downloads go through DownloadManager and then open in a PDF viewer, and
 * page file inputs get a camera-or-gallery chooser. A loading overlay is added before the first
 * load and removed when a page finishes. onPageFinished is the hub: each finished page re-checks
 * storage permission, creates the app folder, records the URL and offers the URL for app handoff.
 * A download runs in a coroutine that suspends until a Timer-driven poll of DownloadManager sees
 * success or failure, then opens the file from a path chosen by API level. The file chooser
 * callback and the camera output URI are kept in fields between takePhoto and onActivityResult.
 */
package com.bravalia.nikah

import android.Manifest
import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.bravalia.nikah.databinding.ActivityMainBinding
import com.bravalia.nikah.databinding.ProgressLayoutBinding

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Timer
import java.util.TimerTask

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.coroutines.resume

@Suppress("DEPRECATION")
class MainActivity : AppCompatActivity() {
    /**
     * Set in onCreate before initWebView; every view access below goes through it, so nothing may
     * use it earlier.
     */
    private lateinit var binding: ActivityMainBinding
    /**
     * Id of the latest enqueue; each download overwrites it, which is why the poll copies it
     * before scheduling.
     */
    private var downloadId: Long = 0
    /**
     * Below R this is both the download folder and the folder createFolder makes under the
     * external storage root; at R and above downloads go to the public Downloads directory
     * instead.
     */
    val folderName = "IndiaNikah"
    /**
     * Shared with downloadManager below and reassigned on each call of downloadBioDataPdf.
     */
    var query: DownloadManager.Query? = null
    var downloadManager: DownloadManager? = null
    var c: Cursor? = null
    /**
     * Pending answer for a page file input, set in onShowFileChooser and cleared in chooseAbove
     * after one onReceiveValue, so the next file input can open a chooser again.
     */
    private var mUploadCallbackAboveL: ValueCallback<Array<Uri>>? = null
    private var mUploadCallbackBelow: ValueCallback<Uri?>? = null
    /**
     * Last URL reported by onPageFinished; a null URL leaves the previous value.
     */
    private var whatsUrl: String = ""

    /**
     * Content URI of the camera output file made in takePhoto; chooseAbove falls back to it when
     * the result carries no picked image.
     */
    private var imageUri: Uri? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Inflated before initWebView so that the WebView and root view exist when it runs.
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        initWebView()
    }

    /**
     * Sets up the overlay, navigation client, settings, first load and download listener; both
     * clients are set before loadUrl, so the first page already goes through them.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun initWebView() {
        // The overlay sits over the WebView until the first onPageFinished removes it.
        addLoadingView(binding.root)

        binding.wvIndiaNikah.webViewClient = object : WebViewClient() {
            // Runs for each finished page, so the permission checks and the link handoff repeat on
            // every navigation, not only the first.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.e("NIKAHURLS", "URL 2: $url")

                // Overlay removal is posted to the UI thread; the permission and handoff calls
                // after it run straight away on this callback.
                runOnUiThread {
                    removeLoadingView(binding.root)
                }
                // Two separate requests: this one asks for write and read under
                // STORAGE_PERMISSION_CODE, onPermission asks only for read under PERMISSION_CODE,
                // and onRequestPermissionsResult tells them apart by code.
                checkPermissionAndCreateFolder()
                onPermission()
                if (url != null) {
                    whatsUrl = url
                }
                // Offers the finished URL for handoff to an outside app when it was not stopped
                // before loading.
                openMediaShareOption(url)
            }


            // This String overload is separate from the WebResourceRequest overload below, which
            // answers on its own without calling this one.
            override fun shouldOverrideUrlLoading(wv: WebView?, url: String): Boolean {
                Log.e("NIKAHURLS", "URL 3: $url")
                // These schemes are handed to the package pinned by setPackage, and tel: to the
                // dialer. Both outcomes return true, so the WebView never tries to load a scheme it
                // cannot handle.
                if (url.startsWith("phone:") || url.startsWith("api.whatsapp.com:") || url.startsWith("whatsapp://") || url.startsWith(
                        "whatsapp://send/"
                    ) || url.startsWith("tel:") || url.startsWith("whatsapp:")
                ) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        // With the package pinned, a missing app makes startActivity throw, so the
                        // catch shows the toast; tel: is left to whatever app handles dialing.
                        if (!url.startsWith("tel:")) intent.setPackage("com.whatsapp")
                        startActivity(intent)
                        return true
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(this@MainActivity, "Whatsapp app not installed in your phone", Toast.LENGTH_SHORT).show()
                        e.printStackTrace()
                        return true
                    }

                } else if (url.contains("/pdf/")) {
                    // URLs with /pdf/ in them are consumed here, so the WebView does not navigate
                    // to them.
                    Log.d(TAG, "shouldOverrideUrlLoading: ")
                    MainScope().launch {
                    }
                    return true
                }
                // Every other URL loads in the WebView as usual.
                return false
            }

            // Returns false for every request, so the WebView loads the URL itself.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                return false
            }
        }

        binding.wvIndiaNikah.settings.javaScriptEnabled = true
        binding.wvIndiaNikah.webChromeClient = initChromeWebViewClient()
        binding.wvIndiaNikah.settings.domStorageEnabled = true
        binding.wvIndiaNikah.settings.allowFileAccess = true
        binding.wvIndiaNikah.settings.allowContentAccess = true
        binding.wvIndiaNikah.settings.useWideViewPort = true
        // Replaces the whole user agent with this fixed string rather than appending to it;
        // downloads send the same value as their User-Agent header.
        binding.wvIndiaNikah.settings.userAgentString = "android"
        binding.wvIndiaNikah.setLayerType(View.LAYER_TYPE_HARDWARE, null)

        // Loaded only after both clients and all settings are in place.
        binding.wvIndiaNikah.loadUrl(INDIA_NIKAH_URL)

        // The file name comes only from Content-Disposition, so a download without that header is
        // ignored.
        binding.wvIndiaNikah.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            if (contentDisposition != null) {
                var fileName = contentDisposition
                // Keeps the text after the first "filename=". For example, `attachment;
                // filename="bio.pdf"` becomes `"bio.pdf"`, and the next step strips the quotes to
                // give `bio.pdf`. Without "filename=" the name is empty and skipped below.
                fileName = fileName.split("filename=").toTypedArray().getOrElse(1) { "" }
                fileName =
                    fileName.replace("filename=", "").replace("\"", "").trim()
                // Drops any directory part, so `../x.pdf` or `a\x.pdf` becomes `x.pdf` and the
                // file stays in the chosen folder.
                fileName = fileName.substringAfterLast('/').substringAfterLast('\\')
                // An empty name or a bare dot entry ends the download before anything is enqueued.
                if (fileName.isEmpty() || fileName == "." || fileName == "..") {
                    return@setDownloadListener
                }

                // The folder picked here must match where the show functions look: Downloads at R
                // and above, folderName below.
                val folder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Environment.DIRECTORY_DOWNLOADS
                } else {
                    folderName
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val file = File("${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)}", fileName)
                    // An old file of the same name is deleted first, so the file found at this
                    // path afterwards is the new download.
                    if (file.exists()) {
                        file.delete()
                    }
                    // MainScope runs on the main thread; downloadBioDataPdf suspends without
                    // blocking it, and the viewer opens only on a true result.
                    MainScope().launch {
                        if (downloadBioDataPdf(
                                url, userAgent,
                                fileName, folder
                            )
                        ) {
                            showPdfAfterAndroid11(fileName)
                        }
                    }
                } else {
                    // Below R the storage permission must already be held; otherwise it is
                    // requested and this download is dropped, so the user has to start it again.
                    if (checkPermission()) {
                        val file = File("${Environment.getExternalStorageDirectory()}/$folderName", fileName)
                        if (file.exists()) {
                            file.delete()
                        }
                        MainScope().launch {
                            if (downloadBioDataPdf(
                                    url, userAgent,
                                    fileName, folder
                                )
                            ) {
                                showPdfBeforeAndroid11(fileName)
                            }
                        }
                    } else {
                        Log.d(TAG, "onCreate: Permission was not granted, request")
                        requestPermission()
                    }


                }

            }
        }

    }

    /**
     * At R and above checkPermission means all-files access, and requestPermission does nothing
     * unless that is already held, so the folder is made only when access exists.
     */
    private fun checkPermissionAndCreateFolder() {
        if (checkPermission()) {
            Log.d(TAG, "onCreate: Permission already granted, create folder")
            createFolder()
        } else {
            Log.d(TAG, "onCreate: Permission was not granted, request")
            requestPermission()
        }
    }

    /**
     * Works on a URL that has already finished loading: it stops the WebView, hands the URL to an
     * outside app and steps the WebView back to the page before the link. Unlike
     * shouldOverrideUrlLoading, the share schemes here are not pinned to a package, so any app
     * that handles them may open.
     */
    private fun openMediaShareOption(url: String?) {
        url?.let {
            if (it.startsWith("phone:") || it.startsWith("api.whatsapp.com:") || it.startsWith("whatsapp://") || it.startsWith(
                    "whatsapp://send"
                ) || it.startsWith("tel:") || it.startsWith("whatsapp:")
            ) {
                try {
                    binding.wvIndiaNikah.stopLoading()
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    intent.data = Uri.parse(url)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(intent)
                    // Runs only when startActivity did not throw; on failure the WebView stays on
                    // the stopped page.
                    binding.wvIndiaNikah.goBack()
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this, "Whatsapp app not installed in your phone", Toast.LENGTH_SHORT).show()
                    e.printStackTrace()
                }
            } else if (url.startsWith("https://m.youtube.com/")) {
                try {
                    binding.wvIndiaNikah.stopLoading()
                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    i.data = Uri.parse(url)
                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(i)
                    binding.wvIndiaNikah.goBack()
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this, "Youtube app not installed in your phone", Toast.LENGTH_SHORT).show()
                    e.printStackTrace()
                }
            } else if (url.startsWith("https://m.facebook.com/")) {
                try {
                    binding.wvIndiaNikah.stopLoading()
                    val i = Intent(Intent.ACTION_VIEW)
                    // getFacebookUrl rewrites the URL into the app's scheme by installed version;
                    // when the app is missing it returns the web URL unchanged, the pinned package
                    // makes startActivity throw, and the toast appears.
                    i.data = Uri.parse(getFacebookUrl(this@MainActivity, url))
                    i.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    i.setPackage("com.facebook.katana")
                    startActivity(i)
                    binding.wvIndiaNikah.goBack()
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this, "Facebook app not installed in your phone", Toast.LENGTH_SHORT).show()
                    e.printStackTrace()
                }
            } else if (url.startsWith("tg://")) {
                try {
                    binding.wvIndiaNikah.stopLoading()
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    intent.data = Uri.parse(url)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    intent.setPackage("org.telegram.messenger")
                    startActivity(intent)
                    binding.wvIndiaNikah.goBack()
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this, "Telegram app not installed in your phone", Toast.LENGTH_SHORT).show()
                    e.printStackTrace()
                }
            } else if (url.contains("/pdf/")) {
                Log.d(TAG, "shouldOverrideUrlLoading: ")
                MainScope().launch {
                }
            }
        }

    }

    /**
     * Enqueues the download with the page's cookies and user agent so the server sees the same
     * session, then suspends until polling sees success (true) or failure (false); an exception
     * while building or enqueuing resumes with false.
     */
    private suspend fun downloadBioDataPdf(
        url: String,
        userAgent: String,
        filename: String, folderName: String
    ): Boolean {

        return suspendCancellableCoroutine {
            try {
                val request = DownloadManager.Request(
                    Uri.parse(url)
                )

                request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url))
                request.addRequestHeader("User-Agent", userAgent)
                request.setDescription("Downloading file...")
                request.allowScanningByMediaScanner()
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                // The folder is taken relative to the external public root, so the caller's choice
                // of folder decides where the file lands.
                request.setDestinationInExternalPublicDir(folderName, filename)

                // downloadManager and query are fields, so a second download started before the
                // first finishes replaces them.
                downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                downloadId = downloadManager!!.enqueue(request)
                query = DownloadManager.Query()
                query!!.setFilterById(downloadId)
                if (query != null) {
                    query!!.setFilterByStatus(
                        DownloadManager.STATUS_FAILED or DownloadManager.STATUS_PAUSED or DownloadManager.STATUS_SUCCESSFUL or DownloadManager.STATUS_RUNNING or DownloadManager.STATUS_PENDING
                    )
                } else {
                    it.resume(false)
                }

                // Poll the download status until it succeeds or fails. Each download polls its own
                // query and id, which a later download does not replace.
                val ownQuery = query!!
                val ownId = downloadId
                val timer = Timer()
                // Starts after 100 ms and then repeats every 1 ms on the Timer's own thread; the
                // continuation is resumed from that thread and the coroutine carries on in
                // MainScope.
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        ownQuery.setFilterById(ownId)
                        val cursor = (getSystemService(DOWNLOAD_SERVICE) as DownloadManager).query(
                            ownQuery
                        )
                        // Only the first row is read. The query is filtered to a single download
                        // id, so it holds at most one row; a download removed from its
                        // notification has none and counts as failed.
                        val status = if (cursor.moveToFirst())
                            cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) else DownloadManager.STATUS_FAILED
                        cursor.close()
                        // PENDING, RUNNING and PAUSED match no branch, so polling goes on; cancel
                        // stops the timer once the single resume has happened.
                        when (status) {
                            DownloadManager.STATUS_SUCCESSFUL -> {
                                it.resume(true)
                                timer.cancel()
                            }
                            DownloadManager.STATUS_FAILED -> {
                                it.resume(false)
                                timer.cancel()
                            }
                        }
                    }
                }, 100, 1L)
            } catch (e: Exception) {
                e.stackTrace
                it.resume(false)
            }
        }
    }

    /**
     * Only reached below R, where a content URI to the file in the app folder is passed to the
     * viewer, so the provider's paths must cover that folder too.
     */
    fun showPdfBeforeAndroid11(fileName: String) {
        val file: File = File("${Environment.getExternalStorageDirectory()}/$folderName", fileName)
        val intent: Intent = Intent()
        intent.setAction(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The authority must match the FileProvider declared for the app, and the read-grant flag
        // lets the viewer open the content URI without storage permission of its own.
        intent.setDataAndType(FileProvider.getUriForFile(this, "com.bravalia.nikah.provider", file), "application/pdf")
        this@MainActivity.startActivity(intent)
    }

    /**
     * Opens the file in the public Downloads directory, the same path the download listener
     * cleared and downloadBioDataPdf wrote to for R and above.
     */
    fun showPdfAfterAndroid11(fileName: String) {
        val file: File =
            File("${Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)}", fileName)

        val contentUri =
            FileProvider.getUriForFile(this, "com.bravalia.nikah.provider", file)

        val intent: Intent = Intent()
        intent.setAction(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(contentUri, "application/pdf")
        this@MainActivity.startActivity(intent)
    }

    /**
     * Inflated without attaching and then added by hand and raised above the WebView;
     * removeLoadingView finds it again by R.id.loading_view, so the layout root must carry that
     * id.
     */
    private fun addLoadingView(parentView: ViewGroup) {
        val binding = ProgressLayoutBinding.inflate(layoutInflater, parentView, false)
        parentView.addView(binding.root)
        parentView.bringChildToFront(binding.root)
    }

    private fun removeLoadingView(parentView: ViewGroup) {
        try {
            // Looked up by id in the root view, so only the first view with that id is removed.
            val existingView = parentView.findViewById<ConstraintLayout>(R.id.loading_view)

            parentView.apply {
                removeView(existingView)
            }

        } catch (e: Exception) {
            e.stackTrace
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (binding.wvIndiaNikah.canGoBack()) {
            binding.wvIndiaNikah.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Asks only for read access, under PERMISSION_CODE; below M permissions are granted at
     * install, so nothing is asked.
     */
    private fun onPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val storagePermission: Int = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
            if (storagePermission == PackageManager.PERMISSION_DENIED) {
                requestPermissions(
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                    PERMISSION_CODE
                )
            }
        }
    }

    /**
     * PERMISSION_CODE answers onPermission; STORAGE_PERMISSION_CODE answers requestPermission,
     * whose array lists write first and read second, so grantResults[0] and [1] map to those.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_CODE) {
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Permission required, Please accept permission", Toast.LENGTH_SHORT).show()
            }
        } else if (requestCode == STORAGE_PERMISSION_CODE) {

            if (grantResults.isNotEmpty()) {
                val writeStorageAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED
                val readStorageAccepted = grantResults[1] == PackageManager.PERMISSION_GRANTED

                if (writeStorageAccepted && readStorageAccepted) {
                    Log.d(TAG, "onRequestPermissionsResult: External Storage Permission granted")
                    // The folder is made as soon as both grants arrive, without waiting for the
                    // next finished page.
                    createFolder()
                } else {
                    Log.d(TAG, "onRequestPermissionsResult: External Storage Permission denied...")
                }
            }
        }
    }


    /**
     * Every page file input opens the camera-or-gallery chooser, whatever fileChooserParams asks
     * for; returning true tells the WebView the callback will be answered later.
     */
    private fun initChromeWebViewClient(): WebChromeClient {
        return object : WebChromeClient() {
            override fun onShowFileChooser(
                webView: WebView?,
                valueCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                mUploadCallbackAboveL = valueCallback
                takePhoto()
                return true
            }
        }
    }

    /**
     * Only REQUEST_CODE results are handled; they go to chooseAbove while mUploadCallbackBelow is
     * null and a chooser callback is pending, otherwise a toast is shown.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CODE) {
            if (null == mUploadCallbackBelow) {
                if (null != mUploadCallbackAboveL) {
                    chooseAbove(resultCode, data)
                } else {
                    Toast.makeText(this, "an error occurred.", Toast.LENGTH_SHORT).show()
                }
            }
        }

    }

    private fun chooseAbove(resultCode: Int, data: Intent?) {
        // A picked image arrives as data.data; when no intent or no data comes back, the camera
        // output at imageUri is sent instead.
        if (RESULT_OK == resultCode) {
            if (data != null) {
                val results: Array<Uri>? = (data.data ?: imageUri)?.let { arrayOf(it) }
                mUploadCallbackAboveL?.onReceiveValue(results)
            } else if (imageUri != null) {
                imageUri?.let { mUploadCallbackAboveL?.onReceiveValue(arrayOf(it)) }
            }
        } else {
            // Cancel answers null, which the WebView takes as no file chosen.
            mUploadCallbackAboveL?.onReceiveValue(null)
        }
        // Cleared after answering so a later result cannot answer the same callback twice.
        mUploadCallbackAboveL = null
    }

    /**
     * The output URI is made before the camera intent so it can be put into it; if the file step
     * throws IOException, imageUri keeps its previous value.
     */
    private fun takePhoto() {
        try {
            val file: File = createImageFile()
            imageUri = FileProvider.getUriForFile(
                this,
                "com.bravalia.nikah.provider", file
            )
        } catch (e: IOException) {
            e.printStackTrace()
        }

        val captureImageIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        captureImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri)

        val pickPhoto = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)

        // The gallery pick is the chooser's main intent and the camera capture is added as an
        // extra entry, so both appear in one dialog.
        val chooserIntent = Intent.createChooser(pickPhoto, "Image Chooser")
        chooserIntent.putExtra(
            Intent.EXTRA_INITIAL_INTENTS,
            arrayOf<Parcelable>(captureImageIntent)
        )

        // The result comes back in onActivityResult under REQUEST_CODE.
        this@MainActivity.startActivityForResult(chooserIntent, REQUEST_CODE)
    }


    /**
     * Only builds a path named JPEG_ plus the date and time to the second, with .jpg; the camera
     * writes the file through imageUri. Two calls in the same second give the same name, and
     * getUriForFile in takePhoto needs the provider paths to cover the cache directory.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_$timeStamp"
        val storageDir = applicationContext.cacheDir
        return File("$storageDir${File.separator}$imageFileName.jpg")
    }

    /**
     * Method for return the correct Facebook URI
     * @param context
     * @param facebook_url
     * @return the URL to open in the Facebook app
     */
    private fun getFacebookUrl(context: Context?, facebook_url: String): String? {
        // Returns null only for a null context; a missing app hands back the original URL.
        if (context == null) return null
        val pm = context.packageManager
        try {
            val versionCode: Long =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    pm.getPackageInfo("com.facebook.katana", 0).longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    pm.getPackageInfo("com.facebook.katana", 0).versionCode.toLong()
                }
            // Versions at or above this value take the whole URL through facewebmodal; older ones
            // get a page path cut out by splitUrl.
            if (versionCode >= 3002850) { //newer versions of fb app
                Log.d("facebook api", "new")
                return "fb://facewebmodal/f?href=$facebook_url"
            } else { //older versions of fb app
                Log.d("facebook api", "old")
                return "fb://page/" + splitUrl(context, facebook_url)
            }
        } catch (ignored: PackageManager.NameNotFoundException) {
            Log.d("facebook api", "exception")
            return facebook_url
        }
    }

    /**
     * Returns the part after `.com/`; for example a URL ending in `.com/somepage` gives
     * `somepage`. Without `.com/`, index 1 throws, the exception is swallowed and the whole URL is
     * returned; with more than one `.com/` the split has over two parts and the whole URL is
     * returned as well.
     */
    private fun splitUrl(context: Context?, url: String): String? {
        if (context == null) return null
        var assigned_url: String? = url
        Log.d("Split string: ", "$url ")
        try {
            val splitByRegex: Array<String> = url.split(".com/").toTypedArray()
            Log.d("Split string: ", "${splitByRegex[1]} ")
            if (splitByRegex.size == 2) {
                assigned_url = splitByRegex[1]
            }
        } catch (ignored: Exception) {
        }
        return assigned_url
    }

    /**
     * mkdir makes only the last level, which is enough because the external storage root exists;
     * an existing folder is left as it is.
     */
    private fun createFolder() {
        val direct = File(Environment.getExternalStorageDirectory(), folderName)

        if (!direct.exists()) {
            if (direct.mkdir()) {
                Log.d(TAG, "Created:")
            } else {
                Log.d(TAG, "Not Created:")
            }
        }

    }

    /**
     * Below R this shows the dialog for write and read; at R and above it asks only when all-files
     * access is already held, and otherwise does nothing.
     */
    private fun requestPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()) {
            ActivityCompat.requestPermissions(
                this, arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ),
                STORAGE_PERMISSION_CODE
            )
        }
    }

    /*Check if app has permission to access external storage or not*/
    private fun checkPermission(): Boolean {
        // At R and above only all-files access counts; below R both write and read must be
        // granted.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            //Android is below 11(R)
            val write = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            val read =
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)

            write == PackageManager.PERMISSION_GRANTED && read == PackageManager.PERMISSION_GRANTED
        }
    }


    /**
     * The request codes must stay distinct, since onRequestPermissionsResult and onActivityResult
     * branch on them.
     */
    companion object {
        const val INDIA_NIKAH_URL = "https://www.indianikah.com/"
        private const val STORAGE_PERMISSION_CODE = 100
        private const val TAG = "PERMISSION_TAG"
        private const val PERMISSION_CODE = 1001
        private const val REQUEST_CODE = 1002
    }
}
