package com.quametra.splayer;

/**
 * Robolectric starts this in place of MainApplication in every test and run (its name is "Test" +
 * the manifest's application class): the program as a store installs it, so HockeySDK's update
 * check, which a store install skips, does not look for its server off this machine.
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        getPackageManager().setInstallerPackageName(getPackageName(), "com.android.vending");
        super.onCreate();
    }
}
