/*
 * Shows a CardFragment as the screen's content and launches it with no back stack entry, tagged by
 * its canonical class name. The fragment is built by CardFragment.newInstance from the intent
 * extras when there are any.
 */
package ru.lorlalor.core.activity;

import android.os.Bundle;

import ru.lorlalor.core.fragment.CardFragment;

public class CardActivity extends BaseActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        CardFragment cardFragment;
        if (getIntent().getExtras() != null) {
            cardFragment = CardFragment.newInstance(getIntent().getExtras());
        } else {
            cardFragment = new CardFragment();
        }
        launchFragmentNoBackStack(cardFragment, CardFragment.class.getCanonicalName());

    }

}
