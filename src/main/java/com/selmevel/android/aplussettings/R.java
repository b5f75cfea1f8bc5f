package com.selmevel.android.aplussettings;

public final class R {
  public static final class array {
    public static final int modearray;
    public static final int modearrayValues;
    static {
      modearray = 0x7f050000;
      modearrayValues = 0x7f050001;
    }
  }

  public static final class drawable {
    public static final int textsize_normal;

    static {
      textsize_normal = 0x7f020206;
    }
  }

  public static final class string {
    public static final int settings = 0x7f060000;
    public static final int key_protection_pcat = 0x7f060001;
    public static final int title_protection_pcat = 0x7f060002;
    public static final int key_settingspassword = 0x7f060003;
    public static final int title_settingspassword = 0x7f060004;
    public static final int summary_settingspassword = 0x7f060005;
    public static final int dialogtitle_settingspassword = 0x7f060006;
    public static final int positiveButtonText_settingspassword = 0x7f060007;
    public static final int key_exam_protection = 0x7f060008;
    public static final int title_exam_protection = 0x7f060009;
    public static final int summary_exam_protection = 0x7f06000a;
    public static final int key_shuffle_pcat = 0x7f06000b;
    public static final int title_shuffle_pcat = 0x7f06000c;
    public static final int key_shuffle_questions = 0x7f06000d;
    public static final int title_shuffle_questions = 0x7f06000e;
    public static final int summary_shuffle_questions = 0x7f06000f;
    public static final int key_shuffle_choices = 0x7f060010;
    public static final int title_shuffle_choices = 0x7f060011;
    public static final int summary_shuffle_choices = 0x7f060012;
    public static final int key_testmode_pcat = 0x7f060013;
    public static final int title_testmode_pcat = 0x7f060014;
    public static final int key_testmode_options = 0x7f060015;
    public static final int title_testmode_options = 0x7f060016;
    public static final int key_test_mode = 0x7f060018;
    public static final int title_test_mode = 0x7f060019;
    public static final int summary_testmode = 0x7f060017;
    public static final int summary_test_mode = 0x7f06001a;
    public static final int key_textsize = 0x7f06001b;
    public static final int title_textsize = 0x7f06001c;
    public static final int summary_textsize = 0x7f06001d;
    public static final int key_zoomableimages = 0x7f06001e;
    public static final int title_zoomableimages = 0x7f06001f;
    public static final int summary_zoomableimages = 0x7f060020;
    public static final int key_options_pcat = 0x7f060021;
    public static final int title_options_pcat = 0x7f060022;
    public static final int key_options_allowbackwards = 0x7f060023;
    public static final int title_options_allowbackwards = 0x7f060024;
    public static final int summary_options_allowbackwards = 0x7f060025;
    public static final int key_options_allowreview = 0x7f060026;
    public static final int title_options_allowreview = 0x7f060027;
    public static final int summary_options_allowreview = 0x7f060028;
    public static final int key_options_allowsolution = 0x7f060029;
    public static final int title_options_allowsolution = 0x7f06002a;
    public static final int summary_options_allowsolution = 0x7f06002b;
    public static final int key_options_withsolution = 0x7f06002c;
    public static final int title_options_withsolution = 0x7f06002d;
    public static final int summary_options_withsolution = 0x7f06002e;
    public static final int key_options_alwayswithsolution = 0x7f06002f;
    public static final int title_options_alwayswithsolution = 0x7f060030;
    public static final int summary_options_alwayswithsolution = 0x7f060031;
    public static final int key_options_allowcalculator = 0x7f060032;
    public static final int title_options_allowcalculator = 0x7f060033;
    public static final int summary_options_allowcalculator = 0x7f060034;
    public static final int key_options_allowreviewoncompletion = 0x7f060035;
    public static final int title_options_allowreviewoncompletion = 0x7f060036;
    public static final int summary_options_allowreviewoncompletion = 0x7f060037;
    public static final int key_options_showtimer = 0x7f060038;
    public static final int title_options_showtimer = 0x7f060039;
    public static final int summary_options_showtimer = 0x7f06003a;
    public static final int key_options_keepawake = 0x7f06003b;
    public static final int title_options_keepawake = 0x7f06003c;
    public static final int summary_options_keepawake = 0x7f06003d;
    public static final int settings_type_password_here = 0x7f06003e;
    public static final int settings_enter_password = 0x7f06003f;
    public static final int settings_password_incorrect = 0x7f060040;
    public static final int settings_ok = 0x7f060041;
    public static final int settings_cancel = 0x7f060042;
    public static final int settings_retry = 0x7f060043;
    public static final int settings_error = 0x7f060044;
  }

  public static final class xml {
    public static final int main_prefs;
    public static final int mode_prefs;
    static {
      main_prefs = 0x7f040000;
      mode_prefs = 0x7f040001;
    }
  }
}
