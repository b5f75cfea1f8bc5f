package com.selmevel.android.vcelibrary;

final class R {
  static final class string {
    static final int processing_file = 0x7f060068;
  }

  static final class style {
    static final int Dialog_Alert = 0x7f0a000b;
  }
}
