package com.draradex.game;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.TreeMap;

import org.junit.Test;

/**
 * The start under Robolectric (the host): `mvn -q test -Dtest=Launch`. Prints the environment handed
 * to the native side, what the stand-ins logged and the view tree, and saves target/screen.png.
 */
public class Launch extends GameTest {
    @Test
    public void launch() throws IOException {
        GameActivity a = start(NATIVE);
        new TreeMap<>(ShadowOs.env).forEach((k, v) -> System.out.println(k + "=" + v));
        log().forEach(System.out::println);
        tree(a.findViewById(android.R.id.content), "");
        View screen = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void tree(View v, String indent) {
        System.out.println(indent + v.getClass().getSimpleName() + " " + v.getWidth() + "x" + v.getHeight());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                tree(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
