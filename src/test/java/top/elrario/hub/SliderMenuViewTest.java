/*
 * Tests SliderMenuView on its own, without an activity. It is given a fixed size and eight flat
 * tools. Touch events are fed straight to onTouchEvent, and the callback order is recorded. Cases
 * are a drag-and-release pick, a tap off the rows, a tap on the ball's spot and a sideways swipe.
 */
package top.elrario.hub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SliderMenuViewTest {
    private final List<String> calls = new ArrayList<String>();
    private SliderMenuView menu;
    private float itemH, cy;

    @Before
    public void open() {
        menu = new SliderMenuView(RuntimeEnvironment.getApplication());
        // Laying it out by hand gives it a size without attaching it to a window.
        menu.layout(0, 0, 320, 480);
        itemH = 56 * menu.getResources().getDisplayMetrics().density;
        // The central axis at 42% of 480px is y = 201.6.
        cy = 480 * 0.42f;
        menu.open(ToolRegistry.parse("[{\"key\":\"a\"},{\"key\":\"b\"},{\"key\":\"c\"},{\"key\":\"d\"},"
                        + "{\"key\":\"e\"},{\"key\":\"f\"},{\"key\":\"g\"},{\"key\":\"h\"}]"),
                new SliderMenuView.Callback() {
                    @Override public void onSelect(ToolNode node) { calls.add("select " + node.key); }
                    @Override public void onClosed() { calls.add("closed"); }
                    @Override public void onCancel() { calls.add("cancel"); }
                });
    }

    @Test
    public void dragAndReleasePicksTheRowOnTheCentreAxis() {
        touch(MotionEvent.ACTION_DOWN, 160, cy);
        touch(MotionEvent.ACTION_MOVE, 160, cy - itemH);   // 列表上移 1.4 行
        // Lets the scroll settle so the row that ends on the axis is the one picked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        touch(MotionEvent.ACTION_UP, 160, cy - itemH);
        // onClosed always comes before the selection callback.
        assertEquals(List.of("closed", "select b"), calls);
    }

    @Test
    public void tapOutsideTheRowsCancels() {
        // x = 5 lies left of the rows, so the release cancels.
        touch(MotionEvent.ACTION_DOWN, 5, cy);
        touch(MotionEvent.ACTION_UP, 5, cy);
        assertEquals(List.of("closed", "cancel"), calls);
    }

    @Test
    public void tapOnTheBallDoesNotHitAnUndrawnRow() {
        int h = (int) (14 * itemH);   // 球心在中轴下方约 5 行处，那一行不画
        menu.layout(0, 0, 320, h);
        // At 0.78 of the height, the tap lands where the ball is drawn.
        touch(MotionEvent.ACTION_DOWN, 160, h * 0.78f);
        touch(MotionEvent.ACTION_UP, 160, h * 0.78f);
        assertEquals(List.of("closed", "cancel"), calls);
    }

    @Test
    public void sidewaysSwipeAtTheTopLevelCloses() {
        touch(MotionEvent.ACTION_DOWN, 100, cy);
        // At the top level there is no parent to return to, so a sideways swipe of one row height
        // closes with a cancel.
        touch(MotionEvent.ACTION_MOVE, 100 + itemH, cy);
        touch(MotionEvent.ACTION_UP, 100 + itemH, cy);
        assertEquals(List.of("closed", "cancel"), calls);
    }

    private void touch(int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        menu.onTouchEvent(e);
        e.recycle();
    }
}
