/*
 * Runs StickerMakerModule's cutOut and prepare against the ML Kit and Play services stubs. The
 * subject segmenter fails as unavailable until ModuleInstall lists it, and it keeps the pixels
 * that differ from the photo's corner colour. The set of installed modules is static, so each test
 * empties it and the model must be installed again.
 */
package expo.modules.stickermaker

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import com.google.android.gms.common.moduleinstall.ModuleInstall
import com.google.mlkit.common.internal.MlKitInitProvider
import com.google.mlkit.common.sdkinternal.MlKitContext
import expo.modules.app
import expo.modules.host
import expo.modules.idle
import expo.modules.kotlin.PromiseResult
import expo.modules.settled
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Stickers cut out of photos, and the cut-out model. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StickerMakerModuleTest {
  private val module = host(StickerMakerModule())

  /** Android starts ML Kit's provider once a process; the model is not on the device yet. */
  @Before
  fun startTheApp() {
    // getInstance fails until the provider has run, so only the first test in the process sets the
    // provider up.
    if (runCatching { MlKitContext.getInstance() }.isFailure) Robolectric.setupContentProvider(MlKitInitProvider::class.java)
    ModuleInstall.installed.clear()
  }

  /** A white photo, with a red 100x100 subject when [subject] is set. */
  private fun photo(subject: Boolean = true): String {
    // A 300×200 photo with the subject at x 100–200 and y 50–150. The white corner is the colour
    // the stub compares against.
    val bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
    if (subject) Canvas(bitmap).drawRect(100f, 50f, 200f, 150f, Paint().apply { color = Color.RED })
    // The name carries the flag, so the two photos do not overwrite each other.
    val file = File(app.cacheDir, "photo-$subject.png")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return Uri.fromFile(file).toString()
  }

  private fun cutOut(uri: String) = (module.call("cutOut", uri) as PromiseResult).settled().value

  @Test
  fun cutOutInstallsTheModelAndMakesAnOutlinedSticker() {
    val sticker = cutOut(photo()) as Map<*, *>
    // The sticker is 512 square whatever the photo's size.
    assertEquals(512, sticker["width"])
    assertEquals(512, sticker["height"])
    val png = File(Uri.parse(sticker["uri"] as String).path!!).inputStream().use { BitmapFactory.decodeStream(it) }
    assertEquals(512 to 512, png.width to png.height)
    // The subject fills the middle 484 pixels, a white outline rings it, the corners stay clear.
    assertEquals(Color.RED, png.getPixel(256, 256))
    // 512 − 484 leaves 14 pixels on each side: x = 8 on the middle row falls in the outline, and
    // (1, 1) lies outside it.
    assertEquals(Color.WHITE, png.getPixel(8, 256))
    assertEquals(Color.TRANSPARENT, png.getPixel(1, 1))
  }

  @Test
  fun cutOutResolvesNullForAnUnreadablePhotoOrNoSubject() {
    assertNull(cutOut(Uri.fromFile(File(app.cacheDir, "missing.png")).toString()))
    // A missing file and an all-white photo, where no pixel differs from the corner, both resolve
    // null rather than rejecting.
    assertNull(cutOut(photo(subject = false)))
  }

  @Test
  fun prepareAnswersEveryWaiterOnceTheModelIsInstalled() {
    val answers = mutableListOf<Boolean>()
    // One waiter registers before prepare and one after it starts. ModuleInstall posts its
    // completion to the main looper, so both are answered only at idle().
    StickerMaker.whenModelReady(app) { answers += it }
    val prepared = module.call("prepare") as PromiseResult
    StickerMaker.whenModelReady(app) { answers += it }
    idle()
    assertEquals(listOf(true, true), answers)
    assertEquals(true, prepared.settled().value)
    // Once the model is installed the stub answers already installed, and prepare still resolves
    // true.
    assertEquals(true, (module.call("prepare") as PromiseResult).settled().value)
  }
}
