/*
 * Reads release notes from the bundled whatsnew.json and shows them in a dialog: at launch only
 * the entries newer than the version stored under whatsNewSeen and no newer than the installed
 * one, and on request all of them. onLaunch stores the installed version name before building the
 * text, so the notes appear once per upgrade, and passes control on through then when there is
 * nothing to show or when the dialog is dismissed. Versions are compared through Updater.code, so
 * entries use its three-number scheme.
 */
package local.thor.mmochecklist;

import android.app.AlertDialog;
import android.content.pm.PackageInfo;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

// "What's new", answered from whatsnew.json, so the wording ships with the APK it describes.
public final class WhatsNew {
    private WhatsNew() {}

    // One place decides which notes are unseen, so the list shown after an update and the list
    // shown by "What's new" can't disagree. `seen` null means nothing was recorded, and that
    // is owed every entry up to the installed version.
    public static boolean unseen(String version, String seen, String installed) {
        int v = Updater.code(version);
        // With seen 1.1.0 (10100) and installed 1.2.0 (10200), entries 1.1.1 and 1.2.0 pass while
        // 1.1.0 and 1.3.0 don't. An unreadable version gives -1 and never passes, and an
        // unreadable installed name lets nothing through.
        return v > (seen == null ? -1 : Updater.code(seen)) && v <= Updater.code(installed);
    }

    // Shows the notes since the version last opened, once; nothing on a fresh install.
    static void onLaunch(MainActivity main, Runnable then) {
        String installed = Updater.installedName(main);
        String seen = Base.prefs.getString("whatsNewSeen", null);

        // Written before anything is shown, so being killed during the dialog won't bring the same
        // notes back.
        Base.prefs.edit().putString("whatsNewSeen", installed).apply();
        // && binds tighter than ||: the same version, or no record on a fresh install, shows
        // nothing. An upgrade from a build that never recorded a version gets every entry up to
        // the installed one.
        String news = installed.equals(seen) || seen == null && freshInstall(main) ? "" : text(main, seen, installed);
        if (news.isEmpty()) {
            then.run();
            return;
        }
        show(main, "What's new in ThorDex " + installed, news).setOnDismissListener(d -> then.run());
    }

    static void showAll(Base base) {
        // A null installed version skips the filter, so every entry is listed.
        show(base, "What's new", text(base, null, null));
    }

    static AlertDialog show(Base base, String title, String body) {
        return new Base.Look(base).setTitle(title).setMessage(body)
                .setPositiveButton("Close", null).show();
    }

    // A fresh install has the same first-install and last-update time.
    static boolean freshInstall(Base base) {
        try {
            PackageInfo pi = base.getPackageManager()
                    .getPackageInfo(base.getPackageName(), 0);
            // If the lookup fails the install is treated as fresh, so nothing is shown.
            return pi.firstInstallTime == pi.lastUpdateTime;
        } catch (Exception e) {
            return true;           // can't tell, so treat it as new
        }
    }

    static String text(Base base, String seen, String installed) {
        StringBuilder out = new StringBuilder();
        try {
            // Expects an object whose releases array holds entries with version, date and a notes
            // array.
            JSONArray all = new JSONObject(Updater.read(base.getAssets().open("whatsnew.json"))).getJSONArray("releases");
            for (int i = 0; i < all.length(); i++) {
                JSONObject release = all.getJSONObject(i);
                if (installed != null && !unseen(release.getString("version"), seen, installed)) continue;

                out.append(out.length() > 0 ? "\n\n" : "").append(release.getString("version"))
                        .append(" · ").append(release.optString("date"));
                JSONArray notes = release.getJSONArray("notes");
                for (int n = 0; n < notes.length(); n++)
                    out.append("\n• ").append(notes.getString(n));
            }
        } catch (Exception e) {
            // Any error is logged and whatever was built so far is returned; an empty result makes
            // onLaunch skip the dialog.
            Log.w("ThorDex", "whatsnew.json: " + e);
        }
        return out.toString();
    }
}
