/*
 * Verifies a phone number with a Firebase SMS code, then either records a sign-in for an existing
 * card or registers a new client through the REST API. Intent extras choose the mode in onCreate,
 * and startTimer both starts a 20-second countdown and asks Firebase to send the code; manual
 * entry opens only when the countdown ends. Automatic verification and a typed code both lead to
 * signInWithPhoneAuthCredential, which writes user and session records itself or chains
 * registerClient and then userInfo. Verification, sign-in and response errors are posted as
 * ErrorEvent on EventBus, and onEvent stops pending work and offers to close the screen.
 */
package ru.weldelia.casacurata.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;
import com.google.firebase.FirebaseTooManyRequestsException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthInvalidCredentialsException;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;

import ru.weldelia.casacurata.CustomActivity;
import ru.weldelia.casacurata.MainApplication;
import ru.weldelia.casacurata.R;
import ru.weldelia.casacurata.api.RestClient;
import ru.weldelia.casacurata.data.event.ErrorEvent;
import ru.weldelia.casacurata.data.model.SessionInfo;
import ru.weldelia.casacurata.data.model.User;
import ru.weldelia.casacurata.data.result.RegisterResult;
import ru.weldelia.casacurata.data.result.UserInfoResult;
import ru.weldelia.casacurata.helper.CrashLogHelper;
import ru.weldelia.casacurata.helper.LocaleHelper;
import ru.weldelia.casacurata.repository.PreferenceRepository;
import ru.weldelia.casacurata.utils.AppUtils;
import ru.weldelia.casacurata.utils.CallbackErrorHandler;

/**
 * Handles clicks for three views, the activation button, the code-not-received button and the
 * language label, by switching on the view id in onClick.
 */
public class ActivationCodeActivity extends CustomActivity implements
		View.OnClickListener {

	private EditText edActivationCode;
	/**
	 * Null until onCodeSent stores the id Firebase returns, and verifyPhoneNumberWithCode refuses
	 * to build a credential while it is still null.
	 */
	private String verificationId;
	private TextView tvSeconds;
	private ProgressBar progressBar;
	/**
	 * Read from the is_registration extra with false as default; it picks which extras onCreate
	 * reads and which branch runs after a successful sign-in.
	 */
	private Boolean isRegistration;

	/**
	 * These profile values are filled only in registration mode and feed the registerClient
	 * request body.
	 */
	private String device_id;
	private String birthday;
	private int cityid;
	private String phone;
	private String sfera;
	private int sex;
	private String name;
	
	/**
	 * Set only in registration mode; mUserInfoResult uses its length to cut the country prefix off
	 * the phone the server returns.
	 */
	private String countryCode;

	private TextView tvHeaderText;
	private Button btCodeNotRecieved;

	private Call<UserInfoResult> userInfo;
	/**
	 * Holds the in-flight registration request so onDestroy and onEvent can cancel it.
	 */
	Call<RegisterResult> callRegisterClient;
	/**
	 * Replaced on every startTimer call; onEvent cancels and clears it.
	 */
	private CountDownTimer timer;
	/**
	 * Card identity for the existing-card mode, read from extras in onCreate and written into the
	 * user and session records.
	 */
	private String card_guid = null;
	private String card_number = null;
	/**
	 * Null until the first onCodeSent; passing it back to verifyPhoneNumber lets a resend reuse
	 * the same verification session.
	 */
	private PhoneAuthProvider.ForceResendingToken resendToken;

	private TextView tvNotAutoActivationText;
	private Button btActivation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_activation_code);

		// The caller must supply a phone extra, because trim on a missing extra throws
		// NullPointerException; the same holds for card_number and card_guid when not registering.
		phone = getIntent().getStringExtra("phone").trim();
		isRegistration = getIntent().getBooleanExtra("is_registration", false);
		if (!isRegistration) {

			card_number = getIntent().getStringExtra("card_number").trim();
			card_guid = getIntent().getStringExtra("card_guid").trim();
		} else {

			name = getIntent().getStringExtra("name");
			device_id = getIntent().getStringExtra("device_id");
			birthday = getIntent().getStringExtra("birthday");
			// cityid and sex fall back to 0 when the caller leaves those extras out.
			cityid = getIntent().getIntExtra("cityid", 0);
			sfera = getIntent().getStringExtra("sfera");
			sex = getIntent().getIntExtra("sex", 0);
			countryCode = getIntent().getStringExtra("countryCode");
		}

		// Registered here and unregistered in onDestroy, so onEvent receives the ErrorEvent posts
		// made by this activity's callbacks.
		EventBus.getDefault().register(this);

		findViewById(R.id.tvLang).setOnClickListener(this);
		tvHeaderText = findViewById(R.id.tvHeaderText);
		edActivationCode = findViewById(R.id.edActivationCode);
		tvSeconds = findViewById(R.id.tvSeconds);
		progressBar = findViewById(R.id.progressBar);

		tvNotAutoActivationText = findViewById(R.id.tvNotAutoActivationText);

		btCodeNotRecieved = findViewById(R.id.btCodeNotRecieved);
		btCodeNotRecieved.setOnClickListener(this);
		btActivation = findViewById(R.id.btActivation);
		btActivation.setOnClickListener(this);

		// Code entry and the activation button stay disabled during the countdown, which gives
		// Firebase time to read the SMS by itself; startTimer's onFinish enables them.
		tvNotAutoActivationText.setVisibility(View.GONE);
		btCodeNotRecieved.setVisibility(View.GONE);
		edActivationCode.setEnabled(false);
		btActivation.setEnabled(false);
		// Sets the language of the SMS Firebase sends, independent of the locale picked through
		// tvLang.
		FirebaseAuth.getInstance().setLanguageCode("ro");
		// Starting the timer also requests the SMS, so verification begins as soon as the screen
		// opens.
		startTimer();
	}

	@Override
	protected void onDestroy() {
		if (userInfo != null && !userInfo.isCanceled()) {
			userInfo.cancel();
			userInfo = null;
		}

		if (callRegisterClient != null && !callRegisterClient.isCanceled()) {
			callRegisterClient.cancel();
			callRegisterClient = null;
		}
		if (callUserInfo != null && !callUserInfo.isCanceled()) {
			callUserInfo.cancel();
			callUserInfo = null;
		}

		// Without unregistering, EventBus would keep a reference to the destroyed activity and
		// keep delivering events to it.
		EventBus.getDefault().unregister(this);
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btActivation:
			// The code goes to verifyPhoneNumberWithCode together with whatever verificationId
			// onCodeSent stored, which may still be null.
			verifyPhoneNumberWithCode(verificationId, edActivationCode.getText()
					.toString());
			break;
		case R.id.btCodeNotRecieved:
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(getString(R.string.info));
			dialog.setMessage(getString(R.string.sms_resend));
			// Confirming restarts the countdown and verification and puts the screen back into the
			// waiting state onCreate sets up; the progress bar is shown again because onFinish hid
			// it.
			dialog.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {
							startTimer();
							progressBar.setVisibility(View.VISIBLE);
							edActivationCode.setEnabled(false);
							tvSeconds.setVisibility(View.VISIBLE);
							tvNotAutoActivationText.setVisibility(View.GONE);
							btCodeNotRecieved.setVisibility(View.GONE);
							tvHeaderText.setText(getString(R.string.auto_activation_header_1));
							btActivation.setEnabled(false);
						}
					});
			dialog.show();

			break;
		case R.id.tvLang:
			// The label text names the locale to switch to, and the activity then restarts itself
			// with the same intent, so the new instance reads the same extras and requests a code
			// again.
			String lang = ((TextView) findViewById(R.id.tvLang)).getText()
					.toString();
			if (lang.toUpperCase().equals("RU")) {
				LocaleHelper.updateCurrentLocale(LocaleHelper.LocaleCode.RU);
			}

			if (lang.toUpperCase().equals("RO")) {
				LocaleHelper.updateCurrentLocale(LocaleHelper.LocaleCode.RO);
			}

			this.finish();
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			startActivity(getIntent());
			break;
		}
	}

	/**
	 * Firebase reports verification progress through these callbacks.
	 */
	private PhoneAuthProvider.OnVerificationStateChangedCallbacks authCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {

		@Override
		public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
			// Reached when Firebase verifies the number without a typed code, for example by
			// reading the SMS itself, so sign-in starts with no user input.
			Log.d("CasaCurata",
					"onVerificationCompleted:" + phoneAuthCredential);
			signInWithPhoneAuthCredential(phoneAuthCredential);

		}

		@Override
		public void onVerificationFailed(FirebaseException e) {
			Log.w("CasaCurata", "onVerificationFailed", e);

			// An invalid credential shows the app's bad-code message, while other failures show
			// Firebase's own localized text; every branch posts an ErrorEvent, which stops the
			// timer in onEvent.
			if (e instanceof FirebaseAuthInvalidCredentialsException) {
				EventBus.getDefault()
						.post(new ErrorEvent(
								getString(R.string.bad_activation_code)));
				CrashLogHelper.logException(e);
				Log.w("CasaCurata",
						"OnVerificationStateChangedCallbacks:failure",
						e);
			} else if (e instanceof FirebaseTooManyRequestsException) {
				EventBus.getDefault()
						.post(new ErrorEvent(e.getLocalizedMessage()));
				CrashLogHelper.logException(e);
				Log.w("CasaCurata",
						"OnVerificationStateChangedCallbacks:failure",
						e);
			} else {
				EventBus.getDefault()
						.post(new ErrorEvent(e.getLocalizedMessage()));
				CrashLogHelper.logException(e);
			}
		}

		@Override
		public void onCodeSent(String s, PhoneAuthProvider.ForceResendingToken forceResendingToken) {
			Log.d("CasaCurata", "onCodeSent:" + s);
			// The id is needed to build a credential from a typed code, and the token is needed
			// for a resend.
			verificationId = s;
			resendToken = forceResendingToken;
			super.onCodeSent(s, forceResendingToken);
		}

		@Override
		public void onCodeAutoRetrievalTimeOut(String s) {
			super.onCodeAutoRetrievalTimeOut(s);
		}
	};
	
	private void startTimer() {
		// Runs for 20000 ms and ticks every 1000 ms; onTick shows whole seconds left, so 14500 ms
		// remaining displays 14.
		timer = new CountDownTimer(20000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				tvSeconds.setText(String.valueOf(millisUntilFinished / 1000));
			}

			@Override
			public void onFinish() {
				// When the countdown ends, the screen switches to manual entry: it enables the
				// field and button and shows the resend option.
				progressBar.setVisibility(View.GONE);
				edActivationCode.setEnabled(true);
				tvSeconds.setVisibility(View.GONE);
				tvNotAutoActivationText.setVisibility(View.VISIBLE);
				btCodeNotRecieved.setVisibility(View.VISIBLE);
				tvHeaderText.setText(getString(R.string.auto_activation_header_2));
				btActivation.setEnabled(true);
			}
		}; 
		timer.start();

		// The 60-second timeout is how long Firebase waits to read the SMS by itself. It is longer
		// than the 20-second UI countdown, so onVerificationCompleted can still sign in after
		// manual entry has been offered. Passing this activity ties the callbacks to its
		// lifecycle. Within that timeout, only the token from onCodeSent makes a resend send a new
		// SMS.
		PhoneAuthProvider.getInstance().verifyPhoneNumber(phone, 60,
				TimeUnit.SECONDS, this, authCallbacks, resendToken);
	}
	
	/**
	 * The automatic path (onVerificationCompleted) and the manual path (verifyPhoneNumberWithCode)
	 * both end here; the listener is bound to the activity, so Firebase drops it when the activity
	 * stops.
	 */
	private void signInWithPhoneAuthCredential(final PhoneAuthCredential phone_auth_credential) {
		FirebaseAuth.getInstance().signInWithCredential(phone_auth_credential)
				.addOnCompleteListener(this,
						new OnCompleteListener<AuthResult>() {

							@Override
							public void onComplete(Task<AuthResult> task) {
								if (task.isSuccessful()) {
									Log.d("CasaCurata",
											"signInWithCredential:success");

									// The signed-in Firebase user is kept in
									// MainApplication.currentUser, whose uid keys the users record
									// here and in mUserInfoResult.
									MainApplication.currentUser = task
											.getResult().getUser();
									// In existing-card mode the user record combines the card
									// extras with values already stored in preferences; it is
									// written under users/<uid> and the session under
									// sessions/<card_guid>.
									if (!isRegistration) {
										
										User user = new User();
										user.card_guid = card_guid;
										user.device_id = PreferenceRepository.current().getDeviceId();
										user.card_number = card_number;
										user.phone = phone;
										user.fmc_token = FirebaseInstanceId.getInstance().getToken();
										user.id = MainApplication.currentUser.getUid();

										user.cityName = PreferenceRepository.current().getCity();
										user.cityid = String.valueOf(AppUtils.getCityId(PreferenceRepository.current().getCity()));
										user.name = PreferenceRepository.current().getUserName();
										user.birthday = PreferenceRepository.current().getBirthday();
										user.sfera = PreferenceRepository.current().getScope();
										user.sex = String.valueOf(PreferenceRepository.current().getSex());
										// The same timestamp is copied into the session so both
										// records carry one sign-in time.
										user.date_sign_in = AppUtils.getJsonNowDate();
										
										MainApplication.database
												.getReference("users")
												.child(MainApplication.currentUser
														.getUid()).setValue(user);

										SessionInfo session_info = new SessionInfo();
										session_info.card_guid = card_guid;
										session_info.card_number = card_number;
										session_info.device_id = PreferenceRepository.current().getDeviceId();
										session_info.phone = phone;
										session_info.fmc_token = FirebaseInstanceId.getInstance().getToken();
										session_info.date_sign_in = user.date_sign_in;
										
										MainApplication.database
												.getReference("sessions")
												.child(card_guid)
												.setValue(session_info);
									}

									if (MainApplication.currentUser != null) {
										
										if (isRegistration) {

											// The registration body comes from the extras, but the
											// device id is read from preferences and the phone is
											// trimmed again.
											HashMap<String, Object> user = new HashMap<String, Object>();
											user.put("name", name);
											user.put("device_id", PreferenceRepository.current().getDeviceId());
											user.put("birthday", birthday);
											user.put("cityid", cityid);
											user.put("sfera", sfera);
											user.put("sex", sex);
											user.put("phone", phone.trim());
											try {
												// The progress bar stays visible through both
												// chained requests and is hidden by mUserInfoResult,
												// an onFailure handler or onEvent.
												progressBar.setVisibility(View.VISIBLE);
												callRegisterClient = RestClient.apiInterface.registerClient(user);
												callRegisterClient.enqueue(mRegisterResult);
											} catch (Exception e) {
												e.getMessage();
											}

										} else {
											// After an existing-card sign-in, the profile is
											// marked unconfirmed and the user is sent to confirm
											// it.
											ActivationCodeActivity.this.finish();
											PreferenceRepository.current().updateProfileConfirmed(false);
											startActivity(new Intent(ActivationCodeActivity.this, ConfirmProfileActivity.class));
										}
									}

								} else {
									Exception ex = task.getException();

									// Sign-in failures map to messages the same way as
									// onVerificationFailed.
									if (ex instanceof FirebaseAuthInvalidCredentialsException) {
										EventBus.getDefault()
												.post(new ErrorEvent(
														getString(R.string.bad_activation_code)));
										CrashLogHelper.logException(ex);
										Log.w("CasaCurata",
												"signInWithCredential:failure",
												ex);
									} else if (ex instanceof FirebaseTooManyRequestsException) {
										EventBus.getDefault()
												.post(new ErrorEvent(
														ex.getLocalizedMessage()));
										Log.w("CasaCurata",
												"signInWithCredential:failure",
												ex);
										CrashLogHelper.logException(ex);

									} else {
										EventBus.getDefault()
												.post(new ErrorEvent(
														ex.getLocalizedMessage()));
										CrashLogHelper.logException(ex);
									}

								}
							}
						});
	}

	private void verifyPhoneNumberWithCode(String verificationId, String code) {
		// getCredential throws on an empty code, or before any code was sent
		if (verificationId == null || code.isEmpty()) {
			EventBus.getDefault().post(new ErrorEvent(getString(R.string.bad_activation_code)));
			return;
		}

		// A wrong code is not caught here; it fails later in sign-in as
		// FirebaseAuthInvalidCredentialsException and shows the bad-code message.
		signInWithPhoneAuthCredential(PhoneAuthProvider.getCredential(verificationId, code));

	}

	/**
	 * Success means HTTP 200 with an empty err_text; the returned card_guid is saved and used to
	 * fetch the new client's profile.
	 */
	private Callback<RegisterResult> mRegisterResult = new Callback<RegisterResult>() {

		public void onResponse(Call<RegisterResult> call,
				retrofit2.Response<RegisterResult> response) {

			if (response.code() == 200) {
				// err_text must be present in the body, since isEmpty on a null value would throw.
				if (response.body().err_text.isEmpty()) {

					PreferenceRepository.current().updateProfileConfirmed(true);

					PreferenceRepository.current().updateCardGuid(response.body().card_guid);

					callUserInfo = RestClient.apiInterface
							.userInfo(response.body().card_guid);
					callUserInfo.enqueue(mUserInfoResult);

				} else {
					EventBus.getDefault().post(
							new ErrorEvent(response.body().err_text));
				}
			} else {
				EventBus.getDefault().post(
						new ErrorEvent(
								getString(R.string.error_service_error)));
			}
			// Cleared once the response is handled, so a later cancel in onDestroy or onEvent
			// skips the finished call.
			callRegisterClient = null;
		}

		public void onFailure(Call<RegisterResult> call, Throwable t) {
			progressBar.setVisibility(View.INVISIBLE);
			CallbackErrorHandler.ErrorHandler(call, t);
		}
	};
	/**
	 * Copies the server profile into preferences, writes the user and session records, and opens
	 * MainActivity.
	 */
	private Callback<UserInfoResult> mUserInfoResult = new Callback<UserInfoResult>() {

		public void onResponse(Call<UserInfoResult> call,
				retrofit2.Response<UserInfoResult> response) {
			progressBar.setVisibility(View.INVISIBLE);
			if (response.code() == 200) {

				// reorder the year, month and day parts of the birthday into dd.MM.yyyy
				String d = response.body().birthday.substring(8, 10) + "."
						+ response.body().birthday.substring(5, 7) + "."
						+ response.body().birthday.substring(0, 4);

				// For a server value starting 1990-05-23 the stored string is 23.05.1990; a
				// birthday shorter than ten characters makes substring throw.
				PreferenceRepository.current().updateBirthday(d);
				PreferenceRepository.current().updateCardNumber(response.body().card_number);
				// The server's cityid is parsed with Integer.valueOf, so a non-numeric value
				// throws NumberFormatException.
				PreferenceRepository.current().updateCity(AppUtils.getCityById(Integer.valueOf(response.body().cityid)));
				PreferenceRepository.current().updateSex(response.body().sex);
				PreferenceRepository.current().updateSfera(response.body().sfera);
				// The phone is stored without its country prefix: with a four-character
				// countryCode, the first four characters are dropped. This relies on the returned
				// phone starting with that code.
				PreferenceRepository.current().updatePhone(response.body().phone.substring(countryCode.length()));
				PreferenceRepository.current().updatePhoneCountry(countryCode);
				PreferenceRepository.current().updateUserName(response.body().name);

				User user = new User();
				// The card guid is read back from preferences, where mRegisterResult stored it
				// just before this request.
				user.card_guid = PreferenceRepository.current().getCardGuid();
				user.device_id = PreferenceRepository.current().getDeviceId();
				user.fmc_token = FirebaseInstanceId.getInstance().getToken();
				// currentUser was set during sign-in before registration started, so the uid is
				// available here.
				user.id = MainApplication.currentUser.getUid();
				user.card_number = PreferenceRepository.current().getCardNumber();
				user.phone = response.body().phone;
				user.cityName = PreferenceRepository.current().getCity();
				user.cityid = String.valueOf(AppUtils.getCityId(PreferenceRepository.current().getCity()));
				user.name = PreferenceRepository.current().getUserName();
				user.birthday = PreferenceRepository.current().getBirthday();
				user.sfera = PreferenceRepository.current().getScope();
				user.sex = String.valueOf(PreferenceRepository.current().getSex());
				user.date_sign_in = AppUtils.getJsonNowDate();
				MainApplication.database.getReference("users")
						.child(MainApplication.currentUser.getUid())
						.setValue(user);
				
				SessionInfo session_info = new SessionInfo();
				session_info.card_guid = user.card_guid;
				session_info.card_number = user.card_number;
				session_info.device_id = PreferenceRepository.current().getDeviceId();
				session_info.phone = user.phone;
				session_info.fmc_token = FirebaseInstanceId.getInstance().getToken();
				session_info.date_sign_in = user.date_sign_in;
				
				MainApplication.database
						.getReference("sessions")
						.child(user.card_guid)
						.setValue(session_info);
				

				Intent intent = new Intent(ActivationCodeActivity.this,
						MainActivity.class);

				startActivity(intent);
				// Finishing after starting MainActivity keeps the code screen out of the back
				// stack.
				finish();

			} else {
				EventBus.getDefault().post(
						new ErrorEvent(
								getString(R.string.error_service_error)));
			}
			callRegisterClient = null;
		}

		public void onFailure(Call<UserInfoResult> call, Throwable t) {
			progressBar.setVisibility(View.INVISIBLE);
			CallbackErrorHandler.ErrorHandler(call, t);
		}
	};
	/**
	 * Holds the in-flight profile request started by mRegisterResult so onDestroy and onEvent can
	 * cancel it.
	 */
	Call<UserInfoResult> callUserInfo;

	/**
	 * Stops all pending work for any posted error: it cancels the REST calls, hides progress and
	 * countdown, and stops the timer.
	 */
	@Subscribe
	public void onEvent(ErrorEvent event) {

		if (callRegisterClient != null && !callRegisterClient.isCanceled()) {
			callRegisterClient.cancel();
			callRegisterClient = null;
		}
		if (callUserInfo != null && !callUserInfo.isCanceled()) {
			callUserInfo.cancel();
			callUserInfo = null;
		}
		progressBar.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.GONE);
		tvSeconds.setVisibility(View.GONE);
		// Cancelling the timer keeps onFinish from reopening manual entry after an error.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		// The dialog appears only while the inherited isActivityForeground flag is set, and its OK
		// button closes the activity.
		if (isActivityForeground) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(getString(R.string.error));
			dialog.setMessage(event.errorText);
			dialog.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int which) {
							ActivationCodeActivity.this.finish();
						}
					});
			dialog.show();
		}
	}

}
