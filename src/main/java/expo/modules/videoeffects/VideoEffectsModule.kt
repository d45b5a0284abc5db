package expo.modules.videoeffects

import android.app.ActivityManager
import com.oney.WebRTCModule.videoEffects.ProcessorProvider
import com.oney.WebRTCModule.videoEffects.VideoFrameProcessor
import com.oney.WebRTCModule.videoEffects.VideoFrameProcessorFactoryInterface
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.lang.ref.WeakReference

/**
 * Expo module that registers the background-blur video effect with react-native-webrtc and
 * reports whether the device is suited to it.
 */
class VideoEffectsModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("VideoEffects")
    Events("onError")

    // Conservative: reports unsupported on low-RAM devices or when no React context is available.
    Function("isSupported") {
      val activityManager =
        appContext.reactContext?.getSystemService(ActivityManager::class.java) ?: return@Function false
      !activityManager.isLowRamDevice
    }

    // Registers the blur processor under "hithra-blur" when the module is created; processor
    // errors are forwarded to JS as onError events.
    OnCreate {
      // Weak, so the registered factory doesn't keep the module alive.
      val ref = WeakReference(this@VideoEffectsModule)
      ProcessorProvider.addProcessor(BackgroundBlurProcessor.NAME, object : VideoFrameProcessorFactoryInterface {
        // Each build call creates a new processor, and all of them share the same weak module
        // reference.
        override fun build(): VideoFrameProcessor =
          BackgroundBlurProcessor { message -> ref.get()?.sendEvent("onError", mapOf("effect" to BackgroundBlurProcessor.NAME, "message" to message)) }
      })
    }
  }
}
