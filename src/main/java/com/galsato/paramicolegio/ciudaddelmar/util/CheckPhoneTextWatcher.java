/*
 * Marks a phone EditText as matching or not matching a stored checked number while the user types.
 * onTextChanged and setPhoneChecked both run checkPhoneNumber, which shows a check or a cross
 * drawable and toggles a separate ImageView. The checked number is shared state: the VALIDATE_ALL
 * marker makes every non-empty entry count as matching, and getPhoneChecked then reports the
 * field's current text instead.
 */
package com.galsato.paramicolegio.ciudaddelmar.util;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.galsato.paramicolegio.ciudaddelmar.R;

@Deprecated
public class CheckPhoneTextWatcher implements TextWatcher {

    private Context context;
    private EditText etPhone;
    private ImageView ivCheck;
    private String phoneChecked = "";

    /**
     * Value for phoneChecked meaning any non-empty number is accepted.
     */
    public static final String VALIDATE_ALL = "*";

    public CheckPhoneTextWatcher(Context context, EditText etPhone, ImageView ivCheck) {
        this.context = context;
        this.etPhone = etPhone;
        this.ivCheck = ivCheck;
    }

    /**
     * Re-runs the check on currentPhone at once, because a new checked number alone fires no text
     * change.
     */
    public void setPhoneChecked(String phoneChecked, String currentPhone) {
        this.phoneChecked = phoneChecked;
        checkPhoneNumber(currentPhone);
    }

    public String getPhoneChecked() {
        return phoneChecked.equals(VALIDATE_ALL) ? etPhone.getText().toString() : phoneChecked;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        String phone = s.toString();
        checkPhoneNumber(phone);
    }

    /**
     * Empty input clears the drawable, the padding and the ImageView; otherwise the result is a
     * match when the text equals phoneChecked or the marker is set.
     */
    private void checkPhoneNumber(String phone) {
        if (!phone.isEmpty()) {
            if (phone.equals(phoneChecked) || phoneChecked.equals(VALIDATE_ALL)) {
                ivCheck.setVisibility(View.GONE);
                // The cast applies to density before the multiply, so a density of 2.75 gives 2 *
                // 8 = 16 px of left padding.
                etPhone.setPadding((int) context.getResources().getDisplayMetrics().density * 8, 0, 0, 0);
                etPhone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_naranja, 0, 0, 0);
            } else {
                ivCheck.setVisibility(View.VISIBLE);
                etPhone.setPadding((int) context.getResources().getDisplayMetrics().density * 8, 0, 0, 0);
                etPhone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.cross_gris, 0, 0, 0);
            }
        } else {
            ivCheck.setVisibility(View.GONE);
            etPhone.setPadding(0, 0, 0, 0);
            etPhone.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
