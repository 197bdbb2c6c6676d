/*
 * The start: runs the app under Robolectric, its host here. It installs the Android Keystore
 * stand-in as a phone's system would, starts MainActivity, prints the views on screen (class and
 * text), writes a picture of the screen to target/screen.png, and then, once the remote refresh
 * has had its time, the tools that the next registry load gives.
 */
package stubs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import top.elrario.hub.MainActivity;
import top.elrario.hub.ToolNode;
import top.elrario.hub.ToolRegistry;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        AndroidKeyStore.install();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = activity.getWindow().getDecorView();
        print(screen, "");
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: target/screen.png " + shot.getWidth() + "x" + shot.getHeight());
        Thread.sleep(1500);
        StringBuilder tools = new StringBuilder("registry:");
        for (ToolNode n : ToolRegistry.flattenPages(ToolRegistry.load(activity))) tools.append(' ').append(n.key);
        System.out.println(tools);
    }

    private static void print(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) return;
        String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
        System.out.println(indent + v.getClass().getName() + text);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), indent + "  ");
        }
    }
}
