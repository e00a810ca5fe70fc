/*
 * Shows the account form and hands user actions to listeners supplied by the host. onCreateView
 * inflates the layout and routes all six buttons through one click listener that branches on the
 * view id. onActivityCreated runs afterwards, prefills saved credentials from PrefUtil and binds
 * the remember checkbox. Login input is checked locally and saved before LoginOpListener.onLogin
 * is called. Register, quick register and the three third-party buttons forward straight to
 * LoginOpListener or AuthOpListener. Either listener may be unset, in which case its actions do
 * nothing beyond the local checks and saving.
 */
package sdk.elvelia;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import sdk.common.PrefUtil;

public class LoginFragment extends BaseFragment {
	/**
	 * Platform codes passed to AuthOpListener.onAuth.
	 */
	public static final int PLATFORM_FACEBOOK = 0;
	public static final int PLATFORM_TWITTER = 1;
	public static final int PLATFORM_GOOGLE = 2;
	private EditText usernameInput;
	private EditText passwordInput;
	private View loginBtn;
	private View registerBtn;
	private View quickRegisterBtn;
	private LoginOpListener listener;
	private CheckBox rememberPasswordCbx;
	private View facebookBtn;
	private View twitterBtn;
	private View googleBtn;
	private AuthOpListener authOpListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated without a parent; the fragment manager attaches the returned view to the
		// container.
		View root = View.inflate(getActivity(), R.layout.sdk_fragment_login,
				null);
		usernameInput = (EditText) root.findViewById(R.id.username_input);
		passwordInput = (EditText) root.findViewById(R.id.password_input);
		loginBtn = root.findViewById(R.id.login_btn);
		registerBtn = root.findViewById(R.id.register_btn);
		quickRegisterBtn = root.findViewById(R.id.quick_register_btn);
		// onClickListener is set by a field initializer, so it already exists when the buttons are
		// wired here.
		loginBtn.setOnClickListener(onClickListener);
		registerBtn.setOnClickListener(onClickListener);
		quickRegisterBtn.setOnClickListener(onClickListener);
		rememberPasswordCbx = (CheckBox) root
				.findViewById(R.id.remember_password);
		facebookBtn = root.findViewById(R.id.facebook_btn);
		twitterBtn = root.findViewById(R.id.twitter_btn);
		googleBtn = root.findViewById(R.id.google_btn);

		facebookBtn.setOnClickListener(onClickListener);
		twitterBtn.setOnClickListener(onClickListener);
		googleBtn.setOnClickListener(onClickListener);

		return root;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final Context context = getActivity();
		// Credentials are prefilled only while remembering is on; turning it off has already
		// erased the stored password through rememberAccount.
		if (PrefUtil.needRememberAccount(context)) {
			usernameInput.setText(PrefUtil.getUsername(context));
			passwordInput.setText(PrefUtil.getPassword(context));
		}
		// The checkbox state is set before its listener is attached, so restoring the saved state
		// does not write it back to preferences.
		rememberPasswordCbx.setChecked(PrefUtil.needRememberAccount(context));
		rememberPasswordCbx
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Each toggle is saved at once; unchecking removes the stored password but
						// keeps the username.
						PrefUtil.rememberAccount(context, isChecked);
					}
				});
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// A view id not listed here is ignored.
			int vid = v.getId();
			if (vid == R.id.login_btn) {
				clickLogin();
			} else if (vid == R.id.register_btn) {
				clickRegister();
			} else if (vid == R.id.quick_register_btn) {
				clickQuickRegister();
			} else if (vid == R.id.facebook_btn) {
				clickThirdParty(PLATFORM_FACEBOOK);
			} else if (vid == R.id.twitter_btn) {
				clickThirdParty(PLATFORM_TWITTER);
			} else if (vid == R.id.google_btn) {
				clickThirdParty(PLATFORM_GOOGLE);
			}
		}
	};

	private void clickThirdParty(int platform) {
		if (authOpListener != null) {
			authOpListener.onAuth(platform);
		}
	}

	/**
	 * Checks the username and then the password, showing a toast and stopping at the first empty
	 * field.
	 */
	private void clickLogin() {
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
		// Saves before the listener runs, so the account is stored whether or not the later login
		// succeeds.
		if (PrefUtil.needRememberAccount(getActivity())) {
			PrefUtil.setAccount(getActivity(), username, password);
		}
		if (listener != null) {
			listener.onLogin(username, password);
		}
	}

	/**
	 * Unlike login, passes the field text on as is, even when empty.
	 */
	private void clickRegister() {
		String username = usernameInput.getText().toString();
		String password = passwordInput.getText().toString();
		if (listener != null) {
			listener.onRegister(username, password);
		}
	}

	private void clickQuickRegister() {
		if (listener != null) {
			listener.onQuickRegister();
		}
	}

	/**
	 * Replaces any earlier listener; with null, login, register and quick register do nothing
	 * beyond login's checks and saving.
	 */
	public void setLoginOpListener(LoginOpListener listener) {
		this.listener = listener;
	}

	public interface LoginOpListener {
		void onLogin(String username, String password);

		void onRegister(String username, String password);

		void onQuickRegister();
	}

	public void setAuthOpListener(AuthOpListener listener) {
		this.authOpListener = listener;
	}

	public interface AuthOpListener {
		void onAuth(int platform);
	}
}
