/*
 * Runs as a single Robolectric test with native graphics and walks every launcher activity in the
 * package. For each screen it sets up the activity, pumps Host until the track list has rows, and
 * prints each row's two text lines. It then saves a screenshot, taps the first row, waits past the
 * progress dialog, prints the dialog's message and saves a screenshot of it. All screens share one
 * Host, so state an earlier screen leaves behind is still present for the next.
 */
package com.teldedor.lagust12;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (see README): opens each launcher screen in turn with the stand-in content
 * server running, prints what it lists, taps its first track, and saves screenshots under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host host = new Host();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            String name = info.activityInfo.name;
            // Passing the launcher intent with the class set gives the activity the intent it
            // would get from a launch.
            Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class),
                    new Intent(launcher).setClassName(host.app, name)).setup().get();
            RecyclerView tracks = activity.findViewById(R.id.tracks);
            // Waits for both adapter items and laid-out child views, since rows appear only after
            // layout.
            host.runUntil(() -> tracks.getAdapter().getItemCount() > 0 && tracks.getChildCount() > 0);
            System.out.println(activity.getTitle() + " (" + name + ") lists:");
            for (int i = 0; i < tracks.getChildCount(); i++) {
                View row = tracks.getChildAt(i);
                System.out.println("  " + ((TextView) row.findViewById(android.R.id.text1)).getText()
                        + "  " + ((TextView) row.findViewById(android.R.id.text2)).getText());
            }
            // EXACTLY fills the full 800-pixel height for the screen shot.
            screenshot(activity.getWindow().getDecorView(), name, View.MeasureSpec.EXACTLY);

            tracks.getChildAt(0).performClick();
            host.runUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
            Dialog dialog = ShadowDialog.getLatestDialog();
            System.out.println("  tapped the first track; dialog 2 says:\n    "
                    + ((TextView) dialog.findViewById(android.R.id.message)).getText().toString().replace("\n", "\n    "));
            // AT_MOST lets the dialog size to its content, up to 800 pixels.
            screenshot(dialog.getWindow().getDecorView(), name + "-track", View.MeasureSpec.AT_MOST);
            dialog.dismiss();
        }
    }

    private static void screenshot(View view, String name, int heightMode) throws IOException {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, heightMode));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Keeps the simple class name, so com.teldedor.lagust12.AudioplayerActivity becomes
        // target/AudioplayerActivity.png. FileOutputStream throws if target/ does not exist.
        String path = "target/" + name.substring(name.lastIndexOf('.') + 1) + ".png";
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  screenshot: " + path);
    }
}
