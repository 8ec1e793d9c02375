/*
 * Model for one installed app, plus static helpers that query the PackageManager through
 * StrongSwanApplication.mContext. getInstalledApps builds the selectable list, leaving out this
 * app itself and system packages, and reads each app's enabled flag from AppsPrefs by package
 * name. getEnabled runs that same scan again and keeps only the enabled entries. isSystemPackage
 * decides which packages count as system.
 */
package com.gallarel.two.vpn;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.strongswan.android.logic.StrongSwanApplication;

public class AppList {

    public String name;
    public Drawable icon;
    public Boolean status;
    public String pkg;

    public AppList(String _name, Drawable _icon, Boolean _status, String _pkg){
        this.name = _name;
        this.icon = _icon;
        this.status = _status;
        this.pkg = _pkg;
    }

    /**
     * Each kept package has its label and icon loaded here, so the cost grows with the number of
     * installed apps.
     */
    public static List<AppList> getInstalledApps() {
        List<AppList> res = new ArrayList<>();
        List<PackageInfo> packs = StrongSwanApplication.mContext.getPackageManager().getInstalledPackages(0);
        for(int i=0;i < packs.size();i++) {
            PackageInfo p = packs.get(i);
            // Skips this app's own package so that it never appears in its own list.
            if (p.applicationInfo.packageName.equals(StrongSwanApplication.mContext.getPackageName())) {
                continue;
            }
            if (isSystemPackage(p)) {
                continue;
            }
            String name = p.applicationInfo.loadLabel(StrongSwanApplication.mContext.getPackageManager()).toString();
            Drawable icon = p.applicationInfo.loadIcon(StrongSwanApplication.mContext.getPackageManager());
            String pkg = p.applicationInfo.packageName;
            Log.d(name, String.valueOf(StrongSwanApplication.AppsPrefs.getBoolean(name, false)));
            // The status is a snapshot of the preference at scan time; later preference changes do
            // not update this object.
            res.add(new AppList(name,icon,StrongSwanApplication.AppsPrefs.getBoolean(pkg, false), pkg));
        }
        return res;
    }

    public static List<AppList> getEnabled() {
        List<AppList> res = new ArrayList<>();
        List<AppList> apps = getInstalledApps();
        for(int i=0;i < apps.size();i++) {
            String pkg = apps.get(i).getPkg();
            // Reads the preference again instead of using the entry's status, then copies each
            // match into a new AppList.
            if(StrongSwanApplication.AppsPrefs.getBoolean(pkg, false) == true){
                res.add(new AppList(apps.get(i).getName(), apps.get(i).getIcon(), apps.get(i).getStatus(), apps.get(i).getPkg()));
            }
        }
        return res;
    }

    public static boolean isSystemPackage(PackageInfo pkgInfo) {
        // These two packages always count as non-system, so they stay in the list even when they
        // are installed with FLAG_SYSTEM.
        List<String> whiteListApps = Arrays.asList("com.android.chrome", "com.google.android.youtube");
        if(whiteListApps.contains(pkgInfo.applicationInfo.packageName)){
            return false;
        }
        // Any other package counts as system exactly when its FLAG_SYSTEM bit is set.
        return (pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }



    public Drawable getIcon() {
        return icon;
    }
    public String getName() {
        return name;
    }
    public String getPkg() {
        return pkg;
    }
    public Boolean getStatus() { return status; }
}
