package net.zenlevik.vpn.app;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Marks the password field's PasswordHolder as changed on each edit, except when the text becomes
 * the "******" mask that MainActivity writes itself.
 */
class PasswordTextWatcher implements TextWatcher {
	private EditText mEdit;

	PasswordTextWatcher(EditText edit) {
		mEdit = edit;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable s) {
		if (!s.toString().equals("******"))
			((PasswordHolder) mEdit.getTag()).IsChanged = true;
	}
}
