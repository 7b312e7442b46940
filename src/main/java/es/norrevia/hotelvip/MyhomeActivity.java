/*
 * Menu screen whose three public methods each open one sub-screen: rules, how it works, or
 * welcome. Their single View parameter matches the signature that a layout onClick attribute
 * calls.
 */
package es.norrevia.hotelvip;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import es.norrevia.senatorbanus.R;

public class MyhomeActivity extends AppCompatActivity {

    public void goToRules(View view) {
        startActivity(new Intent(this, MyhomeRulesActivity.class));
    }

    public void goToHowtowork(View view) {
        startActivity(new Intent(this, MyhomeHowtoworkActivity.class));
    }

    public void goToWelcome(View view) {
        startActivity(new Intent(this, MyhomeWelcomeActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_myhome);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow enabled in onCreate acts as back; the call still goes on to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }
}
