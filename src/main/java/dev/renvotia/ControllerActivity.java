/*
 * Shows one row per action from PadMap.NAMES with the buttons currently bound to it, and lets the
 * player rebind by tapping a row and then pressing a controller button or pulling a trigger. While
 * an action is being listened for, the overridden dispatch methods take controller keys and
 * trigger motion before any view or the game sees them. Each binding is written through PadMap to
 * preferences, and then the prompt closes and the list is rebuilt. A device listener, active only
 * between onResume and onPause, keeps the connected-controller line current.
 */
package dev.renvotia;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.hardware.input.InputManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Lets players choose which controller button drives each in-game action. */
public class ControllerActivity extends Activity {

  /**
   * Preferences file that PadMap loads from and saves to; every edit is written back at once.
   */
  private SharedPreferences mPrefs;
  /**
   * Keyed by button key code and valued by action id, so a button drives at most one action while
   * an action may have several buttons.
   */
  private Map<Integer, Integer> mMap;

  /** Action currently waiting for a press, or 0 when not listening. */
  private int mListening = 0;

  private LinearLayout mList;
  private TextView mStatus;
  private TextView mPromptText;
  private View mPrompt;
  /**
   * Latch set when a trigger fires, so a pull held across many motion events binds only once;
   * cleared in listen and when both triggers relax.
   */
  private boolean mTriggerDown;

  private final Handler mMain = new Handler(Looper.getMainLooper());
  /**
   * Refreshes the controller status line whenever a device is added, removed or changed.
   */
  private final InputManager.InputDeviceListener mDevices =
      new InputManager.InputDeviceListener() {
        @Override public void onInputDeviceAdded(int id) { showStatus(); }
        @Override public void onInputDeviceRemoved(int id) { showStatus(); }
        @Override public void onInputDeviceChanged(int id) { showStatus(); }
      };

  /**
   * Binds the pressed button to the listened-for action, saves the whole map, then hides the
   * prompt and rebuilds the rows so the new binding shows.
   */
  private void assign(int code) {
    // A button drives only one action, so take it away from wherever it was.
    mMap.remove(code);
    mMap.put(code, mListening);
    PadMap.save(mPrefs, mMap);
    stopListening();
  }

  /** Overlay shown while waiting for a button press. */
  private View buildPrompt() {
    LinearLayout p = new LinearLayout(this);
    p.setOrientation(LinearLayout.VERTICAL);
    p.setGravity(Gravity.CENTER);
    p.setBackgroundColor(0xE6101820);
    p.setClickable(true);  // swallow taps around the message
    p.setPadding(dp(24), dp(24), dp(24), dp(24));

    mPromptText = new TextView(this);
    mPromptText.setTextSize(20);
    mPromptText.setTextColor(0xFFECEFF1);
    mPromptText.setGravity(Gravity.CENTER);
    p.addView(mPromptText);

    LinearLayout row = new LinearLayout(this);
    row.setOrientation(LinearLayout.HORIZONTAL);
    row.setGravity(Gravity.CENTER);

    Button clear = new Button(this);
    clear.setText(R.string.pad_clear);
    clear.setAllCaps(false);
    clear.setOnClickListener(b -> {
      // Unbinds every button pointing at this action, leaving it with none until another is
      // chosen.
      mMap.values().removeIf(v -> v == mListening);
      PadMap.save(mPrefs, mMap);
      stopListening();
    });
    Button cancel = new Button(this);
    cancel.setText(android.R.string.cancel);
    cancel.setAllCaps(false);
    cancel.setOnClickListener(b -> stopListening());
    row.addView(clear);
    row.addView(cancel);

    LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    rp.topMargin = dp(20);
    p.addView(row, rp);

    // Starts hidden; listen shows it and stopListening hides it again.
    p.setVisibility(View.GONE);
    mPrompt = p;
    return p;
  }

  /** Names of all buttons bound to the given action. */
  private String buttonsFor(int act) {
    List<String> names = new ArrayList<>();
    for (Map.Entry<Integer, Integer> e : mMap.entrySet()) {
      if (e.getValue() == act) names.add(PadMap.buttonName(e.getKey()));
    }
    // Unbound actions show the pad_none string instead of an empty label.
    return names.isEmpty() ? getString(R.string.pad_none) : String.join(", ", names);
  }

  /**
   * Converts density-independent units to pixels, e.g. 24 at density 2.75 gives 66.
   */
  private int dp(int v) {
    return Math.round(v * getResources().getDisplayMetrics().density);
  }

  private void fillList() {
    // Rebuilt from scratch on every change, so the rows always match the current map.
    mList.removeAllViews();
    // Each entry holds the action id, its title string resource, and a note resource, or 0 for no
    // note.
    for (int[] a : PadMap.NAMES) {
      int act = a[0];

      LinearLayout row = new LinearLayout(this);
      row.setOrientation(LinearLayout.HORIZONTAL);
      row.setGravity(Gravity.CENTER_VERTICAL);
      row.setPadding(0, dp(10), 0, dp(10));
      row.setFocusable(true);
      row.setBackgroundResource(android.R.drawable.list_selector_background);

      LinearLayout text = new LinearLayout(this);
      text.setOrientation(LinearLayout.VERTICAL);
      TextView title = new TextView(this);
      title.setText(a[1]);
      title.setTextSize(17);
      title.setTextColor(0xFFECEFF1);
      text.addView(title);
      if (a[2] != 0) {
        TextView note = new TextView(this);
        note.setText(a[2]);
        note.setTextSize(14);
        note.setTextColor(0xFF90A4AE);
        text.addView(note);
      }
      // Zero width with weight 1 lets the text column take the free space and pushes the
      // bound-button label to the right edge.
      row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

      TextView bound = new TextView(this);
      bound.setText(buttonsFor(act));
      bound.setTextSize(16);
      bound.setTypeface(Typeface.DEFAULT_BOLD);
      bound.setTextColor(0xFFFFD54F);
      bound.setPadding(dp(12), 0, 0, 0);
      row.addView(bound);

      row.setOnClickListener(b -> listen(act, a[1]));
      mList.addView(row);
    }
  }

  /**
   * Resets the trigger latch so the next pull can bind; the prompt overlay then takes taps until a
   * button, Clear, Cancel or Back ends listening.
   */
  private void listen(int act, int nameResource) {
    mListening = act;
    mTriggerDown = false;
    mPromptText.setText(getString(R.string.pad_listen, getString(nameResource)));
    mPrompt.setVisibility(View.VISIBLE);
  }

  /** Controllers only: other screen taps must never overwrite a binding. */
  @Override
  public boolean dispatchGenericMotionEvent(MotionEvent e) {
    // Triggers are read as the larger of the trigger axis and the brake or gas axis, since
    // controllers report them on either.
    if (mListening != 0 && e.isFromSource(InputDevice.SOURCE_JOYSTICK)) {
      float left = Math.max(e.getAxisValue(MotionEvent.AXIS_LTRIGGER),
          e.getAxisValue(MotionEvent.AXIS_BRAKE));
      float right = Math.max(e.getAxisValue(MotionEvent.AXIS_RTRIGGER),
          e.getAxisValue(MotionEvent.AXIS_GAS));
      // Fire once past 0.6, re-arm only after both triggers drop below 0.2.
      if (!mTriggerDown && (left > 0.6f || right > 0.6f)) {
        mTriggerDown = true;
        // The harder-pulled side wins, e.g. left 0.3 and right 0.8 binds R2; on an exact tie L2 is
        // chosen.
        assign(right > left ? KeyEvent.KEYCODE_BUTTON_R2 : KeyEvent.KEYCODE_BUTTON_L2);
      } else if (left < 0.2f && right < 0.2f) {
        mTriggerDown = false;
      }
      // Consumed even when nothing fires, so joystick motion cannot reach other views while
      // listening.
      return true;
    }
    return super.dispatchGenericMotionEvent(e);
  }

  /** Claims presses while listening, instead of letting them reach the game. */
  @Override
  public boolean dispatchKeyEvent(KeyEvent e) {
    if (mListening != 0) {
      int code = e.getKeyCode();
      // Back cancels listening instead of leaving the screen: its DOWN is swallowed and its UP
      // closes the prompt.
      if (code == KeyEvent.KEYCODE_BACK) {
        if (e.getAction() == KeyEvent.ACTION_UP) stopListening();
        return true;
      }
      if (PadMap.mappable(code)) {
        // Only the first DOWN binds; auto-repeat events are ignored.
        if (e.getAction() == KeyEvent.ACTION_DOWN && e.getRepeatCount() == 0) {
          assign(code);
        }
        return true;  // and the UP
      }
    }
    // Keys that are not mappable, and all keys when not listening, follow normal dispatch.
    return super.dispatchKeyEvent(e);
  }

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    Logs.installCrashHandler(this);
    mPrefs = getSharedPreferences("renvotia", MODE_PRIVATE);
    mMap = PadMap.load(mPrefs);

    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    int pad = dp(20);
    content.setPadding(pad, dp(12), pad, pad);

    TextView title = new TextView(this);
    title.setText(R.string.pad_title);
    title.setTextSize(22);
    title.setTextColor(0xFFECEFF1);
    title.setPadding(0, dp(8), 0, dp(4));
    content.addView(title);

    TextView intro = new TextView(this);
    intro.setText(R.string.pad_intro);
    intro.setTextSize(14);
    intro.setTextColor(0xFF90A4AE);
    intro.setLineSpacing(0, 1.15f);
    content.addView(intro);

    mStatus = new TextView(this);
    mStatus.setTextSize(14);
    mStatus.setTextColor(0xFF80CBC4);
    mStatus.setPadding(0, dp(8), 0, dp(4));
    content.addView(mStatus);

    mList = new LinearLayout(this);
    mList.setOrientation(LinearLayout.VERTICAL);
    content.addView(mList);

    Button reset = new Button(this);
    reset.setText(R.string.pad_reset);
    reset.setAllCaps(false);
    reset.setOnClickListener(b -> {
      PadMap.reset(mPrefs);
      // The in-memory map is replaced with the defaults so it matches what reset wrote before the
      // list is redrawn.
      mMap = PadMap.defaults();
      fillList();
    });
    LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    rp.topMargin = dp(16);
    content.addView(reset, rp);

    ScrollView scroll = new ScrollView(this);
    scroll.setFitsSystemWindows(true);
    scroll.addView(content);

    FrameLayout root = new FrameLayout(this);
    root.addView(scroll);
    // Added after the scroll view, so when visible the full-size prompt draws over the whole
    // screen.
    root.addView(buildPrompt(),
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    setContentView(root);
    // Runs after buildPrompt, so mPrompt and mPromptText exist before any row's click can call
    // listen.
    fillList();
  }

  @Override
  protected void onPause() {
    super.onPause();
    InputManager im = getSystemService(InputManager.class);
    if (im != null) im.unregisterInputDeviceListener(mDevices);
  }

  @Override
  protected void onResume() {
    super.onResume();
    InputManager im = getSystemService(InputManager.class);
    // Callbacks arrive on the main thread through mMain, so showStatus can update views directly.
    if (im != null) im.registerInputDeviceListener(mDevices, mMain);
    // Refreshed on every resume, because devices may have changed while the listener was
    // unregistered.
    showStatus();
  }

  private void showStatus() {
    List<String> pads = new ArrayList<>();
    for (int id : InputDevice.getDeviceIds()) {
      InputDevice d = InputDevice.getDevice(id);
      // Collects the names of physical devices that GameActivity.isGamepad accepts; virtual
      // devices are skipped.
      if (d != null && !d.isVirtual() && GameActivity.isGamepad(d)) pads.add(d.getName());
    }
    mStatus.setText(pads.isEmpty()
        ? getString(R.string.pad_no_controller)
        : getString(R.string.pad_connected, String.join(", ", pads)));
  }

  private void stopListening() {
    mListening = 0;
    mPrompt.setVisibility(View.GONE);
    // Redraws the rows so any new or cleared binding appears.
    fillList();
  }
}
