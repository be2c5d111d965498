/*
 * Builds a compound text field by inflating a layout into this RelativeLayout, which supplies an
 * EditText and a trailing icon whose role depends on focus. While focused with text, the icon
 * clears the field. While unfocused with text in password mode, it toggles between masked and
 * shown text. In every other case it is hidden. setPasswordEnabled and setUTF8Enabled choose the
 * input type through updateInputType, which then refreshes the icon with updateIconState, the same
 * rule the focus listener applies on focus changes.
 */
package com.valvibex.aiwizard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CustomLightEditText extends RelativeLayout {
    LayoutInflater inflater=null;
    EditText editText=null;
    ImageView visibilityIcon=null;
    boolean passwordMode=false;
    boolean utf8Mode=false;
    int textInputType=InputType.TYPE_CLASS_TEXT;
    /**
     * Android input type values: 129 is TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_PASSWORD (1 +
     * 128), which masks the text. 145 is TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
     * (1 + 144), which shows it. The icon alpha follows this: 0.54 when 145 is in effect, 0.26
     * when masked.
     */
    int passwordInputType=129;
    int visiblePasswordInputType=145;
    /**
     * Invoked by the Done key when set; while null, Done only drops focus.
     */
    CustomLightEditText.EditorActionCallback callback=null;

    public CustomLightEditText(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.initViews();
    }

    /**
     * Added watchers run alongside the one initViews installs to show or hide the icon.
     */
    void addTextWatcher(TextWatcher textWatcher) {
        this.editText.addTextChangedListener(textWatcher);
    }

    /**
     * Inflates with attachToRoot true, so the layout's views become children of this view and
     * findViewById on this finds them. The icon starts invisible because the field starts empty.
     */
    void initViews() {
        this.inflater = (LayoutInflater)this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.inflater.inflate(R.layout.custom_light_edit_text, this, true);
        this.editText = (EditText)this.findViewById(R.id.as_light_custom_text_edit_edittext);
        this.editText.setText("");
        this.editText.setTextColor(Color.parseColor("#0392FF"));
        this.visibilityIcon = (ImageView)this.findViewById(R.id.as_light_custom_text_edit_imageview);
        this.visibilityIcon.setVisibility(View.INVISIBLE);
        this.editText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable editable) {
            }

            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            // Typing changes only visibility and alpha, not the drawable. The icon keeps the image
            // last set by a focus change or by updateIconState.
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                if (charSequence.length() > 0) {
                    CustomLightEditText.this.visibilityIcon.setVisibility(View.VISIBLE);
                    CustomLightEditText.this.visibilityIcon.setAlpha(0.54f);
                } else {
                    CustomLightEditText.this.visibilityIcon.setVisibility(View.INVISIBLE);
                }
            }

        });
        // Applies the same three-way rule as updateIconState, here on each focus change.
        this.editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    if (CustomLightEditText.this.editText.getText().length() > 0) {
                        CustomLightEditText.this.visibilityIcon.setVisibility(View.VISIBLE);
                        CustomLightEditText.this.visibilityIcon.setAlpha(0.54f);
                        CustomLightEditText.this.visibilityIcon.setImageResource(R.drawable.as_light_ic_clear);
                    } else {
                        CustomLightEditText.this.visibilityIcon.setVisibility(View.INVISIBLE);
                    }
                } else if (CustomLightEditText.this.editText.getText().length() > 0 &&
                CustomLightEditText.this.passwordMode) {
                    CustomLightEditText.this.visibilityIcon.setVisibility(View.VISIBLE);
                    CustomLightEditText.this.visibilityIcon.setImageResource(R.drawable.as_light_ic_password_toggle);
                    if (CustomLightEditText.this.editText.getInputType() == CustomLightEditText.this.visiblePasswordInputType) {
                        CustomLightEditText.this.visibilityIcon.setAlpha(0.54f);
                    } else {
                        CustomLightEditText.this.visibilityIcon.setAlpha(0.26f);
                    }
                } else {
                    CustomLightEditText.this.visibilityIcon.setVisibility(View.INVISIBLE);
                }
            }
        });
        this.editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Consumes the Done action: calls the callback if one is set, or else drops focus, which
                // makes the focus listener switch the icon to its unfocused form. The value
                // returned by onSubmit is ignored.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (CustomLightEditText.this.callback != null) {
                        CustomLightEditText.this.callback.onSubmit();
                    } else {
                        CustomLightEditText.this.editText.clearFocus();
                    }
                    return true;
                }
                return false;
            }
        });
        this.visibilityIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // When focused, the icon is the clear button. Emptying the text fires the watcher,
                // which hides the icon.
                if (CustomLightEditText.this.editText.isFocused()) {
                    CustomLightEditText.this.editText.getText().clear();
                } else if (CustomLightEditText.this.editText.getText().length() > 0 &&
                        CustomLightEditText.this.passwordMode) {
                    // For unfocused password text, the click switches between masked and shown.
                    // Masking also resets the typeface to Typeface.DEFAULT and dims the icon to
                    // 0.26.
                    if (CustomLightEditText.this.editText.getInputType() == CustomLightEditText.this.visiblePasswordInputType) {
                        CustomLightEditText.this.editText.setInputType(CustomLightEditText.this.passwordInputType);
                        CustomLightEditText.this.editText.setTypeface(Typeface.DEFAULT);
                        CustomLightEditText.this.visibilityIcon.setAlpha(0.26f);
                    } else {
                        if (CustomLightEditText.this.passwordMode) {
                            CustomLightEditText.this.editText.setInputType(CustomLightEditText.this.visiblePasswordInputType);
                        } else if (CustomLightEditText.this.utf8Mode) {
                            CustomLightEditText.this.editText.setInputType(CustomLightEditText.this.textInputType);
                        } else {
                            CustomLightEditText.this.editText.setInputType(CustomLightEditText.this.visiblePasswordInputType);
                        }
                        CustomLightEditText.this.visibilityIcon.setAlpha(0.54f);
                    }
                }
            }
        });
    }

    /**
     * In password mode the text is masked with type 129. Otherwise utf8Mode selects
     * TYPE_CLASS_TEXT, and its absence selects 145. Example: passwordMode false and utf8Mode false
     * give 145 with alpha 0.54. updateIconState then runs and may replace that alpha or hide the
     * icon.
     */
    public void updateInputType() {
        if (this.passwordMode) {
            this.editText.setInputType(this.passwordInputType);
            this.editText.setTypeface(Typeface.DEFAULT);
            this.visibilityIcon.setAlpha(0.26f);
        } else {
            if (this.utf8Mode) {
                this.editText.setInputType(this.textInputType);
            } else {
                this.editText.setInputType(this.visiblePasswordInputType);
            }
            this.visibilityIcon.setAlpha(0.54f);
        }
        this.updateIconState();
    }

    /**
     * Chooses the icon from focus, text length and passwordMode. Focused with text shows the clear
     * image at 0.54. Unfocused password text shows the toggle image, at 0.54 under type 145 and
     * 0.26 otherwise. Every other case hides it. Call it after changing text or mode from code.
     */
    public void updateIconState() {
        if (this.editText.isFocused()) {
            if (this.editText.getText().length() > 0) {
                this.visibilityIcon.setVisibility(View.VISIBLE);
                this.visibilityIcon.setAlpha(0.54f);
                this.visibilityIcon.setImageResource(R.drawable.as_light_ic_clear);
            } else {
                this.visibilityIcon.setVisibility(View.INVISIBLE);
            }
        } else if (this.editText.getText().length() > 0 && this.passwordMode) {
            this.visibilityIcon.setVisibility(View.VISIBLE);
            this.visibilityIcon.setImageResource(R.drawable.as_light_ic_password_toggle);
            if (this.editText.getInputType() == this.visiblePasswordInputType) {
                this.visibilityIcon.setAlpha(0.54f);
            } else {
                this.visibilityIcon.setAlpha(0.26f);
            }
        } else {
            this.visibilityIcon.setVisibility(View.INVISIBLE);
        }
    }

    public boolean dispatchKeyEventPreIme(KeyEvent keyEvent) {
        // Back drops focus before the input method sees the key, so the icon switches to its
        // unfocused form; the event still goes on to super.
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            this.editText.clearFocus();
        }
        return super.dispatchKeyEventPreIme(keyEvent);
    }

    /**
     * Returns the current contents converted to a String.
     */
    public String getText() {
        return this.editText.getText().toString();
    }

    public void setCallback(CustomLightEditText.EditorActionCallback callback) {
        this.callback = callback;
    }

    public void setHint(String hint) {
        this.editText.setHint(hint);
    }

    /**
     * Replaces any existing input filters with a single length limit of maxLength characters.
     */
    public void setMaxLength(int maxLength) {
        this.editText.setFilters(new InputFilter.LengthFilter[]{new InputFilter.LengthFilter(maxLength)});
    }

    /**
     * Takes effect at once through updateInputType.
     */
    public void setPasswordEnabled(boolean enabled) {
        this.passwordMode = enabled;
        this.updateInputType();
    }

    /**
     * Puts the cursor at the end of the new text, then refreshes the icon. The text watcher alone
     * would not swap the drawable to match focus and mode.
     */
    public void setText(String text) {
        this.editText.setText(text);
        this.editText.setSelection(this.editText.getText().length());
        this.updateIconState();
    }

    /**
     * Takes effect at once; ignored while password mode is on, since updateInputType checks
     * passwordMode first.
     */
    public void setUTF8Enabled(boolean enabled) {
        this.utf8Mode = enabled;
        this.updateInputType();
    }

    /**
     * Implemented by callers that want the Done key to submit instead of only dropping focus.
     */
    public interface EditorActionCallback {
        public boolean onSubmit();
    }
}
