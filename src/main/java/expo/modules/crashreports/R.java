package expo.modules.crashreports;

public final class R {
  private R() {
  }
}
