/*
 * Shows the booking screen for the current hotel: a title, a header text, a room photo fetched by
 * URL for the hotel's id, a theme-coloured top image, and a button that opens BookingWebActivity.
 * hotel and primaryColor are inherited, not set here. onCreate expects a loaded hotel, and any
 * exception while setting up the two images closes the screen.
 */
package es.norrevia.hotelvip;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import es.norrevia.hotelvip.api.HotelApiV2;
import es.norrevia.senatorbanus.R;

public class BookingActivity extends BaseActivity {

    /**
     * Looks the views up by id, so it works only after setContentView has inflated
     * activity_booking.
     */
    private void setupTexts()
    {
        getSupportActionBar().setTitle(getString(R.string.booking_title));

        final Button button = (Button) findViewById(R.id.bookbtn);
        final TextView fHeader = (TextView) findViewById(R.id.toptv);

        button.setText(getText(R.string.booking_booking));
        fHeader.setText(getText(R.string.booking_top_text));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booking);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setupTexts();

        // Without a hotel, the saved hotel JSON is read back into the app and this screen is
        // closed.
        if(hotel == null)
        {
            HotelvipApp.getInstance().readSavedHotelJson();
            finish();
        }

        try
        {
            // Center photo
            ImageView imageView = (ImageView) findViewById(R.id.imageiv);
            // Clearing the drawable first keeps an earlier image from showing while Glide loads
            // the new one.
            imageView.setImageDrawable(null);

            HotelApiV2 api = new HotelApiV2();
            // The image URL is built only from the hotel id, so every room of one hotel shows the
            // same picture.
            String url = HotelApiV2.getBookRoomImageUrl(hotel.getHid());
            Glide.with(HotelvipApp.getAppContext()).load(url).into((ImageView) imageView);

            // Top photo
            ImageView topiv = (ImageView) findViewById(R.id.topiv);
            topiv.setImageDrawable(null);

            Glide.with(HotelvipApp.getAppContext()).load(Integer.valueOf(getThemeColor())).into((ImageView) topiv);
        }

        catch (Exception e)
        {
            e.printStackTrace();
            finish();
        }

        // The button is looked up again because the one from setupTexts is a local there. It is
        // tinted with the inherited primary colour.
        final Button button = (Button) findViewById(R.id.bookbtn);
        button.setBackgroundColor(primaryColor);

        // Button
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The web booking screen gets no extras.
                Intent intent = new Intent(BookingActivity.this, BookingWebActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home arrow behaves like back, and the item is still passed on to super afterwards.
        if(item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }
}
