/*
 * Drives MainActivity under Robolectric through its WebView clients, download listener, file
 * chooser, back handling and permission callbacks, and checks the intents, toasts, files and
 * requests that come out. setUp runs before every test: it empties a shared temporary folder,
 * points the external storage directories at it, clears the FileProvider root cache and builds a
 * fresh activity, so files and provider URIs from one test do not carry into the next. Helpers
 * call the shadow WebView's clients directly in place of real page loads. The download tests poll
 * because the activity checks download status on a timer thread and answers on the main looper,
 * and CursorKeepingDownloadManager records every cursor that polling opens so a test can check
 * they were all closed.
 */
package com.bravalia.nikah

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.database.Cursor
import android.net.Uri
import android.os.Looper
import android.os.Process
import android.provider.MediaStore
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebView

import androidx.core.content.FileProvider

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

import java.io.File
import java.nio.file.Files
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * Silences deprecation warnings from calls the tests make, such as the untyped getParcelableExtra
 * and onBackPressed.
 */
@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Rebuilt in setUp before every test, so no activity state carries over between tests.
     */
    private lateinit var activity: MainActivity
    /**
     * The activity's WebView, found by id; tests reach its clients and history through its shadow.
     */
    private lateinit var webView: WebView

    @Before
    fun setUp() {
        // The folder lives in the companion object and is shared by every test, so it is emptied
        // here; otherwise files such as IndiaNikah or Download/bio.pdf would survive into later
        // tests.
        storage.deleteRecursively()
        storage.mkdirs()
        // All-files access reads only with an external dir; like a phone, the public folders lie
        // under the external storage directory.
        ShadowEnvironment.addExternalDir("external")
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        // Public directories such as Download therefore resolve straight under storage, which is
        // why the download tests expect storage/Download/bio.pdf.
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.toPath())
        // FileProvider caches its roots, and Robolectric gives each test another cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // setup() takes the activity through create, start and resume, so the WebView has its
        // clients and first URL before any test looks.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The !! makes a layout without this id fail here rather than in each test.
        webView = activity.findViewById<WebView>(R.id.wv_india_nikah)!!
    }

    @Test
    fun launchLoadsTheSiteUnderTheOverlayUntilThePageFinishes() {
        val root = activity.findViewById<ViewGroup>(R.id.topView)!!
        // The loading view is the last child of topView, so it draws above the WebView until the
        // page finishes.
        assertEquals(R.id.loading_view, root.getChildAt(root.childCount - 1).id)
        assertEquals(MainActivity.INDIA_NIKAH_URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals("android", webView.settings.userAgentString)

        finishPage(MainActivity.INDIA_NIKAH_URL)

        // Finishing the start URL removes the overlay from the hierarchy, so the lookup returns
        // null.
        assertNull(activity.findViewById(R.id.loading_view))
    }

    @Test
    fun pageFinishedKeepsTheUrlAsksToReadAndMakesTheFolder() {
        // With Robolectric's default app-op mode and no read permission granted, finishing any
        // page asks for READ_EXTERNAL_STORAGE with request code 1001 and creates IndiaNikah under
        // storage.
        finishPage("https://www.indianikah.com/search")

        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(1001, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), request.requestedPermissions)
        assertTrue(File(storage, "IndiaNikah").isDirectory)
        // whatsUrl is private, so reflection reads it; renaming the field breaks this test.
        val kept = MainActivity::class.java.getDeclaredField("whatsUrl").apply { isAccessible = true }
        assertEquals("https://www.indianikah.com/search", kept.get(activity))
    }

    @Test
    fun pageFinishedWithoutAllFilesAccessMakesNoFolderAndAsksNoGrantedPermission() {
        val appOps = activity.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // Setting the all-files app op to ignored for this uid and package, with read permission
        // already granted, leaves the activity nothing to create and nothing to ask for.
        shadowOf(appOps).setMode(
            AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), activity.packageName,
            AppOpsManager.MODE_IGNORED
        )
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)

        finishPage(MainActivity.INDIA_NIKAH_URL)

        assertFalse(File(storage, "IndiaNikah").exists())
        assertNull(shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun pageFinishedHandsAppLinksToTheirAppsAndGoesBack() {
        // setCanGoBack(true) makes each handed-off link also send the WebView back, so
        // goBackInvocations grows by one per URL.
        shadowOf(webView).setCanGoBack(true)
        // Each pair is a URL and the package its intent must target, where null means no package
        // is set; the index counts the URLs already handed, so after the fourth URL four goBack
        // calls are expected.
        listOf(
            "whatsapp://send?phone=911234567890" to null,
            "tel:1234567890" to null,
            "https://m.youtube.com/watch?v=1" to null,
            "tg://resolve?domain=nikah" to "org.telegram.messenger",
        ).forEachIndexed { handed, (url, app) ->
            finishPage(url)

            // nextStartedActivity removes the intent it returns, so each round sees only the one
            // its own URL started.
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
            assertEquals(app, intent.`package`)
            assertEquals(handed + 1, shadowOf(webView).goBackInvocations)
        }
    }

    @Test
    fun facebookLinksOpenTheUrlThatSuitsTheInstalledApp() {
        val url = "https://m.facebook.com/indianikah"
        // With no app installed, the https link is sent on unchanged.
        assertEquals(url, facebookUrlFor(url))
        installFacebook(3002850)
        // Version 3002850 gets the facewebmodal form wrapping the full URL, while 3002849 below
        // gets the page form built from the last path segment, so the switch lies between those
        // two versions.
        assertEquals("fb://facewebmodal/f?href=$url", facebookUrlFor(url))
        // Installing the same package name again replaces the version the activity reads.
        installFacebook(3002849)
        assertEquals("fb://page/indianikah", facebookUrlFor(url))
    }

    @Test
    fun aMissingAppGivesAToastThatNamesIt() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // checkActivities(true) makes startActivity throw when no activity resolves the intent,
        // and that failure is what produces the not-installed toasts.
        shadowOf(activity.application).checkActivities(true)
        // Each URL maps to the app name that its toast must contain.
        mapOf(
            "whatsapp:send" to "Whatsapp",
            "https://m.youtube.com/" to "Youtube",
            "https://m.facebook.com/indianikah" to "Facebook",
            "tg://resolve" to "Telegram",
        ).forEach { (url, app) ->
            finishPage(url)
            assertEquals("$app app not installed in your phone", ShadowToast.getTextOfLatestToast())
        }
        // Reset so the next check sees only the toast raised by shouldOverrideUrlLoading.
        ShadowToast.reset()

        // The interception path also consumes the link and names the app when the start fails.
        assertTrue(shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, "whatsapp:1"))
        assertEquals("Whatsapp app not installed in your phone", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun linkInterceptionSendsWhatsAppSchemesToWhatsAppAndHoldsPdfLinks() {
        val client = shadowOf(webView).webViewClient

        assertTrue(client.shouldOverrideUrlLoading(webView, "whatsapp://send?phone=91"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("whatsapp://send?phone=91", intent.dataString)
        assertEquals("com.whatsapp", intent.`package`)

        // The pdf link is consumed without starting anything, while the other site page returns
        // false so the WebView loads it itself; the null check confirms neither started an
        // activity.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.indianikah.com/pdf/7"))
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://www.indianikah.com/about"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun pdfDownloadSendsTheSessionAndOpensTheFileWhenItSucceeds() {
        val url = "https://www.indianikah.com/pdf/7"
        // The cookie stored for the URL must reach the download request as its Cookie header.
        CookieManager.getInstance().setCookie(url, "session=42")
        // An older file of the same name is deleted before the request is queued, so the
        // destination is exactly Download/bio.pdf.
        val older = File(storage, "Download/bio.pdf").apply { parentFile!!.mkdirs(); writeText("old") }

        startDownload(url, "attachment; filename=\"bio.pdf\"")

        assertFalse(older.exists())
        // Index 0 is the first request queued in this test.
        val request = downloadManager().getRequest(0)
        val headers = shadowOf(request).requestHeaders.associate { it.first to it.second }
        assertEquals("session=42", headers["Cookie"])
        // The user agent passed to onDownloadStart is sent on unchanged.
        assertEquals("agent", headers["User-Agent"])
        assertEquals(Uri.fromFile(older), shadowOf(request).destination)
        // A second request is queued before the first completes; only the first is marked
        // successful below, and the viewer must still name bio.pdf.
        startDownload(url, "attachment; filename=\"cv.pdf\"")

        // Marking the shadow request successful is what the timer polling sees on its next query.
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        assertOpensWithTheProvider(awaitStartedActivity()!!, "bio.pdf")
        // Below R the file is opened from the app folder, and a file URI would not leave the app.
        activity.showPdfBeforeAndroid11("bio.pdf")
        assertOpensWithTheProvider(shadowOf(activity).nextStartedActivity, "bio.pdf")
    }

    @Test
    @Config(shadows = [CursorKeepingDownloadManager::class])
    fun pdfDownloadRemovedFromTheNotificationEndsThePollingWithEveryCursorClosed() {
        // Exceptions on the timer thread would not fail the test by themselves, so they are
        // collected here and checked on the test thread.
        val crashes = ConcurrentLinkedQueue<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes += e }
        try {
            startDownload("https://www.indianikah.com/pdf/7", "attachment; filename=\"bio.pdf\"")
            // The sleeps let the polling thread run some rounds before and after the removal.
            Thread.sleep(200)
            (activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager).remove(0)
            Thread.sleep(200)
            // The count taken after removal must not grow over the next 100 ms, which shows the
            // polling has stopped.
            val polled = CursorKeepingDownloadManager.cursors.size
            Thread.sleep(100)

            assertTrue(crashes.isEmpty())
            assertEquals(polled, CursorKeepingDownloadManager.cursors.size)
            assertTrue(CursorKeepingDownloadManager.cursors.all { it.isClosed })
        } finally {
            // Restoring the handler keeps the collecting handler from reaching other tests.
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
    }

    @Test
    fun pdfDownloadKeepsOnlyTheFileNameAndOpensNothingWhenItFails() {
        // Only the last name segment of the header is kept, so ../x/ is dropped and the file lands
        // in Download.
        startDownload("https://www.indianikah.com/pdf/7", "attachment; filename=\"../x/bio.pdf\"")

        val request = downloadManager().getRequest(0)
        assertEquals(Uri.fromFile(File(storage, "Download/bio.pdf")), shadowOf(request).destination)
        shadowOf(request).status = DownloadManager.STATUS_FAILED
        // Thirty tries of about 10 ms each give the polling time to see the failure; no viewer may
        // start.
        assertNull(awaitStartedActivity(tries = 30))
    }

    @Test
    fun pdfDownloadSkipsNamesThatNameNoFile() {
        // An empty quoted name, a bare .. and a header with no filename each yield no request at
        // all.
        startDownload("https://www.indianikah.com/pdf/7", "attachment; filename=\"\"")
        startDownload("https://www.indianikah.com/pdf/7", "attachment; filename=..")
        startDownload("https://www.indianikah.com/pdf/7", "inline")

        assertEquals(0, downloadManager().requestCount)
    }

    @Test
    fun fileChooserOffersTheGalleryWithTheCameraAndHandsBackThePickedImage() {
        var chosen: Array<Uri>? = null
        val chooser = openFileChooser { chosen = it }

        // The chooser is started for result with request code 1002.
        assertEquals(1002, chooser.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        // The chooser wraps the gallery pick intent and lists the camera capture as an initial
        // intent.
        val gallery = chooser.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_PICK, gallery.action)
        val camera = cameraOutput(chooser.intent)
        assertEquals("com.bravalia.nikah.provider", camera.authority)
        // The camera file name is JPEG_, eight digits, an underscore, six digits and .jpg.
        assertTrue(camera.lastPathSegment!!.matches(Regex("JPEG_\\d{8}_\\d{6}\\.jpg")))

        val picked = Uri.parse("content://media/external/images/media/7")
        // A result carrying data hands that single URI back to the WebView callback.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picked))
        assertArrayEquals(arrayOf(picked), chosen)
    }

    @Test
    fun fileChooserHandsTheCameraImageWithoutAnIntentAndNullOnCancelThenForgetsTheCallback() {
        var chosen: Array<Uri>? = null
        val photo = openFileChooser { chosen = it }
        // A null result intent, and below an intent with no data, both hand back the camera output
        // URI instead.
        shadowOf(activity).receiveResult(photo.intent, Activity.RESULT_OK, null)
        assertArrayEquals(arrayOf(cameraOutput(photo.intent)), chosen)
        val emptyAnswer = openFileChooser { chosen = it }
        shadowOf(activity).receiveResult(emptyAnswer.intent, Activity.RESULT_OK, Intent())
        assertArrayEquals(arrayOf(cameraOutput(emptyAnswer.intent)), chosen)

        var cancelled = false
        val again = openFileChooser { cancelled = it == null }
        // A cancelled result hands null to the callback.
        shadowOf(activity).receiveResult(again.intent, Activity.RESULT_CANCELED, null)
        assertTrue(cancelled)

        // The callback was dropped after the cancel, so a second result for the same intent shows
        // the error toast instead of calling it.
        shadowOf(activity).receiveResult(again.intent, Activity.RESULT_OK, null)
        assertEquals("an error occurred.", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()

        // A fresh activity holds no callback either, so it shows the same error toast.
        val recreated = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(recreated).receiveResult(again.intent, Activity.RESULT_OK, null)
        assertEquals("an error occurred.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backGoesBackInTheWebViewUntilItCannotThenFinishes() {
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        // While the WebView has history, back only steers the WebView and the activity stays open.
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aRefusedReadPermissionGivesAToast() {
        // A denied result for request code 1001 toasts.
        activity.onRequestPermissionsResult(1001, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Permission required, Please accept permission", ShadowToast.getTextOfLatestToast())
        ShadowToast.reset()

        // Empty permission and result arrays count as refused too.
        activity.onRequestPermissionsResult(1001, arrayOf(), intArrayOf())
        assertEquals("Permission required, Please accept permission", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun grantedStoragePermissionsCreateTheFolderOnlyWhenBothAreGranted() {
        val storagePermissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        val granted = PackageManager.PERMISSION_GRANTED
        // For request code 100 the folder is made only when both write and read are granted; one
        // denial creates nothing.
        activity.onRequestPermissionsResult(100, storagePermissions, intArrayOf(granted, PackageManager.PERMISSION_DENIED))
        assertFalse(File(storage, "IndiaNikah").exists())

        activity.onRequestPermissionsResult(100, storagePermissions, intArrayOf(granted, granted))
        assertTrue(File(storage, "IndiaNikah").isDirectory)
    }

    /**
     * Calls the WebView client directly; no page is loaded.
     */
    private fun finishPage(url: String) = shadowOf(webView).webViewClient.onPageFinished(webView, url)

    /**
     * Each call asserts that the intent targets the com.facebook.katana package and returns its
     * data string for comparison.
     */
    private fun facebookUrlFor(url: String): String {
        finishPage(url)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("com.facebook.katana", intent.`package`)
        return intent.dataString!!
    }

    private fun installFacebook(version: Long) {
        // longVersionCode sets the version the activity compares when choosing the link form.
        val info = PackageInfo().apply { packageName = "com.facebook.katana"; longVersionCode = version }
        shadowOf(activity.packageManager).installPackage(info)
    }

    private fun startDownload(url: String, contentDisposition: String) {
        // Fires the download listener with user agent "agent", a PDF mime type and 1024 bytes,
        // then idles the main looper so work posted by the listener runs before the test checks.
        shadowOf(webView).downloadListener.onDownloadStart(url, "agent", contentDisposition, "application/pdf", 1024)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun downloadManager() =
        shadowOf(activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

    /** The download is polled on a timer thread and answered on the main looper. */
    private fun awaitStartedActivity(tries: Int = 500): Intent? {
        // Each round idles the main looper so a posted start runs, then takes any started intent;
        // the default of 500 rounds of about 10 ms allows roughly five seconds.
        repeat(tries) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(activity).nextStartedActivity?.let { return it }
            Thread.sleep(10)
        }
        return null
    }

    private fun assertOpensWithTheProvider(viewer: Intent, fileName: String) {
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertEquals("application/pdf", viewer.type)
        assertEquals("com.bravalia.nikah.provider", viewer.data!!.authority)
        assertEquals(fileName, viewer.data!!.lastPathSegment)
        // The viewer must grant read access to the provider URI, or the receiving app could not
        // open the file.
        assertTrue(viewer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    private fun openFileChooser(onChosen: (Array<Uri>?) -> Unit) = run {
        // onShowFileChooser must return true to keep the callback; the chooser is then the last
        // activity started for result.
        assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback(onChosen), null))
        shadowOf(activity).nextStartedActivityForResult
    }

    private fun cameraOutput(chooser: Intent): Uri {
        // The camera intent is the first EXTRA_INITIAL_INTENTS entry, and its EXTRA_OUTPUT is the
        // provider URI the photo is written to.
        val camera = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)!![0] as Intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        return camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!
    }

    companion object {
        /**
         * Created once when the class loads and shared by all tests; setUp empties it before each
         * one.
         */
        private val storage: File = Files.createTempDirectory("nikah-storage").toFile()
    }
}

/** Keeps every cursor that the app's download polling opens. */
@Implements(DownloadManager::class)
class CursorKeepingDownloadManager : ShadowDownloadManager() {
    /**
     * Delegates to ShadowDownloadManager's query and records the cursor before returning it, so
     * the test can check isClosed on every one afterwards.
     */
    @Implementation
    override fun query(query: DownloadManager.Query): Cursor = super.query(query).also { cursors += it }

    companion object {
        /**
         * A concurrent queue because the app's polling adds cursors from a timer thread while the
         * test reads them from its own thread.
         */
        val cursors = ConcurrentLinkedQueue<Cursor>()
    }
}
