package com.evbevik.common_digital_signature_sdk.service;

import com.evbevik.common_digital_signature_sdk.exception.CertificateValidationException;
import com.evbevik.common_digital_signature_sdk.exception.KeyStoreHandlingException;
import com.evbevik.common_digital_signature_sdk.exception.NullCertificateValidatorException;
import com.evbevik.common_digital_signature_sdk.exception.NullSignatureValidatorException;
import com.evbevik.common_digital_signature_sdk.exception.NullSignerException;
import com.evbevik.common_digital_signature_sdk.exception.SignatureOperationException;
import com.evbevik.common_digital_signature_sdk.exception.SignatureValidationException;
import com.evbevik.common_digital_signature_sdk.exception.UnexpectedException;
import com.evbevik.common_digital_signature_sdk.exception.UnsupportedFormatException;
import com.evbevik.common_digital_signature_sdk.model.SignatureData;
import com.evbevik.common_digital_signature_sdk.model.SignatureValidationInfo;
import com.evbevik.common_digital_signature_sdk.signer.IOfficeSigner;
import com.evbevik.common_digital_signature_sdk.signer.IPdfSigner;
import com.evbevik.common_digital_signature_sdk.util.Constants;
import com.evbevik.common_digital_signature_sdk.validator.certificate.ICertificateValidator;
import com.evbevik.common_digital_signature_sdk.validator.signature.IOfficeSignatureValidator;
import com.evbevik.common_digital_signature_sdk.validator.signature.IPdfSignatureValidator;
import com.evbevik.common_digital_signature_sdk.validator.signature.SignatureValidatorListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Signing and validation are delegated to the signers and validators set on this object.
 * Asynchronous validation results come back through onSignaturesValidated and are forwarded to the
 * listener passed to validateSignatures.
 */
public class BaseSignatureService implements ISignatureService<X509Certificate>, SignatureValidatorListener {

	// Firmadores según el formato
	private IPdfSigner mPdfSigner;
	private IOfficeSigner mOfficeSigner;

	// Validadores de firmas según el formato del documento

	private IPdfSignatureValidator mPdfSignaturesValidator;
	private IOfficeSignatureValidator mOfficeSignaturesValidator;

	// KeyStore donde se encuentra la información relativa a los certificados y la
	// clave privada
	private KeyStore mKeyStore;

	// Contraseña para acceder y manipular al KeyStore
	private String mKeyStorePassword;

	private PrivateKey mSelectedPrivateKey;
	private X509Certificate mSelectedCertificate;
	private List<X509Certificate> mCertificateChain;

	private SignatureListener mSignatureListener;

	// Validador de certificados
	private ICertificateValidator<X509Certificate> mCertificateValidator;

	/**
	 * Instancia un nuevo objeto, permite atrapar excepciones de inicialización del
	 * KeyStore.
	 * 
	 * @param keyStoreFile     : Archivo de KeyStore
	 * @param keyStoreType     : Tipo de KeyStore
	 * @param keyStorePassword : Contraseña para acceder al KeyStore
	 * @throws UnexpectedException
	 * @throws IOException
	 * @throws KeyStoreHandlingException
	 */
	public BaseSignatureService(File keyStoreFile, String keyStoreType, String keyStorePassword, String keyAlias)
			throws KeyStoreHandlingException, IOException, UnexpectedException {
		// The no-arg constructor leaves every field null. Any init failure propagates out of the
		// constructor, so no half-built instance is returned.
		this();
		init(keyStoreFile, keyStoreType, keyStorePassword, keyAlias);
	}

	/**
	 * Instancia un nuevo objeto, permite atrapar excepciones de inicialización del
	 * KeyStore.
	 * 
	 * @param keyStoreFile     : Archivo de KeyStore
	 * @param keyStoreType     : Tipo de KeyStore
	 * @param keyStorePassword : Contraseña para acceder al KeyStore
	 * @throws UnexpectedException
	 * @throws IOException
	 * @throws KeyStoreHandlingException
	 */
	public BaseSignatureService(File keyStoreFile, String keyStoreType, String keyStorePassword)
			throws KeyStoreHandlingException, IOException, UnexpectedException {
		this();
		init(keyStoreFile, keyStoreType, keyStorePassword);
	}

	/**
	 * Instancia un nuevo objeto, permite atrapar excepciones de inicialización del
	 * KeyStore.
	 * 
	 * @param keyStoreData     : Datos del KeyStore en forma de arreglo de bytes
	 * @param keyStoreType     : Tipo de KeyStore
	 * @param keyStorePassword : Contraseña para acceder al KeyStore
	 * @throws IOException
	 * @throws KeyStoreHandlingException
	 * @throws UnexpectedException
	 */
	public BaseSignatureService(byte[] keyStoreData, String keyStoreType, String keyStorePassword)
			throws KeyStoreHandlingException, IOException, UnexpectedException {
		this();
		init(keyStoreData, keyStoreType, keyStorePassword);
	}

	public BaseSignatureService() {

	}

	/**
	 * Inicializa el objeto para el manejo del KeyStore que contiene los datos
	 * necesarios para el proceso de firma electrónica digital.
	 * 
	 * @param keyStoreFile     : Archivo de KeyStore
	 * @param keyStoreType     : Tipo de KeyStore
	 * @param keyStorePassword : Contraseña para acceder al KeyStore
	 * @throws UnexpectedException
	 * @throws IOException
	 * @throws KeyStoreHandlingException
	 */
	@Override
	public boolean init(File keyStoreFile, String keyStoreType, String keyStorePassword, String keyAlias)
			throws KeyStoreHandlingException, IOException, UnexpectedException {
		FileInputStream keyStorePass = null;
		try {
			mKeyStore = KeyStore.getInstance(keyStoreType);
			keyStorePass = new FileInputStream(keyStoreFile);

			// Creating keyStore password char array
			char[] password = keyStorePassword.toCharArray();

			// Carga el keystore con la contraseña
			mKeyStore.load(keyStorePass, password);
			// The password is stored only after load succeeds. It must be set before
			// selectKeyPair, which reuses it as the private key password, so the key entry must
			// share the store password.
			mKeyStorePassword = keyStorePassword;

			// Obtiene la clave y certificado del alias indicado
			selectKeyPair(keyAlias);

			return true;

		} catch (KeyStoreHandlingException | IOException | UnexpectedException e) {
			throw e;
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
			throw new KeyStoreHandlingException("Ocurrió un problema con la manipulación del KeyStore.", e);
		} catch (Exception e) {
			// Any other failure becomes UnexpectedException. This includes a NullPointerException
			// from a null password, file or stream data.
			throw new UnexpectedException("Ocurrió un problema inesperado.", e);
		} finally {
			// The stream is closed on success and on failure. An IOException from close propagates
			// to the caller.
			if (keyStorePass != null) {
				keyStorePass.close();
			}
		}
	}

	/**
	 * Inicializa el objeto para el manejo del KeyStore que contiene los datos
	 * necesarios para el proceso de firma electrónica digital.
	 * 
	 * @param keyStoreFile     : Archivo de KeyStore
	 * @param keyStoreType     : Tipo de KeyStore
	 * @param keyStorePassword : Contraseña para acceder al KeyStore
	 * @throws UnexpectedException
	 * @throws IOException
	 * @throws KeyStoreHandlingException
	 */
	@Override
	public boolean init(File keyStoreFile, String keyStoreType, String keyStorePassword)
			throws KeyStoreHandlingException, IOException, UnexpectedException {
		FileInputStream keyStorePass = null;
		try {
			mKeyStore = KeyStore.getInstance(keyStoreType);
			keyStorePass = new FileInputStream(keyStoreFile);

			// Creating keyStore password char array
			char[] password = keyStorePassword.toCharArray();

			// Carga el keystore con la contraseña
			mKeyStore.load(keyStorePass, password);
			mKeyStorePassword = keyStorePassword;

			// Obtiene la primera clave y certificado
			selectKeyPair(mKeyStore.aliases().nextElement());

			return true;

		} catch (KeyStoreHandlingException | IOException | UnexpectedException e) {
			throw e;
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
			throw new KeyStoreHandlingException("Ocurrió un problema con la manipulación del KeyStore.", e);
		} catch (Exception e) {
			throw new UnexpectedException("Ocurrió un problema inesperado.", e);
		} finally {
			if (keyStorePass != null) {
				keyStorePass.close();
			}
		}
	}

	/**
	 * Inicializa el objeto para el manejo del KeyStore que contiene los datos
	 * necesarios para el proceso de firma electrónica digital.
	 * 
	 * @param keyStoreData     : Datos del KeyStore en forma de arreglo de bytes
	 * @param keyStoreType     : Tipo de KeyStore
	 * @param keyStorePassword : Contraseña para acceder al KeyStore
	 * @throws IOException
	 * @throws UnexpectedException
	 * @throws KeyStoreHandlingException
	 */
	@Override
	public boolean init(byte[] keyStoreData, String keyStoreType, String keyStorePassword)
			throws KeyStoreHandlingException, IOException, UnexpectedException {
		ByteArrayInputStream keyStorePass = null;
		try {
			mKeyStore = KeyStore.getInstance(keyStoreType);
			keyStorePass = new ByteArrayInputStream(keyStoreData);

			// Creating keyStore password char array
			char[] password = keyStorePassword.toCharArray();

			// Carga el keystore con la contraseña
			mKeyStore.load(keyStorePass, password);
			mKeyStorePassword = keyStorePassword;

			// Obtiene la primera clave y certificado
			selectKeyPair(mKeyStore.aliases().nextElement());

			return true;

		} catch (KeyStoreHandlingException | IOException | UnexpectedException e) {
			throw e;
		} catch (KeyStoreException | NoSuchAlgorithmException | CertificateException e) {
			throw new KeyStoreHandlingException("Ocurrió un problema con la manipulación del KeyStore.", e);
		} catch (Exception e) {
			throw new UnexpectedException("Ocurrió un problema inesperado.", e);
		} finally {
			if (keyStorePass != null) {
				keyStorePass.close();
			}
		}
	}

	/**
	 * Obtiene el par de claves a utilizar para la firma del documento.
	 * 
	 * @throws KeyStoreHandlingException
	 * @throws UnexpectedException
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void selectKeyPair(String keyAlias) throws KeyStoreHandlingException, UnexpectedException {
		try {
			// The fields are assigned one by one. If a later step throws, the earlier fields
			// already hold values for the new alias while the rest keep the old selection. An
			// entry that is not a private key causes a ClassCastException, reported as
			// UnexpectedException.
			mSelectedPrivateKey = (PrivateKey) mKeyStore.getKey(keyAlias, mKeyStorePassword.toCharArray());
			mSelectedCertificate = (X509Certificate) mKeyStore.getCertificate(keyAlias);
			// A Certificate[] list cannot be cast directly to List<X509Certificate>, hence the
			// cast through List<?>. Elements are not checked here. The result is a fixed-size list
			// backed by the array, so add or remove on it throws. A null chain makes Arrays.asList
			// throw, which is reported as UnexpectedException.
			mCertificateChain = (List<X509Certificate>) (List<?>) Arrays.asList(mKeyStore.getCertificateChain(keyAlias));
		} catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
			throw new KeyStoreHandlingException("Ocurrió un problema con la manipulación del KeyStore.", e);
		} catch (Exception e) {
			throw new UnexpectedException("Ocurrió un problema inesperado.", e);
		}
	}

	/**
	 * Obtiene la clave privada.
	 * 
	 * @return Clave privada seleccionada por el usuario
	 */
	@Override
	public PrivateKey getSelectedPrivateKey() {
		return mSelectedPrivateKey;
	}

	/**
	 * Obtiene la clave pública.
	 * 
	 * @return Clave pública seleccionada por el usuario
	 */
	@Override
	public PublicKey getSelectedPublicKey() {
		// Null until a key pair has been selected.
		return mSelectedCertificate != null ? mSelectedCertificate.getPublicKey() : null;
	}

	/**
	 * Obtiene el certificado seleccionado por el usuario.
	 * 
	 * @return Certificado seleccionado por el usuario
	 */
	@Override
	public X509Certificate getSelectedCertificate() {
		return mSelectedCertificate;
	}

	@Override
	public List<X509Certificate> getCertificateChain() {
		// Null until a key pair has been selected; afterwards a fixed-size list.
		return mCertificateChain;
	}

	@Override
	public byte[] signFile(byte[] file, FileFormat format, boolean visible)
			throws UnsupportedFormatException, SignatureOperationException, NullSignerException, IOException,
			UnexpectedException {
		try {
			byte[] signedFile = null;
			// Excel, Word and PowerPoint all go to the single Office signer. A null format fails
			// at format.name() in the else branch and is reported as UnexpectedException.
			if (format == FileFormat.EXCEL || format == FileFormat.WORD || format == FileFormat.POWER_POINT) {
				if (mOfficeSigner == null) {
					throw new NullSignerException("El firmante de Office es nulo.");
				}
				signedFile = mOfficeSigner.signOfficeDoc(file, visible);
			} else if (format == FileFormat.PDF) {
				if (mPdfSigner == null) {
					throw new NullSignerException("El firmante de pdf es nulo.");
				}
				signedFile = mPdfSigner.signPdf(file, visible);
			} else {
				throw new UnsupportedFormatException(
						"El formato " + format.name() + " no está soportado por esta función.");
			}
			return signedFile;
		} catch (SignatureOperationException | UnexpectedException | NullSignerException
				| UnsupportedFormatException | IOException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("Ocurrió un problema inesperado.", e);
		}
	}

	@Override
	public byte[] signFile(byte[] file, FileFormat format, boolean visible,
			DigitalSignaturePosition digitalSignaturePosition, Integer pageSignature)
			throws UnsupportedFormatException, SignatureOperationException, NullSignerException, IOException,
			UnexpectedException {
		try {
			byte[] signedFile = null;
			// Explicit positioning is supported only for PDF. Office formats get
			// UnsupportedFormatException here even when an Office signer is set.
			if (format == FileFormat.PDF) {
				if (mPdfSigner == null) {
					throw new NullSignerException("El firmante de pdf es nulo.");
				}
				signedFile = mPdfSigner.signPdf(file, visible, digitalSignaturePosition, pageSignature);
			} else {
				throw new UnsupportedFormatException(
						"El formato " + format.name() + " no está soportado por esta función.");
			}
			return signedFile;
		} catch (SignatureOperationException | UnexpectedException | NullSignerException
				| UnsupportedFormatException | IOException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("Ocurrió un problema inesperado.", e);
		}
	}

	@Override
	public byte[] signFile(byte[] file, FileFormat format, boolean visible, double positionX, double positionY,
			Integer pageSignature) throws UnsupportedFormatException, SignatureOperationException, NullSignerException,
			IOException, UnexpectedException {
		try {
			byte[] signedFile = null;
			// Same as the position-enum overload: only PDF is accepted. The coordinates and page
			// are passed to the PDF signer without checks.
			if (format == FileFormat.PDF) {
				if (mPdfSigner == null) {
					throw new NullSignerException("El firmante de pdf es nulo.");
				}
				signedFile = mPdfSigner.signPdf(file, visible, positionX, positionY, pageSignature);
			} else {
				throw new UnsupportedFormatException(
						"El formato " + format.name() + " no está soportado por esta función.");
			}
			return signedFile;
		} catch (SignatureOperationException | UnexpectedException | NullSignerException
				| UnsupportedFormatException | IOException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("Ocurrió un problema inesperado.", e);
		}
	}

	@Override
	public void validateSignatures(byte[] file, final FileFormat format, final SignatureListener signatureListener,
			final int shaFormat) throws SignatureValidationException, UnsupportedFormatException, IOException,
			NullSignatureValidatorException, UnexpectedException, UnsupportedOperationException {
		// The listener must be stored before dispatch, because the validator gets this object as
		// its callback and may call onSignaturesValidated during the call or later. Only one
		// listener is held, so a second call replaces the first, and later results of the first
		// validation go to the new listener.
		mSignatureListener = signatureListener;
		try {
			// The inner try turns undeclared exceptions into UnexpectedException. The outer try
			// then clears the listener on any failure, so results are not forwarded to a caller
			// whose call already threw.
			try {
				if (format == FileFormat.EXCEL || format == FileFormat.WORD || format == FileFormat.POWER_POINT) {
					if (mOfficeSignaturesValidator == null) {
						throw new NullSignatureValidatorException(
								"El validador de firmas de documentos de Office es nulo.");
					}
					mOfficeSignaturesValidator.validateOfficeSignatures(file, this, shaFormat);
				} else if (format == FileFormat.PDF) {
					if (mPdfSignaturesValidator == null) {
						throw new NullSignatureValidatorException("El validador de firmas de documentos pdf es nulo.");
					}
					mPdfSignaturesValidator.validatePdfSignatures(file, this, shaFormat);
				} else {
					throw new UnsupportedFormatException(
							"El formato " + format.name() + " no está soportado por esta función.");
				}
			} catch (SignatureValidationException | UnexpectedException | NullSignatureValidatorException
					| UnsupportedFormatException | UnsupportedOperationException | IOException e) {
				throw e;
			} catch (Exception e) {
				throw new UnexpectedException("Ocurrió un problema inesperado.", e);
			}
		} catch (Throwable e) {
			// El listener se conserva solo si la validación asíncrona se inició
			mSignatureListener = null;
			// The caught type is Throwable, but the compiler allows this rethrow because the catch
			// variable is never reassigned, so only the declared exceptions can reach it.
			throw e;
		}
	}

	@Override
	public List<SignatureValidationInfo> validateSignatures(byte[] file, FileFormat format)
			throws SignatureValidationException, UnsupportedFormatException, IOException,
			NullSignatureValidatorException, UnexpectedException, UnsupportedOperationException {
		// Synchronous variant that uses the same format routing but no listener. The returned list
		// is whatever the validator produced, including null.
		try {
			List<SignatureValidationInfo> validations = null;
			if (format == FileFormat.EXCEL || format == FileFormat.WORD || format == FileFormat.POWER_POINT) {
				if (mOfficeSignaturesValidator == null) {
					throw new NullSignatureValidatorException(
							"El validador de firmas de documentos de Office es nulo.");
				}
				validations = mOfficeSignaturesValidator.validateOfficeSignatures(file);
			} else if (format == FileFormat.PDF) {
				if (mPdfSignaturesValidator == null) {
					throw new NullSignatureValidatorException("El validador de firmas de documentos pdf es nulo.");
				}
				validations = mPdfSignaturesValidator.validatePdfSignatures(file);
			} else {
				throw new UnsupportedFormatException(
						"El formato " + format.name() + " no está soportado por esta función.");
			}
			return validations;
		} catch (SignatureValidationException | UnexpectedException | NullSignatureValidatorException
				| UnsupportedFormatException | UnsupportedOperationException | IOException e) {
			throw e;
		} catch (Exception e) {
			throw new UnexpectedException("Ocurrió un problema inesperado.", e);
		}
	}

	@Override
	public SignatureData<X509Certificate> getSignatureData() {
		// Throws NullPointerException if no key pair has been selected. The digest comes from the
		// signature on the selected certificate, the key algorithm from the selected private key,
		// which may differ from the issuer's (e.g. an EC key certified by an RSA authority).
		String keyAlgorithm = mSelectedPrivateKey.getAlgorithm();
		return new SignatureData<>(mSelectedPrivateKey, mSelectedCertificate, mCertificateChain,
				mSelectedCertificate.getSigAlgName().split("(?i)with")[0] + "with" + ("EC".equals(keyAlgorithm) ? "ECDSA" : keyAlgorithm));
	}

	@Override
	public void setPdfSigner(IPdfSigner pdfSigner) {
		this.mPdfSigner = pdfSigner;
	}

	@Override
	public IPdfSigner getPdfSigner() {
		return mPdfSigner;
	}

	@Override
	public void setPdfSignatureValidator(IPdfSignatureValidator pdfValidator) {
		this.mPdfSignaturesValidator = pdfValidator;
	}

	@Override
	public IPdfSignatureValidator getPdfSignatureValidator() {
		return mPdfSignaturesValidator;
	}

	@Override
	public void setOfficeSignatureValidator(IOfficeSignatureValidator officeValidator) {
		mOfficeSignaturesValidator = officeValidator;
	}

	@Override
	public IOfficeSignatureValidator getOfficeSignatureValidator() {
		return mOfficeSignaturesValidator;
	}

	@Override
	public void setOfficeSigner(IOfficeSigner officeSigner) {
		mOfficeSigner = officeSigner;
	}

	@Override
	public IOfficeSigner getOfficeSigner() {
		return mOfficeSigner;
	}

	@Override
	public ICertificateValidator.CertificateStatus validateCertificate(X509Certificate certificate,
			Set<TrustAnchor> trustAnchors, List<X509Certificate> crlList) throws CertificateValidationException,
			NullCertificateValidatorException, UnexpectedException {
		// The UNKNOWN default is never returned, because the missing-validator case throws.
		ICertificateValidator.CertificateStatus certificateStatus = ICertificateValidator.CertificateStatus.UNKNOWN;
		if (mCertificateValidator != null) {
			certificateStatus = mCertificateValidator.validateCertificate(certificate, trustAnchors, crlList);
		} else {
			throw new NullCertificateValidatorException("El validador de certificados es nulo.");
		}
		return certificateStatus;
	}

	@Override
	public ICertificateValidator.CertificateStatus validateCertificate(Set<TrustAnchor> trustAnchors,
			List<X509Certificate> crlList)
			throws CertificateValidationException, NullCertificateValidatorException, UnexpectedException {
		// Uses the currently selected certificate, which is null before any key pair has been
		// selected. That null is passed to the validator unchanged.
		return validateCertificate(mSelectedCertificate, trustAnchors, crlList);
	}

	@Override
	public KeyStore getKeyStore() {
		return mKeyStore;
	}

	@Override
	public String getKeyStorePassword() {
		// The store password is kept as a String and returned as-is to any caller.
		return mKeyStorePassword;
	}

	@Override
	public void setCertificateValidator(ICertificateValidator certificateValidator) {
		this.mCertificateValidator = certificateValidator;
	}

	@Override
	public ICertificateValidator getCertificateValidator() {
		return mCertificateValidator;
	}

	@Override
	public void onSignaturesValidated(List<SignatureValidationInfo> validations, Constants.AsyncResult result,
			String fileName, String fileId, int numValidation) {
		// Results that arrive when no listener is stored, such as after a failed
		// validateSignatures call, are dropped without notice.
		if(mSignatureListener != null) {
			mSignatureListener.onSignaturesValidated(validations, result, fileName, fileId, numValidation);
		}

	}
}
