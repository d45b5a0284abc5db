package expo.modules.stickermaker

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * JS: `HithraStickerMaker.cutOut(path)` and `HithraStickerMaker.prepare()`. Both hand the work to
 * [StickerMaker]; without a React context `cutOut` resolves `null` and `prepare` resolves `false`.
 */
class StickerMakerModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("HithraStickerMaker")

        AsyncFunction("cutOut") { inputUri: String, promise: Promise ->
            val context = appContext.reactContext ?: return@AsyncFunction promise.resolve(null)
            // The promise is passed on unresolved, so StickerMaker must settle it or the JS call
            // never completes.
            StickerMaker.cutOut(context, inputUri, promise)
        }

        // Resolves with what StickerMaker reports once its model is ready.
        AsyncFunction("prepare") { promise: Promise ->
            val context = appContext.reactContext ?: return@AsyncFunction promise.resolve(false)
            // The promise stays pending until whenModelReady calls back, which may be well after
            // this block returns.
            StickerMaker.whenModelReady(context) { promise.resolve(it) }
        }
    }
}
