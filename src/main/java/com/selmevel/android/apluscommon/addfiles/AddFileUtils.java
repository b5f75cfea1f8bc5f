/*
 * Lists directory contents for the file picker: non-hidden subdirectories, plus non-hidden files
 * that have an extension in VALID_EXTENSIONS and whose first four bytes pass a header check. Two
 * shared FileFilters handle names and types, and a case-insensitive comparator orders the results.
 * Each public method that returns files reads the header bytes itself. A directory that cannot be
 * listed yields an empty result or zero, not an exception.
 */
package com.selmevel.android.apluscommon.addfiles;

import com.selmevel.android.vcelibrary.Vce;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

/**
 * Collections of methods using for File
 */
public class AddFileUtils {

    // Hidden files have a "." as a prefix (MacOs and Linux)
    private static final String HIDDEN_PREFIX = ".";

    /**
     * If this list were empty, fileFilter would accept every non-hidden file regardless of
     * extension.
     */
    private static final List<String> VALID_EXTENSIONS =
            new ArrayList<String>(
                    Arrays.asList(".vce")); // Valid extensions

    /**
     * Comparator for sort
     */
    private static Comparator<File> comparator = new Comparator<File>() {
        @Override
        public int compare(File object1, File object2) {
            // Lowercasing with a fixed locale makes the order ignore case, e.g. "A.vce" sorts
            // before "b.vce".
            String first = object1.getName().toLowerCase(Locale.US);
            String second = object2.getName().toLowerCase(Locale.US);
            return (first.compareTo(second));
        }

    };


    private static FileFilter dirFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {

            String path = pathname.getName();
            // Accepts only directories whose name does not start with a dot.
            return ((pathname.isDirectory() && !(path.startsWith(HIDDEN_PREFIX))));
        }
    };


    private static FileFilter fileFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {

            String path = pathname.getName();
            // Extension matching ignores case: "Exam.VCE" yields ".VCE", which is lowercased to
            // ".vce". A name without a dot yields "", which is not in the list.
            return (pathname.isFile()) &&
                    !(path.startsWith(HIDDEN_PREFIX)) &&
                    (VALID_EXTENSIONS.size() == 0 ||
                            (VALID_EXTENSIONS.contains(getExtension(path)
                                    .toLowerCase(Locale.US))));
        }
    };

    /**
     * Get the extension to a filePath
     */
    private static String getExtension(String uri) {

        if (uri == null) {
            return null;
        }

        // Takes the text from the last dot, so "a.b.vce" gives ".vce" and ".hidden" gives the
        // whole name.
        int dot = uri.lastIndexOf(".");
        return dot >= 0 ? uri.substring(dot) : "";
    }

 /**
     * Get List of folders in a given path
     */
    public static List<File> getDirList(String path) {
        List<File> dir = new ArrayList<File>();


        File f = new File(path);
        // listFiles returns null when the path is not a listable directory; that case falls
        // through to the empty list.
        File[] files = f.listFiles(dirFilter);
        if (files != null) {
            Arrays.sort(files, comparator);
            for (File file : files) {
               dir.add(file);
            }

            return dir;

        }

        return  dir;


    }


    /**
     * Directories come first, sorted, with header values 0 and 0. Accepted files follow, sorted,
     * each carrying its third and fourth header bytes.
     */
    public static List<AddFileItem> getFileList(String path) {
        List<AddFileItem> fileList = new ArrayList<AddFileItem>();


        File f = new File(path);
        File[] files = f.listFiles(dirFilter);

        if (files != null) {
            Arrays.sort(files, comparator);
            for (File file : files) {
                fileList.add(new AddFileItem(file, 0, 0));
            }
        }


        files = f.listFiles(fileFilter);
        if (files != null) {

            Arrays.sort(files, comparator);
             for (File file : files) {
                 byte[] bytes = new byte[4];
                 try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file))) {
                     // A failed open or read is ignored and the buffer stays all zeros, as do any
                     // unread bytes of a short file. Such files then fail the check below, because
                     // the first byte must be 0x85.
                     buf.read(bytes, 0, bytes.length);
                 } catch (FileNotFoundException e) {
                 } catch (IOException e) {}

                 // The first two bytes must match fixed values. The next two combine as
                 // byte2*10+byte3, which must not exceed Vce.MAX_VCE_VERSION; bytes 1 and 5 give
                 // 15. Java bytes are signed, so values above 0x7F count as negative.
                 if (bytes[0] == (byte) 0x85 && bytes[1] == (byte) 0xA8 && bytes[2] * 10
                         + bytes[3] <= Vce.MAX_VCE_VERSION) { // See if this is a vce-file
                     fileList.add(new AddFileItem(file, bytes[2], bytes[3]));
                 }
            }
        }

         return fileList;
    }

    /**
     * Returns absolute paths in the order listFiles gives them, unsorted; the last file pushed
     * ends up on top.
     */
    public static Stack<String> getDirFiles(String dir){

        Stack<String> ret= new Stack<String>();
        File f = new File(dir);
        File[] files = f.listFiles(fileFilter);
        if (files != null) {
            for(File file : files) {
                byte[] bytes = new byte[4];
                try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file))) {
                    buf.read(bytes, 0, bytes.length);
                } catch (FileNotFoundException e) {
                } catch (IOException e) {}

                if (bytes[0] == (byte) 0x85 && bytes[1] == (byte) 0xA8 && bytes[2] * 10
                        + bytes[3] <= Vce.MAX_VCE_VERSION) { // See if this is a vce-file
                    ret.push(file.getAbsolutePath());
                }
            }
        }


        return ret;
    }

    /**
     * Counts only non-hidden subdirectories; returns 0 when the directory cannot be listed.
     */
    public static int getDirNrOfDirs(String dir){
        int ret= 0;
        File f = new File(dir);
        File[] files = f.listFiles(dirFilter);
        if (files != null) {
            ret = files.length;
        }


        return ret;
    }

    /**
     * Uses the same filter and header check as getFileList, so it matches the number of file
     * entries that getFileList returns for that directory.
     */
    public static int getDirNrOfFiles(String dir){
        int ret= 0;
        File f = new File(dir);
        File[] files = f.listFiles(fileFilter);
        if (files != null) {
            for(File file : files) {
                byte[] bytes = new byte[4];
                try (BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file))) {
                    buf.read(bytes, 0, bytes.length);
                } catch (FileNotFoundException e) {
                } catch (IOException e) {}

                if (bytes[0] == (byte) 0x85 && bytes[1] == (byte) 0xA8 && bytes[2] * 10
                        + bytes[3] <= Vce.MAX_VCE_VERSION) { // See if this is a vce-file
                    ret++;
                }
            }
        }


        return ret;
    }

 }
