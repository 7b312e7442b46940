/*
 * Base activity that the app's screens extend. On creation it copies the current hotel and four
 * theme colors from the HotelvipApp singleton into protected fields, then paints the action bar
 * with the primary color and an empty title. applyTheme repeats that load and also replaces the
 * hotel, so a subclass can call it after the app's hotel or colors change. Every dialog helper
 * funnels into the five-argument showDialog, which builds an AlertDialog from parallel label and
 * listener lists. The user-required and expired dialogs both send the user to FindhotelActivity
 * and finish this activity; the expired one clears the session and hotel first.
 */
package es.norrevia.hotelvip;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import es.norrevia.hotelvip.beans.Hotel;
import es.norrevia.senatorbanus.R;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseActivity extends AppCompatActivity {
    protected Hotel hotel;
    protected int primaryColor, secondaryColor, tertiaryColor, quaternaryColor ;

    /**
     * Puts the message in the title and a generic error text in the body, with a single OK button;
     * its null listener makes showDialog use one that only dismisses.
     */
    public void showError(String message){
        showDialog(
                message,
                getString(R.string.general_error_general_text),
                new ArrayList<String>(){{
                    add(getString(R.string.general_ok));
                }},
                new ArrayList<DialogInterface.OnClickListener>(){{
                    add(null);

                }}
        );
    }



    /**
     * Cancelable defaults to true, so back or an outside touch closes the dialog without running
     * any listener.
     */
    public void showDialog(String title, String text, List<String> labels, List<DialogInterface.OnClickListener> actions) {
        showDialog(title, text, labels, actions, true);
    }
    /**
     * labels and actions are parallel lists: label i is wired to actions.get(i), so actions needs
     * at least as many entries as labels or get(i) throws. Nothing is shown once the activity is
     * finishing.
     */
    public void showDialog(String title, String text, List<String> labels, List<DialogInterface.OnClickListener> actions, boolean cancelable) {
        if(!isFinishing()) {
            final AlertDialog dialog = new AlertDialog.Builder(this).create();
            dialog.setTitle(title);
            dialog.setMessage(text);
            dialog.setCancelable(cancelable);
            // The first label is the positive button, the others are negative buttons
            for(int i=0; i<labels.size(); i++) {
                if(actions.get(i) != null){

                    // Index 0 becomes the positive button and every later index the negative one;
                    // AlertDialog keeps one button per type, so with three labels the third
                    // replaces the second.
                    dialog.setButton((i==0) ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE, labels.get(i),actions.get(i));
                }else{

                    // A null action still gets a button, with a no-op listener; AlertDialog
                    // dismisses itself after the click.
                    dialog.setButton((i==0) ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE, labels.get(i),new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Only closes the dialog
                        }
                    });

                }
            }
            dialog.show();
        }
    }

    /**
     * Close (index 0, positive) finishes this activity; guest code (index 1, negative) opens
     * FindhotelActivity and then finishes this one. When cancelable is true, the user can dismiss
     * the dialog without taking either path.
     */
    public void showUserRequiredDialog(final boolean cancelable) {
        showDialog(
                getString(R.string.general_error_user_required_title),
                getString(R.string.general_error_user_required_text),
                new ArrayList<String>(){{
                    add(getString(R.string.general_close));

                    add(getString(R.string.general_guest_code));
                }},
                new ArrayList<DialogInterface.OnClickListener>(){{
                    add(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            BaseActivity.this.finish();
                        }
                    });
                    add(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(BaseActivity.this, FindhotelActivity.class);
                            BaseActivity.this.startActivity(intent);
                            BaseActivity.this.finish();
                        }
                    });
                }},
                cancelable
        );
    }


    /**
     * Returns the singleton's getTopDrawable value as it is.
     */
    public int getThemeColor() {
        return HotelvipApp.getInstance().getTopDrawable();
    }
    /**
     * Unlike onCreate, this overwrites hotel even when it is already set.
     */
    public void applyTheme() {
        hotel = HotelvipApp.getInstance().getHotel();
        primaryColor = HotelvipApp.getInstance().getPrimaryColor();
        secondaryColor = HotelvipApp.getInstance().getSecondaryColor();
        tertiaryColor = HotelvipApp.getInstance().getTertiaryColor();
        quaternaryColor = HotelvipApp.getInstance().getQuaternaryColor();

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();



        if (actionBar != null) {


            // An empty title leaves only the primary-color background in the bar.
            actionBar.setTitle("");

            actionBar.setBackgroundDrawable(new ColorDrawable(primaryColor));


        }
    }
    /**
     * Its single OK button clears the session and removes the hotel before opening
     * FindhotelActivity, so the next screen starts without either. The dialog is cancelable by
     * default, so closing it with back skips this reset.
     */
    public void showExpiredDialog() {
        showDialog(getString(R.string.general_error_title), getString(R.string.general_error_user_expired_text), new ArrayList<String>(){{
            add(getString(R.string.general_ok));
        }}, new ArrayList<DialogInterface.OnClickListener>(){{
            add(new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    HotelvipApp.getInstance().clearSession();
                    HotelvipApp.getInstance().removeHotel();
                    Intent intent = new Intent(BaseActivity.this, FindhotelActivity.class);
                    BaseActivity.this.startActivity(intent);
                    BaseActivity.this.finish();
                }
            });
        }});
    }
    public void showDefaultUserRequiredDialog() {
        showUserRequiredDialog(true);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps a hotel already set on this instance; otherwise it takes the app's current one.
        if(hotel == null)
            hotel = HotelvipApp.getInstance().getHotel();

        primaryColor = HotelvipApp.getInstance().getPrimaryColor();
        secondaryColor = HotelvipApp.getInstance().getSecondaryColor();
        tertiaryColor = HotelvipApp.getInstance().getTertiaryColor();
        quaternaryColor = HotelvipApp.getInstance().getQuaternaryColor();


        android.support.v7.app.ActionBar actionBar = getSupportActionBar();



        if (actionBar != null) {


            actionBar.setTitle("");

            actionBar.setBackgroundDrawable(new ColorDrawable(primaryColor));


        }
    }


}
