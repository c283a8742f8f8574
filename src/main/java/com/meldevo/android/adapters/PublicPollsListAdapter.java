/*
 * Binds public polls to list rows in two layouts: one with YES, NO, PASS and report actions for
 * polls with no results yet, and one with the user's answer, yes/no totals, like and share for the
 * rest. Row data comes from a PublicPollsListRowsViewer, which supplies both the count and each
 * PollDBD by position. getItemViewType picks the layout from that data, and getView reuses a
 * recycled row only when its tag holds the matching holder type. User actions are not handled here
 * but forwarded to an optional Listener, which is checked for null at click time so it can be set
 * after rows are bound.
 */
package com.meldevo.android.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.meldevo.android.R;
import com.meldevo.android.app.DialogFactory;
import com.meldevo.android.app.GlobalData;
import com.meldevo.android.persistence.PollDBD;
import com.meldevo.android.utils.DateToTextCalculator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.dortevex.android.layout.LayoutUtils;

public class PublicPollsListAdapter extends BaseAdapter {
    private final String TAG = getClass().getName();
    private Context mContext;
    private PublicPollsListRowsViewer mPollsListRowsViewer;
    private DateToTextCalculator mDateToTextCalculator;
    private Listener mListener;

    /**
     * Shared fonts come from this singleton, and both holders apply them when inflating a row.
     */
    private GlobalData mGlobalData = GlobalData.getInstance();
    /**
     * Cached once so that an answer stored as an integer can be turned into an AnswerType by
     * indexing, where the index is the enum's declaration order.
     */
    private GlobalData.AnswerType[] mAnswerTypes = GlobalData.AnswerType.values();

    /**
     * The viewer is kept and read live on each getCount and getItem call. BaseAdapter only redraws
     * when notified, so changes in the viewer appear after notifyDataSetChanged.
     */
    public PublicPollsListAdapter(Context context, PublicPollsListRowsViewer pollsListRowsViewer) {
        mPollsListRowsViewer = pollsListRowsViewer;
        mContext = context;
        mDateToTextCalculator = DateToTextCalculator.getInstance();
    }

    /**
     * May be null. Every click handler checks it before calling, so clicks then do nothing.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Type 0 is the unanswered layout. Anything else uses the answered layout, including rows
        // whose data is null.
        if (getItemViewType(position) == 0) {
            // unanswered row
            final UnansweredHolder contentHolder;
            // The tag check guards against a recycled view from the other layout. In that case a
            // fresh holder and view are inflated instead of casting to the wrong holder.
            if (convertView != null && convertView.getTag() instanceof UnansweredHolder) {
                contentHolder = (UnansweredHolder) convertView.getTag();
            } else {
                contentHolder = new UnansweredHolder(parent);
                convertView = contentHolder.contentView;
                convertView.setTag(contentHolder);
            }

            final PollDBD data = (PollDBD) getItem(position);
            // A null row keeps whatever the reused view last showed, or the freshly inflated
            // layout.
            if (data != null)
                contentHolder.setData(data, position);
        } else {
            // answered row
            final AnsweredHolder contentHolder;
            if (convertView != null && convertView.getTag() instanceof AnsweredHolder) {
                contentHolder = (AnsweredHolder) convertView.getTag();
            } else {
                contentHolder = new AnsweredHolder(parent);
                convertView = contentHolder.contentView;
                convertView.setTag(contentHolder);
            }

            final PollDBD data = (PollDBD) getItem(position);
            if (data != null)
                contentHolder.setData(data, position);
        }
        return convertView;
    }

    private void setImageView(final String image_url, final ImageView image, final ProgressBar progressBar) {
        // A URL that is null or shorter than six characters (for example, five characters) counts
        // as no image and collapses both the image and the spinner.
        if (image_url == null || image_url.length() < 6) {
            // No Image
            image.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        } else {
            // Load image
            image.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            // A completed or failed load hides the progress bar. The other callbacks leave it as it
            // is: a load is cancelled when its row is bound again, and that bind sets the bar.
            ImageLoader.getInstance().displayImage(image_url, image, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String uri, View view, Bitmap bitmap) {
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                }
            });
            // The listener is set on every bind, so a recycled row opens its current URL in the
            // image dialog.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogFactory.getInstance().createViewImageDialog(mContext, image_url).show();
                }
            });
        }
    }

    @Override
    public int getCount() {
        return mPollsListRowsViewer.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mPollsListRowsViewer.getPollData(position);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        final PollDBD data = (PollDBD) getItem(position);
        // A non-negative num_of_zero marks a poll that has results to show. For example, 0 gives
        // type 1 while -1 gives type 0. A null row also counts as answered.
        boolean isAnswered = data == null || data.num_of_zero >= 0;
        return isAnswered ? 1 : 0;
    }

    @Override
    public long getItemId(int position) {
        // Position 0 skips the lookup and returns -1. A position whose row is null also returns -1
        // and is logged.
        long poll_id = -1;
        if (position != 0) {
            PollDBD pollData = (PollDBD) getItem(position);
            if (pollData == null) {
                Log.e(TAG, "pollsListRowUID at position " + position + " is null. mPollsListFragment.getCount()=" + mPollsListRowsViewer.getCount());
            } else {
                poll_id = pollData.poll_id;
            }
        }
        return poll_id;
    }

    /**
     * Holds the views of an unanswered row, so they are looked up once at inflation instead of on
     * every bind.
     */
    public class UnansweredHolder {
        private View contentView;

        private TextView dateTextView;
        private TextView num_of_answers;
        private TextView num_of_likes;
        private TextView num_of_reposts;
        private ImageView image;
        private ProgressBar progressBar;
        private TextView questionTextView;
        private View yes_btn;
        private View no_btn;
        private View pass_btn;
        private View more_btn;


        UnansweredHolder(ViewGroup parent) {
            contentView = LayoutInflater.from(mContext).inflate(
                    R.layout.row_public_polls_list_unanswered, parent, false);
            // The regular font is applied to the whole row first, and the pass button is switched
            // to bold at the end. Reversing that order would overwrite the bold.
            LayoutUtils.setFont(contentView, mGlobalData.mFontRegular);

            dateTextView = (TextView) contentView.findViewById(R.id.dateTextView);
            num_of_answers = (TextView) contentView.findViewById(R.id.num_of_answers);
            num_of_likes = (TextView) contentView.findViewById(R.id.num_of_likes);
            num_of_reposts = (TextView) contentView.findViewById(R.id.num_of_reposts);
            image = (ImageView) contentView.findViewById(R.id.image);
            progressBar = (ProgressBar) contentView.findViewById(R.id.progressBar);

            questionTextView = (TextView) contentView.findViewById(R.id.questionTextView);
            yes_btn = contentView.findViewById(R.id.yes_btn);
            no_btn = contentView.findViewById(R.id.no_btn);
            pass_btn = contentView.findViewById(R.id.pass_btn);

            more_btn = contentView.findViewById(R.id.more_btn);

            LayoutUtils.setFont(pass_btn, mGlobalData.mFontBold);
        }

        /**
         * All click listeners are replaced on each bind and capture this call's data and position,
         * so a recycled row acts on the poll it now shows.
         */
        public void setData(final PollDBD data, final int position) {
            // Set general data
            dateTextView.setText(mDateToTextCalculator.getTimeAgo(data.created_at));
            // Counts are turned into text by string concatenation, because passing an int straight
            // to setText would be read as a resource ID.
            num_of_answers.setText("" + data.num_of_answers);
            num_of_likes.setText("" + data.favorite_count);

            setImageView(data.image_url, image, progressBar);
            questionTextView.setText(data.question);

            yes_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.submitAnswer(data.poll_id, GlobalData.AnswerType.YES);
                }
            });

            no_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.submitAnswer(data.poll_id, GlobalData.AnswerType.NO);
                }
            });

            pass_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.submitAnswer(data.poll_id, GlobalData.AnswerType.PASS);
                }
            });

            // A new popup with a single report item is built on each bind and anchored to the more
            // button. Choosing the item sends a REPORT answer through the same listener path as
            // the vote buttons.
            final PopupMenu popupMenu = new PopupMenu(contentView.getContext(), more_btn);
            popupMenu.getMenu().add(Menu.NONE, 0, 0, R.string.report_abuse).setIcon(com.meldevo.android.R.drawable.selector_report_abuse);
            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    if (mListener != null)
                        mListener.submitAnswer(data.poll_id, GlobalData.AnswerType.REPORT);
                    return true;
                }
            });
            more_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupMenu.show();
                }
            });


            // Tapping elsewhere in the row passes the list position captured at bind time, not the
            // poll ID.
            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null)
                        mListener.showDetails(position);
                }
            });
        }
    }

    /**
     * Holds the views of a row that shows results: the user's own answer marker, the yes/no
     * totals, like and share.
     */
    public class AnsweredHolder {
        private View contentView;

        private TextView dateTextView;
        private TextView num_of_answers;
        private TextView num_of_likes;
        private TextView num_of_reposts;
        private ImageView image;
        private ProgressBar progressBar;
        private TextView questionTextView;

        private ImageView user_answered_yes_img;
        private ImageView user_answered_no_img;
        private TextView answered_yes_textview;
        private TextView answered_no_textview;


        private ImageView like_btn;
        private ImageView repost_btn;
        private ImageView share_btn;
        private View more_btn;


        AnsweredHolder(ViewGroup parent) {
            contentView = LayoutInflater.from(mContext).inflate(R.layout.row_public_polls_list_answered, parent, false);
            LayoutUtils.setFont(contentView, mGlobalData.mFontRegular);

            dateTextView = (TextView) contentView.findViewById(R.id.dateTextView);
            num_of_answers = (TextView) contentView.findViewById(R.id.num_of_answers);
            num_of_likes = (TextView) contentView.findViewById(R.id.num_of_likes);
            num_of_reposts = (TextView) contentView.findViewById(R.id.num_of_reposts);
            image = (ImageView) contentView.findViewById(R.id.image);
            progressBar = (ProgressBar) contentView.findViewById(R.id.progressBar);

            questionTextView = (TextView) contentView.findViewById(R.id.questionTextView);

            user_answered_yes_img = (ImageView) contentView.findViewById(R.id.user_answered_yes_img);
            user_answered_no_img = (ImageView) contentView.findViewById(R.id.user_answered_no_img);
            answered_yes_textview = (TextView) contentView.findViewById(R.id.answered_yes_textview);
            answered_no_textview = (TextView) contentView.findViewById(R.id.answered_no_textview);

            like_btn = (ImageView) contentView.findViewById(R.id.like_btn);
            repost_btn = (ImageView) contentView.findViewById(R.id.repost_btn);
            share_btn = (ImageView) contentView.findViewById(R.id.share_btn);
            more_btn = contentView.findViewById(R.id.more_btn);

        }

        public void setData(final PollDBD data, final int position) {
            // Set general data
            dateTextView.setText(mDateToTextCalculator.getTimeAgo(data.created_at));
            num_of_answers.setText("" + data.num_of_answers);
            num_of_likes.setText("" + data.favorite_count);

            setImageView(data.image_url, image, progressBar);

            questionTextView.setText(data.question);

            // answer is an index into the AnswerType values. A value outside the range, such as
            // -1, means there is no stored answer and hides both markers.
            if (data.answer < 0 || data.answer >= mAnswerTypes.length) {
                // No answer
                user_answered_yes_img.setVisibility(View.INVISIBLE);
                user_answered_no_img.setVisibility(View.INVISIBLE);
            } else {
                // Only YES and NO have a marker. Any other constant falls through to default and
                // hides both.
                switch (mAnswerTypes[data.answer]) {
                    case NO:
                        user_answered_yes_img.setVisibility(View.INVISIBLE);
                        user_answered_no_img.setVisibility(View.VISIBLE);
                        break;
                    case YES:
                        user_answered_yes_img.setVisibility(View.VISIBLE);
                        user_answered_no_img.setVisibility(View.INVISIBLE);
                        break;
                    default:
                        // Hiding both YES and NO (user passed or reported)
                        user_answered_yes_img.setVisibility(View.INVISIBLE);
                        user_answered_no_img.setVisibility(View.INVISIBLE);
                        break;
                }
            }

            // Updating data
            answered_yes_textview.setText("" + data.num_of_one);
            answered_no_textview.setText("" + data.num_of_zero);

            // Like - toggle switch (add / remove from favorites)
            like_btn.setImageResource(data.is_favorite ? R.drawable.like_selected : R.drawable.like_unselected);
            like_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.toggleFavorite(data.poll_id);
                }
            });

            // Share poll
            share_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.sharePoll(data.poll_id);
                }
            });

            // No More button
            more_btn.setVisibility(View.GONE);

            contentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mListener != null)
                        mListener.showDetails(position);
                }
            });
        }
    }

    /**
     * Callbacks for row actions. Poll actions pass poll_id, while showDetails passes the row
     * position.
     */
    public interface Listener {
        void showDetails(int position);

        void submitAnswer(int poll_id, GlobalData.AnswerType answerType);

        void sharePoll(int poll_id);

        void toggleFavorite(int poll_id);
    }

    /**
     * The source of rows. getCount sizes the list, and getPollData(position) may return null,
     * which getView, getItemViewType and getItemId each handle.
     */
    public interface PublicPollsListRowsViewer {
        public PollDBD getPollData(int position);

        public int getCount();
    }

    /**
     * Inflates the title layout as a single TextView.
     */
    public class TitleHolder {
        TextView titleView;

        TitleHolder(ViewGroup parent) {
            titleView = (TextView) LayoutInflater.from(mContext).inflate(
                    R.layout.my_polls_list_title, parent, false);
        }
    }
}
