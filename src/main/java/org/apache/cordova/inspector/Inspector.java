/*
 * Runs the app's Cordova web page and, on first launches, collects login credentials through a
 * chain of dialogs; it also checks for a newer app package in the background. onCreate counts
 * launches in shared preferences and calls defaultStart, which loads the start URL, starts the
 * Update task and installs a key listener. It then adds a launcher shortcut once and, when needed,
 * runs getCompanyName → getUsername → getPassword → getLanguage → saveCredentials, which stores
 * the values and relaunches the app. The preference flags "timesStarted", "credentialsSaved",
 * "removed" and "shortcutAdded" decide which of these steps run on each launch. Update installs a
 * downloaded package only when its signature matches the running app.
 */
package org.apache.cordova.inspector;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Html;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.cordova.Config;
import org.apache.cordova.DroidGap;

public class Inspector extends DroidGap
{
    /**
     * Only read and written through the getters and setters below; nothing else here uses them.
     */
    public Integer width, height;
    public boolean autofocus, addTimestamp;
    /**
     * Klasse op dezelfde manier beschikbaar voor andere klassen.
     */
    public static Inspector activity;
    /**
     * Assigned in onCreate before anything reads it; firstStart depends on that order, since it
     * calls prefs.edit() without assigning prefs itself.
     */
    public SharedPreferences prefs;
    /**
     * Filled by Update.doInBackground with every line of the version file after the first, joined
     * with no separator, and shown as HTML in the update dialog; it is only appended to, never
     * cleared.
     */
    public StringBuilder updateInfo = new StringBuilder();
    private Button btnGetInspectorDB = null;
    /**
     * Set true by Update.doInBackground just before the package download starts; onPostExecute
     * offers installation only when it is set.
     */
    private Boolean downloaded = false;
    static ProgressDialog progress;
    /**
     * Only passed through getCordovaJSFunction and setCordovaJSFunction; nothing in this class
     * reads it.
     */
    public String cordovaJSFunction = "";
    public boolean isScanner = false;
    /**
     * Filled one at a time by the credential dialogs and written to the database together by
     * saveCredentials.
     */
    public String pmCompanyName = "", pmUserName = "", pmPassword = "", language = "";
    private String updateDatetimeKey;

    public String getCordovaJSFunction() {
        return cordovaJSFunction;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public void setCordovaJSFunction(String cordovaJSFunction) {
        this.cordovaJSFunction = cordovaJSFunction;
    }

    /**
     * Shared start-up path for onCreate and firstStart: runs the DroidGap onCreate, creates the
     * database helper, loads the configured start URL and starts the background update check.
     */
    public void defaultStart(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        //Database aanmaken
        new DataBaseHelper(this);
        super.loadUrl(Config.getStartUrl());
        updateDatetimeKey = "org.apache.cordova.inspector.updateDatetimeKey";
        //Update opstarten
        try 
        {
        	// Update needs the app's own PackageInfo to compare versionName with the server
        	// version; if the lookup fails the update check is skipped without any message.
        	new Update(getApplicationContext(), getPackageManager().getPackageInfo(getPackageName(), 0)).execute();
        } 
        catch (PackageManager.NameNotFoundException e1) 
        {
        }
        // The camera key is consumed and calls base.isVehicle() in the page, and the focus key is
        // consumed with no action. Every other key returns false, so the web view handles it
        // normally.
        appView.setOnKeyListener(new View.OnKeyListener()
        {
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                return onKeyDown(keyCode, event);
            }

            // A helper of the anonymous listener, not the Activity's onKeyDown; onKey only
            // forwards to it.
            public boolean onKeyDown(int keyCode, KeyEvent event)
            {
                boolean bReturn = false;
                switch (keyCode)
                {
                    case KeyEvent.KEYCODE_CAMERA:
                        bReturn = true;
                        sendJavascript("base.isVehicle();");
                        break;
                    case KeyEvent.KEYCODE_FOCUS:
                        bReturn = true;
                        break;
                }
                return bReturn;
            }
        });
    }

    /**
     * Relaunches this activity with CLEAR_TOP and an EXIT extra. For a standard activity CLEAR_TOP
     * finishes the existing instance and creates a new one, whose onCreate sees EXIT and finishes
     * at once, so the task closes.
     */
    public void closeApp()
    {
        Intent intent = new Intent(getApplicationContext(), Inspector.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("EXIT", true);
        startActivity(intent);

        // Finishes this instance only if it was itself started with the EXIT extra.
        if (getIntent().getBooleanExtra("EXIT", false))
        {
            finish();
        }
    }

    public Inspector getInspector()
    {
        return this;
    }

    /**
     * Requires prefs to be set already, so it must run after onCreate. It stores firstStart=true
     * with a synchronous commit before restarting through the package's launch intent.
     */
    public void firstStart(Bundle savedInstanceState)
    {
        defaultStart(savedInstanceState);
        SharedPreferences.Editor ed;
        ed = prefs.edit();
        ed.putBoolean("firstStart", true);
        ed.commit(); //commit wijzigingen

        //Herstart Inspector
        Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    /**
     * True when a file with this fixed name exists in the external storage Download folder;
     * nothing else about the file is checked.
     */
    protected boolean dbBacked()
    {
        String FolderPath = Environment.getExternalStorageDirectory()+"/Download/";
        String filename = "0000000000000001.db";
        File file = new File(FolderPath+filename);
        return file.exists();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Asks the package manager for targetPackage; NameNotFoundException means it is not installed,
     * so false is returned.
     */
    public boolean isPackageExisting(String targetPackage)
    {
        PackageManager pm = getPackageManager();
        boolean bReturn = true;
        try {
            pm.getPackageInfo(targetPackage, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e)
        {
            bReturn = false;
        }
        return bReturn;
    }

    //Serienummers van apparaten ophalen
    public static String getManufacturerSerialNumber()
    {

        // Reads the hidden android.os.SystemProperties.get(key, default) by reflection. It returns
        // "unknown" when the property is absent and null when any reflection step throws, because
        // the exception is swallowed.
        String serial = null;
        try
        {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            serial = (String)(get.invoke(c, "ril.serialnumber", "unknown"));
        }
        catch (Exception e)
        {
        }
        return serial;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        //Gestart door closeApp: de applicatie sluiten in plaats van opnieuw te starten
        if (getIntent().getBooleanExtra("EXIT", false))
        {
            // When started by closeApp, super.onCreate must still run before finish(), because
            // Android requires every activity's onCreate to call it. The return then skips the
            // counter, the start-up work and the dialogs.
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        int timesStarted = 0;
        activity = this;
        prefs = getSharedPreferences("org.apache.cordova.inspector", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed;
        // Launch counter, read, incremented and written back with a synchronous commit: on a fresh
        // install getInt returns 0, so 1 is stored.
        timesStarted = prefs.getInt("timesStarted", 0);
        timesStarted++;
        ed = prefs.edit();
        ed.putInt("timesStarted", timesStarted);
        ed.commit();

        //Het serienummer van het apparaat ophalen
        Log.w("serial", getManufacturerSerialNumber());

        // Runs after prefs is assigned, so firstStart and later steps can rely on it.
        defaultStart(savedInstanceState);

        addShortcut();

        //Als de applicatie voor de eerste keer wordt gesast moeten de login gegevens worden opgevraagd
        if(prefs.getInt("timesStarted", 0) == 1 || !prefs.getBoolean("credentialsSaved", false)) {
            // Asks on the very first launch, and on any later launch while credentialsSaved is
            // false. For example, timesStarted 3 with no saved credentials still shows the
            // dialogs.
            getCompanyName();
        }



        //Indien PackageName niet gelijk is aan de oude naam en er is een oude versie aanwezig, verwijder de oude applicatie
        if(!prefs.getBoolean("removed", false) && prefs.getBoolean("credentialsSaved", false)) {
            // Offered only after credentials are saved, and only until the user has once confirmed
            // the removal dialog.
            removeOldInspector();
        }

    }

    /**
     * Depth-first walk that returns only non-directory entries. Subdirectories are expanded where
     * they occur, in the order listFiles gives.
     */
    public static ArrayList<File> getFilesInDir(File directory) {
        ArrayList<File> inFiles = new ArrayList<File>();
        File[] files = directory.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                inFiles.addAll(getFilesInDir(file));
            } else {
                inFiles.add(file);
            }
        }
        return inFiles;
    }

    /**
     * Writes the four collected values through DataBaseHelper, then marks credentialsSaved and
     * relaunches. Any exception is only printed; the flag then stays false, so the next launch
     * asks for credentials again.
     */
    public void saveCredentials() {
        SQLiteDatabase d = null;
        try {
            d = SQLiteDatabase.openDatabase(DataBaseHelper.getDatabaseFullName(""), null, SQLiteDatabase.OPEN_READWRITE);
            DataBaseHelper myDbHelper;

            myDbHelper = new DataBaseHelper(this);
            myDbHelper.openDataBase(d);

            myDbHelper.saveCredentials(pmCompanyName, pmUserName, pmPassword, language);

            // Closed before the relaunch, which starts a new onCreate.
            d.close();


            prefs = getSharedPreferences("org.apache.cordova.inspector", Context.MODE_PRIVATE);
            SharedPreferences.Editor ed;
            ed = prefs.edit();
            ed.putBoolean("credentialsSaved", true);
            ed.commit(); //commit wijzigingen

            // The relaunched activity sees credentialsSaved=true, so it skips the dialogs and may
            // offer removeOldInspector.
            Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getCompanyName() {
        final EditText input = new EditText(this);
        // The positive button gets a null listener here and its real click handler in onShow. A
        // plain dialog button would dismiss the dialog on click; this way it stays open until the
        // server confirms the name.
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Bedrijfsnaam - Nom d'entreprise")
                .setMessage("Geef uw bedrijfsnaam in.\nEntrez votre nom d'entreprise.")
                .setCancelable(false)
                .setPositiveButton("Ok", null)
                .setView(input).create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface arg0) {
                Button b = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        final String username = input.getText().toString();
                        // onPostExecute runs on the UI thread, so it may touch the button, the
                        // dialog and the toast directly.
                        companyNameExists ce = new companyNameExists() {
                            @Override
                            protected void onPostExecute(Boolean bExists) {
                                b.setEnabled(true);
                                // On success the name is kept and the username dialog opens.
                                // Otherwise the toast shows and the dialog stays up for another
                                // try.
                                if (bExists) {
                                    pmCompanyName = username;
                                    getUsername();
                                    dialog.dismiss();
                                } else {
                                    Toast toast = Toast.makeText(getApplicationContext(), "De bedrijfsnaam werd niet gevonden. Geef de correcte bedrijfsnaam in.\nLe nom d'entreprise n'est pas trouvé. Entrez le nom correct.", Toast.LENGTH_LONG);
                                    toast.show();
                                }
                            }
                        };
                        // Disabled while the request runs so repeated taps don't start parallel
                        // checks; onPostExecute re-enables it for either answer.
                        b.setEnabled(false);
                        ce.execute(username);
                    }
                });

            }
        });

        dialog.show();
    }

    private void getUsername() {
        final EditText input = new EditText(this);
        // No validation here: an empty username is accepted and the chain moves on to the password
        // dialog.
        new AlertDialog.Builder(this)
                .setTitle("Gebruikersnaam - Nom d'utilisateur")
                .setMessage("Geef uw PlanManager gebruikersnaam in.\nEntrez votre nom d'utilisateur de PlanManager.")
                .setView(input)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Editable username = input.getText();
                        pmUserName = username.toString();
                        getPassword();
                    }
                })
                .setCancelable(false).show();
    }

    private void getPassword() {
        final EditText input = new EditText(this);
        // Masks the typed characters; the value itself is stored unchanged in pmPassword.
        input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        new AlertDialog.Builder(this)
                .setTitle("Wachtwoord - Mot de passe")
                .setMessage("Geef uw PlanManager wachtwoord in.\nEntrez votre mot de passe de PlanManager.")
                .setView(input)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Editable password = input.getText();
                        pmPassword = password.toString();
                        getLanguage();
                    }
                })
                .setCancelable(false).show();
    }

    private void getLanguage() {
        final Spinner langSelection = new Spinner(this);
        ArrayList<String> languages = new ArrayList<String>();
        languages.add("Vlaams");
        languages.add("Français");
        languages.add("Nederlands");
        languages.add("English");
        ArrayAdapter<String> languagesArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, languages);

        langSelection.setAdapter(languagesArrayAdapter);

        new AlertDialog.Builder(this)
                .setTitle("Taal - Langue")
                .setMessage("Selecteer uw taal.\nSélectionnez votre langue.")
                .setView(langSelection)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            // Maps the shown name to the stored language code, e.g. "Nederlands" →
                            // "nl_nl" and "Vlaams" → "nl". When nothing is selected,
                            // getSelectedItem() is null and the catch falls back to "nl".
                            switch (langSelection.getSelectedItem().toString()) {
                                case "Vlaams":
                                    language = "nl";
                                    break;
                                case "Français":
                                    language = "fr";
                                    break;
                                case "Nederlands":
                                    language = "nl_nl";
                                    break;
                                case "English":
                                    language = "en";
                                    break;
                            }
                        } catch (NullPointerException e) {
                            language = "nl";
                        }

                        // Last step of the chain: all four values are set by now.
                        saveCredentials();
                    }
                })
                .setCancelable(false).show();
    }

    private void removeOldInspector() {
        // Runs only while that older package is still installed.
        if (isPackageExisting("org.apache.cordova.example")) {
            prefs = getSharedPreferences("org.apache.cordova.inspector", Context.MODE_PRIVATE);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Verwijderen oude versie - Supprimer ancienne version").setMessage("De vorige versie van Inspector wordt verwijderd. Klik op OK in het volgende venster. \nLa version précédente d'Inspector sera supprimée. Veuillez cliquer OK dans la fenêtre suivante.")
                    .setPositiveButton("OK",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    SharedPreferences.Editor ed;
                                    ed = prefs.edit();
                                    // Committed before the uninstall screen opens, so the prompt
                                    // is never shown again even if the user cancels the system
                                    // uninstall dialog.
                                    ed.putBoolean("removed", true);
                                    ed.commit(); //commit wijzigingen

                                    Uri packageUri = Uri.parse("package:org.apache.cordova.example");
                                    Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
                                    startActivity(uninstallIntent);
                                }
                            });
            builder.setCancelable(false);
            builder.show();
        }
    }

    private void addShortcut() {
        prefs = getSharedPreferences("org.apache.cordova.inspector", Context.MODE_PRIVATE);
        // The flag is committed before the broadcast, so the shortcut request is sent at most
        // once. A launcher that ignores INSTALL_SHORTCUT gets no retry.
        if(!prefs.getBoolean("shortcutAdded", false)) {
        Intent shortcutIntent = new Intent(getApplicationContext(),Inspector.class);

        shortcutIntent.setAction(Intent.ACTION_MAIN);
        SharedPreferences.Editor ed;
        ed = prefs.edit();
        ed.putBoolean("shortcutAdded", true);
        ed.commit(); //commit wijzigingen

        // Then, set up the container intent

        Intent intent = new Intent();
        intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "Inspector 2");
        Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(
        getApplicationContext(),
        R.drawable.icon);
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);

        // Now, broadcast it to the launcher

        intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        getApplicationContext().sendBroadcast(intent);
        }
    }

    //Vraag de PlanManager server of de bedrijfsnaam bestaat
    class companyNameExists extends AsyncTask<String, Void, Boolean>
    {
        @Override
        protected Boolean doInBackground(String... params)
        {
            try
            {
                // Encoding keeps spaces or '&' in a company name from breaking the query string.
                URL url = new URL("http://updates.example/planmanager/companyNameExists?name=" + URLEncoder.encode(params[0], "UTF-8"));
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.connect();
                BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
                String answer = br.readLine();
                br.close();
                return "true".equals(answer);
            }
            catch (Exception e)
            {
                return false;
            }
        }
    }

    class Update extends AsyncTask<String, Void, String>
    {
        private Context context;
        private PackageInfo pInfo;

        Update(Context context, PackageInfo pInfo)
        {
            // Holds the application context, used for the package manager, the files directory and
            // starting the installer.
            this.context = context.getApplicationContext();
            this.pInfo = pInfo;
        }

        /**
         * True only when the archive parses, has signatures and declares the running app's package
         * name, and when its signature array equals the installed one element by element. Any
         * failed step gives false, so an unreadable or partial file is rejected.
         */
        private boolean hasOwnSignature(File apk)
        {
            PackageManager pm = context.getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName))
                return false;
            try
            {
                PackageInfo own = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
                return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                return false;
            }
        }

        /**
         * Removes the earlier package and version file before downloading, so files left from an
         * older run are neither read nor installed. It then compares the server version with
         * versionName and downloads the package only when the server's is higher. The returned
         * string is not read by onPostExecute.
         */
        @Override
        protected String doInBackground(String... params)
        {
            String updateUrl;
            try
            {
                //Verwijder de gedownloade apk en het bestand van de update
                File delFile = new File(context.getFilesDir(), "inspector2.apk");
                if (delFile.exists())
                    delFile.delete();
                delFile = new File(Environment.getExternalStorageDirectory() + "/Download/INSPECTOR2_VERSION.txt");
                if(delFile.exists())
                    delFile.delete();

                //De versie ophalen
                updateUrl = "http://updates.example/android/INSPECTOR2_VERSION";
                //Haal het bestand via een URL op
                URL url = new URL(updateUrl);
                //Open de connectie
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("GET");
                c.connect();
                //Maak een nieuw bestand aan op de sd kaart

                String PATH = Environment.getExternalStorageDirectory() + "/Download/";
                File file = new File(PATH);
                file.mkdirs();
                File outputFile = new File(file, "INSPECTOR2_VERSION.txt");
                //Het bestand klaarzetten op de sd kaart
                FileOutputStream fos = new FileOutputStream(outputFile);
                //Lees het bestand van de server
                InputStream is = c.getInputStream();
                // Copies the response to the version file in 1 KB chunks until read returns -1.
                int len1 = 0;
                byte[] buffer = new byte[1024];
                while ((len1 = is.read(buffer)) != -1)
                {
                    fos.write(buffer, 0, len1);
                }
                fos.close();
                is.close();


                //Read the text file: first line is the version, the rest is the update info
                String line;

                int linenr=0;
                StringBuilder text = new StringBuilder();

                BufferedReader br = new BufferedReader(new FileReader(outputFile));

                while ((line = br.readLine()) != null)
                {
                    linenr++;
                    if (linenr==1)
                    {
                        text.append(line);
                    }
                    else
                    {
                        updateInfo.append(line);
                    }
                }


                // Whitespace is stripped before parsing, e.g. " 12 " → 12, which against
                // versionName "11" triggers the download. A non-numeric line or versionName throws
                // NumberFormatException, which the catch turns into its message, so nothing is
                // downloaded.
                br.close();
                //Download de update
                if (Integer.parseInt(text.toString().replaceAll("\\s","")) > Integer.parseInt(pInfo.versionName))
                {
                    // Set before the download; if the transfer then fails, the flag stays true and
                    // onPostExecute depends on the signature check to reject a partial file.
                    downloaded = true;
                    updateUrl = "http://updates.example/android/inspector2.apk";
                    //Haal het bestand via een URL op
                    URL url1 = new URL(updateUrl);
                    //Open de connectie
                    HttpURLConnection c1 = (HttpURLConnection) url1.openConnection();
                    c1.setRequestMethod("GET");
                    c1.connect();
                    //Maak een nieuw bestand aan in de eigen map van de app

                    File file2 = context.getFilesDir();
                    file2.mkdirs();

                    File apkFile = new File(file2, "inspector2.apk");
                    //Het bestand klaarzetten in de eigen map van de app
                    FileOutputStream fos2 = new FileOutputStream(apkFile);
                    //Lees het bestand van de server
                    InputStream is2 = c1.getInputStream();
                    int len2 = 0;
                    // 1 MB read buffer for the package transfer.
                    byte[] buffer2 = new byte[1024 * 1024];
                    while ((len2 = is2.read(buffer2)) != -1)
                    {
                        fos2.write(buffer2, 0, len2);
                    }
                    fos2.close();
                    is2.close();
                    //Het installatieprogramma moet het bestand kunnen lezen, maar niet wijzigen
                    apkFile.setReadable(true, false);
                    // The path is returned only as the task result; onPostExecute rebuilds the
                    // same path itself.
                    return apkFile.getAbsolutePath();
                }
                else
                {
                    // The usual result when the server version is not higher; onPostExecute then
                    // finds downloaded false and shows nothing.
                    return "no update available";
                }
            }
            catch (Exception e)
            {
                //Geef de boodschap waarom het update bestand niet kon worden gedownload
                return e.getMessage();
            }
        }

        /**
         * Ignores result and decides from the file's existence, the downloaded flag and the
         * signature check. The dialog shows updateInfo rendered as HTML.
         */
        @Override
        protected void onPostExecute(String result) {
            File file2 = context.getFilesDir();
            file2.mkdirs();
            final File apkFile = new File(file2, "inspector2.apk");

            if (apkFile.exists() && downloaded && hasOwnSignature(apkFile))
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(Inspector.this);
                builder.setTitle("Een nieuwe update wordt geïnstalleerd.\nUne nouvelle version sera installée.").setMessage(Html.fromHtml(updateInfo.toString()))
                        .setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Checked again at click time because the file may have
                                        // changed since the dialog opened.
                                        if (!hasOwnSignature(apkFile))
                                            return;
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        Uri path = Uri.fromFile(apkFile);
                                        intent.setDataAndType(path, "application/vnd.android.package-archive");
                                        // NEW_TASK is needed because the installer is started from
                                        // the application context rather than from an activity.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                    }
                                });
                builder.show();
            }
        }
    }
}
