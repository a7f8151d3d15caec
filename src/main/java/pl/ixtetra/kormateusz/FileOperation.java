/*
 * Opens files in other apps through a view intent whose MIME type is picked from the file-name
 * suffix, and asks the user before remounting a partition read-write through a root shell.
 * openFile passes its intent to startActivityOrWarn, which starts an activity only when the
 * package manager resolves one and otherwise shows a toast. remountDialog stores its context and
 * mount line in static fields that the confirm handler and mountRW read at click time, so a later
 * call replaces what an earlier open dialog acts on. After a successful remount with whatnext
 * "permissions", control moves on to ViewPagerPropertiesAdapter.changeChmod.
 */
package pl.ixtetra.kormateusz;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

/**
 * Every member is static, so the fields below are shared by all callers.
 */
public class FileOperation {

    /**
     * Reassigned on each remountDialog call and only read there.
     */
    private static SharedPreferences preferences;
    private static final String PREFERENCES_NAME = "Preferences";

    /**
     * Key of the boolean dark-theme setting; false is used when the key is absent.
     */
    private static final String DARKTHEME_CHECKBOX = "usedarktheme";

    /**
     * Holds the context from the latest remountDialog call; mountRW shows its toasts with it.
     */
    private static Context _context;
    /**
     * Space-separated mount line read by field index: 0 device, 1 mount point, 2 filesystem type,
     * 3 options, as in "/dev/block/sda /system ext4 ro,relatime 0 0".
     */
    private static String _rorw;

    public static void openFile(Context context, File file) {
        // Suffixes are compared on the lowercased name and tested top to bottom, so the first
        // match wins: "Song.MP3" becomes "song.mp3" and gets "audio/mpeg".
        Intent plik = new Intent(Intent.ACTION_VIEW);
        // Needed because context may be a non-activity context, from which starting an activity
        // requires a new task.
        plik.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri data = Uri.fromFile(file);

        if (file.getName().toLowerCase().endsWith(".txt")) {
            plik.setDataAndType(data, "text/plain");
        } else if (file.getName().toLowerCase().endsWith(".xml")) {
            plik.setDataAndType(data, "text/plain");
        } else if (file.getName().toLowerCase().endsWith(".htm")) {
            plik.setDataAndType(data, "text/html");
        } else if (file.getName().toLowerCase().endsWith(".html")) {
            plik.setDataAndType(data, "text/html");
        } else if (file.getName().toLowerCase().endsWith(".php")) {
            plik.setDataAndType(data, "text/php");
        } else if (file.getName().toLowerCase().endsWith(".mp3")
                || file.getName().toLowerCase().endsWith(".m4a")) {
            plik.setDataAndType(data, "audio/mpeg");
        } else if (file.getName().toLowerCase().endsWith(".wav")) {
            plik.setDataAndType(data, "audio/x-wav");
        } else if (file.getName().toLowerCase().endsWith(".ogg")) {
            plik.setDataAndType(data, "application/ogg");
        } else if (file.getName().toLowerCase().endsWith(".ape")) {
            plik.setDataAndType(data, "audio/x-monkeys-audio");
        } else if (file.getName().toLowerCase().endsWith(".wma")) {
            plik.setDataAndType(data, "audio/x-ms-wma");
        } else if (file.getName().toLowerCase().endsWith(".mpeg")) {
            plik.setDataAndType(data, "video/mpeg");
        } else if (file.getName().toLowerCase().endsWith(".mp4")) {
            plik.setDataAndType(data, "video/mp4");
        } else if (file.getName().toLowerCase().endsWith(".avi")) {
            plik.setDataAndType(data, "video/x-msvideo");
        } else if (file.getName().toLowerCase().endsWith(".3gp")) {
            plik.setDataAndType(data, "video/3gpp");
        } else if (file.getName().toLowerCase().endsWith(".flv")) {
            plik.setDataAndType(data, "video/x-flv");
        } else if (file.getName().toLowerCase().endsWith(".mkv")) {
            plik.setDataAndType(data, "video/x-matroska");
        } else if (file.getName().toLowerCase().endsWith(".ppt")) {
            plik.setDataAndType(data, "application/vnd.ms-powerpoint");
        } else if (file.getName().toLowerCase().endsWith(".pptx")) {
            plik.setDataAndType(data, "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        } else if (file.getName().toLowerCase().endsWith(".xls")) {
            plik.setDataAndType(data, "application/vnd.ms-excel");
        } else if (file.getName().toLowerCase().endsWith(".xlsx")) {
            plik.setDataAndType(data, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        } else if (file.getName().toLowerCase().endsWith(".doc")) {
            plik.setDataAndType(data, "application/msword");
        } else if (file.getName().toLowerCase().endsWith(".docx")) {
            plik.setDataAndType(data, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        } else if (file.getName().toLowerCase().endsWith(".pdf")) {
            plik.setDataAndType(data, "application/pdf");
        } else if (file.getName().toLowerCase().endsWith(".epub")) {
            plik.setDataAndType(data, "application/epub+zip");
        } else if (file.getName().toLowerCase().endsWith(".djv")
                || file.getName().toLowerCase().endsWith(".djvu")) {
            plik.setDataAndType(data, "image/vnd.djvu");
        } else if (file.getName().toLowerCase().endsWith(".rtf")) {
            plik.setDataAndType(data, "application/rtf");
        } else if (file.getName().toLowerCase().endsWith(".xml")) {
            plik.setDataAndType(data, "text/xml");
        } else if (file.getName().toLowerCase().endsWith(".html")) {
            plik.setDataAndType(data, "application/html");
        } else if (file.getName().toLowerCase().endsWith(".java")) {
            plik.setDataAndType(data, "text/plain");
        } else if (file.getName().toLowerCase().endsWith(".css")) {
            plik.setDataAndType(data, "text/css");
        } else if (file.getName().toLowerCase().endsWith(".jpg")
                || file.getName().toLowerCase().endsWith(".png")
                || file.getName().toLowerCase().endsWith(".jpeg")
                || file.getName().toLowerCase().endsWith(".gif")
                || file.getName().toLowerCase().endsWith(".bmp")) {
            // A wildcard image type lets any installed image viewer resolve the intent.
            plik.setDataAndType(data, "image/*");
        } else if (file.getName().toLowerCase().endsWith(".zip")) {
            plik.setDataAndType(data, "application/zip");
        } else if (file.getName().toLowerCase().endsWith(".rar")) {
            plik.setDataAndType(data, "application/rar");
        } else if (file.getName().toLowerCase().endsWith(".apk")) {
            plik.setDataAndType(data, "application/vnd.android.package-archive");
        } else {
            // Names matching no suffix, such as "notes.md", fall back to any application subtype.
            plik.setDataAndType(data, "application/*");
        }

        // Resolving first keeps an unhandled type from reaching startActivity.
        startActivityOrWarn(context, plik);
    }

    /**
     * Usable with any intent; the intent is started only when at least one activity resolves it,
     * otherwise a toast is shown instead.
     */
    public static void startActivityOrWarn(Context context, Intent intent) {
        if (isIntentActivityAvailable(context, intent)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            showUnavailabilityInfo(context);
        }
    }

    private static boolean isIntentActivityAvailable(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        // Adds the flag to the caller's intent itself, so the intent is already changed before it
        // is started.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // MATCH_DEFAULT_ONLY keeps only activities in the default category, the ones an implicit
        // startActivity can reach; an empty list would make startActivity throw
        // ActivityNotFoundException.
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return resolveInfoList.size() > 0;
    }

    private static void showUnavailabilityInfo(Context context) {
        Toast.makeText(context, R.string.noapplication, Toast.LENGTH_LONG).show();
    }

    /**
     * The dialog reuses the deletedialog layout and its ids, filling them with remount texts;
     * whatnext picks the step run after a successful remount.
     */
    public static void remountDialog(Context context, String rorw, final String whatnext) {
        _context = context;
        _rorw = rorw;

        preferences = _context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS);
        // Read anew on each call, so a theme change shows up in the next dialog.
        boolean usedarktheme = preferences.getBoolean(DARKTHEME_CHECKBOX, false);

        View view = LayoutInflater.from(context).inflate(R.layout.deletedialog, null);

        TextView textview = (TextView) view.findViewById(R.id.filelist);

        TextView titlename = (TextView) view.findViewById(R.id.titlename);
        titlename.setText(context.getText(R.string.remount));

        // In the light theme the title is forced to opaque black; in the dark theme the layout's
        // own color stays.
        if (!usedarktheme) {
            titlename.setTextColor(Color.parseColor("#ff000000"));
        }

        textview.setText(context.getText(R.string.needremount));

        Button negativebutton = (Button) view.findViewById(R.id.negativebutton);
        negativebutton.setText(context.getText(R.string.no).toString());

        Button positivebutton = (Button) view.findViewById(R.id.positivebutton);
        positivebutton.setText(context.getText(R.string.yes).toString());

        AlertDialog.Builder alertbuilder = new AlertDialog.Builder(context);
        // The layout's own buttons drive the dialog, so the builder gets no buttons and the view
        // is set on the created dialog.
        final AlertDialog alertdialog = alertbuilder.create();
        alertdialog.setView(view);

        negativebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog without remounting.
                alertdialog.cancel();
            }
        });

        positivebutton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This needs at least four space-separated fields, or it throws here. Doubled
                // spaces yield empty fields and shift the indexes. Only an options field whose
                // first option is "ro", such as "ro,relatime", triggers a remount.
                if (_rorw.split(" ")[3].split(",")[0].equals("ro")) {
                    if (mountRW()) {
                        // Any other whatnext value only remounts; a null whatnext would throw
                        // here.
                        if (whatnext.equals("permissions")) {
                            ViewPagerPropertiesAdapter.changeChmod();
                        }
                    }
                }
                // The dialog closes whether or not a remount ran, so a line whose options start
                // with "rw" just dismisses it.
                alertdialog.cancel();
            }
        });

        alertdialog.show();
    }

    // Remounts the partition described by _rorw read-write through a root shell.
    private static boolean mountRW() {
        boolean success = false;
        try {
            // With the example line this builds "mount -o remount,rw -t ext4 /dev/block/sda
            // /system".
            String command = "mount -o remount,rw -t " + _rorw.split(" ")[2] + " " + _rorw.split(" ")[0] + " " + _rorw.split(" ")[1];
            Process sh = Runtime.getRuntime().exec("su");
            OutputStream os = sh.getOutputStream();
            // The command goes to su's standard input, encoded with the platform default charset.
            os.write(command.getBytes());
            os.flush();
            // Closing the stream ends su's input so the shell can run the line and exit, which
            // waitFor below depends on.
            os.close();
            // Success is the su shell's exit code, which is mount's, or su's own when root is
            // denied.
            success = sh.waitFor() == 0;
            Toast.makeText(_context, success ? R.string.done : R.string.norootaccess, Toast.LENGTH_LONG).show();

        } catch (Exception e) {
            e.printStackTrace();
            success = false;
            Toast.makeText(_context, R.string.norootaccess, Toast.LENGTH_LONG).show();
        }
        return success;
    }
}
