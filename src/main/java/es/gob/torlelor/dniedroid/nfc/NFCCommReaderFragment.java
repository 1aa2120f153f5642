/*
 * Puts the NFC adapter in reader mode for NFC-A and NFC-B tags, and on each discovered tag runs a
 * background task that loads a "DNIeKS" KeyStore from the card through DnieProvider, using the CAN
 * values and optional keystore type read from the fragment arguments. Progress and failures reach
 * the host only through NFCCommReaderFragmentListener.doNotify, tagged with NFC_callback_notify
 * codes. After a successful load the listener may return a CANSpecDO to save, and an optional
 * FinalTaskListener then runs doFinalTask off the UI thread and finalTaskDone on it. The setters
 * only take precedence over the activity fallback if called before onCreate, and onCreate must run
 * before onResume because it obtains the adapter.
 */
package es.gob.torlelor.dniedroid.nfc;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import de.tsenger.androsmex.data.CANSpecDO;
import de.tsenger.androsmex.data.CANSpecDOStore;
import de.tsenger.androsmex.iso7816.command.exception.AuthenticationModeLockedException;

import es.dniedroidfnmt.R;
import es.gob.torlelor.dniedroid.gui.PasswordUI;
import es.gob.torlelor.dniedroid.gui.SignatureNotification;
import es.gob.torlelor.dniedroid.nfc.NFCCommReaderFragment.NFCCommReaderFragmentListener.NFC_callback_notify;
import es.gob.ralmetro.card.CryptoCardException;
import es.gob.ralmetro.card.baseCard.mrtd.MrtdCard;
import es.gob.ralmetro.jse.provider.DnieLoadParameter;
import es.gob.ralmetro.jse.provider.DnieProvider;
import es.gob.ralmetro.jse.provider.exception.IOCardException;
import es.gob.ralmetro.jse.provider.exception.InvalidCanException;
import es.gob.ralmetro.ui.passwordcallback.CancelledOperationException;

import logging.ErrorReporter;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Security;
import java.util.Arrays;

@Deprecated
public class NFCCommReaderFragment extends Fragment implements NfcAdapter.ReaderCallback {


	/**
	 * Static and assigned in onCreate; FinalTaskExecutor logs through it, so it relies on onCreate
	 * having run before any task starts.
	 */
	private static ErrorReporter logger;


	public static final String CAN_ARGUMENT_KEY_STRING = "CAN";
	public static final String KEYSTORETYPE_ARGUMENT_KEY_STRING = "KSTYPE";

	public static final String ERROR_PIN_LOCKED = "DNI_PASSWORD_ERROR_PIN_LOCKED";
	

	/** Nfc adapter. */
	private NfcAdapter nfcAdapter = null;
	private KeyStore keyStore = null;
  private static final DnieProvider provider = new DnieProvider();
  
  static {
    // Runs once when the class loads, registering the provider at top priority; the same instance
    // is also passed explicitly to KeyStore.getInstance.
    Security.insertProviderAt(provider, 1);
  }

	/**
	 * Cleared in onPreExecute and set only at the end of a fully successful load; onPostExecute
	 * reads it to choose between ERROR and the final step.
	 */
	private boolean loaded = false;
	/**
	 * Set only after enableReaderMode succeeds, so a failed attempt is retried on the next
	 * onResume.
	 */
	private boolean readerEnabled = false;
	/**
	 * Stays null when the argument is missing or is neither a String nor a String[].
	 */
	private String[] canValues = null;
	private String keyStoreType = null;

	protected Activity activity = null;
	protected NFCCommReaderFragmentListener readerListener = null;
	protected SignatureNotification signatureNotification = null;
	public FinalTaskListener finalTaskListener = null;

	private CANSpecDOStore canStore;
		
	public NFCCommReaderFragment() {}

	public void setActivity(Activity activ) {
		this.activity = activ;
	}
	
	public void setReaderListener(NFCCommReaderFragmentListener listener) {
		this.readerListener = listener;
	}

	public void setSignatureNotification(SignatureNotification signatureNotification) {
		this.signatureNotification = signatureNotification;
	}

	public void setFinalTask(FinalTaskListener task) {
		this.finalTaskListener = task;
	}

	public interface FinalTaskListener {
		void doFinalTask();
		void finalTaskDone();
	}

	
	/**
	 * Interfaz de comunicación con la Activity para la comunicación de la tarea en segundo plano de carga del DNI.
	 */
	public interface NFCCommReaderFragmentListener {
		void doNotify(final NFC_callback_notify option, String message);
		CANSpecDO getCanToStore(KeyStore keyStore, String can, MrtdCard mrtdCard, String ksType) throws KeyStoreException;

		enum NFC_callback_notify{ENABLE_NFC_READER, READER_CLOSE, ERROR, NFC_TASK_INIT, NFC_TASK_UPDATE, NFC_TASK_DONE, NFC_TASK_FINISHED, FINAL_TASK_INIT, FINAL_TASK_DONE}
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		logger = new ErrorReporter("NFCCommReaderFragment");

		// A value given through setActivity takes precedence over the attached activity.
		if (null == this.activity) {
			this.activity = this.getActivity();
		}
		
		// Listener resolution order: setReaderListener first, then the activity if it implements
		// the interface; otherwise every doNotify call below is skipped by its null check.
		if (null == this.readerListener ) {
			if (this.activity instanceof NFCCommReaderFragmentListener) {
				this.readerListener = (NFCCommReaderFragmentListener) this.activity;
			} else {
				/* Se debe invocar antes la funcion 'setReaderListener()', o bien la
				 * activity debe implementar la interfaz 'NFCCommReaderFragmentListener'
				 */
				logger.e("CALLBACK IS LOST! 'setReaderListener()' is not used and parent activity does not implement '" + NFCCommReaderFragmentListener.class.getSimpleName() + "' interface.");				
			}
		}

      PasswordUI.setAppContext(this.activity);

		// Null on devices without NFC hardware; onResume then throws.
		this.nfcAdapter = NfcAdapter.getDefaultAdapter(this.activity);
		
		Bundle arguments = getArguments();
		if (arguments != null) {

			if (null!=arguments.get(CAN_ARGUMENT_KEY_STRING) ) {
				// Se ha recibido un CAN o un array de CANs
				final Object can = arguments.get(CAN_ARGUMENT_KEY_STRING);
				// Example: a String "123456" becomes the one-element array {"123456"}, so the
				// loader always receives an array.
				if (can instanceof String) {
					this.canValues = new String[] {(String) can};

				}
				else if (can instanceof String[] ) {
					this.canValues = (String[]) can;
				}
			}
			if (null==this.canValues){
				logger.e("--> CAN is null!");
			}

			if (null!=arguments.get(KEYSTORETYPE_ARGUMENT_KEY_STRING)) {
				// Recibimos solicitud de almacen en DNIeKS
				this.keyStoreType = (String) arguments.get(KEYSTORETYPE_ARGUMENT_KEY_STRING);
				// A type outside DnieProvider.KEYSTORE_TYPE_AVAILABLE is dropped, so the builder
				// is never given it and keeps its own default.
				if (!DnieProvider.KEYSTORE_TYPE_AVAILABLE.contains(this.keyStoreType)) {
					this.keyStoreType = null;				
				}
			}


		} // End getArguments
		this.canStore = new CANSpecDOStore(this.activity);
	} // End 'onCreate()'

	@Override
	public void onDetach() {
		super.onDetach();
		// Reader mode is turned off only while the activity is still alive and NFC is switched on.
		if (!this.activity.isDestroyed()) {
			if (this.nfcAdapter.isEnabled()) {
				logger.d("NFC reader disabled.");
				this.nfcAdapter.disableReaderMode(this.activity);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (this.nfcAdapter == null) {
			throw new RuntimeException("NFC is not available!.");
		}
		try {
			if (!this.readerEnabled) {
				final Bundle options = new Bundle();
				// Presence is checked every 1000 ms here, while enableReader uses 250 ms.
				options.putInt( NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 1000);
				int flags = NfcAdapter.FLAG_READER_NFC_A |
						NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS |
						NfcAdapter.FLAG_READER_NFC_B;
				this.nfcAdapter.enableReaderMode(this.activity, this, flags, options);
				this.readerEnabled = true;
			}
		} catch (Exception e) {
			// The error goes to the host as ERROR; readerEnabled stays false.
			if (null!=this.readerListener) this.readerListener.doNotify(NFC_callback_notify.ERROR, e.getMessage());
		}
		// Sent whenever NFC is switched off, even when reader mode was registered just above, so
		// the host can prompt the user.
		if (!this.nfcAdapter.isEnabled() && null!=this.readerListener) {
			this.readerListener.doNotify(NFC_callback_notify.ENABLE_NFC_READER, null);
		}
	}

	public KeyStore getKeyStore() {
		return this.keyStore;
	}

	/**
	 * Static because the tasks are static nested classes that hold the fragment explicitly; called
	 * from CardLoadTask.onPostExecute.
	 */
	private static void enableReader( NFCCommReaderFragment owner ) {
		final Bundle options = new Bundle();
		// Interval to wait for presence delay
		options.putInt( NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 250);
		int flags = NfcAdapter.FLAG_READER_NFC_A |
				NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS |
				NfcAdapter.FLAG_READER_NFC_B;
		// Enable ReaderMode for NFC technology and disable platform sounds
		owner.nfcAdapter.enableReaderMode(owner.activity, owner, flags, options);
	}
	
	@Override
	public void onTagDiscovered(Tag tag) {
		// Each discovered tag starts a new load task; with AsyncTask.execute these run one after
		// another on the shared serial executor.
		final CardLoadTask loadDnieTask = new CardLoadTask( tag, this);
		loadDnieTask.execute();
	}
	

	/**
	 * Lifecycle order: onPreExecute on the UI thread resets state and sends NFC_TASK_INIT,
	 * doInBackground talks to the card, onPostExecute on the UI thread reports the outcome.
	 */
	private static final class CardLoadTask extends AsyncTask<Void, Void, Void> {

		private final ErrorReporter taskLogger;
		
		private final Tag tag;
		private final NFCCommReaderFragment fragment;
		private boolean restartReader;
		private String resultMessage;

		

		/**
		 * Crea la tarea de carga del almacén del certificado digital del DNIe.
		 * @param tagParam Etiqueta discovered.
		 */
		public CardLoadTask(Tag tagParam, NFCCommReaderFragment fragmentParam) {
			this.fragment = fragmentParam;
			this.taskLogger = new ErrorReporter( "TaskDNIe" );
			this.tag = tagParam;
			if (null!= this.tag) {
				this.tag.toString();
			} // End if
		}



            @Override
		 protected final Void doInBackground(Void... params) {

				try {
					if (null != fragment.readerListener)
						fragment.readerListener.doNotify(NFC_callback_notify.NFC_TASK_UPDATE, fragment.getString(R.string.lib_nfc_device_access));
					if (null!=fragment.canValues && fragment.canValues.length!=0) {
						Arrays.toString(this.fragment.canValues);
					}

					// The fragment's keystore is replaced for every tag, so getKeyStore returns
					// this instance even if the load below fails.
					fragment.keyStore = KeyStore.getInstance("DNIeKS", provider);

					DnieLoadParameter.Builder dnieLoadParameterBuilder = DnieLoadParameter.getBuilder(this.fragment.canValues, this.tag)
							.setSignatureNotification( this.fragment.signatureNotification );

					if (this.fragment.keyStoreType != null) {
						dnieLoadParameterBuilder.setKeyStoreType(this.fragment.keyStoreType);
					}

					final DnieLoadParameter dnieLoadParameter = dnieLoadParameterBuilder.build();
					// All card access happens here; each exception type thrown is mapped to a
					// result message by the catch blocks below.
					fragment.keyStore.load( dnieLoadParameter );

					if (null!=this.fragment.readerListener) {

						// The CAN from canValues that the load actually used, which is the one
						// passed to the listener.
						final String can = dnieLoadParameter.getSelectedCan();
						final CANSpecDO canToLoad = this.fragment.readerListener.getCanToStore(
								this.fragment.keyStore,
								can,
								dnieLoadParameter.getMrtdCardInfo(),
								dnieLoadParameter.getKeyStoreType());

						// A null from getCanToStore leaves the store untouched; otherwise the
						// entry built from the selected CAN is deleted before the listener's entry
						// is saved.
						if (null!=canToLoad) {
							this.fragment.canStore.delete(new CANSpecDO(can, "", ""));
							this.fragment.canStore.save(canToLoad);
						}
					}

						// Reached only if the load and the listener call both succeeded; an
						// exception from getCanToStore also lands in the catches and leaves loaded
						// false.
						this.fragment.loaded = true;

				} catch (final AuthenticationModeLockedException e) {
					this.taskLogger.logException("--> " + this.fragment.getString(R.string.lib_dni_password_error_pin_locked));
					// The constant code, not localized text, becomes the message, so the host can
					// match a locked PIN exactly.
					this.resultMessage = ERROR_PIN_LOCKED;
				} catch (final InvalidCanException e) {
					// CAN value incorrect or not provided
					this.resultMessage = this.fragment.getString(R.string.lib_nfc_device_error_pace);
				} catch (final IOCardException e) {
					this.taskLogger.logException("--> " + e.getMessage());
					this.resultMessage = this.fragment.getString(R.string.lib_nfc_device_error) + System.lineSeparator() + this.fragment.getString(R.string.lib_nfc_device_error_lost);
				} catch (final Exception e) {
					this.taskLogger.logException("--> " + e.getMessage());
					this.resultMessage = this.fragment.getString(R.string.lib_nfc_device_error);
					// Example: a CryptoCardException with message "m" yields the generic error
					// text, a line break and "m"; any other exception whose message contains
					// "lost" gets only the lost-connection text.
					if (e instanceof CryptoCardException) {
						this.resultMessage = this.resultMessage + System.lineSeparator() + e.getMessage();
					} else if (e instanceof CancelledOperationException) {
						this.resultMessage = this.resultMessage + System.lineSeparator() + this.fragment.getString(R.string.lib_nfc_device_error_canceled);
					} else if ( e.getMessage()!=null && e.getMessage().contains("lost")) {
						this.resultMessage = this.fragment.getString(R.string.lib_nfc_device_error_lost);
					}
				} finally {
				// Cleared whatever the outcome, so onPostExecute goes on to report the load
				// result.
				this.restartReader = false;
						}

					

			return null;
		}


		@Override
		protected void onPostExecute( Void reference ) {
			// NFC_TASK_DONE is sent first in every case, before the outcome-specific notification.
			if (null!= this.fragment.readerListener) this.fragment.readerListener.doNotify(NFC_callback_notify.NFC_TASK_DONE, null);

			if (this.restartReader) {

				// Reiniciar lector
				if ( null!= this.fragment.readerListener ) this.fragment.readerListener.doNotify(NFC_callback_notify.READER_CLOSE, null);

				try {
					enableReader( this.fragment );
					this.fragment.readerEnabled = true;
					return;
				}
				catch( final Exception e )  {
					this.taskLogger.logException("--> " + e.getMessage());
					if (null!=this.fragment.readerListener) this.fragment.readerListener.doNotify(NFC_callback_notify.ERROR, e.getMessage());
					return;
				}
			} // End if ( 'restartReader' )
			// resultMessage stays null if loading failed without reaching a catch that sets it.
			if ( !this.fragment.loaded ) {
				if ( null!= this.fragment.readerListener ) this.fragment.readerListener.doNotify(NFC_callback_notify.ERROR, this.resultMessage);

			} else {
				// Si el almacén se ha cargado, se ejecuta la tarea final si se ha indicado
				if (this.fragment.finalTaskListener != null ) {
					// With a final task set, NFC_TASK_FINISHED is not sent; FINAL_TASK_DONE or
					// ERROR from FinalTaskExecutor takes its place.
					final FinalTaskExecutor finalTaskExecutor = new FinalTaskExecutor(this.fragment);
					finalTaskExecutor.execute();
				} else if ( this.fragment.readerListener != null ) {
					this.fragment.readerListener.doNotify(NFC_callback_notify.NFC_TASK_FINISHED, null);
				}
			}
		} // end method

		

		@Override
		protected void onPreExecute() {
			this.restartReader = true;
			this.fragment.loaded = false;
			if (null!= this.fragment.readerListener) this.fragment.readerListener.doNotify(NFC_callback_notify.NFC_TASK_INIT, null);
		}

	} // end class 'CardLoadTask'

	/**
	 * Runs only after a successful card load; onPreExecute sends FINAL_TASK_INIT, doInBackground
	 * runs doFinalTask, onPostExecute reports the outcome.
	 */
	private static final class FinalTaskExecutor extends AsyncTask<Void, Void, Void> {

		private String errorMessage = null;
		private final NFCCommReaderFragment fragment;

		private FinalTaskExecutor( NFCCommReaderFragment fragmentParam ) {
			this.fragment = fragmentParam;
		}

		@Override
		protected void onPreExecute() {
			if ( null!= this.fragment.readerListener ) this.fragment.readerListener.doNotify(NFC_callback_notify.FINAL_TASK_INIT, null);
		}

		@Override
		protected final Void doInBackground(Void... params) {
			try {
				// Runs off the UI thread; any exception becomes the ERROR message, using its
				// string form when it carries no message.
				this.fragment.finalTaskListener.doFinalTask();
			} catch (final Exception e) {
				logger.logException(e.getMessage());
				// Example: a NullPointerException with no message is reported as
				// "java.lang.NullPointerException", so errorMessage is non-null for any caught
				// exception.
				this.errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
			}
			return null;
		}

		@Override
		protected final void onPostExecute( Void ref ) {
			// errorMessage doubles as the failure flag, so success sends FINAL_TASK_DONE and only
			// then calls finalTaskDone.
			if (this.errorMessage!=null) {
				if (null!=this.fragment.readerListener) this.fragment.readerListener.doNotify(NFC_callback_notify.ERROR, this.errorMessage);
			}
			else {
				if (null!=this.fragment.readerListener) this.fragment.readerListener.doNotify(NFC_callback_notify.FINAL_TASK_DONE, null);
				// finalTaskDone runs on the UI thread, only after doFinalTask finished without an
				// exception.
				this.fragment.finalTaskListener.finalTaskDone();
			}

		}

	}
} // end class definition
