package expo.modules.mediatools;

public final class R {
  private R() {
  }
}
