/*
 * Packs the app's "Galsabex" database into a zip, together with either files from the app's
 * external files directory or one extra file, on a background thread. onPreExecute takes the
 * context and shows a progress dialog, doInBackground picks the input files and calls zip, and
 * onPostExecute reports the result text. method chooses the destination: "exportDB" writes to the
 * content Uri given to setUri, which must happen before execute, and any other value writes to the
 * outfile path and then opens a share chooser.
 */
package org.galsabex.galsabex2;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class ExportZip extends AsyncTask<String, Integer, String> {

    private ProgressDialog progress;
    private Context context;
    private String outfile;
    private String method;
    private Uri uri; // Required to work with SAF
    private String errorMessage = "";

    void setUri(Uri uriset){ uri=uriset; }

    protected void onPreExecute() {
        MainActivity.debug("ExportZip.onPreExecute");
        // context is set here, on the UI thread before doInBackground starts, and doInBackground
        // relies on it to locate the database and the files directory.
        context = MainActivity.getContext();
        progress = new ProgressDialog(context);
        progress.setCancelable(false);
        progress.setMessage("Exporting data and zipping...");
        progress.show();
    }

    protected void onPostExecute(String output) {
        progress.dismiss();
        // An empty string is the success signal from doInBackground; any other value is exception
        // text.
        if (output.equals("")) {
            if (method.equals("exportDB")) {
                new AlertDialog.Builder(context)
                        .setTitle(R.string.importSuccessTitle)
                        .setMessage(R.string.exportDBSuccessText)
                        .setPositiveButton(R.string.ok, null)
                        .setIcon(R.drawable.done)
                        .show();
            }
            else {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("file/*");
                // FileProvider builds the share Uri under this authority, which must match the
                // app's declared provider and cover outfile's location, or getUriForFile throws.
                shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "org.galsabex.galsabex2.provider", new File(outfile)));
                Intent picker = Intent.createChooser(shareIntent, context.getResources().getString(R.string.chooseSend));
                context.startActivity(picker);
            }
        } else {
            errorMessage = output;
            new AlertDialog.Builder(context)
                    .setTitle(R.string.error)
                    .setMessage("Error\n" + errorMessage)
                    .setPositiveButton(R.string.ok, null)
                    .setIcon(R.drawable.warning)
                    .show();
        }
    }

    /**
     * Arguments, in order: output path, "true" to include the external files, the method name, and
     * the extra file packed when that flag is not "true". Exceptions from zip come back as their
     * toString text instead of propagating.
     */
    protected String doInBackground(String... strings) {
        outfile = strings[0];
        String includeBeerPhotos=strings[1];
        method = strings[2];
        String dbPath=strings[3];
        File[] files;
        if (includeBeerPhotos.equals("true")) {
            File myDir=new File(context.getExternalFilesDir(null),"");
            files = myDir.listFiles();
        } else
            files=null;
        if (includeBeerPhotos.equals("true")) {
            ArrayList<String> filelist = new ArrayList<>();
            filelist.add(context.getDatabasePath("Galsabex").getAbsolutePath());
            // Names ending in "zip" are skipped, so earlier exports already in that directory are
            // not packed into the new archive, and so is a "Galsabex" left there by an import.
            for (File file : files)
                if (!file.getName().endsWith("zip") && !file.getName().equals("Galsabex"))
                    filelist.add(file.getAbsolutePath());
            String[] filenames = new String[filelist.size()];
            filenames = filelist.toArray(filenames);
            try {
                zip(filenames);
            } catch (Exception e) {
                return e.toString();
            }
        } else {
            // Without the flag the archive holds just the database and the file at dbPath.
            String [] list = {context.getDatabasePath("Galsabex").getAbsolutePath(), dbPath};
            try {
                zip(list);
            } catch (Exception e) {
                return e.toString();
            }
        }
        return "";
    }


    protected void onProgressUpdate(Integer... progress) {
    }

    /**
     * Each entry is named by the part of its path after the last slash, so the archive is flat;
     * two inputs sharing a file name make putNextEntry throw.
     */
    private void zip(String[] _files) throws Exception {
        ParcelFileDescriptor pfd=null;
        FileOutputStream fos;
        if (method.equals("exportDB")) {
            // Mode "w" opens the document behind the Uri for writing through its file descriptor.
            pfd = context.getContentResolver().openFileDescriptor(uri, "w");
            fos = new FileOutputStream(pfd.getFileDescriptor());
        } else
            fos = new FileOutputStream(outfile);
        BufferedOutputStream bos = new BufferedOutputStream(fos);
        ZipOutputStream zos = new ZipOutputStream(bos);
        byte[] data = new byte[8192];

        try {
            for (String _file : _files) {
                FileInputStream fi = new FileInputStream(_file);
                BufferedInputStream bi = new BufferedInputStream(fi, 8192);

                try {
                    zos.putNextEntry(new ZipEntry(_file.substring(_file.lastIndexOf("/") + 1)));

                    int count;
                    // Copies in chunks of up to 8192 bytes; read returns -1 at end of file, and
                    // count is the number of bytes actually filled.
                    while ((count = bi.read(data, 0, 8192)) != -1)
                        zos.write(data, 0, count);
                } finally {
                    bi.close();
                }

            }
        } finally {
            // Closing zos writes the archive directory and also closes bos and fos beneath it;
            // pfd is released last. This runs after a failure too, and fos and pfd are closed
            // even when closing zos throws.
            try {
                zos.close();
            } finally {
                fos.close();
                if (method.equals("exportDB"))
                    pfd.close();
            }
        }
    }
}
