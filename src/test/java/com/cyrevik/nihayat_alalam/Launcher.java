/*
 * Runs as a single Robolectric test with native graphics, so views draw real pixels. AppHost opens
 * the activity whose simple name comes from the app.screen property, resolved by reflection within
 * this package. The test then draws the window and lists the adapter's items.
 */
package com.cyrevik.nihayat_alalam;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app here (README): opens one of its launcher screens (-Dapp.screen=Audio24471 by
 * default), writes a screenshot to target/ and prints the screen's title and rows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
    @Test
    public void start() throws Exception {
        String screen = System.getProperty("app.screen", "Audio24471");
        AppHost host = new AppHost();
        Activity activity = host.open(Class.forName(getClass().getPackage().getName() + "." + screen)
                .asSubclass(Activity.class));

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; a zero size would make createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        String file = "target/" + screen + ".png";
        OutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality of 100 has no effect. The target directory must already
        // exist, or FileOutputStream throws.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        System.out.println(activity.getTitle());
        // The screen must contain a RecyclerView with id recycler whose adapter is a
        // PlaylistAdapter holding AudioItems; otherwise the casts throw.
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; i < rows.getAdapter().getItemCount(); ++i) {
            System.out.println("  " + ((AudioItem) ((PlaylistAdapter) rows.getAdapter()).getItem(i)).title);
        }
        System.out.println("screenshot: " + file);
    }
}
