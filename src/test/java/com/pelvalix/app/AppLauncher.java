package com.pelvalix.app;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.pelvalix.AppTestRunner;
import com.pelvalix.StandIn;
import com.pelvalix.app.activity.HomeActivity;

import server.WebServiceStandIn;

/**
 * Starts the web service stand-in (http on standin.port, default a free port, and https on 443 for
 * demo mode), prints its registration links, then starts the app as a phone would, under
 * Robolectric: the manifest's Application, then the launcher activity (from the registration link
 * of the id given as -Dregister=...). Prints what the first screen shows and writes
 * target/screen*.png.
 * Run with the README's start command; the normal test run leaves it out.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        WebServiceStandIn server = WebServiceStandIn.start(Integer.getInteger("standin.port", 0), 443);
        System.out.println("Web service stand-in: " + server.getBaseUrl() + " and https://demo.example/android/");
        for (String id : server.getStore().issuedRegistrationIds())
            System.out.println("Registration link: " + server.registrationLink(id));
        String regId = System.getProperty("register");   // opens the app from that registration link
        Intent intent = regId == null ? new Intent(Intent.ACTION_MAIN)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(server.registrationLink(regId)));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        StandIn.drain();
        ActionBar bar = home.getSupportActionBar();
        System.out.println("Title: " + home.getTitle());
        for (int i = 0; i < bar.getTabCount(); i++)
            System.out.println("Tab: " + bar.getTabAt(i).getText());
        Menu menu = home.getMenu();
        for (int i = 0; menu != null && i < menu.size(); i++)
            if (menu.getItem(i).isVisible())
                System.out.println("Menu: " + menu.getItem(i).getTitle());
        show("Screen", home.getWindow().getDecorView(), "screen");
        int n = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.isShowing())
                show("Dialog", dialog.getWindow().getDecorView(), "dialog" + (++n));
        server.stop();
    }

    private static void show(String what, View root, String file) throws Exception {
        System.out.println(what + ":");
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File("target", file + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  (picture: target/" + file + ".png)");
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printTexts(((ViewGroup) view).getChildAt(i));
    }
}
