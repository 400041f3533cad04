package com.welverix.knowledgetoolkit.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.welverix.knowledgetoolkit.db.DBHelper;
import com.welverix.knowledgetoolkit.model.ImportAlertTaskObject;
import com.welverix.knowledgetoolkit.model.ImportCardContentTaskObject;
import com.welverix.knowledgetoolkit.model.ImportCardTaskObject;
import com.welverix.knowledgetoolkit.model.ImportDataContentTaskObject;
import com.welverix.knowledgetoolkit.model.ImportTitleTaskObject;
import com.welverix.knowledgetoolkit.model.ImportTopicTaskObject;
import com.welverix.knowledgetoolkit.model.InfoBase;
import com.welverix.knowledgetoolkit.model.TaskObject;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.model.Topic;
import com.welverix.knowledgetoolkit.model.UrlContent;
import com.welverix.knowledgetoolkit.task.ImportAlertThreadTask;
import com.welverix.knowledgetoolkit.task.ImportCardContentThreadTask;
import com.welverix.knowledgetoolkit.task.ImportCardThreadTask;
import com.welverix.knowledgetoolkit.task.ImportDataContentThreadTask;
import com.welverix.knowledgetoolkit.task.ImportTitleThreadTask;
import com.welverix.knowledgetoolkit.task.ImportTopicThreadTask;
import com.welverix.knowledgetoolkit.task.ThreadTask;
import com.welverix.knowledgetoolkit.ui.activity.AlertMainActivity;
import com.welverix.knowledgetoolkit.ui.activity.BaseActivity;
import com.welverix.knowledgetoolkit.ui.activity.CardContentMainActivity;
import com.welverix.knowledgetoolkit.ui.activity.CardMainActivity;
import com.welverix.knowledgetoolkit.ui.activity.DataContentMainActivity;
import com.welverix.knowledgetoolkit.ui.activity.MainActivity;
import com.welverix.knowledgetoolkit.ui.activity.TitleMainActivity;
import com.welverix.knowledgetoolkit.ui.holder.DataContentViewHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * File helpers: copy, flat zip archives, media files of the content tree, export and import
 * through the background tasks, and the storage permission or document picker hand-over.
 */
public class FileUtil {

    public static void copy(InputStream in, File dest) throws IOException {
        OutputStream out = new FileOutputStream(dest);
        try {
            write(in, out);
        } finally {
            in.close();
            out.close();
        }
    }

    public static void copy(File src, File dest) throws IOException {
        copy(new FileInputStream(src), dest);
    }

    private static void write(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }

    public static void zip(ArrayList<String> files, String zipPath) throws Exception {
        zip(files, new FileOutputStream(zipPath));
    }

    public static void zip(ArrayList<String> files, Uri uri, Context context) throws Exception {
        zip(files, context.getContentResolver().openOutputStream(uri));
    }

    /**
     * Each file becomes a flat entry named by its bare file name, which is how the import finds
     * the data file and the media urls again.
     */
    private static void zip(ArrayList<String> files, OutputStream os) throws IOException {
        ZipOutputStream out = new ZipOutputStream(os);
        HashSet<String> names = new HashSet<String>();
        try {
            for (String path : files) {
                File file = new File(path);
                // two subtopics can hold copies of the same media file; a zip takes each name once
                if (!names.add(file.getName())) {
                    continue;
                }
                out.putNextEntry(new ZipEntry(file.getName()));
                InputStream in = new FileInputStream(file);
                try {
                    write(in, out);
                } finally {
                    in.close();
                }
                out.closeEntry();
            }
        } finally {
            out.close();
        }
    }

    /**
     * Extracts the archive (the task's Uri, else its file name) flat into destDir and returns the
     * name of the data entry, or null when there is none.
     */
    public static String unZipAndFileName(TaskObject taskObject, String destDir) throws Exception {
        InputStream is = taskObject.getUri() != null
                ? taskObject.getActivity().getContentResolver().openInputStream(taskObject.getUri())
                : new FileInputStream(taskObject.getFileName());
        ZipInputStream in = new ZipInputStream(is);
        String dataName = null;
        try {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                String name = entry.getName();
                if (name.contains("..") || name.contains("/") || name.contains("\\")) {
                    throw new Exception("Invalid entry " + name);
                }
                OutputStream out = new FileOutputStream(new File(destDir, name));
                try {
                    write(in, out);
                } finally {
                    out.close();
                }
                if (name.endsWith(ThreadTask.objectFileSuffix)) {
                    dataName = name;
                }
            }
        } finally {
            in.close();
        }
        return dataName;
    }

    /**
     * Makes a new empty directory under files/DATA/TEMP and returns its path without a trailing
     * separator.
     */
    public static String createImportTempFileDir(Context context) {
        File base = new File(context.getFilesDir() + File.separator + "DATA" + File.separator + "TEMP");
        long time = new Date().getTime();
        File dir = new File(base, "IMPORT_" + time);
        while (dir.exists()) {
            dir = new File(base, "IMPORT_" + (++time));
        }
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static void deleteRecursive(File file) {
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    public static void deleteFiles(ArrayList<String> files) {
        for (String path : files) {
            new File(path).delete();
        }
    }

    /**
     * The display name of a document, or the last segment of the Uri.
     */
    public static String getFilename(Uri uri, Context context) {
        String name = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (index != -1) {
                    name = cursor.getString(index);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return name != null ? name : uri.getLastPathSegment();
    }

    /**
     * Adds the path of every existing media file in the tree of infoBase. Urls are relative to
     * the folder of the owning subtopic's data file; a topic uses each of its subtopics.
     */
    public static void getMediaFiles(InfoBase infoBase, Context context, ArrayList<String> files) {
        if (infoBase instanceof Topic) {
            for (InfoBase title : infoBase.getChildren()) {
                getMediaFiles(title, context, files);
            }
            return;
        }
        Title title = DataContentViewHolder.getTitle(infoBase);
        if (title != null) {
            addMediaFiles(infoBase, new File(title.getFilePath()).getParent(), files);
        }
    }

    private static void addMediaFiles(InfoBase infoBase, String dir, ArrayList<String> files) {
        if (infoBase instanceof UrlContent) {
            File file = new File(dir + ((UrlContent) infoBase).getUrl());
            if (file.isFile() && !files.contains(file.getAbsolutePath())) {
                files.add(file.getAbsolutePath());
            }
        }
        for (InfoBase child : infoBase.getChildren()) {
            addMediaFiles(child, dir, files);
        }
    }

    /**
     * Moves the media files of content from srcDir to the folder of the title's data file. A name
     * already taken there (an imported copy of content the folder holds) gets a new one by time, as
     * an attached file does, and the content's url follows it.
     */
    public static void moveMediaFiles(Title title, Context context, InfoBase content, String srcDir) throws Exception {
        moveMediaFiles(content, srcDir, new File(title.getFilePath()).getParent());
    }

    private static void moveMediaFiles(InfoBase infoBase, String srcDir, String destDir) throws IOException {
        if (infoBase instanceof UrlContent) {
            File src = new File(srcDir + ((UrlContent) infoBase).getUrl());
            if (src.isFile()) {
                File dest = new File(destDir + ((UrlContent) infoBase).getUrl());
                while (dest.exists()) {
                    String url = ((UrlContent) infoBase).getUrl();
                    ((UrlContent) infoBase).setUrl(File.separator + new Date().getTime() + url.substring(url.lastIndexOf('.')));
                    dest = new File(destDir + ((UrlContent) infoBase).getUrl());
                }
                dest.getParentFile().mkdirs();
                copy(src, dest);
                src.delete();
            }
        }
        for (InfoBase child : infoBase.getChildren()) {
            moveMediaFiles(child, srcDir, destDir);
        }
    }

    /**
     * A file extension (without the dot) for the document: from its mime type, else from its
     * display name; "" when neither gives one.
     */
    public static String getFileExtension(Context context, Uri uri) {
        String extension = null;
        String type = context.getContentResolver().getType(uri);
        if (type != null) {
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        }
        if (extension == null) {
            String name = getFilename(uri, context);
            if (name != null && name.lastIndexOf('.') != -1) {
                extension = name.substring(name.lastIndexOf('.') + 1);
            }
        }
        return extension != null ? extension : "";
    }

    /**
     * The EXIF rotation of an image in degrees, 0 when unknown.
     */
    public static int getRotate(Uri uri, Context context) {
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * For example 65000 gives "1 min 5 sec".
     */
    public static String readableDuration(long millis) {
        long seconds = millis / 1000;
        long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60;
        return (hours > 0 ? hours + " hr " : "") + (hours > 0 || minutes > 0 ? minutes + " min " : "")
                + seconds % 60 + " sec";
    }

    /**
     * The bare names of the files in dir that end in "." + extension; null when dir cannot be
     * listed.
     */
    public static String[] finder(String dir, final String extension) {
        String[] names = new File(dir).list(new FilenameFilter() {
            @Override
            public boolean accept(File d, String name) {
                return name.endsWith("." + extension);
            }
        });
        if (names != null) {
            Arrays.sort(names);
        }
        return names;
    }

    public static void exportObject(BaseActivity activity, InfoBase object, File file, String type) {
        TaskObject taskObject = new TaskObject();
        taskObject.setActivity(activity);
        taskObject.setObject(object);
        taskObject.setFile(file);
        taskObject.setSuccessMessage("Exported " + type + " to " + file.getAbsolutePath());
        taskObject.setErrorMessage("Error while exporting " + type + "; error: ");
        new ThreadTask(taskObject).execute(taskObject);
    }

    /**
     * Exports to a document picked in the system picker; a null Uri (picker left) does nothing.
     */
    public static void writeData(Uri uri, InfoBase object, BaseActivity activity, String type) {
        if (uri == null) {
            return;
        }
        TaskObject taskObject = new TaskObject();
        taskObject.setActivity(activity);
        taskObject.setObject(object);
        taskObject.setUri(uri);
        taskObject.setSuccessMessage("Exported " + type + " to " + getFilename(uri, activity));
        taskObject.setErrorMessage("Error while exporting " + type + "; error: ");
        new ThreadTask(taskObject).execute(taskObject);
    }

    /**
     * Imports a topic from a picked document.
     */
    public static void readData(Uri uri, MainActivity activity) {
        if (uri == null) {
            return;
        }
        ImportTopicTaskObject taskObject = new ImportTopicTaskObject();
        taskObject.setActivity(activity);
        taskObject.setUri(uri);
        taskObject.setMainActivity(activity);
        taskObject.setFromUi(true);
        taskObject.setFileDir(activity.getFilesDir());
        new ImportTopicThreadTask(taskObject).execute(taskObject);
    }

    /**
     * Imports a subtopic into the topic from a picked document.
     */
    public static void readData(Uri uri, TitleMainActivity activity, String topicId) {
        if (uri == null) {
            return;
        }
        ImportTitleTaskObject taskObject = new ImportTitleTaskObject();
        taskObject.setActivity(activity);
        taskObject.setUri(uri);
        taskObject.setTitleMainActivity(activity);
        taskObject.setTopicId(topicId);
        taskObject.setFileDir(activity.getFilesDir());
        new ImportTitleThreadTask(taskObject).execute(taskObject);
    }

    /**
     * Imports a picked document into parent: a card, card content, alert or data content by the
     * screen it is picked from.
     */
    public static void readData(Uri uri, BaseActivity activity, InfoBase parent) {
        if (uri == null) {
            return;
        }
        if (activity instanceof CardMainActivity) {
            ImportCardTaskObject taskObject = new ImportCardTaskObject();
            taskObject.setActivity(activity);
            taskObject.setUri(uri);
            taskObject.setCardMainActivity((CardMainActivity) activity);
            taskObject.setObject(parent);
            new ImportCardThreadTask(taskObject).execute(taskObject);
        } else if (activity instanceof CardContentMainActivity) {
            ImportCardContentTaskObject taskObject = new ImportCardContentTaskObject();
            taskObject.setActivity(activity);
            taskObject.setUri(uri);
            taskObject.setCardContentMainActivity((CardContentMainActivity) activity);
            taskObject.setObject(parent);
            new ImportCardContentThreadTask(taskObject).execute(taskObject);
        } else if (activity instanceof AlertMainActivity) {
            ImportAlertTaskObject taskObject = new ImportAlertTaskObject();
            taskObject.setActivity(activity);
            taskObject.setUri(uri);
            taskObject.setAlertMainActivity((AlertMainActivity) activity);
            taskObject.setObject(parent);
            new ImportAlertThreadTask(taskObject).execute(taskObject);
        } else if (activity instanceof DataContentMainActivity) {
            ImportDataContentTaskObject taskObject = new ImportDataContentTaskObject();
            taskObject.setActivity(activity);
            taskObject.setUri(uri);
            taskObject.setDataContentMainActivity((DataContentMainActivity) activity);
            taskObject.setObject(parent);
            new ImportDataContentThreadTask(taskObject).execute(taskObject);
        }
    }

    /**
     * The picked document, or null when the picker was left.
     */
    public static Uri onActivityResult(int requestCode, int resultCode, Intent data, Activity activity) {
        if (resultCode == Activity.RESULT_OK && data != null) {
            return data.getData();
        }
        return null;
    }

    public static boolean requestWritePermissionNew(Activity activity, String permission) {
        return requestWritePermissionNew(activity, permission, null);
    }

    /**
     * Returns false when the permission is granted and the caller can go on. Otherwise it takes
     * over and returns true: after an earlier refusal it opens the system document picker
     * (result 1 create / 2 open), else it asks for the permission (100 read / 200 write; for a
     * write the screen's dFile is set to fileName in the export folder first).
     */
    public static boolean requestWritePermissionNew(Activity activity, String permission, String fileName) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        boolean write = Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission);
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            Intent intent = new Intent(write ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            if (write) {
                intent.setType("application/octet-stream");
                intent.putExtra(Intent.EXTRA_TITLE, fileName);
            } else {
                intent.setType("*/*");
            }
            activity.startActivityForResult(intent, write ? 1 : 2);
        } else if (write) {
            File file = new File(DeviceUtil.getExportStorageDir(), fileName);
            if (activity instanceof MainActivity) {
                ((MainActivity) activity).setdFile(file);
            } else if (activity instanceof TitleMainActivity) {
                ((TitleMainActivity) activity).setdFile(file);
            } else if (activity instanceof CardMainActivity) {
                ((CardMainActivity) activity).setdFile(file);
            } else if (activity instanceof CardContentMainActivity) {
                ((CardContentMainActivity) activity).setdFile(file);
            } else if (activity instanceof AlertMainActivity) {
                ((AlertMainActivity) activity).setdFile(file);
            }
            ActivityCompat.requestPermissions(activity, new String[]{permission}, DBHelper.WRITE_PERMISSION_REQUEST_CODE);
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, DBHelper.READ_PERMISSION_REQUEST_CODE);
        }
        return true;
    }
}
