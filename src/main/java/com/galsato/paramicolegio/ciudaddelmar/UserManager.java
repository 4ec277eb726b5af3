package com.galsato.paramicolegio.ciudaddelmar;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.galsato.paramicolegio.ciudaddelmar.dao.DAOFactory;
import com.galsato.paramicolegio.ciudaddelmar.model.OldUser;
import com.galsato.paramicolegio.ciudaddelmar.model.PendingItems;
import com.galsato.paramicolegio.ciudaddelmar.model.User;

/**
 * Process-wide singleton over the DAOs and two SharedPreferences stores. Pending items and the
 * verification message live only in memory and are lost when the process ends.
 */
public class UserManager {

	private static final String TAG = UserManager.class.getSimpleName();

	public static final String TOKEN = "token";

	// FOR SHARED PRERFERENCES
	public static final String KEY_PERMISSION_TELEPHONY_PERMISSION = "KEY_PERMISSION_TELEPHONY_PERMISSION";
	/**
	 * These are the values meant for setPermissionTelephony. getPermissionTelephony returns "" if
	 * nothing was ever saved.
	 */
	public static final String STATUS_TRUE = "TRUE";
	public static final String STATUS_FALSE = "FALSE";

	/**
	 * Instance to Singleton
	 */
	private static UserManager instance;

	private DAOFactory daoFactory;
	private Context context;

	private PendingItems pendingItems;
	
	private String verificationMessage;

	/**
	 * Privated Constructor
	 * 
	 * @param context
	 */
	private UserManager(Context context) {
		this.daoFactory = DAOFactory.getDAOFactory(context);
		this.context = context;
	}

	/**
	 * Implementación del singlenton
	 * 
	 * @param context
	 * @return instance {@link UserManager}
	 */
	public static UserManager getInstance(Context context) {
		// Only the first call's context is kept; later calls ignore their argument.
		if (instance == null) {
			instance = new UserManager(context);
		}

		return instance;
	}

	/**
	 * Mete el usuario en el DAO
	 * 
	 * @param user
	 */
	public void setCurrentUser(User user) {
		daoFactory.getUserDAO().setCurrentUser(user);
	}

	/**
	 * Pide el usuario actual del repositorio
	 * 
	 * @return currentUser
	 */
	public User getCurrentUser() {
		return daoFactory.getUserDAO().getCurrentUser();
	}

	/**
	 * Logout del usuario
	 */
	public void logout() {
		// This needs a current user, because getUserId is called on it. Token cleared last:
		// putString with null removes the key, so getToken then returns null.
		daoFactory.getUserDAO().deleteUser(getCurrentUser().getUserId());
		daoFactory.getAppointmentDAO().deleteAllAppointments();
		daoFactory.getMessageDAO().deleteAllMessages();
		setToken(null);
	}

	/**
	 * Pide el registro al GCM
	 * 
	 * @return registrationId
	 */
	public String getGCMRegId() {
		// The GCM id lives in the default preferences, while the token lives in the "preferences"
		// file.
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String registrationId = prefs.getString(EventellingApplication.GCM_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i(TAG, "No existe registro de GCM");
			return "";
		} else {
			// Comprueba si la aplicación está actualizada
			int savedVersion = prefs.getInt(EventellingApplication.GCM_APP_VERSION, Integer.MIN_VALUE);
			if (savedVersion != EventellingApplication.APP_MOBILE_VERSION_VALUE) {
				// Si la versión guardada es diferente a la actual, hay que
				// activarse de nuevo
				Log.i(TAG, "La aplicación no está actualizada, registrar de nuevo");
				return "";
			}
		}
		return registrationId;
	}

	/**
	 * Guarda el registro del GCM
	 * @param registrationId
	 */
	public void setGCMRegId(String registrationId) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// The version and the id are written in one commit so they always match. commit() writes
		// synchronously before returning.
		editor.putInt(EventellingApplication.GCM_APP_VERSION, EventellingApplication.APP_MOBILE_VERSION_VALUE);
		editor.putString(EventellingApplication.GCM_REG_ID, registrationId);
		editor.commit();
	}
	
	/**
	 * Guarda en el SharedPreferences el permiso del Telephony
	 * True or False
	 */
	public void setPermissionTelephony(String status) {
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(KEY_PERMISSION_TELEPHONY_PERMISSION, status);
		editor.commit();
	}


	/**
	 * Devuelve el permiso del Telephony guardado en el SharedPreferences
	 * @return estado guardado o cadena vacía
	 */
	public String getPermissionTelephony() {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		return prefs.getString(KEY_PERMISSION_TELEPHONY_PERMISSION, "");
	}
	

	/**
	 * Reads login data in the older format from the "preferences" file. Returns null unless
	 * isUserLoggedIn is true, and a missing field becomes "".
	 */
	public OldUser getOldVersionUser() {
		final String PREFERENCES_FILE = "preferences";
		String NAME = "userEmailAddress";
		String PASSWORD = "userPassword";
		String LOGGED_IN = "isUserLoggedIn";
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCES_FILE,
				Context.MODE_PRIVATE);

		// CHECK IF USER IS LOGGED IN
		boolean userLoggedIn = sharedPrefs.getBoolean(LOGGED_IN, false);

		OldUser user = null;
		if (userLoggedIn) {
			String userName = sharedPrefs.getString(NAME, "");
			String password = sharedPrefs.getString(PASSWORD, "");

			user = new OldUser(userName, password);
		}

		return user;
	}
	
	public void removeOldVersionUser() {
		final String PREFERENCES_FILE = "preferences";
		String NAME = "userEmailAddress";
		String PASSWORD = "userPassword";
		String LOGGED_IN = "isUserLoggedIn";
		SharedPreferences sharedPrefs = context.getSharedPreferences(PREFERENCES_FILE,
				Context.MODE_PRIVATE);
		
		SharedPreferences.Editor editor = sharedPrefs.edit();
		// Clearing the flag alone is enough for getOldVersionUser to return null afterwards.
		editor.putBoolean(LOGGED_IN, false);
		editor.putString(NAME, "");
		editor.putString(PASSWORD, "");
		editor.commit();

	}

	public PendingItems getPendingItems() {
		return pendingItems;
	}

	public void setPendingItems(PendingItems pendingItems) {
		this.pendingItems = pendingItems;
	}

	public void setVerificationMessage(String verificationMessage) {
		this.verificationMessage = verificationMessage;
	}

	public String getVerificationMessage() {
		return verificationMessage;
	}
	
	/**
	 * Devuelve la constante que el usuario almacena para el token de autorización
	 * @return token o null si no hay ninguno
	 */
	public String getToken(){
		// The token shares the "preferences" file with the older login data, not the default
		// preferences.
		final SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		return prefs.getString(TOKEN, null);
	}
	
	/**
	 * Establece el token de usuario para el acceso a ciertas funciones de la aplicación
	 */
	public void setToken(String token){
		final SharedPreferences prefs = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(TOKEN, token);
		editor.commit();
	}

}
