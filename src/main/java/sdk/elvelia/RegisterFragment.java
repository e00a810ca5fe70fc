/*
 * Shows the email, password and confirmation form used both to register and to bind, checks it
 * locally and hands valid input to a RegisterOpListener. One layout serves both uses: isBind only
 * changes the button text and is passed back with the input.
 */
package sdk.elvelia;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class RegisterFragment extends BaseFragment {
	private EditText usernameInput;
	private EditText passwordInput;
	private EditText passwordConfirmInput;
	/**
	 * Fixed at construction; the no-argument constructor means plain registration.
	 */
	private boolean isBind;
	private RegisterOpListener listener;

	public RegisterFragment() {
		this(false);
	}

	public RegisterFragment(boolean isBind) {
		this.isBind = isBind;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View root = View.inflate(getActivity(), R.layout.sdk_fragment_register,
				null);
		usernameInput = (EditText) root.findViewById(R.id.username_input);
		passwordInput = (EditText) root.findViewById(R.id.password_input);
		passwordConfirmInput = (EditText) root
				.findViewById(R.id.password_confirm_input);
		TextView registerBtnTxt = (TextView) root
				.findViewById(R.id.register_btn_txt);
		registerBtnTxt.setText(isBind ? R.string.sdk_txt_bind_btn
				: R.string.sdk_txt_register_btn);
		root.findViewById(R.id.register_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						clickRegister();
					}
				});
		return root;
	}

	/**
	 * The checks run in the order email, password, confirmation, and stop at the first failure
	 * with that failure's own toast. With email "a@b" and passwords "x" and "y", only the mismatch
	 * toast shows. Only emptiness is checked, not the email's form.
	 */
	private void clickRegister() {
		String username = usernameInput.getText().toString();
		if (TextUtils.isEmpty(username)) {
			Toast.makeText(getActivity(), R.string.sdk_email_is_empty,
					Toast.LENGTH_SHORT).show();
			return;
		}
		String password = passwordInput.getText().toString();
		if (TextUtils.isEmpty(password)) {
			Toast.makeText(getActivity(), R.string.sdk_password_is_empty,
					Toast.LENGTH_SHORT).show();
			return;
		}
		if (!password.equals(passwordConfirmInput.getText().toString())) {
			Toast.makeText(getActivity(),
					R.string.sdk_password_is_not_equal_to_confirm_password,
					Toast.LENGTH_SHORT).show();
			return;
		}
		// If no listener is set, valid input goes nowhere.
		if (listener != null) {
			listener.onRegister(isBind, username, password);
		}
	}

	public void setRegisterOpListener(RegisterOpListener listener) {
		this.listener = listener;
	}

	public interface RegisterOpListener {
		void onRegister(boolean isBind, String username, String password);
	}
}
