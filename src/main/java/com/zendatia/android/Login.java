/*
 * Runs the login screen: it animates from a splash panel to a choice of Facebook login, email
 * sign-in or sign-up, and sends the credentials to the app server over HTTP. The sign-in and
 * sign-up forms slide in over the button panel, and formhasenter and viewFormFocus record which
 * form is open so Back slides it out again instead of leaving. Facebook login chains from the
 * login listener to a profile request, whose result is registered on the server through
 * IntentLauncher.createUser. A successful server reply is stored in the "useridentity" preferences
 * and opens MainActivity, finishing this activity. hideDialog uses the mProgress that showDialog
 * stores, so showDialog must run first.
 */
package com.zendatia.android;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.entities.Profile;
import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;
import com.turbomanage.httpclient.android.AndroidHttpClient;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Login extends Activity {

	/**
	 * Log tag used by every Log call in this activity.
	 */
	protected static final String TAG = "zendatia";
	/**
	 * Set only by showDialog; hideDialog hides whichever dialog was shown last.
	 */
	private ProgressDialog mProgress;
	private TextView logstatus;
	private Button mButtonLogin;
	private Button btnSignIn;
	private Button btnSignUp;
	private Button btnSignInForm;
	private Button btnSignUpForm;
	private EditText signin_email;
	private EditText signin_password;
	private EditText signup_name;
	private EditText signup_email;
	private EditText signup_password;
	private EditText signup_password_confirm;
	/**
	 * True while a sign-in or sign-up form is shown; onBackPressed reads it to choose between
	 * sliding the form out and leaving the screen.
	 */
	private Boolean formhasenter = false;
	/**
	 * The form panel currently slid in, passed back to singForms as the outgoing view when Back
	 * closes it; reset to null once the form is closed.
	 */
	private RelativeLayout viewFormFocus;
	public final Pattern EMAIL_ADDRESS_PATTERN = Pattern
	        .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
	                "\\@" +
	                "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
	                "(" +
	                "\\." +
	                "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
	                ")+"
	        );
	
	/**
	 * Obtained in onResume, which runs before any button click or activity result can reach it.
	 */
	private SimpleFacebook mSimpleFacebook;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Uses the same hold animation for both the entering and the exiting screen.
		overridePendingTransition( R.anim.hold, R.anim.hold );
		setContentView(R.layout.login_view);
		logstatus = (TextView) findViewById(R.id.text_status);
		mButtonLogin = (Button) findViewById(R.id.btn_login);
		btnSignIn = (Button) findViewById(R.id.btn_signin);
		btnSignUp = (Button) findViewById(R.id.btn_signup);
		btnSignInForm = (Button) findViewById(R.id.btn_signinform);
		btnSignUpForm = (Button) findViewById(R.id.btn_signupform);
		signin_email = (EditText) findViewById(R.id.signin_email);
		signin_password = (EditText) findViewById(R.id.signin_password);
		signup_name = (EditText) findViewById(R.id.signup_name);
		signup_email = (EditText) findViewById(R.id.signup_email);
		signup_password = (EditText) findViewById(R.id.signup_password);
		signup_password_confirm = (EditText) findViewById(R.id.signup_password_confirm);

		/**
		 * Open Sing In Form
		 */
		btnSignIn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Remember the opened form so onBackPressed can slide it back out.
				viewFormFocus = (RelativeLayout) findViewById(R.id.login_singin);
	    		singForms(viewFormFocus, (RelativeLayout) findViewById(R.id.login_buttons), "in");
	    		formhasenter = true;
			}
		});

		/**
		 * Open Sing Up Form
		 */
		btnSignUp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				viewFormFocus = (RelativeLayout) findViewById(R.id.login_singup);
				singForms(viewFormFocus, (RelativeLayout) findViewById(R.id.login_buttons), "in");
	    		formhasenter = true;
			}
		});
		
		// Each of these only attaches a click listener; nothing is sent until a button is pressed.
		login();
		signIn();
		signUp();
		
		LinearLayout splashanimate = (LinearLayout) findViewById(R.id.splash_animate);
		RelativeLayout loginelements = (RelativeLayout) findViewById(R.id.login_options);
		Animation slidedown = AnimationUtils.loadAnimation(this,
                R.anim.slide_right_to_left);
		slidedown.setDuration(1000);
		Animation slideup = AnimationUtils.loadAnimation(this,
                R.anim.slide_in);
		slideup.setDuration(1000);
		// The splash panel slides away while the login options slide in, both over 1000 ms.
		splashanimate.setVisibility(View.INVISIBLE);
		splashanimate.startAnimation(slidedown);
		loginelements.setVisibility(View.VISIBLE);
		loginelements.startAnimation(slideup);
	}
	
	@Override
	public void onStart() {
	  super.onStart();
	  // Analytics start and stop are paired with the activity's visible lifetime.
	  EasyTracker.getInstance(this).activityStart(this);
	}

	@Override
	public void onStop() {
	  super.onStop();
	  EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mSimpleFacebook = SimpleFacebook.getInstance(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Forwards the result of the Facebook login screen so the library can finish its flow and
		// call mOnLoginListener.
		mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}

	// Login listener
	private SimpleFacebook.OnLoginListener mOnLoginListener = new SimpleFacebook.OnLoginListener() {

		// Failure paths close the progress dialog opened by the login click.
		@Override
		public void onFail(String reason) {
			hideDialog();
			Log.w(TAG, "Failed to login");
		}

		@Override
		public void onException(Throwable throwable) {
			hideDialog();
			Log.e(TAG, "Bad thing happened", throwable);
		}

		@Override
		public void onThinking() {
		}

		@Override
		public void onLogin() {
			Log.i(TAG, "Logged in");
			// Get some profile data
			callMyProfile();
		}

		@Override
		public void onNotAcceptingPermissions() {
			hideDialog();
		}

	};

	// Logout listener
	private SimpleFacebook.OnLogoutListener mOnLogoutListener = new SimpleFacebook.OnLogoutListener() {

		@Override
		public void onFail(String reason) {
			// Logout failures and exceptions are only logged; a successful logout does nothing
			// here.
			Log.w(TAG, "Failed to login");
		}

		@Override
		public void onException(Throwable throwable) {
			Log.e(TAG, "Bad thing happened", throwable);
		}

		@Override
		public void onThinking() {
		}

		@Override
		public void onLogout() {
		}

	};

	private void toast(String str) {
		// Uses the application context so the toast does not hold on to the activity.
		Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT).show();
	}

	// Profile request listener
	private void getProfile() {
		// Every callback except onThinking calls hideDialog, closing the dialog opened at login.
		SimpleFacebook.OnProfileRequestListener onProfileRequestListener = new SimpleFacebook.OnProfileRequestListener() {

			@Override
			public void onFail(String reason) {
				hideDialog();
				Log.w(TAG, reason);
			}

			@Override
			public void onException(Throwable throwable) {
				hideDialog();
				Log.e(TAG, "Bad thing happened", throwable);
			}

			@Override
			public void onThinking() {
				Log.i(TAG, "Thinking...");
			}

			@Override
			public void onComplete(Profile response) {
				hideDialog();
				Log.i(TAG, "My profile id = " + response.getId());
				String name = response.getName();
				String email = response.getEmail();
				// Facebook accounts are sent to createUser with this fixed password and the
				// facebook flag "true".
				String password = "0000";
				IntentLauncher intentLauncher = new IntentLauncher();
				intentLauncher.createUser(name, email, password, "true");
			}
		};

		// The request is asynchronous; results arrive in the listener above.
		mSimpleFacebook.getProfile(onProfileRequestListener);
	}
	
	private void login(){
		/* FACEBOOK */

		// Login
		mButtonLogin.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Login/authorize
				
				mSimpleFacebook.login(mOnLoginListener);
				// This dialog is closed by a login-listener failure or by the profile request
				// callbacks.
				showDialog("Acessando","Obtendo permissão...");
			}
		});
	}

	// Event after login success
	private void callMyProfile() {
		getProfile();
	}

	private void showDialog(String title, String msg) {
		// Indeterminate dialog; the stored reference replaces any earlier one.
		mProgress = ProgressDialog.show(Login.this, title,
				msg, true);
	}

	private void hideDialog() {
		mProgress.hide();
	}
	
	/**
	 * With direction "in", viewin slides in and viewout slides away. With "out", the reverse
	 * animations are used so the form leaves the way it came. Any string other than "out" behaves
	 * as "in". In both cases viewin ends VISIBLE and viewout INVISIBLE.
	 */
	private void singForms(RelativeLayout viewin, RelativeLayout viewout, String direction) {
		int in,out;
		in = R.anim.slide_in;
		out = R.anim.slide_right_to_left;
		if(direction.equals("out")) {
			in = R.anim.slide_left_to_right;
			out = R.anim.slide_out;
		}
        Animation animaIn = AnimationUtils.loadAnimation(this, in);
        Animation animaOut = AnimationUtils.loadAnimation(this, out);

        // The two branches differ only in which view starts its animation first.
        if(direction.equals("out")) {
        	viewout.setVisibility(View.INVISIBLE);
        	viewout.startAnimation(animaOut);
        	viewin.setVisibility(View.VISIBLE);
    		viewin.startAnimation(animaIn);
        }
        else {
        	viewin.setVisibility(View.VISIBLE);
    		viewin.startAnimation(animaIn);
    		viewout.setVisibility(View.INVISIBLE);
    		viewout.startAnimation(animaOut);
        }
	}

	private void signIn() {
		btnSignInForm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				IntentLauncher intentLauncher = new IntentLauncher();
				// Fields are sent as typed; this form runs no checks before posting.
				intentLauncher.verifyUser(signin_email.getText().toString(),signin_password.getText().toString());
			}
		});
	}
	

	private void signUp() {
		btnSignUpForm.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String name = signup_name.getText().toString();
				String email = signup_email.getText().toString();
				String password = signup_password.getText().toString();
				String password_confirm = signup_password_confirm.getText().toString();
				// Every check runs instead of stopping at the first, so all bad fields show their
				// errors together. A later setError on the same field replaces the earlier
				// message: with a password of "abc" and an empty confirmation, the confirm field
				// ends up showing the mismatch message.
				Boolean erro = false;
				
				if(name.isEmpty()){
					signup_name.setError("Campo Obrigat\u00f3rio.");
					erro = true;
				}
				if(email.isEmpty()) {
					signup_email.setError("Campo Obrigat\u00f3rio.");
					erro = true;
				}
				if(password.isEmpty()){
					signup_password.setError("Campo Obrigat\u00f3rio.");
					erro = true;
				}
				if(password_confirm.isEmpty()){
					signup_password_confirm.setError("Campo Obrigat\u00f3rio.");
					erro = true;
				}
				if(!password.equals(password_confirm)) {
					signup_password_confirm.setError("Senhas n\u00e3o correspondem.");
					erro = true;
				}
				// An empty email also fails this pattern, so its earlier required-field message is
				// replaced by the invalid-email one.
				if(!EMAIL_ADDRESS_PATTERN.matcher(email).matches()){
					signup_email.setError("Email Inv\u00e1lido.");
					erro = true;				
				}
				
				if(erro==false) {
					IntentLauncher intentLauncher = new IntentLauncher();
					// The flag "false" marks a form sign-up, as opposed to "true" sent from the
					// Facebook profile path.
					intentLauncher.createUser(name,email,password,"false");
				}
			}
		});
	}
	

	/**
	 * An inner class, so its callbacks can use the activity's dialog, toast, preferences and
	 * finish. Each call builds a new client against the app_server string resource.
	 */
	public class IntentLauncher {
		
		public void verifyUser(final String email, final String password){
			showDialog("Verificando", "Por favor aguarde.");
			AndroidHttpClient httpClient = new AndroidHttpClient(getString(R.string.app_server));
			// Connection timeout of 5000 ms.
			httpClient.setConnectionTimeout(5000);
			ParameterMap params = httpClient.newParams()
				    .add("appsender", "1")
				    .add("email", email)
				    .add("password", password);
			// The reply shape decides the outcome: a JSON array means success, and an object whose
			// "status" is "error" means failure.
			httpClient.post("/app_server/index.php/clientes/login", params, new AsyncCallback() {
				
				@Override
				public void onError(Exception e) {
					e.printStackTrace();
					hideDialog();
					toast("Um erro acorreu. Por favor tente novamente.");
				}
				
				@Override
				public void onComplete(HttpResponse httpResponse) {
					try {
						String data = httpResponse.getBodyAsString();
						
						// nextValue is used only to learn the top-level JSON type; the body is
						// parsed again below into the matching class.
						Object json = new JSONTokener(data).nextValue();
						if (json instanceof JSONObject){
							JSONObject obj = new JSONObject(httpResponse.getBodyAsString());
							boolean erro = false;
							/**Error result**/
							if(obj.get("status").toString().equals("error")){
								erro = true;
							}
							
							if(erro){
								hideDialog();
								toast("Um erro acorreu. Por favor tente novamente.");
							}
						}
						else if (json instanceof JSONArray){
							JSONArray jarray  = new JSONArray(httpResponse.getBodyAsString());
							// Only the first element is read; its "nome" and "email" become the
							// stored user name and email.
							JSONObject jobj = jarray.getJSONObject(0);
					        SharedPreferences prefs = getSharedPreferences("useridentity", MODE_PRIVATE);
					        SharedPreferences.Editor editor = prefs.edit();
					        editor.putString("userlogged", "true");
					        editor.putString("username", jobj.get("nome").toString());
					        editor.putString("useremail", jobj.get("email").toString());
					        // commit writes synchronously, so the values are saved before
					        // MainActivity is started.
					        editor.commit();
							
							hideDialog();
							Intent intent = new Intent (Login.this, MainActivity.class);
							startActivity(intent);
							// Finishing removes the login screen from the back stack.
							finish();
						}
						else {
							hideDialog();
							toast("Um erro acorreu. Por favor tente novamente.");
						}
					} catch (Exception e) {
						// Parse failures, such as a missing "status" key or an empty array, go
						// through the same error toast.
						onError(e);
					}
				}
			});
		}
		
		public void createUser(final String name, final String email, final String password, final String facebook){
			showDialog("Verificando", "Por favor aguarde.");
			AndroidHttpClient httpClient = new AndroidHttpClient(getString(R.string.app_server));
			httpClient.setConnectionTimeout(5000);
			ParameterMap params = httpClient.newParams()
				    .add("appsender", "1")
				    .add("name", name)
				    .add("email", email)
				    .add("facebook", facebook)
				    .add("password", password);
			httpClient.post("/app_server/index.php/clientes/create", params, new AsyncCallback() {
				
				@Override
				public void onError(Exception e) {
					e.printStackTrace();
					hideDialog();
					toast("Um erro acorreu. Por favor tente novamente.");
				}
				
				@Override
				public void onComplete(HttpResponse httpResponse) {
					// The dialog is hidden up front, so the later hideDialog calls repeat it.
					hideDialog();
					try {
						String data = httpResponse.getBodyAsString();
						
						Object json = new JSONTokener(data).nextValue();
						if (json instanceof JSONObject){
							JSONObject obj = new JSONObject(httpResponse.getBodyAsString());
							boolean erro = false;
							/**Error result**/
							if(obj.has("status")){
								erro = true;
							}
							
							if(erro){
								hideDialog();
								toast("Um erro acorreu. Por favor tente novamente.");
							}
							else {
								SharedPreferences prefs = getSharedPreferences("useridentity", MODE_PRIVATE);
								SharedPreferences.Editor editor = prefs.edit();
								editor.putString("userlogged", "true");
								editor.putString("username", obj.get("nome").toString());
								editor.putString("useremail", obj.get("email").toString());
								editor.commit();
			
								hideDialog();
								Intent intent = new Intent (Login.this, MainActivity.class);
								startActivity(intent);
								finish();
							}
						}
						else {
							toast("Um erro acorreu. Por favor tente novamente.");
						}
					} catch (Exception e) {
						onError(e);
					}
				}
			});
		}
	}
	
	@Override
    public void onBackPressed() {
		// With no form open, Back leaves the screen; NavUtils rebuilds the task up to MainActivity
		// when shouldUpRecreateTask says it is needed.
		if(formhasenter==false)
		{	
			Intent upIntent = new Intent(Login.this, MainActivity.class);
	        if (NavUtils.shouldUpRecreateTask(Login.this, upIntent)) {
	            NavUtils.navigateUpTo(Login.this, upIntent);
	            finish();
	        } 
	        else 
	            finish();
			
	        super.onBackPressed();
		}
		else
		{
			// With a form open, Back slides the button panel in and the form out, then clears the
			// state so the next Back leaves.
			singForms((RelativeLayout) findViewById(R.id.login_buttons), viewFormFocus, "out");
			viewFormFocus = null;
			formhasenter = false;
		}
    }
	
}
