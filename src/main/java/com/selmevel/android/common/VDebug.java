package com.selmevel.android.common;

/**
 * Compile-time debug switches. Being static final, code guarded by a false flag is left out of the
 * build.
 */
public final class VDebug {
    public static final boolean ON = false;
    public static final boolean DISKLRUCACHE = false;
    public static final boolean DUMP_EXAMS = false;
    public static final boolean DUMP_DESCRIPTORS = false;
    public static final boolean DUMP_FONTS = false;
    public static final boolean DUMP_SECTIONS = false;
    public static final boolean DUMP_QUESTIONS = false;
    public static final boolean DUMP_SLICES = false;
}
