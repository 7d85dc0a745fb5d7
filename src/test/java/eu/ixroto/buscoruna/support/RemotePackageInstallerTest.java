/*
 * Checks that RemotePackageInstaller installs nothing when the hash it is given does not match the
 * served package. It splits the server's checker with CheckerHandler.splitChecker and runs the
 * installer first with a changed hash, then with the real one. stopTables() tells whether the
 * PARADA table exists in the database file.
 */
package eu.ixroto.buscoruna.support;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import eu.ixroto.buscoruna.AppDriver;
import eu.ixroto.buscoruna.BusDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import transitstub.TransitServer;

/** The package download checks the checker's hash before it imports anything. */
@RunWith(RobolectricTestRunner.class)
public class RemotePackageInstallerTest {

    private static int stopTables(Context context) {
        // Opens its own read-only connection to the database file, so the count does not depend on
        // BusDatabase.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("buscoruna.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Counts the sqlite_master entries named PARADA: 0 before any import, 1 after one.
        Cursor c = db.rawQuery("select count(*) from sqlite_master where name = 'PARADA'", null);
        c.moveToFirst();
        int count = c.getInt(0);
        c.close();
        db.close();
        return count;
    }

    @Test
    public void onlyAPackageWhoseHashMatchesIsImported() throws Exception {
        AppDriver.freshInstall();
        Context context = RuntimeEnvironment.getApplication();
        BusDatabase db = BusDatabase.getInstance(context);
        String[] checker = CheckerHandler.splitChecker(TransitServer.checker());

        // Changes only the first character of the hash: a hash starting with "0" gets "1", any
        // other gets "0". The package no longer matches, and nothing is imported.
        new RemotePackageInstaller(context, db, (checker[0].startsWith("0") ? "1" : "0") + checker[0].substring(1), "https://transit-data.example/", "cloud_v4/", checker[1]).installPackage();
        assertEquals(0, stopTables(context));

        new RemotePackageInstaller(context, db, checker[0], "https://transit-data.example/", "cloud_v4/", checker[1]).installPackage();
        assertEquals(1, stopTables(context));
    }
}
