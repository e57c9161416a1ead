package com.pelmetra;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.pelmetra.update.PelmetraUpdater;

/**
 * The launcher screen: it runs the automatic update check, and its options menu the manual one.
 */
public class MainActivity extends Activity {

    private static final int MENU_CHECK_UPDATE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PelmetraUpdater.check(this, false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_CHECK_UPDATE, Menu.NONE, "Provjeri ažuriranje");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != MENU_CHECK_UPDATE) return super.onOptionsItemSelected(item);
        PelmetraUpdater.check(this, true);
        return true;
    }
}
