/*
 * The start: the app in Robolectric with the stand-ins of AppHost, the pocket device streaming
 * the trace file given as -Dtrace (millivolts, one a line), the main looper run for -Dseconds
 * (default 60) once the user has picked the device, and a PNG of the window written to target/screens/ after start and after the
 * run. Run it with: mvn test -Dtest=StartApp -Dtrace=FILE -Dseconds=N
 */
package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Paths;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void run() throws IOException {
        float[] trace = PocketEcgDevice.readTrace(Paths.get(System.getProperty("trace")));
        try (AppHost host = new AppHost(trace)) {
            host.start();
            host.run(Duration.ofSeconds(1));
            screenshot(host, "start.png");
            host.pickDevice(Duration.ofSeconds(15));
            host.run(Duration.ofSeconds(Long.parseLong(System.getProperty("seconds", "60"))));
            screenshot(host, "end.png");
        }
    }

    static void screenshot(AppHost host, String name) throws IOException {
        View root = host.activity().getWindow().getDecorView().getRootView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + new File(dir, name).getAbsolutePath());
    }
}
