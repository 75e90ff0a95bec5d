/*
 * Finds and creates the app's folders on external or internal storage, copies and moves files
 * between plain File paths and DocumentFile trees, prunes old cache entries, deletes trees, and
 * reports free space and folder sizes. The folder getters all go through getStorageDir, which
 * first refreshes the static external-storage fields through updateExternalStorageState and then
 * picks a root. The copy methods open the streams and hand the byte transfer to copyStream. The
 * move methods copy each file, delete the source only after a successful copy, and then pass the
 * files to LoadedImgHelper and GalleryScan.
 */
package ru.pelvaFen.helpers;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.pelvaFen.FonApplication;
import ru.pelvaFen.db.LoadedImgHelper;
import ru.pelvaFen.sd.DocFIle;
import ru.pelvaFen.sd.IFile;
import ru.pelvaFen.sd.SimpleFile;
import ru.pelvaFen.utils.Logger;

public class StorageHelper {

    static final private String TAG = StorageHelper.class.getSimpleName();

    /**
     * Written only by updateExternalStorageState and read by getStorageDir to choose between
     * external and internal roots.
     */
    private static boolean mExternalStorageWriteable = false;
    private static boolean mExternalStorageAvailable = false;
    /**
     * Bytes free on external storage; recomputed only while external storage is available, so it
     * keeps its last value after an unmount.
     */
    static private long availableSpace = 0;


    // Returns the application's root directory, according to its name
    public static File getStorageDir(String appName, Context context) {
        // The mount state is refreshed on every call, so a card mounted or ejected since the last
        // call changes the chosen root at once.
        updateExternalStorageState();

        File root;
        // A read-only mount cannot be written, so the internal files dir is chosen then.
        if (!mExternalStorageWriteable) {
            root = context.getFilesDir();
        } else {
            root = Environment.getExternalStorageDirectory();
        }

        // The folder is root/appName; mkdirs also creates missing parents, and its boolean result
        // is not checked here.
        File storageDir = new File(root.getPath() + File.separator + appName);
        if (!storageDir.exists())
            storageDir.mkdirs();
        // Android's media scanner skips folders holding a .nomedia file; createNomedia does
        // nothing when the file already exists.
        createNomedia(storageDir);
        return storageDir;
    }


    // Returns the application's temporary directory
    static public File getTempDir(Context context, String appName) {
        // Resolves to root/appName/temp, created on demand through getDir.
        return getDir(context, appName, "temp");
    }

    static public File getTempFile(Context context, String appName, String filename) {
        // An existing file is returned as is and is not truncated; a missing one is created empty.
        return getFile(getTempDir(context,appName), filename);
    }

    /**
     * When createNewFile throws, the trace is printed and the File is still returned, so callers
     * may get a path that does not exist.
     */
    static private File getFile(File dir, String filename) {
        File tmpFile = new File(dir.getPath() + File.separator + filename);
        if (!tmpFile.exists())
            try {
                tmpFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        return tmpFile;
    }

    /**
     * A failure to create the marker is only logged, never thrown.
     */
    static public void createNomedia(File dir){
        File nomedia = new File(dir, ".nomedia");
        if (!nomedia.exists())
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "Can't create .nomedia file in directory: " + dir.getPath());
            }
    }

    static private File getDir(Context context, String appName, String dirName) {
        // Builds root/appName/dirName on top of getStorageDir, so the root, the mount check and
        // its .nomedia are always settled first.
        File dir = new File(getStorageDir(appName, context).getPath() + File.separator + dirName);
        if (!dir.exists())
            dir.mkdirs();
        return dir;
    }

    // Returns a subdirectory of the application's temporary directory
    static public File getTempSubdir(Context context, String appName, String dirName) {
        File tmp = getTempDir(context, appName);
        // dirName may hold separators, because mkdirs creates every missing level below temp.
        File subdir = new File(tmp, dirName);
        if (!subdir.exists())
            subdir.mkdirs();
        return subdir;
    }

    // Deletes files older than msLeft and removes directories left empty
    static public void clearCache(File dir, long msLeft){
        // A plain file is deleted when its age reaches msLeft; e.g. with msLeft 86400000 (one
        // day), a file last modified 25 hours ago goes and one modified 23 hours ago stays.
        if (!dir.isDirectory()){
            if(System.currentTimeMillis() - dir.lastModified() >= msLeft) {
                dir.delete();
            }
        }
        else{
            // Children are handled first, so that the emptiness check below sees what is left
            // after the pruning.
            for (File child : dir.listFiles()){
                clearCache(child,msLeft);
            }
            // A folder is removed only if it ends up empty, whatever its own age; this also
            // applies to the top folder passed in, so one young file keeps its whole chain of
            // parent folders.
            if (dir.listFiles().length == 0){
                dir.delete();
            }
        }
    }


    private static void updateExternalStorageState() {
        String state = Environment.getExternalStorageState();
        // MEDIA_MOUNTED means read-write, MEDIA_MOUNTED_READ_ONLY means readable only, and every
        // other state counts as unavailable.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mExternalStorageAvailable = mExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageAvailable = mExternalStorageWriteable = false;
        }
        if (mExternalStorageAvailable == true) {
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getAbsolutePath());
            // Both int values are widened before the multiply; e.g. 1,000,000 blocks of 4096 bytes
            // is 4,096,000,000, which is more than the int maximum of 2,147,483,647.
            availableSpace = (long) stat.getAvailableBlocks() * (long) stat.getBlockSize();
        }
    }




    public static File getDirForWritable(Context activity, String appName, String folder, boolean isGetted){
        // The folder is appName/folder under the root from getStorageDir.
        File root = StorageHelper.getStorageDir(appName, activity);
        File dir = new File(root, folder);
        if (!dir.exists()) {
            // A .nomedia file is added only when the folder is newly created here; an existing
            // folder is returned untouched.
            dir.mkdirs();
            StorageHelper.createNomedia(dir);
        }
        return dir;
    }


    /**
     * Returns false when fileIn is missing, when opening, reading or writing a stream throws, or
     * when closing the output fails; otherwise it returns true.
     */
    public static boolean copyFile(DocumentFile fileIn, DocumentFile fileOut) {
        boolean result = false;
        if (!fileIn.exists()) return result;
        result = true;
        OutputStream out = null;
        FileInputStream fis = null;
        try {
            File fileDes = null;

            // The output is chosen by the type of the downloaded folder from PathHelper: for a
            // SimpleFile it is a plain file with fileOut's name in that folder's current dir, not
            // fileOut itself; otherwise fileOut's URI is opened in "rw" mode through the content
            // resolver.
            IFile dir = PathHelper.getDownloadedFolder(FonApplication.getInstance());
            Log.e("TEST_TRANSFER_FILES", "---Copy---");
            if(dir instanceof SimpleFile) {
                fileDes = new File(((SimpleFile) dir).getCurrentDir(), fileOut.getName());
                out = new FileOutputStream(new File(((SimpleFile) dir).getCurrentDir(), fileOut.getName()));
                Log.e("TEST_TRANSFER_FILES", "---Copy---SimpleFile " + fileDes.getAbsolutePath());
            } else{
                out = new FileOutputStream(FonApplication.getInstance().getContentResolver().openFileDescriptor(fileOut.getUri(),"rw").getFileDescriptor());
            }
            File fileSrc = null;
            // In both branches the source is read through fileIn's URI; fileSrc is built only for
            // the log line.
            if(dir instanceof SimpleFile) {
                Log.e("TEST_TRANSFER_FILES", "---Copy---SimpleFile2 fileIn.getUri = " + fileIn.getUri());
                fileSrc = new File(((SimpleFile) dir).getCurrentDir(), fileOut.getName());
                fis = new FileInputStream(FonApplication.getInstance().getContentResolver().openFileDescriptor(fileIn.getUri(),"rw").getFileDescriptor());
                Log.e("TEST_TRANSFER_FILES", "---Copy---SimpleFile2 " + fileSrc.getAbsolutePath());
            } else {
                fis = new FileInputStream(FonApplication.getInstance().getContentResolver().openFileDescriptor(fileIn.getUri(),"rw").getFileDescriptor());
            }

            // An error in the middle of a copy is thrown by copyStream and sets result to false.
            copyStream(fis, out);
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("TEST_TRANSFER_FILES", "copyFile ERRPR " + ex.getMessage());
            result = false;
        } finally {
            if (fis != null) try { fis.close(); } catch (IOException e) { e.printStackTrace(); }
            if (out != null){
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    result = false;
                }
            }
        }
        return result;
    }

    public static boolean copyFile(File fileIn, File fileOut) {
        boolean result = false;
        if (!fileIn.exists()) return result;
        result = true;
        OutputStream out = null;
        FileInputStream fis = null;
        try {
            // Missing parent folders of the target are created first; a fileOut with no parent
            // makes getParentFile return null, and the resulting exception is caught, so false is
            // returned.
            fileOut.getParentFile().mkdirs();
            fis = new FileInputStream(fileIn);
            // FileOutputStream truncates an existing target, so it is overwritten.
            out = new FileOutputStream(fileOut);
            copyStream(fis, out);
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        } finally {
            if (fis != null) try { fis.close(); } catch (IOException e) { e.printStackTrace(); }
            if (out != null){
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Exceptions are logged and thrown on, and
     * neither stream is closed here.
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {

        try {
            byte[] buffer = new byte[1024];
            int count = 0;

            while (true) {
                // A read may fill less than the buffer, so only count bytes are written; e.g. a
                // 2500-byte input is written as 1024, 1024 and 452 bytes before -1 ends the copy.
                count = is.read(buffer, 0, buffer.length);
                Log.e("TEST_TRANSFER_FILES", "---loop count " + count);
                if (count == -1) {
                    return;
                }
                os.write(buffer, 0, count);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e("TEST_TRANSFER_FILES", "---Copy---ERROR " + ex.getMessage());
            // Rethrowing lets copyFile turn a copy failure into a false result.
            throw ex;
        }
    }

    public static void copyFolder(File src, File dest)
            throws IOException {

        // Recurses through the whole tree; existing target files are overwritten.
        if (src.isDirectory()) {

            //if directory not exists, create it
            if (!dest.exists()) {
                // mkdir creates a single level, so the parent of the top dest must exist; nested
                // folders are made by the recursion before their children are copied.
                dest.mkdir();
                System.out.println("Directory copied from "
                        + src + "  to " + dest);
            }

            //list all the directory contents
            String files[] = src.list();

            for (String file : files) {
                //construct the src and dest file structure
                File srcFile = new File(src, file);
                File destFile = new File(dest, file);
                //recursive copy
                copyFolder(srcFile,destFile);
            }

        }else{
            //if file, then copy it
            //Use bytes stream to support all file types
            InputStream in = new FileInputStream(src);
            OutputStream out = null;
            try {
                // If opening the target throws, the finally block still closes the input stream.
                out = new FileOutputStream(dest);

                byte[] buffer = new byte[1024];

                int length;
                //copy the file content in bytes
                while ((length = in.read(buffer)) > 0){
                    out.write(buffer, 0, length);
                }
            } finally {
                in.close();
                if (out != null) out.close();
            }
            Log.d("Files", "File copied from " + src + " to " + dest);
        }
    }

    // Moves the .jpg files of src whose names match the pattern into dest
    public static void copyFolderWithDeleting(File src, File dest) throws IOException {
        // When src is not a folder, nothing happens; only the direct children of src are examined,
        // with no recursion.
        if (src.isDirectory()) {

            //if directory not exists, create it
            if (!dest.exists()) {
                dest.mkdir();
                System.out.println("Directory copied from "
                        + src + "  to " + dest);
            }

            //список файлов
            File[] files = src.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    // Anchored pattern: at most one leading word character, then 1 to 9 digits,
                    // then lowercase ".jpg". "123.jpg" and "a42.jpg" match; "ab1.jpg",
                    // "12345678901.jpg" and "1.JPG" do not (\w takes a digit too, so ten digits
                    // pass). Because of ^ and $, find() behaves as a whole-name match.
                    Pattern pattern = Pattern.compile("^[\\w]?[0-9]{1,9}\\.jpg$");
                    Matcher matcher = pattern.matcher(filename); //отвечает за соответствие шаблону
                    boolean matcherBool = matcher.find();
                    Log.d("FileMove", "filename "+filename+" isMatcher "+matcherBool);
                    if(matcherBool){return true;}
                    else {
                        return false;
                    }

                }
            });

            for (File file : files) { //каждый файл
                //construct the src and dest file structure
                File srcFile = new File(src, file.getName()); // путь к файлу
                File destFile = new File(dest, file.getName()); // путь в который перенесем файл
                boolean res = copyFile(srcFile, destFile);
                Log.d("FileMove", "FileMove copy from " + srcFile + " to " + destFile + " res: "+res);
                Logger.write("COPYFILES", "FileMove copy from " + srcFile + " to " + destFile + " res: "+res);
                // The source is deleted only after a successful copy.
                boolean resdel = res && srcFile.delete();
                Log.d("FileMove", "FileMove delete from " + srcFile + " res" + resdel);
                Logger.write("COPYFILES", "FileMove delete from " + srcFile + " res" + resdel);
                // Receives the source File, which was deleted above when the copy succeeded.
                LoadedImgHelper.checkAndAddFile(file);
                // Both paths are scanned whether or not the copy and the delete succeeded.
                GalleryScan.scan(DocumentFile.fromFile(file));
                GalleryScan.scan(DocumentFile.fromFile(destFile));
            }
        }
    }

    public static void copyFolderWithDeleting(DocumentFile src, DocumentFile dest) throws IOException {
        //перемещаем 1 папка -> 2 папка (списки файлов)
        Log.d("TAG_TRANSFER", "TRANSFER from:"+src.getUri()+" to: "+dest.getUri());
        DocumentFile[] files = src.listFiles();
        Log.d("TAG_TRANSFER", "TRANSFER files:"+files);
        if(files != null){Log.d("TAG_TRANSFER", "TRANSFER files COUNT:"+files.length + " "+src.getUri());}

        // Only the direct children of src are examined.
        for (DocumentFile file : files) {
            Log.d("TAG_TRANSFER", "COPY file:"+file.getName() + " uri: " + file.getUri());
            // переносим только файлы с допустимыми именами
            if(!DocFIle.isValid(file.getName())) {
                Log.d("TAG_TRANSFER", "COPY file:" + file.getName() + " --NOT VALID ");
            } else {
                boolean res = copyFile(file, dest.createFile("image/*", file.getName()));
                Log.d("TAG_TRANSFER", "COPY fileName:"+file.getUri() + " dest: "+dest.getUri()+" success: "+res);
                // The source is deleted only after a successful copy.
                if (res) file.delete();
                // Registration and scanning run even after a failed copy; catching here keeps one
                // failing file from stopping the rest of the loop. The folder dest is scanned, not
                // the new file.
                try {
                    LoadedImgHelper.checkAndAddFile(file);
                    GalleryScan.scan(file);
                    GalleryScan.scan(dest);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void copyFilesToDir(DocumentFile[] files, IFile toDir) {

        Log.d("TEST_TRANSFER_FILES", "copyFilesToDir files size: "+files.length+" toDir:"+toDir.getDir());

        for (DocumentFile file : files) {
            // The target is looked up first, so that an existing file of the same name can be
            // removed before a fresh one is made.
            DocumentFile fileOut = toDir.getFile(file.getName());
            String _TEST_TRANSFER_FILES = "TEST_TRANSFER_FILES";
            try {
                Log.i(_TEST_TRANSFER_FILES, "FILE URI: " + file.getUri());

                // A zero-length source is deleted and skipped without copying; an exception during
                // this check is only logged, and the file then goes on to be copied.
                if (file.isFile() && file.length() == 0) {
                    Log.d(_TEST_TRANSFER_FILES, "file -- file length == 0 try delete");
                    boolean res = file.delete();
                    Log.d(_TEST_TRANSFER_FILES, "file -- file res (isDeleted): " + res);
                    continue;
                }
            } catch (Exception e){
                e.printStackTrace();
                Log.e(_TEST_TRANSFER_FILES, "Exception file -- file res (isDeleted): " + e.getMessage());
            }


            DocumentFile documentFile = fileOut;
            // A stale target is deleted, so the target made below replaces it instead of sitting
            // next to it.
            if (documentFile != null && documentFile.exists()) documentFile.delete();

            if (toDir instanceof DocFIle) {
                DocumentFile dir = ((DocFIle) toDir).getCurrentDir();
                fileOut = dir.createFile("image/*", file.getName());
                documentFile = file;
                Log.d("TEST_TRANSFER_FILES", "downloadImage documentFile.getUri2: " + documentFile.getUri() + " fileName: " + file.getName() + " dir:" + toDir.getDir());
            } else {
                fileOut = toDir.getFile(file.getName());
            }


            Log.i(_TEST_TRANSFER_FILES, "Start ------------------------------------------");
            Log.d(_TEST_TRANSFER_FILES, "Start Copy  file: "+file.getUri()+" fileOut: "+fileOut.getUri() + " " +file.length()+" canRead:"+file.canRead() + " " +fileOut.length());
            // copyFile's own routing through the downloaded folder applies here as well.
            boolean res = copyFile(file, fileOut);
            Log.i(_TEST_TRANSFER_FILES, "End Copy result "+res+" sizeOfNewFile: " + fileOut.length());
            // The source is deleted only after a successful copy, and a failing delete does not
            // stop the loop.
            if (res) {
                try{file.delete();} catch (Exception e) {e.printStackTrace();}
            }
            Log.d(_TEST_TRANSFER_FILES, "COPY END fileName:" + file.getUri() + " success: " + res);
            try {
                Logger.write("COPYFILES","START SCAN");
                Logger.write("COPYFILES","END SCAN");
                // The source's URI is scanned, even when that file was just deleted.
                GalleryScan.scan(file);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.write("COPYFILES","END FAIL "+e.getMessage());
            }
        }


    }

    public static void delete(File f) throws IOException {
        // Children go first because File.delete cannot remove a folder that still has entries.
        if (f.isDirectory()) {
            for (File c : f.listFiles())
                delete(c);
        }
        // The first failure throws and stops the walk, so any entries not yet reached stay on
        // disk.
        if (!f.delete())
            throw new FileNotFoundException("Failed to delete file: " + f);
    }

    public static boolean isSDCardMounted(){
        // A read-only mount returns false; only MEDIA_MOUNTED counts.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static long getFreeMemoryInternal(Context context){
        // getFreeSpace gives the unallocated bytes on the partition holding the internal files
        // dir, which can be more than this app can actually use.
        return (new File(context.getFilesDir().getAbsoluteFile().toString())).getFreeSpace();
    }

    public static long getFreeMemoryExternal(Context context){
        // Measures the partition holding the app's own folder on external storage.
        return (new File(context.getExternalFilesDir(null).toString())).getFreeSpace();
    }

    public static long dirSize(File dir) {

        // A path that does not exist gives 0.
        if (dir.exists()) {
            long result = 0;
            File[] fileList = dir.listFiles();
            // Adds up file lengths in bytes and recurses into subfolders; folders add nothing by
            // themselves. E.g. a.txt of 100 bytes plus sub/b.txt of 50 bytes gives 150.
            for (int i = 0; i < fileList.length; i++) {
                // Recursive call if it's a directory
                if (fileList[i].isDirectory()) {
                    result += dirSize(fileList[i]);
                } else {
                    // Sum the file size in bytes
                    result += fileList[i].length();
                }
            }
            return result; // return the file size
        }
        return 0;
    }

}
