package dev.renvotia;

import static android.view.KeyEvent.*;
import static dev.renvotia.PlayTest.*;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.util.ArrayList;
import java.util.List;

/** The controller screen binds pad buttons and triggers to actions, and the game gets the map. */
@RunWith(RobolectricTestRunner.class)
public class ControllerTest {

    private final Context mApp = RuntimeEnvironment.getApplication();
    private final SharedPreferences mPrefs = mApp.getSharedPreferences("renvotia", Context.MODE_PRIVATE);

    private static View find(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        View found = null;
        for (int i = 0; found == null && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            found = find(((ViewGroup) v).getChildAt(i), text);
        return found;
    }

    /** What each row shows bound to its action. */
    private static List<String> bound(ViewGroup rows) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            out.add(((TextView) ((ViewGroup) rows.getChildAt(i)).getChildAt(1)).getText().toString());
        return out;
    }

    private static void press(Activity a, int code) {
        KeyEvent down = new KeyEvent(ACTION_DOWN, code);
        a.dispatchKeyEvent(down);
        a.dispatchKeyEvent(changeTimeRepeat(down, 1, 1));
        a.dispatchKeyEvent(new KeyEvent(ACTION_UP, code));
    }

    @Test
    public void buttonsAndTriggersBindToTheChosenAction() throws Exception {
        Activity c = Robolectric.buildActivity(ControllerActivity.class).setup().get();
        View screen = c.getWindow().getDecorView();
        // The rows, in PadMap.NAMES order: Click, Right click, Back, Pause, Zoom in, ...
        ViewGroup rows = (ViewGroup) find(screen, c.getString(R.string.pad_act_tap)).getParent().getParent().getParent();
        rows.getChildAt(3).performClick();
        press(c, KEYCODE_BUTTON_Y);
        // Zoom in takes A from Click; Click takes the harder-pulled trigger from Right click.
        rows.getChildAt(4).performClick();
        press(c, KEYCODE_BUTTON_A);
        rows.getChildAt(0).performClick();
        c.dispatchGenericMotionEvent(event(MotionEvent.ACTION_MOVE, InputDevice.SOURCE_JOYSTICK, 0,
                at(MotionEvent.AXIS_LTRIGGER, .7f, MotionEvent.AXIS_RTRIGGER, .9f)));
        rows.getChildAt(2).performClick();
        find(screen, c.getString(R.string.pad_clear)).performClick();
        // Cancelled: Z then binds nothing.
        rows.getChildAt(8).performClick();
        find(screen, c.getString(android.R.string.cancel)).performClick();
        press(c, KEYCODE_BUTTON_Z);

        String none = c.getString(R.string.pad_none);
        assertEquals(List.of("RT", none, none, "X, Y", "A, RB", "LB", "R3, Select", "LT", none, none), bound(rows));
        // The game gets that map.
        Launch.nativeLibraries(mApp);
        play(mApp);
        List<String> pad = new ArrayList<>();
        for (String s : log(mApp))
            if (s.startsWith("nativeSetOption pad_btn_")) pad.add(s.substring(24).replace(' ', '='));
        assertEquals("[96=5, 99=4, 100=4, 102=6, 103=5, 104=8, 105=1, 107=7, 109=7]", pad.toString());

        find(screen, c.getString(R.string.pad_reset)).performClick();
        assertEquals(List.of("A", "RT", "B, Start", "X", "RB", "LB", "R3, Select", "LT", none, none), bound(rows));
        assertEquals(PadMap.defaults(), PadMap.load(mPrefs));

        // What the game gets skips malformed and out-of-range entries.
        mPrefs.edit().putString("pad_map", "96:1,bad,97:x,0:2,256:2,98:0,99:11,100:4:5,101:10,96:3").commit();
        assertEquals("{96=3, 101=10}", PadMap.load(mPrefs).toString());
    }
}
