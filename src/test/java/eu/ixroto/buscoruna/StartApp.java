package eu.ixroto.buscoruna;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import transitstub.TransitServer;

/**
 * Starts the app as its launcher does, with the stand-in server answering, and follows each screen
 * it opens: prints its title and visible texts and writes a PNG of it under target/screens/. On the
 * privacy screen it taps the accept button, as a first-time user does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void run() throws Exception {
        AppDriver.freshInstall();
        Activity screen = Robolectric.buildActivity(BusCoruna.class).setup().get();
        show(screen);
        Intent next;
        while ((next = AppDriver.nextStarted()) != null) {
            screen = AppDriver.open(next);
            show(screen);
            if (screen.findViewById(R.id.button) == null || screen instanceof eu.ixroto.buscoruna.activity.MainActivity) {
                break;
            }
            screen.findViewById(R.id.button).performClick();
        }
        TransitServer.stop();
    }

    private static void show(Activity screen) throws Exception {
        CharSequence title = screen instanceof AppCompatActivity && ((AppCompatActivity) screen).getSupportActionBar() != null
                ? ((AppCompatActivity) screen).getSupportActionBar().getTitle() : screen.getTitle();
        View root = screen.getWindow().getDecorView();
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + title);
        for (String text : AppDriver.texts(root)) {
            System.out.println("   " + text);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screens/" + screen.getClass().getSimpleName() + ".png");
        out.getParentFile().mkdirs();
        try (FileOutputStream file = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
    }
}
