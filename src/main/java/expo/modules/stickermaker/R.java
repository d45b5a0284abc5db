package expo.modules.stickermaker;

public final class R {
  private R() {
  }
}
