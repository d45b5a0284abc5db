package expo.modules.stickermaker

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.common.moduleinstall.InstallStatusListener
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.android.gms.common.moduleinstall.ModuleInstallRequest
import com.google.android.gms.common.moduleinstall.ModuleInstallStatusUpdate.InstallState
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.segmentation.subject.SubjectSegmentation
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenter
import com.google.mlkit.vision.segmentation.subject.SubjectSegmenterOptions
import expo.modules.kotlin.Promise
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Cuts the subject out of a photo and dresses it as a sticker with a white outline, entirely
 * on-device via ML Kit's subject segmentation model (which Google Play services fetches on demand).
 *
 * When the model is not on the device yet, [whenModelReady] fetches it and the cut-out is tried
 * once more.
 */
internal object StickerMaker {

  private const val TAG = "HithraStickers"

  /** How long to wait for the model before giving up on it. */
  private const val MODEL_WAIT_MS = 20_000L

  /** Side of the square sticker, in pixels. */
  const val SIZE = 512

  /**
   * Outline radius in pixels. The 484 fit in outlined() leaves 14 per side, so 10 of outline still
   * fits inside 512.
   */
  private const val OUTLINE = 10f

  /** Pixels more opaque than this count as subject. */
  private const val ALPHA_FLOOR = 24

  private val main = Handler(Looper.getMainLooper())
  /**
   * A single thread, so stickers are cropped, outlined and written one at a time, off the main
   * thread.
   */
  private val worker = Executors.newSingleThreadExecutor()

  /** Asks only for the foreground bitmap, which is cropped and outlined here. */
  private fun segmenter(): SubjectSegmenter = SubjectSegmentation.getClient(
    SubjectSegmenterOptions.Builder().enableForegroundBitmap().build(),
  )

  /**
   * Cuts [uri]'s subject out and saves it as a sticker, resolving null when the photo cannot be read
   * or has no subject to lift off it.
   *
   * If the model is not on the device yet, it is fetched through [whenModelReady] and the cut-out is
   * tried once more; if the fetch fails, the promise resolves null.
   */
  fun cutOut(context: Context, uri: String, promise: Promise) {
    val photo = try {
      context.contentResolver.openInputStream(Uri.parse(uri))?.use { BitmapFactory.decodeStream(it) }
    } catch (e: Exception) {
      Log.i(TAG, "Could not read the photo", e)
      null
    }
    if (photo == null) {
      promise.resolve(null)
      return
    }

    // Only one retry: a second UNAVAILABLE failure resolves null.
    attempt(context, photo, promise, retried = false)
  }

  private fun attempt(context: Context, photo: Bitmap, promise: Promise, retried: Boolean) {
    val segmenter = segmenter()
    segmenter.process(InputImage.fromBitmap(photo, 0))
      .addOnSuccessListener(worker) { result ->
        // The sticker is built and written on the worker thread. A photo with no subject resolves null.
        val sticker = result.foregroundBitmap?.let { cropToSubject(it) }?.let { outlined(it) }
        promise.resolve(sticker?.let { save(context, it) })
      }
      .addOnFailureListener { e ->
        if (e is MlKitException && e.errorCode == MlKitException.UNAVAILABLE && !retried) {
          // The model is not available yet: fetch it, then try once more.
          whenModelReady(context) { ready ->
            if (ready) attempt(context, photo, promise, retried = true) else promise.resolve(null)
          }
          // Returning here keeps the promise from also being resolved null below.
          return@addOnFailureListener
        }
        // Any other failure means no sticker rather than an error.
        Log.i(TAG, "No cut-out", e)
        promise.resolve(null)
      }
      .addOnCompleteListener { segmenter.close() }
  }

  /**
   * Calls [done] on the main thread with whether the model is available, starting the fetch if none
   * is running. Once a fetch has failed, answers false right away.
   */
  fun whenModelReady(context: Context, done: (Boolean) -> Unit) {
    // Posting to the main thread keeps unavailable, fetching and waiters on one thread.
    main.post {
      // This flag is never reset, so after one failed fetch every later call answers false without
      // fetching again.
      if (unavailable) {
        done(false)
        return@post
      }
      waiters += done
      // A fetch is already running; this waiter is answered when it ends.
      if (fetching) return@post
      fetching = true
      fetchModel(context.applicationContext)
    }
  }

  /** Set once a fetch of the model has failed, been cancelled or timed out. */
  private var unavailable = false

  private var fetching = false
  private val waiters = mutableListOf<(Boolean) -> Unit>()

  /**
   * Asks Google Play services to install the segmentation model and answers every waiter once it is
   * installed, fails, is cancelled, or [MODEL_WAIT_MS] passes. Only the first outcome counts.
   */
  private fun fetchModel(context: Context) {
    val client = ModuleInstall.getClient(context)
    val segmenter = segmenter()

    // Declared ahead because finish() needs both, and both call finish().
    lateinit var listener: InstallStatusListener
    lateinit var giveUp: Runnable
    var finished = false

    fun finish(success: Boolean) {
      // The listener, the timeout and the task failure can each report; only the first one counts.
      if (finished) return
      finished = true

      main.removeCallbacks(giveUp)
      client.unregisterListener(listener)
      segmenter.close()

      fetching = false
      if (!success) unavailable = true
      // Cleared before the callbacks run, so each waiter is answered exactly once.
      val told = waiters.toList()
      waiters.clear()
      told.forEach { it(success) }
    }

    listener = InstallStatusListener { update ->
      when (update.installState) {
        InstallState.STATE_COMPLETED -> finish(success = true)
        InstallState.STATE_CANCELED,
        InstallState.STATE_FAILED -> finish(success = false)
        else -> Unit
      }
    }

    giveUp = Runnable {
      finish(success = false)
    }
    // Fires finish(false) unless finish() removes it first.
    main.postDelayed(giveUp, MODEL_WAIT_MS)

    client
      .installModules(
        ModuleInstallRequest.newBuilder()
          .addApi(segmenter)
          .setListener(listener)
          .build(),
      )
      .addOnSuccessListener { response ->
        // Already on the device: nothing to download.
        if (response.areModulesAlreadyInstalled()) finish(success = true)
      }
      .addOnFailureListener { e ->
        Log.i(TAG, "Could not fetch the cut-out model", e)
        finish(success = false)
      }
  }

  /** Trims [src] to the bounding box of its pixels more opaque than [ALPHA_FLOOR], or null if none are. */
  private fun cropToSubject(src: Bitmap): Bitmap? {
    val width = src.width
    val height = src.height
    // Holds every pixel at once: a 4000×3000 bitmap takes 12M ints, about 48 MB.
    val pixels = IntArray(width * height)
    src.getPixels(pixels, 0, width, 0, 0, width, height)

    // Bounds start inverted so the first opaque pixel sets all four; with none, right stays -1,
    // below left.
    var left = width
    var top = height
    var right = -1
    var bottom = -1

    for (y in 0 until height) {
      for (x in 0 until width) {
        if (Color.alpha(pixels[y * width + x]) > ALPHA_FLOOR) {
          if (x < left) left = x
          if (x > right) right = x
          if (y < top) top = y
          if (y > bottom) bottom = y
        }
      }
    }

    if (right < left || bottom < top) return null
    // Bounds are inclusive: left 10 and right 19 give a width of 10.
    return Bitmap.createBitmap(src, left, top, right - left + 1, bottom - top + 1)
  }

  /**
   * Fits the subject into a [SIZE] square and draws a white outline around it, made by stamping a
   * white silhouette of the subject at 24 points on a circle of radius [OUTLINE].
   */
  private fun outlined(subject: Bitmap): Bitmap {
    // Leaves room for the outline on every side.
    val inner = 484f
    // Keeps the aspect ratio: a 968×242 subject gives fit 0.5 and is drawn at 484×121.
    val fit = minOf(inner / subject.width, inner / subject.height)
    // A very thin subject could round to 0, which createScaledBitmap rejects.
    val drawnW = maxOf(1, (subject.width * fit).roundToInt())
    val drawnH = maxOf(1, (subject.height * fit).roundToInt())

    val scaled = Bitmap.createScaledBitmap(subject, drawnW, drawnH, true)
    val sticker = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(sticker)

    // Centred in the square; fractional offsets are fine for drawBitmap.
    val left = (SIZE - drawnW) / 2f
    val top = (SIZE - drawnH) / 2f

    // SRC_IN turns every visible pixel of the subject white, giving its silhouette.
    val ink = Paint(Paint.ANTI_ALIAS_FLAG)
    ink.colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)

    // 24 stamps 15 degrees apart, each shifted 10 px from the subject's position.
    repeat(24) { step ->
      val angle = step * PI * 2 / 24
      canvas.drawBitmap(scaled, (cos(angle) * OUTLINE).toFloat() + left, (sin(angle) * OUTLINE).toFloat() + top, ink)
    }
    // The subject is drawn last, over the silhouettes, so only the white ring around it stays
    // visible.
    canvas.drawBitmap(scaled, left, top, Paint(Paint.ANTI_ALIAS_FLAG))
    return sticker
  }

  private fun save(context: Context, sticker: Bitmap): Map<String, Any> {
    val out = File(context.cacheDir, "sticker-${System.currentTimeMillis()}.png")
    // PNG is lossless, so the quality value has no effect.
    FileOutputStream(out).use { sticker.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return mapOf(
      "uri" to Uri.fromFile(out).toString(),
      "width" to SIZE,
      "height" to SIZE,
    )
  }
}
