/*
 * Shows a transparent, title-less dialog with two header texts and five image buttons, reports a
 * tap through Listener and then closes itself. The constructor only stores the headers and the
 * per-button resource arrays, and onCreate inflates the layout and wires the buttons. Each wired
 * button carries its index, 0 to 4, as a tag. One shared set of touch, click and long-click
 * listeners reads that tag back: touch swaps an overlay image while the button is pressed, long
 * click shows an optional toast, and click notifies the listener and dismisses the dialog.
 */
package com.selmevel.android.apluscommon;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class RemoteMenu extends Dialog {

    private Context context;

    private Listener listener;

    private String rheader1text;

    private String rheader2text;

    /**
     * Holds this dialog so that the anonymous listeners in onCreate, where "this" means the
     * listener, can pass the dialog to Listener.onClick.
     */
    private RemoteMenu menu;

    /**
     * Background resource for each button, indexed 0 to 4; a negative entry leaves that button
     * unwired.
     */
    private int[] drawablesIds;

    /**
     * String resource for each button's long-click toast; a negative entry shows no toast.
     */
    private int[] toastIds;

    // Buttons ids.

    private static final int[] buttonIds = new int[] {
            R.id.rlayer1_0, R.id.rlayer1_1, R.id.rlayer1_2, R.id.rlayer1_3, R.id.rlayer1_4 };

    public static interface Listener {

        /**
         * Receives the dialog and the tapped button's index, 0 to 4; the dialog is dismissed right
         * after this returns.
         */
        public void onClick(RemoteMenu menu, int button);
    }

    public RemoteMenu(Context context, Listener listener, String header1, String header2,
            int[] drawablesIds, int[] toastIds) {

        super(context);
        this.context = context;
        this.listener = listener;
        rheader1text = header1;
        rheader2text = header2;
        this.drawablesIds = drawablesIds;
        this.toastIds = toastIds;
        menu = this;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Inflate views.
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.rmenu, null);
        // The title feature must be requested before setContentView adds content, or the window
        // rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With a transparent window background, only the layout's own drawing shows around the
        // buttons.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setFormat(PixelFormat.RGBA_8888);
        setContentView(layout);

        TextView rheader1 = (TextView) layout.findViewById(R.id.rheader1);
        rheader1.setText(rheader1text);

        TextView rheader2 = (TextView) layout.findViewById(R.id.rheader2);
        rheader2.setText(rheader2text);

        final ImageView rlayer2 = (ImageView) layout.findViewById(R.id.rlayer2);

        // Set buttons click, long click and touch listeners.

        View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
            public boolean onLongClick(View v) {

                int button = (Integer) v.getTag();
                if (toastIds[button] >= 0) {
                    Toast.makeText(v.getContext(), toastIds[button], Toast.LENGTH_SHORT).show();
                }
                // Returning false leaves the long click unconsumed, so the view still performs its
                // click when the finger lifts.
                return false;
            }
        };

        View.OnClickListener clickListener = new View.OnClickListener() {
            public void onClick(View v) {
                int button = (Integer) v.getTag();
                listener.onClick(menu, button);
                dismiss();
            }
        };

        View.OnTouchListener touchListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        int button = (Integer) v.getTag();
                        // Pressing button i shows overlay image rlayer2_i; for example, pressing
                        // index 2 shows rlayer2_2 until release.
                        switch (button) {
                            case 0:
                                rlayer2.setImageResource(R.drawable.rlayer2_0);
                                break;
                            case 1:
                                rlayer2.setImageResource(R.drawable.rlayer2_1);
                                break;
                            case 2:
                                rlayer2.setImageResource(R.drawable.rlayer2_2);
                                break;
                            case 3:
                                rlayer2.setImageResource(R.drawable.rlayer2_3);
                                break;
                            case 4:
                                rlayer2.setImageResource(R.drawable.rlayer2_4);
                                break;
                        }
                        break;

                    // Release and cancel both restore the plain overlay, so an aborted press
                    // leaves no highlight.
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        rlayer2.setImageResource(R.drawable.rlayer2);
                        break;
                }
                // Returning false lets the view's own click and long-click detection still run.
                return false;
            }
        };

        // Walks the five button ids, so drawablesIds must have at least five entries or the
        // indexing throws.
        for (int i = 0; i < 5; i++) {
            View button = layout.findViewById(buttonIds[i]);
            // A negative drawable id leaves the button with its layout background and no tag or
            // listeners, so tapping it does nothing.
            if (drawablesIds[i] >= 0) {
                button.setBackgroundResource(drawablesIds[i]);
                button.setTag(i);
                button.setOnTouchListener(touchListener);
                button.setOnClickListener(clickListener);
                button.setOnLongClickListener(longClickListener);
            }
        }
    }
}
