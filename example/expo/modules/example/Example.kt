/*
 * Acts as the host for all eight modules under Robolectric, in the order an app would. It creates
 * ML Kit's init provider, runs the crash reports package's lifecycle listeners, builds a real
 * activity, and wraps it with a React context in one shared AppContext. It creates a ModuleHolder
 * for each module, keyed by the module's own name, and calls functions through the local helper as
 * JavaScript would. The helper drives any promise to an answer by idling the main looper, and it
 * prints every answer.
 */
package expo.modules.example

import androidx.activity.ComponentActivity
import com.facebook.react.bridge.ReactContext
import com.google.mlkit.common.internal.MlKitInitProvider
import expo.modules.calldevice.CallDeviceModule
import expo.modules.callservice.CallPipModule
import expo.modules.callservice.CallServiceModule
import expo.modules.crashreports.CrashReportsModule
import expo.modules.crashreports.CrashReportsPackage
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHolder
import expo.modules.kotlin.PromiseResult
import expo.modules.mediatools.MediaToolsModule
import expo.modules.navigationbar.NavigationBarModule
import expo.modules.stickermaker.StickerMakerModule
import expo.modules.videoeffects.VideoEffectsModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part, as the app does it: the application starts the packages' listeners, the Expo
 * runtime creates each module with the app's React context and current activity, and JavaScript
 * calls a few functions.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
  @Test
  fun start() {
    val application = RuntimeEnvironment.getApplication()
    // Creates ML Kit's init content provider by hand, so ML Kit is initialized before any module
    // is created.
    Robolectric.setupContentProvider(MlKitInitProvider::class.java)
    // Calls onCreate on each listener the package returns, as the application does when it starts.
    CrashReportsPackage().createApplicationLifecycleListeners(application).forEach { it.onCreate(application) }

    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    val appContext = AppContext(ReactContext(application), activity)
    // associate keys each holder by the name the module declares, and a later module with the same
    // name would replace an earlier one; create() runs before any call reaches the module.
    val modules = listOf(
      CallServiceModule(), CallPipModule(), CallDeviceModule(), CrashReportsModule(), MediaToolsModule(),
      NavigationBarModule(), StickerMakerModule(), VideoEffectsModule(),
    ).associate { module -> ModuleHolder(module, appContext).also { it.create() }.let { it.name to it } }
    println("Modules: ${modules.keys.joinToString()}")

    fun js(module: String, function: String, vararg args: Any?) {
      // getValue throws if no module has that name, so a mistyped name fails the run instead of
      // printing nothing.
      var answer = modules.getValue(module).call(function, *args)
      if (answer is PromiseResult) {
        // Each short await that fails is followed by draining the main looper, so work that the
        // promise's code posts to the main thread can run and settle it.
        while (!answer.await(10)) shadowOf(application.mainLooper).idle()
        // When the promise gives no value, its code is printed instead, so a rejection still shows
        // a readable answer.
        answer = answer.value ?: answer.code
      }
      // Drains the main looper after every call, including synchronous ones, so posted work
      // finishes before the next call and its output.
      shadowOf(application.mainLooper).idle()
      println("$module.$function(${args.joinToString()}) -> $answer")
    }

    // The arguments are the call id, the conversation id, the video flag, the caller's name, a
    // null slot and the seconds until the ring's deadline.
    js("HithraCallService", "showIncomingCall", "call-1", "chat-1", true, "Ada Lovelace", null, 30.0)
    js("HithraCallService", "ringingCalls")
    js("HithraCallService", "notificationHealth", listOf("messages"))
    js("HithraCallPip", "setPictureInPicture", mapOf("enabled" to true, "muted" to false, "width" to 720.0, "height" to 1280.0))
    js("HithraCallPip", "isInPictureInPicture")
    js("HithraCallDevice", "getAudioRoute")
    js("HithraCrashReports", "takeCrashes")
    js("HithraNavigationBar", "setNavigationBarHidden", true)
    js("VideoEffects", "isSupported")
    js("HithraStickerMaker", "prepare")
    // The file does not exist, which shows what the answer looks like when the call fails.
    js("HithraStickerMaker", "cutOut", "file:///no/such/photo.jpg")
  }
}
