/*
 * Holds the gamepad button-to-action table: fixed action codes with their display strings, labels
 * for button key codes, and the conversion between a map and its preference string. load and save
 * are inverses over "code:action" text, and both use a TreeMap, so entries are saved in ascending
 * key-code order. reset removes the preference so load falls back to defaults. Key codes are kept
 * to 1..255 both when loading and in mappable.
 */
package dev.renvotia;

import android.content.SharedPreferences;
import android.view.KeyEvent;

import java.util.Map;
import java.util.TreeMap;

/** Which gamepad button does which action. The map is stored in preferences as
 * "keyCode:action" pairs separated by commas. */
final class PadMap {
  /** The actions a button can have. The numbers are stored in preferences, so they must keep
   * their values. */
  static final int NONE = 0,
      TAP = 1,
      RIGHT_CLICK = 2,
      BACK = 3,
      PAUSE = 4,
      ZOOM_IN = 5,
      ZOOM_OUT = 6,
      RESET_ZOOM = 7,
      MAGNIFIER = 8,
      TURBO = 9,
      PRECISION = 10;

  /** Every action a button can be given, in display order. */
  static final int[] ACTIONS = {TAP, RIGHT_CLICK, BACK, PAUSE,
      ZOOM_IN, ZOOM_OUT, RESET_ZOOM, MAGNIFIER, TURBO, PRECISION};

  /** Action, name string and description string (0 for none). */
  static final int[][] NAMES = {
      {TAP, R.string.pad_act_tap, R.string.pad_act_tap_desc},
      {RIGHT_CLICK, R.string.pad_act_right, R.string.pad_act_right_desc},
      {BACK, R.string.pad_act_back, R.string.pad_act_back_desc},
      {PAUSE, R.string.pad_act_pause, 0},
      {ZOOM_IN, R.string.pad_act_zoom_in, R.string.pad_act_zoom_desc},
      {ZOOM_OUT, R.string.pad_act_zoom_out, R.string.pad_act_zoom_desc},
      {RESET_ZOOM, R.string.pad_act_reset_zoom, 0},
      {MAGNIFIER, R.string.pad_act_magnifier, R.string.pad_act_held_desc},
      {TURBO, R.string.pad_act_turbo, R.string.pad_act_turbo_desc},
      {PRECISION, R.string.pad_act_precision, R.string.pad_act_precision_desc}
  };

  /**
   * The preferences key under which save writes the map and from which load and reset read and
   * remove it.
   */
  private static final String PREF = "pad_map";

  private PadMap() { }

  /** The name a button is shown with, as printed on a typical controller. */
  static String buttonName(int code) {
    switch (code) {
      case KeyEvent.KEYCODE_BUTTON_A: return "A";
      case KeyEvent.KEYCODE_BUTTON_B: return "B";
      case KeyEvent.KEYCODE_BUTTON_C: return "C";
      case KeyEvent.KEYCODE_BUTTON_X: return "X";
      case KeyEvent.KEYCODE_BUTTON_Y: return "Y";
      case KeyEvent.KEYCODE_BUTTON_Z: return "Z";
      case KeyEvent.KEYCODE_BUTTON_L1: return "LB";
      case KeyEvent.KEYCODE_BUTTON_R1: return "RB";
      case KeyEvent.KEYCODE_BUTTON_L2: return "LT";
      case KeyEvent.KEYCODE_BUTTON_R2: return "RT";
      case KeyEvent.KEYCODE_BUTTON_THUMBL: return "L3";
      case KeyEvent.KEYCODE_BUTTON_THUMBR: return "R3";
      case KeyEvent.KEYCODE_BUTTON_START: return "Start";
      case KeyEvent.KEYCODE_BUTTON_SELECT: return "Select";
      case KeyEvent.KEYCODE_BUTTON_MODE: return "Home";
      // Codes not named above fall through to the generic numbered-button range and then to
      // Android's own key name with the prefix stripped.
      default: break;
    }
    // the generic BUTTON_1..BUTTON_16
    if (code >= KeyEvent.KEYCODE_BUTTON_1 && code <= KeyEvent.KEYCODE_BUTTON_16)
      return "Button " + (code - KeyEvent.KEYCODE_BUTTON_1 + 1);
    // anything else gets Android's own name for it
    return KeyEvent.keyCodeToString(code).replace("KEYCODE_", "");
  }

  /** The map used when nothing has been saved. */
  static Map<Integer, Integer> defaults() {
    // A TreeMap keeps keys ordered, so save writes them by ascending key code.
    Map<Integer, Integer> m = new TreeMap<>();
    m.put(KeyEvent.KEYCODE_BUTTON_A, TAP);
    m.put(KeyEvent.KEYCODE_BUTTON_B, BACK);
    // Two buttons may share an action, as B and Start both do here.
    m.put(KeyEvent.KEYCODE_BUTTON_START, BACK);
    m.put(KeyEvent.KEYCODE_BUTTON_X, PAUSE);
    m.put(KeyEvent.KEYCODE_BUTTON_L1, ZOOM_OUT);
    m.put(KeyEvent.KEYCODE_BUTTON_R1, ZOOM_IN);
    m.put(KeyEvent.KEYCODE_BUTTON_L2, MAGNIFIER);
    m.put(KeyEvent.KEYCODE_BUTTON_R2, RIGHT_CLICK);
    m.put(KeyEvent.KEYCODE_BUTTON_SELECT, RESET_ZOOM);
    m.put(KeyEvent.KEYCODE_BUTTON_THUMBR, RESET_ZOOM);
    return m;
  }

  /** The saved map, or the defaults if none is saved. Malformed or out-of-range entries are
   * skipped. */
  static Map<Integer, Integer> load(SharedPreferences prefs) {
    String s = prefs.getString(PREF, null);
    if (s == null) return defaults();
    Map<Integer, Integer> m = new TreeMap<>();
    for (String part : s.split(",")) {
      // For "96:1" this gives code 96 and action TAP; a part without exactly one colon is skipped.
      String[] kv = part.split(":");
      if (kv.length != 2) continue;
      try {
        int code = Integer.parseInt(kv[0]), act = Integer.parseInt(kv[1]);
        // Actions must lie from TAP to PRECISION inclusive, so NONE and unknown numbers are
        // dropped; a later entry for the same code replaces an earlier one.
        if (code <= 0 || code >= 256 || act <= NONE || act > PRECISION) continue;
        m.put(code, act);
      } catch (NumberFormatException ignored) { }
    }
    return m;
  }

  /** Whether a key code is a gamepad button that can be mapped. */
  static boolean mappable(int keyCode) {
    // The 256 bound matches the one load applies, so any button accepted here survives a save and
    // load.
    return keyCode > 0 && keyCode < 256 && KeyEvent.isGamepadButton(keyCode);
  }

  static void save(SharedPreferences prefs, Map<Integer, Integer> m) {
    // Entries are joined with commas, e.g. {96=1, 97=3} becomes "96:1,97:3".
    StringBuilder s = new StringBuilder();
    for (Map.Entry<Integer, Integer> e : m.entrySet()) {
      if (s.length() > 0) s.append(',');
      s.append(e.getKey()).append(':').append(e.getValue());
    }
    // apply commits the edit to memory at once and writes it to disk in the background.
    prefs.edit().putString(PREF, s.toString()).apply();
  }

  /** Removes the saved map, so that load returns the defaults. */
  static void reset(SharedPreferences prefs) {
    prefs.edit().remove(PREF).apply();
  }
}
