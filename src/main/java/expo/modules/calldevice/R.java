package expo.modules.calldevice;

public final class R {
  private R() {
  }
}
