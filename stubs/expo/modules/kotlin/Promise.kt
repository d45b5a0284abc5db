// Stand-in for expo-modules-core (its Kotlin needs React Native's native runtime): the promise
// that an AsyncFunction settles, and the host's record of how it was settled.
package expo.modules.kotlin

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}

/** The host's side of a promise: the first settlement counts, later ones are ignored. */
class PromiseResult : Promise {
  private val settled = CountDownLatch(1)

  @Volatile var value: Any? = null
    private set

  @Volatile var code: String? = null
    private set

  @Volatile var message: String? = null
    private set

  val isSettled: Boolean get() = settled.count == 0L

  override fun resolve(value: Any?) = settle { this.value = value }

  override fun reject(code: String, message: String?, cause: Throwable?) = settle {
    this.code = code
    this.message = message
  }

  @Synchronized private fun settle(record: () -> Unit) {
    if (isSettled) return
    record()
    settled.countDown()
  }

  fun await(milliseconds: Long): Boolean = settled.await(milliseconds, TimeUnit.MILLISECONDS)
}
