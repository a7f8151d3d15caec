/*
 * Builds and launches view intents for local files, formats byte counts, reads free and total
 * space, and offers a dialog that remounts a read-only filesystem read-write through su. openFile
 * passes viewIntent's result to startActivityOrWarn, which starts it only when some activity
 * resolves it and otherwise shows a toast. remountDialog stores its context and mount line in
 * static fields, and mountRW reads them when the positive button is pressed. The space and size
 * helpers are independent of the rest.
 */
package pl.ixtetra.kormateusz;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.StatFs;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

public class FileFunction {

    private static final String DARKTHEME_CHECKBOX = "usedarktheme";
    private static final String PREFERENCES_NAME = "Preferences";

    /**
     * Space-separated mount line, read by index: [0] is the device, [1] the mount point, [2] the
     * filesystem type and [3] is compared with "ro"; set by remountDialog and read by its click
     * handler and by mountRW.
     */
    private static String _rorw;

    /**
     * Context that mountRW uses for its toasts; each remountDialog call replaces it.
     */
    private static Context _context;

    /**
     * Shows the noapplication toast instead of throwing when nothing on the device handles the
     * file's type.
     */
    public static void openFile(Context context, File file) {
        startActivityOrWarn(context, viewIntent(file));
    }

    /**
     * The ACTION_VIEW intent of the file, with the type its name gives.
     */
    public static Intent viewIntent(File file) {

        Intent plik = new Intent(android.content.Intent.ACTION_VIEW);
        plik.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Uri.fromFile yields a file-scheme URI built from the file's path.
        Uri data = android.net.Uri.fromFile(file);

        // Branches are tested in order on the lower-cased name, and the first suffix that matches
        // wins, so "Book.PDF" gets application/pdf.
        if (file.getName().toLowerCase().endsWith(".txt")) {
            plik.setDataAndType(data, "text/plain");
        }
        else if (file.getName().toLowerCase().endsWith(".xml")) {
            plik.setDataAndType(data, "text/plain");
        }
        else if (file.getName().toLowerCase().endsWith(".htm")) {
            plik.setDataAndType(data, "text/html");
        }
        else if (file.getName().toLowerCase().endsWith(".html")) {
            plik.setDataAndType(data, "text/html");
        }
        else if (file.getName().toLowerCase().endsWith(".php")) {
            plik.setDataAndType(data, "text/php");
        }
        else if ((file.getName().toLowerCase().endsWith(".mp3")) || (file.getName().toLowerCase().endsWith(".m4a"))) {
            plik.setDataAndType(data, "audio/mpeg");
        }
        else if (file.getName().toLowerCase().endsWith(".wav")) {
            plik.setDataAndType(data, "audio/x-wav");
        }
        else if (file.getName().toLowerCase().endsWith(".ogg")) {
            plik.setDataAndType(data, "application/ogg");
        }
        else if (file.getName().toLowerCase().endsWith(".ape")) {
            plik.setDataAndType(data, "audio/x-monkeys-audio");
        }
        else if (file.getName().toLowerCase().endsWith(".wma")) {
            plik.setDataAndType(data, "audio/x-ms-wma");
        }
        else if (file.getName().toLowerCase().endsWith(".mpeg")) {
            plik.setDataAndType(data, "video/mpeg");
        }
        else if (file.getName().toLowerCase().endsWith(".mp4")) {
            plik.setDataAndType(data, "video/mp4");
        }
        else if (file.getName().toLowerCase().endsWith(".avi")) {
            plik.setDataAndType(data, "video/x-msvideo");
        }
        else if (file.getName().toLowerCase().endsWith(".3gp")) {
            plik.setDataAndType(data, "video/3gpp");
        }
        else if (file.getName().toLowerCase().endsWith(".flv")) {
            plik.setDataAndType(data, "video/x-flv");
        }
        else if (file.getName().toLowerCase().endsWith(".mkv")) {
            plik.setDataAndType(data, "video/x-matroska");
        }
        else if (file.getName().toLowerCase().endsWith(".ppt")) {
            plik.setDataAndType(data, "application/vnd.ms-powerpoint");
        }
        else if (file.getName().toLowerCase().endsWith(".pptx")) {
            plik.setDataAndType(data, "application/vnd.openxmlformats-officedocument.presentationml.presentation");
        }
        else if (file.getName().toLowerCase().endsWith(".xls")) {
            plik.setDataAndType(data, "application/vnd.ms-excel");
        }
        else if (file.getName().toLowerCase().endsWith(".xlsx")) {
            plik.setDataAndType(data, "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        }
        else if (file.getName().toLowerCase().endsWith(".doc")) {
            plik.setDataAndType(data, "application/msword");
        }
        else if (file.getName().toLowerCase().endsWith(".docx")) {
            plik.setDataAndType(data, "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        }
        else if (file.getName().toLowerCase().endsWith(".pdf")) {
            plik.setDataAndType(data, "application/pdf");
        }
        else if (file.getName().toLowerCase().endsWith(".epub")) {
            plik.setDataAndType(data, "application/epub+zip");
        }
        else if ((file.getName().toLowerCase().endsWith(".djv")) || (file.getName().toLowerCase().endsWith(".djvu"))) {
            plik.setDataAndType(data, "image/vnd.djvu");
        }
        else if (file.getName().toLowerCase().endsWith(".rtf")) {
            plik.setDataAndType(data, "application/rtf");
        }
        else if (file.getName().toLowerCase().endsWith(".xml")) {
            plik.setDataAndType(data, "text/xml");
        }
        else if (file.getName().toLowerCase().endsWith(".html")) {
            plik.setDataAndType(data, "application/html");
        }
        else if (file.getName().toLowerCase().endsWith(".java")) {
            plik.setDataAndType(data, "text/plain");
        }
        else if (file.getName().toLowerCase().endsWith(".css")) {
            plik.setDataAndType(data, "text/css");
        }
        else if ((file.getName().toLowerCase().endsWith(".jpg")) || (file.getName().toLowerCase().endsWith(".png")) || (file.getName().toLowerCase().endsWith(".jpeg")) || (file.getName().toLowerCase().endsWith(".gif")) || (file.getName().toLowerCase().endsWith(".bmp"))) {
            plik.setDataAndType(data, "image/*");
        }
        else if (file.getName().toLowerCase().endsWith(".zip")) {
            plik.setDataAndType(data, "application/zip");
        }
        else if (file.getName().toLowerCase().endsWith(".rar")) {
            plik.setDataAndType(data, "application/rar");
        }
        else if (file.getName().toLowerCase().endsWith(".apk")) {
            plik.setDataAndType(data, "application/vnd.android.package-archive");
        }
        else {
            plik.setDataAndType(data, "application/*");
        }

        return plik;
    }

    /**
     * Starts the intent only after queryIntentActivities finds a default handler, so startActivity
     * is not called when no activity resolves the intent.
     */
    public static void startActivityOrWarn(Context context, Intent intent) {

        if (isIntentActivityAvailable(context, intent)) {
            // NEW_TASK is needed because the context may not be an Activity, and starting an
            // activity from such a context requires the flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            showUnavailabilityInfo(context);
        }
    }

    /**
     * Adds NEW_TASK to the caller's intent as a side effect, then reports whether at least one
     * activity matches it.
     */
    private static boolean isIntentActivityAvailable(Context context, Intent intent) {

        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolveInfoList;

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // MATCH_DEFAULT_ONLY limits the result to activities that declare the DEFAULT category,
        // which are the ones startActivity can resolve to.
        resolveInfoList = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        return resolveInfoList.size() > 0;
    }

    private static void showUnavailabilityInfo(Context context) {
        Toast.makeText(context, R.string.noapplication, Toast.LENGTH_LONG).show();
    }

    //Remount
    public static void remountDialog(final Context context, String rorw, final String whatnext) {

        //Deklaruje zmienne
        _context = context;
        // These static fields must be set before the positive button is pressed, because the click
        // handler and mountRW read them instead of the parameters; a second dialog overwrites
        // them.
        _rorw = rorw;

        // Missing preference means light theme, because the default is false.
        boolean usedarktheme = _context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_MULTI_PROCESS).getBoolean(DARKTHEME_CHECKBOX, false);

        //Ustawiam widok
        final LayoutInflater mInflater = LayoutInflater.from(context);
        View view = mInflater.inflate(R.layout.simpledialog, null);

        //Strona lista plików
        TextView textview = (TextView) view.findViewById(R.id.filelist);

        //Tytuł strony
        TextView titlename = (TextView) view.findViewById(R.id.titlename);
        titlename.setText(context.getText(R.string.remount));

        textview.setText(context.getText(R.string.needremount));

        //Anuluj
        final Button negativebutton = (Button) view.findViewById(R.id.negativebutton);
        negativebutton.setText(context.getText(R.string.no).toString());

        //OK
        final Button positivebutton = (Button) view.findViewById(R.id.positivebutton);
        positivebutton.setText(context.getText(R.string.yes).toString());

        //Jesli jest jasny temat
        if (!usedarktheme) {
            titlename.setTextColor(Color.parseColor("#ff000000"));
            negativebutton.setBackgroundResource(R.drawable.dark_ripple_border);
            positivebutton.setBackgroundResource(R.drawable.dark_ripple_border);
        }

        final AlertDialog.Builder alertbuilder = new AlertDialog.Builder(context);
        // The dialog is created first and the inflated view is attached afterwards, so the button
        // listeners below can capture alertdialog and cancel it.
        final AlertDialog alertdialog = alertbuilder.create();
        alertdialog.setView(view);

        negativebutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alertdialog.cancel();
            }
        });


        positivebutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Only a line whose fourth field is exactly "ro" triggers a remount; for any other
                // value the dialog just closes.
                if (_rorw.split(" ")[3].equals("ro")) {

                    if (mountRW()) {

                        // After a successful remount, whatnext "permissions" continues with
                        // ViewPagerPropertiesAdapter.changeChmod; other values do nothing more.
                        if (whatnext.equals("permissions"))
                            ViewPagerPropertiesAdapter.changeChmod();
                    }
                }
                // Runs on every path, so the dialog closes whether or not the remount happened or
                // succeeded.
                alertdialog.cancel();
            }
        });
        alertdialog.show();

    }

    /**
     * Sends "mount -o remount,rw -t <type> <device> <mountpoint>" to a su shell's stdin. Closing
     * the stream ends the shell's input, so waitFor can return. The result is true only when the
     * shell exits with 0, which is mount's exit value, or su's own when root is denied.
     */
    private static boolean mountRW() {
        boolean success;

        try {
            String command;
            // For the line "/dev/block/sda1 /system ext4 ro" this builds "mount -o remount,rw -t
            // ext4 /dev/block/sda1 /system".
            command = "mount -o remount,rw -t " + _rorw.split(" ")[2] + " " + _rorw.split(" ")[0] + " " + _rorw.split(" ")[1];
            Process sh = Runtime.getRuntime().exec("su");
            OutputStream os = sh.getOutputStream();
            os.write(command.getBytes());
            os.flush();
            os.close();
            // waitFor blocks the calling thread until su exits; when called from the dialog's
            // click handler, that is the UI thread.
            success = sh.waitFor() == 0;

            Toast.makeText(_context, success ? R.string.done : R.string.norootaccess, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(_context, R.string.norootaccess, Toast.LENGTH_LONG).show();
            success = false;
        }
        return success;
    }

    /**
     * Picks the largest binary unit the value reaches and prints two decimals; for example 1536
     * gives 1.5 KB shown as "1.50 KB", and 500 gives "500 b". A null argument fails when it is
     * unboxed.
     */
    public static String getBytesSize(Long bytes)
    {
        double dkb = bytes/1024.0;
        double dmb = dkb/1024;
        double dgb = dmb/1024;

        // Thresholds are 1073741824 (GB), 1048576 (MB) and 1024 (KB) bytes; String.format uses the
        // default locale, so the decimal separator can be a comma.
        if(bytes >= 0x40000000L)
            return String.format("%.2f GB", dgb);
        else if(bytes >= 0x100000L)
            return String.format("%.2f MB", dmb);
        else if(bytes >= 0x400L)
            return String.format("%.2f KB", dkb);
        else
            return bytes + " b";
    }

    /**
     * Bytes available to the app on the filesystem holding dirpath, as available blocks times
     * block size; for example 1000 blocks of 4096 bytes give 4096000.
     */
    public static long getFreeMemory(String dirpath) {

        StatFs stat;
        long blockSize;
        long availableBlocks;
        long availableBytes = 0;

        try {
            stat = new StatFs(dirpath);
            blockSize = stat.getBlockSize();
            availableBlocks = stat.getAvailableBlocks();

            availableBytes = availableBlocks * blockSize;
        }catch(IllegalArgumentException e){}
        return availableBytes;
    }

    /**
     * Total size of the filesystem holding dirpath, as block count times block size, and 0 when
     * StatFs rejects the path.
     */
    public static long getTotalMemory(String dirpath) {

        StatFs stat;
        long blockSize;
        long totalBlocks;
        long totalBytes = 0;

        try {
            stat = new StatFs(dirpath);
            blockSize = stat.getBlockSize();
            totalBlocks = stat.getBlockCount();

            totalBytes = totalBlocks * blockSize;
        }catch(IllegalArgumentException e){}
        return totalBytes;
    }
}
