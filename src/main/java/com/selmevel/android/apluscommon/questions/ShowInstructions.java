/*
 * Shows a cancelable alert whose WebView holds the HTML help for the question's type. Only types
 * 4, 5, 7 and 9 set a title and load a help page; any other type shows the dialog with no title
 * and an empty WebView.
 */
package com.selmevel.android.apluscommon.questions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;

import com.selmevel.android.apluscommon.R;
import com.selmevel.android.vcelibrary.VQuestion;

public class ShowInstructions {
  protected static void show(Context context,VQuestion question) {
    final WebView msg=new WebView(context);
    AlertDialog.Builder instructions=new AlertDialog.Builder(context, R.style.Dialog_Alert)
      .setIcon(R.drawable.ic_dialog_info)
      .setCancelable(true)
      .setNegativeButton(R.string.ok,new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog,int id) {
          dialog.cancel();
        }
      })
    ;
    // Each handled type loads its HTML string resource as UTF-8 text/html into the same WebView
    // that becomes the dialog's body.
    switch (question.type()) {
      case 4: {
        instructions.setTitle(R.string.q4_help_title);
        msg.loadData(context.getString(R.string.q4_html_help), "text/html",
                        "utf-8");
        break;
      }
      case 5: {
        instructions.setTitle(R.string.q5_help_title);
        msg.loadData(context.getString(R.string.q5_html_help), "text/html",
                        "utf-8");
        break;
      }
      case 7: {
        instructions.setTitle(R.string.q7_help_title);
        msg.loadData(context.getString(R.string.q7_html_help), "text/html",
                "utf-8");
        break;
      }
      case 9: {
        instructions.setTitle(R.string.q9_help_title);
        msg.loadData(context.getString(R.string.q9_html_help), "text/html",
                        "utf-8");
        break;
      }
      //No default
    }
    instructions.setView(msg);
    instructions.show();
  }
}
