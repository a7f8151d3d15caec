/*
 * Collects a free-text bug report and hands it to an email app through a SENDTO intent, optionally
 * attaching a snapshot of the system log or of /proc/mounts. Checking a box runs getLOGS or
 * getMounts at once. Each writes a timestamped text file into the Downloads folder of external
 * storage and keeps it in myFile or myMountsFile. sendMessage later reads those fields together
 * with the checkbox states. The send button is usable only while the text is longer than ten
 * characters. The text, checkbox states and file paths are saved across recreation, so a later
 * send still finds the files.
 */
package pl.ixtetra.kormateusz;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class BugReportActivity extends AppCompatActivity {

    //interface
    EditText editText;
    Button sendButton;
    CheckBox attachlogs, attachmounts;

    /**
     * Set by getLOGS and getMounts once a capture is written; null means there is nothing to
     * attach, and sendMessage checks this as well as the checkbox.
     */
    File myFile, myMountsFile;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bugreportmain);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.back_white);
        toolbar.setTitle(getText(R.string.sendbugreport));

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        editText = (EditText) findViewById(R.id.editText);
        sendButton = (Button) findViewById(R.id.sendButton);
        // Starts in the same color the watcher's disabled branch uses, so the button looks
        // inactive before any text is typed.
        sendButton.setTextColor(Color.parseColor("#66000000"));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The test is strictly greater than ten: a 10-character text keeps the button
                // disabled, an 11-character one enables it, and deleting back to 10 disables it
                // again.
                if (editText.getText().length() > 10) {
                    sendButton.setEnabled(true);
                    sendButton.setTextColor(Color.parseColor("#1565C0"));
                } else {
                    sendButton.setEnabled(false);
                    sendButton.setTextColor(Color.parseColor("#66000000"));
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() only schedules the activity to close, so sendMessage still runs
                // afterwards and can read the views and fields.
                finish();
                sendMessage();
            }
        });

        attachlogs = (CheckBox) findViewById(R.id.attachlogs);
        attachlogs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The capture happens when the box is checked, not when sending; unchecking keeps
                // the written file and myFile, but sendMessage skips it because the box is off.
                if(attachlogs.isChecked()){ getLOGS(); }
            }
        });

        attachmounts = (CheckBox) findViewById(R.id.attachmounts);
        attachmounts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(attachmounts.isChecked()){
                    getMounts();
                    // Checking mounts clears the logs box; setChecked does not fire the click
                    // listener, so no log capture runs here.
                    attachlogs.setChecked(false);
                    }
            }
        });
    }

    private void getMounts(){
        try{
            // Reads the kernel mount table line by line and joins the lines with newlines, with no
            // trailing newline; an empty read leaves fullFile null and no file is written.
            FileInputStream fs= new FileInputStream("/proc/mounts");
            DataInputStream in = new DataInputStream(fs);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));

            String strLine;
            String fullFile = null;

            while ((strLine = br.readLine()) != null){
                fullFile = (fullFile == null ? strLine : fullFile + "\n" + strLine);
            }
            in.close();
            if(fullFile!=null){
                try {
                    Calendar c = Calendar.getInstance();
                    int day = c.get(Calendar.DAY_OF_MONTH);
                    int month = c.get(Calendar.MONTH);
                    int year = c.get(Calendar.YEAR);
                    int hour = c.get(Calendar.HOUR_OF_DAY);
                    int minutes = c.get(Calendar.MINUTE);
                    int seconds = c.get(Calendar.SECOND);

                    // The name is the prefix followed by year, Calendar month (counted from 0),
                    // day, hour, minute and second, joined with no separators or padding.
                    myMountsFile = new File(Environment.getExternalStorageDirectory() + "/" +
                            Environment.DIRECTORY_DOWNLOADS + "/" + "mkexplorermounts" + year + "" +
                            month + "" + day + "" + hour + "" + minutes + "" + seconds + ".txt");

                    FileOutputStream fOut = new FileOutputStream(myMountsFile);
                    OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fOut);
                    outputStreamWriter.write(fullFile);
                    outputStreamWriter.close();
                    fOut.close();

                    Toast.makeText(getApplicationContext(), getText(R.string.saved) + " in " + myMountsFile.getPath(), Toast.LENGTH_LONG).show();
                }
                catch (IOException e) { return; }
            }
        }
        catch (Exception e)
            { e.printStackTrace(); }
    }

    private void getLOGS(){
        Toast.makeText(getApplicationContext(), getText(R.string.gettinglogs), Toast.LENGTH_LONG).show();

        Process process;

        try {
            // logcat -d dumps the current log buffer and exits, so the read loop ends at end of
            // stream; each line is stored with a trailing newline.
            process = Runtime.getRuntime().exec("logcat -d");

            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            StringBuilder log = new StringBuilder();
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                log.append(line);
                log.append('\n');
            }

            try {
                Calendar c = Calendar.getInstance();
                int day = c.get(Calendar.DAY_OF_MONTH);
                int month = c.get(Calendar.MONTH);
                int year = c.get(Calendar.YEAR);
                int hour = c.get(Calendar.HOUR_OF_DAY);
                int minutes = c.get(Calendar.MINUTE);
                int seconds = c.get(Calendar.SECOND);

                // Same naming scheme as getMounts with a different prefix; a failed write shows
                // one message, and a failed exec or read shows another.
                myFile = new File(Environment.getExternalStorageDirectory() + "/" +
                        Environment.DIRECTORY_DOWNLOADS + "/" + "mkexplorerlogs" + year + "" +
                        month + "" + day + "" + hour + "" + minutes + "" + seconds + ".txt");

                FileOutputStream fOut = new FileOutputStream(myFile);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fOut);
                outputStreamWriter.write(log.toString());
                outputStreamWriter.close();
                fOut.close();

                Toast.makeText(getApplicationContext(), getText(R.string.saved) + " in " + myFile.getPath(), Toast.LENGTH_LONG).show();
            }
            catch (IOException e) {
                Toast.makeText(getApplicationContext(), getText(R.string.cannotsavelogs), Toast.LENGTH_LONG).show();
            }
        }
        catch (IOException e) {
            Toast.makeText(getApplicationContext(), getText(R.string.cannotgetlogs), Toast.LENGTH_LONG).show();
        }
    }

    private void sendMessage(){
        // The subject carries manufacturer, model and the day's date; the body adds product, app
        // version, Android version and the external storage path before the user's text.
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String manufacturer = Build.MANUFACTURER;
        String product = Build.PRODUCT;
        String model = Build.MODEL;
        String androidVersion = Build.VERSION.RELEASE;

        Intent i = new Intent(Intent.ACTION_SENDTO);

        i.setType("text/plain");
        i.putExtra("android.intent.extra.SUBJECT", "Bug report: "
                +"["+manufacturer+"]"+"["+model+"]"+"["+date+"]");
        i.putExtra("android.intent.extra.TEXT", "Device: " +  manufacturer + " " + product + " " + model
                +"\nApp version: "+getString(R.string.versionnr)
                + "\nAndroid version: " + androidVersion
                + "\nInternal storage directory: "
                + Environment.getExternalStorageDirectory().getPath()
                +"\n\n" + editText.getText().toString());

        // Both attachments use the same extra key, so when both boxes and both files are set, the
        // mounts file replaces the logs file.
        if(attachlogs.isChecked() && myFile != null){ i.putExtra("android.intent.extra.STREAM", Uri.fromFile(myFile)); }
        if(attachmounts.isChecked() && myMountsFile != null){ i.putExtra("android.intent.extra.STREAM", Uri.fromFile(myMountsFile)); }

        // SENDTO with mailto data makes an email app the handler.
        i.setData(Uri.parse("mailto:bugreports@mail.example"));

        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // If no app can handle the intent, a short toast is shown instead.
        try {
            startActivity(i);
        }
        catch(ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.noapplication, Toast.LENGTH_SHORT).show();
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        // Keys for the file paths are written only when a file exists, so an absent key means no
        // capture was made.
        outState.putString("REPORT", editText.getText().toString());
        outState.putBoolean("CHECKBOX", attachlogs.isChecked());
        outState.putBoolean("MOUNTSCHECKBOX", attachmounts.isChecked());
        if(myFile != null){ outState.putString("FILE", myFile.getPath()); }
        if(myMountsFile != null){ outState.putString("MOUNTSFILE", myMountsFile.getPath()); }
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // setText fires the text watcher, so the send button state is recomputed from the restored
        // text.
        editText.setText(savedInstanceState.getString("REPORT"));
        attachlogs.setChecked(savedInstanceState.getBoolean("CHECKBOX"));
        attachmounts.setChecked(savedInstanceState.getBoolean("MOUNTSCHECKBOX"));
        // getString returns null for a missing key, which leaves the file field unset.
        String filepath = savedInstanceState.getString("FILE");
        if(filepath!=null){ myFile = new File(filepath); }
        String mountsfilepath = savedInstanceState.getString("MOUNTSFILE");
        if(mountsfilepath!=null){ myMountsFile = new File(mountsfilepath); }
    }
}
