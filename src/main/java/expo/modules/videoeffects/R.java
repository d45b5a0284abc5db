package expo.modules.videoeffects;

public final class R {
  private R() {
  }
}
