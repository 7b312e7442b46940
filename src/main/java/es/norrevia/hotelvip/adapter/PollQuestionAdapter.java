/*
 * Renders a poll as a list of questions, each either a five-star rating or a free-text answer.
 * Each answer is written back into its PollQuestion's setval as the user interacts. The question's
 * type is the view type, so recycled rows keep their kind, and a holder's class is checked before
 * it is reused. Listeners are attached once, when a row is inflated, and find their question
 * through the position stored in the holder, which getView refreshes on every bind.
 */
package es.norrevia.hotelvip.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import es.norrevia.hotelvip.beans.PollQuestion;
import es.norrevia.senatorbanus.R;

import java.util.ArrayList;
import java.util.List;

public class PollQuestionAdapter extends ArrayAdapter<PollQuestion> {

    private Context context;

    public PollQuestionAdapter(Context context, ArrayList<PollQuestion> items) {
        super(context, 0, items);
        this.context = context;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(final int position) {
        // Each question's type must be 0 (rating) or 1 (text), inside the two declared view types
        // and matching the cases in getView.
        return getItem(position).getType();
    }

    @Override
    public View getView(final int position, View currentView, ViewGroup parent) {
        int viewType = getItemViewType(position);

        final PollQuestion item = getItem(position);

        switch(viewType) {
            case 0:
                PollRatingHolder pollRatingHolder = null;

                if (currentView != null && currentView.getTag().getClass().equals(PollRatingHolder.class)) {
                    pollRatingHolder = (PollRatingHolder) currentView.getTag();
                } else {
                    pollRatingHolder = new PollRatingHolder();
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    currentView =  inflater.inflate(R.layout.row_poll_rating, parent, false);
                    pollRatingHolder.labelView = (TextView) currentView.findViewById(R.id.labeltv);
                    pollRatingHolder.ratingStars = new ArrayList<ImageView>();
                    pollRatingHolder.ratingStars.add((ImageView) currentView.findViewById(R.id.ratingIV1));
                    pollRatingHolder.ratingStars.add((ImageView) currentView.findViewById(R.id.ratingIV2));
                    pollRatingHolder.ratingStars.add((ImageView) currentView.findViewById(R.id.ratingIV3));
                    pollRatingHolder.ratingStars.add((ImageView) currentView.findViewById(R.id.ratingIV4));
                    pollRatingHolder.ratingStars.add((ImageView) currentView.findViewById(R.id.ratingIV5));

                    // Each star's tag is a number string, and a click passes it as the new rating.
                    // onlyFirstTime is false here, so a click always overwrites the stored answer.
                    for (final ImageView ratingView : pollRatingHolder.ratingStars) {
                        ratingView.setClickable(true);
                        final PollRatingHolder boundHolder = pollRatingHolder;
                        ratingView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                updateRatingStars(boundHolder.ratingStars, Integer.valueOf((String) ratingView.getTag()), boundHolder.position, false);
                            }
                        });
                    }

                    currentView.setTag(pollRatingHolder);
                }
                // Updated on every bind because the star listeners were created only once and read
                // the position from the holder when clicked.
                pollRatingHolder.position = position;

                // A stored answer overrides the default, so a question with default 3 that was
                // answered 4 shows 4.
                int rating = (int) item.getDefval();
                if (item.getSetval() != null) {
                    rating = (int) item.getSetval();
                }

                // Binding passes onlyFirstTime, so this call writes the default into setval only
                // when the question has no answer yet.
                updateRatingStars(pollRatingHolder.ratingStars, rating, position, true);

                pollRatingHolder.labelView.setText(item.getText());

                int color = R.color.black50percent;
                // Even rows are transparent and odd rows use the half-black color, so the row
                // backgrounds alternate.
                if (position%2 == 0) {
                    color = com.callenex.icarsdk.R.color.transparent;
                }
                currentView.setBackgroundColor(ContextCompat.getColor(getContext(), color));

                break;

            case 1:
                PollTextHolder textHolder = null;

                if (currentView != null && currentView.getTag().getClass().equals(PollTextHolder.class)) {
                    textHolder = (PollTextHolder) currentView.getTag();
                } else {
                    textHolder = new PollTextHolder();
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    currentView =  inflater.inflate(R.layout.row_poll_text, parent, false);
                    textHolder.editText = (EditText) currentView.findViewById(R.id.textet);
                    currentView.setTag(textHolder);

                    final PollTextHolder boundHolder = textHolder;
                    textHolder.editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                        @Override
                        public void onTextChanged(CharSequence str, int start, int before, int count) {
                            // An empty field writes nothing, so clearing the text keeps the last
                            // non-empty answer.
                            if (str.length() != 0) {
                                PollQuestion question = getItem(boundHolder.position);
                                question.setSetval(str.toString());
                            }
                        }

                        @Override
                        public void afterTextChanged(Editable s) {}
                    });
                }
                // This must come before setText, because setText fires the watcher. The watcher
                // writes into the question at the holder's position, so a stale position would
                // copy this text into another question.
                textHolder.position = position;
                textHolder.editText.setText(item.getSetval() != null ? item.getSetval().toString() : "");

                textHolder.editText.setHint(item.getText());
                break;
        }

        return currentView;
    }

    private static class PollRatingHolder {
        ArrayList<ImageView> ratingStars;
        TextView labelView;
        int position;
    }

    private static class PollTextHolder {
        EditText editText;
        int position;
    }

    /**
     * Colors each star whose numeric tag is at most value with the on color, and the rest with the
     * off color. For example, value 3 lights stars tagged 3 or less. It then stores value as the
     * question's answer, unless onlyFirstTime is set and an answer already exists.
     */
    private void updateRatingStars(List<ImageView> imageViewList, int value, int position, boolean onlyFirstTime) {
        for (ImageView starView : imageViewList) {
            int index = Integer.valueOf((String) starView.getTag());
            int colorId = (index <= value) ? R.color.hotelvip_rating_on : R.color.hotelvip_rating_off;
            starView.setColorFilter(ContextCompat.getColor(context, colorId), PorterDuff.Mode.SRC_IN);

            PollQuestion item = this.getItem(position);
            if (!(onlyFirstTime && item.getSetval() != null)) item.setSetval(value);
        }
    }
}
