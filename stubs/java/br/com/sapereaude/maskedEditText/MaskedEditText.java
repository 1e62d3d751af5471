// Stand-in for the MaskedEditText widget library (br.com.sapereaude.maskedEditText), which no registry
// here serves. Written from the project's calls in LoginFragment, not from the library's code.
package br.com.sapereaude.maskedEditText;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * Edit field with an input mask: every '0' of the mask is a digit slot, and the other characters of
 * the mask are put between the typed digits. A null mask means free input.
 */
public class MaskedEditText extends AppCompatEditText {
    private String mMask;
    private boolean mFormatting;

    public MaskedEditText(Context context) {
        super(context);
        init();
    }

    public MaskedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public String getMask() {
        return mMask;
    }

    /** Sets the mask; it applies from the next change of the text. Null turns masking off. */
    public void setMask(String mask) {
        mMask = mask;
    }

    private void init() {
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (mFormatting || mMask == null) {
                    return;
                }
                String formatted = format(s.toString(), mMask);
                if (!formatted.contentEquals(s)) {
                    mFormatting = true;
                    s.replace(0, s.length(), formatted);
                    Selection.setSelection(s, s.length());
                    mFormatting = false;
                }
            }
        });
    }

    /** Puts the digits of text into the mask's slots; a mask character is written only before a digit. */
    static String format(String text, String mask) {
        String digits = text.replaceAll("[^0-9]", "");
        StringBuilder out = new StringBuilder();
        int d = 0;
        for (int i = 0; i < mask.length() && d < digits.length(); i++) {
            char c = mask.charAt(i);
            out.append(c == '0' ? digits.charAt(d++) : c);
        }
        return out.toString();
    }
}
