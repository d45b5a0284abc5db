package expo.modules.callservice;

public final class R {
  private R() {
  }

  public static final class drawable {
    public static int hithra_call_answer = 0x7f080130;
    public static int hithra_call_decline = 0x7f080131;
    public static int hithra_call_video = 0x7f080132;
    public static int hithra_pip_hang_up = 0x7f080134;
    public static int hithra_pip_mic = 0x7f080135;
    public static int hithra_pip_mic_off = 0x7f080136;

    private drawable() {
    }
  }
}
