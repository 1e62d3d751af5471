/*
 * Listens for editor actions and, when the user submits a text field, checks the field's whole
 * text against a regular expression. A Go or Done IME action, or an Enter key event under any
 * other action id, triggers the check, which calls onMatch with the text or calls notMatch. The
 * listener always returns false, so the action is never consumed and the view's default handling
 * still runs.
 */
package ru.lorlalor.core.widget;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public abstract class ActionRegExp implements TextView.OnEditorActionListener {

    private String regExp;

    public ActionRegExp(String regExp) {
        this.regExp = regExp;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        String text;
        boolean is;

        switch (actionId) {
            case EditorInfo.IME_ACTION_GO:
            case EditorInfo.IME_ACTION_DONE:
                text = v.getText().toString();
                is = text.matches(regExp);

                if (is) {
                    onMatch(text);
                } else {
                    notMatch();
                }

                break;

            default:
                // For action ids other than Go and Done, the check runs only when a key event
                // comes with the call and its key is Enter; with a null event nothing happens.
                if (event != null) {
                    switch (event.getKeyCode()) {
                        case KeyEvent.KEYCODE_ENTER:
                            text = v.getText().toString();
                            is = text.matches(regExp);

                            if (is) {
                                onMatch(text);
                            } else {
                                notMatch();
                            }
                    }
                }
        }

        return false;
    }

    public abstract void onMatch(String text);

    public abstract void notMatch();
}
