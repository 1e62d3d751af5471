/*
 * Shows the user's stored payment card, or a prompt to bind one, and lets the user bind, unbind or
 * change the card through server requests. onActivityCreated fetches the card, saves it in
 * preferences and calls checkPaymenCard, which reads it back from preferences to decide which
 * block to show. Unbind clears the stored card before calling checkPaymenCard; change clears it
 * and then binds again. Two flags read from the arguments in onCreate control the maybe-later
 * button and whether the activity finishes once a card is found. The fragment is the error
 * listener for every request, and the callbacks share the progress bar, the button states and
 * mRequest.
 */
package ru.lorlalor.core.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.AppCompatTextView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import ru.lorlalor.core.PrefUtil;
import ru.lorlalor.core.R;
import ru.lorlalor.core.network.requst.RequestFactory;
import ru.lorlalor.core.network.requst.pojo.PaymentCard;

public class CardFragment extends BaseFragment{

    public static final String KEY_IS_MAYBE_LATER = "ru.lorlalor.mobile.fragment.CardFragment.KEY_IS_MAYBE_LATER";
    public static final String KEY_EXIT_AFTER_CARD_AUTH = "ru.lorlalor.mobile.fragment.CardFragment.KEY_EXIT_AFTER_CARD_AUTH";
    /**
     * Preference key for a counter that is reset to 0 after a successful unbind.
     */
    public static final String KEY_SHOW_MAYBE_LATER_TIMES = "ru.lorlalor.mobile.fragment.CardFragment.KEY_SHOW_MAYBE_LATER_TIMES";
    public static final int SHOW_MAYBE_LATER_EACH = 3;

    private View mCardBlock;
    private View mNoCardBlock;

    private View mProgressBar;
    private View mButtonOffCard;
    private AppCompatButton mChangeCard;
    private AppCompatButton mRegCardButton;
    private AppCompatButton mBtnMaybeLater;

    private AppCompatTextView mCardTitle;
    private AppCompatTextView mCardNum;

    /**
     * When true, the maybe-later button finishes the host activity; when false, the button is
     * removed from the layout.
     */
    private boolean mIsMaybeLater;
    /**
     * When true, checkPaymenCard finishes the host activity as soon as a stored card with a
     * non-empty pan fragment is found.
     */
    private boolean mExitAfterCardAuth;

    /**
     * Configures the toolbar through the mSettings object from the base class, before any view
     * exists.
     */
    public CardFragment (){
        super();
        mSettings.setToolbarShadow(true)
                .setToolBar(true)
                .setBackArrow(true)
                .setTitle(R.string.str_title_fragment_card);
    }

    /**
     * Null args leave the arguments unset, so onCreate falls back to false for both flags.
     */
    static public CardFragment newInstance(Bundle args) {

        CardFragment card = new CardFragment();
        if (args != null)
            card.setArguments(args);
        return card;
    }

    /**
     * Always sets both flags. For example, newInstance(true, false) shows the maybe-later button
     * and keeps the screen open after a card is found.
     */
    public static CardFragment newInstance(boolean isMaybeLater, boolean exitAfterAuth) {
        CardFragment card = new CardFragment();

        Bundle args = new Bundle();
        args.putBoolean(KEY_IS_MAYBE_LATER, isMaybeLater);
        args.putBoolean(KEY_EXIT_AFTER_CARD_AUTH, exitAfterAuth);
        card.setArguments(args);
        return card;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keys that are missing from the arguments also default to false.
        if (getArguments() != null) {
            mIsMaybeLater = getArguments().getBoolean(KEY_IS_MAYBE_LATER, false);
            mExitAfterCardAuth = getArguments().getBoolean(KEY_EXIT_AFTER_CARD_AUTH, false);
        } else {
            mIsMaybeLater = false;
            mExitAfterCardAuth = false;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_card, container, false);

        mCardBlock  = mView.findViewById(R.id.blockCardHave);
        mNoCardBlock= mView.findViewById(R.id.blockNoCard);

        mProgressBar = mView.findViewById(R.id.progresBar);

        mRegCardButton = (AppCompatButton)mView.findViewById(R.id.buttonCardAdd);
        mBtnMaybeLater = (AppCompatButton)mView.findViewById(R.id.buttonMaybeLater);

        mCardTitle = (AppCompatTextView)mCardBlock.findViewById(R.id.textCardTitle);
        mCardNum   = (AppCompatTextView)mCardBlock.findViewById(R.id.textCardHint);

        // Both blocks start hidden and the progress bar is shown until checkPaymenCard picks one.
        // onResume and onErrorResponse test these visibilities to decide whether the progress bar
        // may be hidden.
        mCardBlock.setVisibility(View.INVISIBLE);
        mNoCardBlock.setVisibility(View.INVISIBLE);

        mProgressBar.setVisibility(View.VISIBLE);

        mRegCardButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Disabled so a second bind cannot start while one is pending. It is enabled again
                // on the response, in onErrorResponse, or in onResume.
                mRegCardButton.setEnabled(false);
                mRequest = RequestFactory.reqBindCard(getActivity(), new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response ) {
                        mRegCardButton.setEnabled(true);
                        // The bind response string is stored under this preference key before
                        // AddCardFragment is opened.
                        PrefUtil.setStr(getActivity(), "prefBinCardSecret", response);
                        addFragment(new AddCardFragment(), true, false);
                    }
                }, CardFragment.this);
                // mRequest holds whichever request was created last, and each request is queued as
                // soon as it is built.
                addToRequsetQue(mRequest);
            }
        });

        if (mIsMaybeLater){
            mBtnMaybeLater.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        } else {
            mBtnMaybeLater.setVisibility(View.GONE);
        }

        // The unbind and change buttons are looked up inside the card block, not the whole view.
        mButtonOffCard = mCardBlock.findViewById(R.id.buttonCardOff);

        mButtonOffCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.str_dialog_card_unbind_title)
                        .setMessage(R.string.str_dialog_card_unbind_message)
                        .setPositiveButton(R.string.str_dialog_card_unbind_positive, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The card block stays visible until checkPaymenCard runs again,
                                // so the progress bar is shown on top of it while the unbind is in
                                // flight.
                                mButtonOffCard.setEnabled(false);

                                mProgressBar.setVisibility(View.VISIBLE);

                                mRequest =  RequestFactory.reqUnbindCard(getActivity(), new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        mButtonOffCard.setEnabled(true);
                                        // Clearing the stored card makes checkPaymenCard take the
                                        // no-card branch, which swaps the screen to the bind
                                        // prompt.
                                        PrefUtil.setPojo(getActivity(), PaymentCard.class, null);
                                        checkPaymenCard();
                                        PrefUtil.setInt(getActivity() , KEY_SHOW_MAYBE_LATER_TIMES, 0);
                                    }
                                }, CardFragment.this);

                                addToRequsetQue(mRequest);
                            }
                        })
                        .setNegativeButton(R.string.str_dialog_card_unbind_negative, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
                        dialog.show();
            }
        });

        mChangeCard = (AppCompatButton)mCardBlock.findViewById(R.id.buttonCardChange);

        mChangeCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.str_dialog_card_rebind_title)
                        .setMessage(R.string.str_dialog_card_rebind_message)
                        .setPositiveButton(R.string.str_dialog_card_renbind_positive, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mChangeCard.setEnabled(false);
                                mProgressBar.setVisibility(View.VISIBLE);
                                // Change runs two chained requests. The bind starts only inside
                                // the unbind response, so a failed unbind never starts a bind, and
                                // either failure goes to onErrorResponse, which enables the button
                                // again.
                                mRequest =  RequestFactory.reqUnbindCard(getActivity(), new Response.Listener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        // The stored card is cleared, but checkPaymenCard is not
                                        // called, so the old card block stays on screen while the
                                        // bind runs.
                                        PrefUtil.setPojo(getActivity(), PaymentCard.class, null);

                                        mRequest = RequestFactory.reqBindCard(getActivity(), new Response.Listener<String>() {
                                            @Override
                                            public void onResponse(String response) {
                                                // mChangeCard stays disabled through both requests
                                                // and is enabled again only here or on an error.
                                                mChangeCard.setEnabled(true);
                                                PrefUtil.setStr(getActivity(), "prefBinCardSecret", response);
                                                addFragment(new AddCardFragment(), true, false);

                                            }
                                        }, CardFragment.this);

                                        addToRequsetQue(mRequest);
                                    }

                                },CardFragment.this);
                                addToRequsetQue(mRequest);
                            }
                        })
                        .setNegativeButton(R.string.str_dialog_card_rebind_negative, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
                dialog.show();
            }
        });

        // The base class wraps the inflated content in the action-bar layout and returns that
        // wrapper; mView keeps the inner content, where the views were found.
        return getBarLayout(inflater, container, R.layout.fragment_action_bar, mView);
    }

    /**
     * This fragment is the error listener for all of its requests. Any failure re-enables the bind,
     * unbind and change buttons and hides the progress bar once a block is shown; the base handling
     * runs first.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        mRegCardButton.setEnabled(true);
        mButtonOffCard.setEnabled(true);
        mChangeCard.setEnabled(true);
        // If the first card fetch fails before either block is shown, the progress bar stays
        // visible.
        if (mCardBlock.getVisibility() == View.VISIBLE || mNoCardBlock.getVisibility() == View.VISIBLE) {
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to this fragment enables all three buttons again, whether or not a request is
        // still pending.
        mButtonOffCard.setEnabled(true);
        mRegCardButton.setEnabled(true);
        mChangeCard.setEnabled(true);

        if (mCardBlock.getVisibility()== View.VISIBLE || mNoCardBlock.getVisibility() == View.VISIBLE){
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        // If the "Load" preference reads "done", it is changed to "return" and the fragment goes
        // back, so each "done" value causes only one back press. Calling equals on the literal
        // also handles a null read.
        String load = PrefUtil.getStr(getActivity(), "Load");
        if ("done".equals(load)) {
            PrefUtil.setStr(getActivity(), "Load", "return");
            getActivity().onBackPressed();

        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The card is fetched again each time the activity is created. The response is saved to
        // preferences first and then read back by checkPaymenCard.
        mRequest = RequestFactory.reqGetPayCard( getActivity(),
                new Response.Listener<PaymentCard>() {

                    @Override
                    public void onResponse(PaymentCard response) {
                        PrefUtil.setPojo(getActivity(), PaymentCard.class, response);
                        checkPaymenCard();
                    }
                },
                this);
        addToRequsetQue(mRequest);
    }

    /**
     * Shows the card block only for a stored card whose pan fragment is non-null and non-empty; a
     * null card or an empty pan fragment shows the bind prompt. Both branches hide the progress
     * bar, and the block that is not shown is set to GONE.
     */
    private void checkPaymenCard() {
        PaymentCard card = PrefUtil.getPojo(getActivity(), PaymentCard.class);
        if ((card != null && card.getPanFragment() != null) && !card.getPanFragment().isEmpty()) {
            // finish() does not return early, so the card views below are still filled in while
            // the activity closes.
            if (mExitAfterCardAuth){
                getActivity().finish();
            }
            mCardTitle.setText(card.getCardType());
            mCardNum.setText(card.getPanFragment());
            mProgressBar.setVisibility(View.INVISIBLE);
            mCardBlock.setVisibility(View.VISIBLE);
            mNoCardBlock.setVisibility(View.GONE);
        } else {
            mProgressBar.setVisibility(View.INVISIBLE);
            mCardBlock.setVisibility(View.GONE);
            mNoCardBlock.setVisibility(View.VISIBLE);
        }
    }
}
