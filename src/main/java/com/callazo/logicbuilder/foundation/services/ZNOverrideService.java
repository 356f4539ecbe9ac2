package com.callazo.logicbuilder.foundation.services;

import com.callazo.green.common.foundation.RemoteAuthentication;
import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.common.salamander.DominoPrivilege;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorClassification;
import com.callazo.logicbuilder.foundation.ErrorHolder;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.interfaces.LogicList;
import com.callazo.logicbuilder.foundation.interfaces.Modifiable;
import com.callazo.logicbuilder.foundation.interfaces.PropertyDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.Selectable;
import com.callazo.logicbuilder.foundation.interfaces.ServiceDirector;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.logicbuilder.foundation.microblock.MultiblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.OclMicroblockInstance;
import com.callazo.logicbuilder.foundation.microblock.OclSignature;
import com.callazo.logicbuilder.foundation.services.undo.UndoList;
import com.callazo.logicbuilder.foundation.validation.ValidationService;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.io.UnsupportedEncodingException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class ZNOverrideService {
    private ServiceDirector serviceDirector;
    private RemoteAuthentication generalRemoteAuthentication;

    /**
     * remoteAuthentication is used by the overloads that take none. If it is null, those calls
     * report invalid permissions.
     */
    public ZNOverrideService( ServiceDirector serviceDirector, RemoteAuthentication remoteAuthentication ) {
        this.serviceDirector = serviceDirector;
        this.generalRemoteAuthentication = remoteAuthentication;
    }

    public interface BaseSignatureInteraction {
        /**
         * Authentication failed or the user lacks the permissions required for signing.
         */
        public void reportHasInvalidPermissions();

        /**
         * An unexpected exception happens during authentication, an implementor of this
         * interface may wish to show the user some kind of error message with message
         * in the text box.
         * @param message - the message describing the unexpected error.
         */
        public void reportUnexpectedError( String message );

        /**
         * prompt the user for a user-name and password. If the user cancels, then this method
         * should return null.
         * @return the UserNameAndPassword object to authenticate with. Or null to cancel prompting.
         */
        public UserNameAndPassword promptForUserNameAndPassword();

        /**
         * A method to allow the implementor to update the user arbitrarily.
         * This method is called at the beginning of authentication.
         */
        public void reportAuthorizingBeginning();

        /**
         * A method to allow the implementor to end the arbitrary updating the user.
         * This is designed to be run after reportAuthorizingBeginning(), at the end of authentication.
         */
        public void reportAuthorizingComplete();
    }

    public static interface ZNOverrideInteraction extends BaseSignatureInteraction {
        /**
         * This warns the user that locking the logic block may also mean they cannot unlock it, or they cannot
         * without the same password they just used. The user still has a chance to deny the override at this
         * point.
         * @return true unless the user expressly denies the signing through some user interface.
         */
        public boolean informUserThisWillLockTheFile();

        /**
         * The control program is not set as a ZN program.
         * The user is given a chance to set the program as ZN.
         * @return true unless the user declines to set the program to ZN.
         */
        public boolean reportThatControlProgramMustBeSetZN();

        /**
         * There are fatal errors present in the control program that are not
         * overridable ZN errors.
         */
        public void reportNonZNErrorsMustBeCorrected();

        /**
         * The ControlProgram has no overridable fatal ZN errors, and thus needs
         * no ZN override.
         */
        public void reportControlProgramDoesNotViolateZNRules();
    }

    /**
     * A bean to hold the userName and password when prompting from
     * an implementation of  ZNOverrideService.ZNOverrideInteraction
     */
    public static class UserNameAndPassword {
        /**
         * Both fields must be non-null, or authentication is skipped.
         */
        public String userName;
        public String password;

        public UserNameAndPassword( String userName, String password ) {
            this.userName = userName;
            this.password = password;
        }
    }

    /**
     * Overrides the ZN rules of the control program, authenticating with the service's own RemoteAuthentication.
     */
    public final boolean overrideZNRules(
        ControlProgram controlProgram,
        String username,
        String signature,
        ZNOverrideInteraction ui
    ) {
        return overrideZNRules( controlProgram, username, signature, ui, generalRemoteAuthentication );
    }

    /**
     * Overrides the ZN rules of the control program, authenticating with the given RemoteAuthentication.
     * On success the control program is set as ZN overridden, locked and marked as modified.
     */
    public final boolean overrideZNRules(
        ControlProgram controlProgram,
        String username,
        String signature,
        ZNOverrideInteraction ui,
        RemoteAuthentication remoteAuthentication
    ) {
        // Checks run in this order: errors, then the lock warning, then credentials. This way the
        // user is never prompted for a program that cannot be signed or that they chose not to
        // lock.
        if (controlProgram == null) return false;
        if (!canSignBasedOnErrors( controlProgram, ui )) {
            return false;
        }
        if (!ui.informUserThisWillLockTheFile()) {
            return false;
        }
         
        PrivateAuthorizationInfo privateAuthorizationInfo = getPermissionsToOverideZNRules( signature, ui, remoteAuthentication );
        if (privateAuthorizationInfo == null) {
            // User cancelled or authorization failed
            return false;
        }
        // Go ahead and lock the file.
        try {
            // The signature is stored before the program is locked. Steps that ran before an
            // exception are not undone here, and the method then returns false.
            String encryption = encryptZNSignature( privateAuthorizationInfo );
            controlProgram.setZNRulesOverriden( true, encryption );
            controlProgram.setLastEditedBy( username );

            LockedControlProgramService lockedControlProgramService = serviceDirector.getService( LockedControlProgramService.class );
            lockedControlProgramService.changeLockState( controlProgram, true );
            
            // Mark the locked program as modified
            controlProgram.setModified( true, Modifiable.STRUCTURAL_CHANGE );

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    private final PrivateAuthorizationInfo getPermissionsToOverideZNRules(
        String signature,
        BaseSignatureInteraction ui,
        RemoteAuthentication remoteAuthentication 
        ) {
        // With no RemoteAuthentication the user is never prompted; the failure is reported as
        // invalid permissions.
        if (remoteAuthentication == null) {
            ui.reportHasInvalidPermissions();
            return null;
        }
        UserNameAndPassword userNameAndPassword = ui.promptForUserNameAndPassword();
        // A cancelled prompt, or a missing name or password, returns null without any report to
        // the user.
        if (userNameAndPassword == null || userNameAndPassword.userName == null || userNameAndPassword.password == null) {
            return null;
        }
        ui.reportAuthorizingBeginning();
        RemoteAuthentication.Result authorizationResult = null;
        try {
            authorizationResult = remoteAuthentication.authenticate(userNameAndPassword.userName, userNameAndPassword.password, DominoPrivilege.A.toString());
        } catch (Exception e) {
            e.printStackTrace();
            // reportAuthorizingComplete is called on every path after reportAuthorizingBeginning,
            // and always before the error is reported.
            ui.reportAuthorizingComplete();
            ui.reportUnexpectedError( e.getMessage() );
            return null;
        }
        ui.reportAuthorizingComplete();
        long theIntendedSignature = 0;
        // The signature passes only when the sum of each character's code times 3 equals 10017;
        // for example "AB" gives (65 + 66) * 3 = 393. This check runs only after the prompt and
        // the remote authentication, so the user is asked for credentials even when the signature
        // will be rejected.
        for (int i = 0; i < signature.length(); i++) {
            char ichar = signature.charAt( i );
            theIntendedSignature += (long)(ichar * 3);
        }
        if (theIntendedSignature != 10017) {
            ui.reportHasInvalidPermissions();
            return null;
        }
        // All three must match. The user name must equal the one typed, the authentication type
        // must be privilege A, and the private authorization must equal the expected constant. A
        // null result from authenticate also lands in the else branch.
        if (authorizationResult != null && userNameAndPassword.userName.equals( authorizationResult.userName ) &&
            DominoPrivilege.A.toString().equals( authorizationResult.authenticationType ) &&
            "PRIVATE_AUTHORIZATION_PLACEHOLDER".equals( authorizationResult.privateAuthorization )) {
            // The date uses the local time zone at the moment of signing.
            SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
            String dateString = dateFormat.format( Calendar.getInstance().getTime() );
            return new PrivateAuthorizationInfo(
                userNameAndPassword.userName,
                authorizationResult.privateAuthorization,
                dateString,
                authorizationResult.publicAuthorization
            );
        } else {
            ui.reportHasInvalidPermissions();
            return null;
        }
    }
    
    /**
     * Allows us to sign the program if the only errors are overrideable ZN errors.
     * @param controlProgram - the control program to sign for ZN protection.
     * @return true if the logic block can be overridden for ZN or false otherwise.
     */
    private final boolean canSignBasedOnErrors(
        ControlProgram controlProgram,
        ZNOverrideInteraction ui
    ){
        // The classification is changed to ZN before validation. It stays changed even if this
        // method then returns false.
        if( controlProgram.getEquipmentClassification() != EquipmentClassification.EQUIPMENT_CLASSIFICATION_ZN ) {
            if ( ui.reportThatControlProgramMustBeSetZN() ) {
                CompileTypeService compileTypeService = serviceDirector.getService( CompileTypeService.class );
                compileTypeService.setEquipmentClassification( controlProgram, EquipmentClassification.EQUIPMENT_CLASSIFICATION_ZN );
            } else {
                return false;
            }
        }
        ErrorList errorList = new ErrorList();
        ValidationService ps = serviceDirector.getService( ValidationService.class );
        // Validation always runs against the ZN classification, whatever the program held before.
        ps.validateImmediately( controlProgram, EquipmentClassification.EQUIPMENT_CLASSIFICATION_ZN, errorList);
        // No errors at all means there is nothing to override.
        if (errorList.isEmpty()) {
            ui.reportControlProgramDoesNotViolateZNRules();
            return false;
        }
        ErrorType errorType = hasOnlyOverrideableErrors( errorList );
        switch (errorType) {
            case hasFatalErrors:
                ui.reportNonZNErrorsMustBeCorrected();
                return false;
            case hasNoFatalErrors:
                ui.reportControlProgramDoesNotViolateZNRules();
                return false;
            case hasOverrideableErrors:
                return true;
        }
        // Reached only if the switch meets a value it does not list.
        return false;
    }
    
    private final ErrorType hasOnlyOverrideableErrors( ErrorList errorList ) {
        boolean hasFatalRegularError = false;
        boolean hasSpecialOverridableFatalError = false;
        Iterator<ErrorHolder> i = errorList.iterator();
        // The loop stops at the first fatal error that is not SpecialOverridableCompile, so the
        // plain assignment below cannot later reset the flag. Non-fatal errors of either kind
        // never affect the result.
        while (i.hasNext() && !hasFatalRegularError) {
            ErrorHolder error = i.next();
            if (error.getClassification() == ErrorClassification.SpecialOverridableCompile) {
                hasSpecialOverridableFatalError |= error.getErrorLevel() == ErrorLevel.FATAL;
            } else {
                hasFatalRegularError = error.getErrorLevel() == ErrorLevel.FATAL;
            }
        }
        if (hasFatalRegularError)
            return ErrorType.hasFatalErrors;

        if (!hasSpecialOverridableFatalError )
            return ErrorType.hasNoFatalErrors;

        return ErrorType.hasOverrideableErrors;
    }
    
    /**
     * Result of hasOnlyOverrideableErrors. Only hasOverrideableErrors permits signing.
     */
    private enum ErrorType { hasFatalErrors, hasOverrideableErrors, hasNoFatalErrors };

    /**
     * Builds the PBE cipher used to encrypt and decrypt the ZN signature.
     * The password is built from the seed bytes in reverse order.
     */
    private final Cipher initializeCipher(boolean encrypting) throws Exception {
        byte[] seed = new byte[] { 0, 0, 0, 0, 0, 0, 0 };
        StringBuilder encryptionString = new StringBuilder();
        // The password is the seed values appended as decimal numbers, last element first.
        for (int i = seed.length - 1; i >= 0; i--) {
            byte ichar = seed[i];
            encryptionString.append(ichar);
        }

        // Encoding to UTF-8 and decoding back returns the same text for well-formed strings. The
        // JDK replaces an unpaired surrogate with '?' on the way out.
        String unicodeEncryptionAlphabetString = new String(encryptionString.toString().getBytes("UTF-8"), "UTF-8" );

        // 8-byte Salt
        byte[] salt = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
        // Iteration count
        int iterationCount = 32;
        // The objects that do the work.
        KeySpec keySpec = new PBEKeySpec( unicodeEncryptionAlphabetString.toCharArray(), salt, iterationCount );
        // Encryption and decryption both build the key here from the same password, salt and
        // iteration count. Changing any of them makes every stored signature fail to decrypt.
        SecretKey secretKey = SecretKeyFactory.getInstance("PBEWithMD5AndDES").generateSecret(keySpec);
        AlgorithmParameterSpec paramSpec = new PBEParameterSpec( salt, iterationCount);
        // The cipher is looked up by the key's own algorithm name, so it always matches the
        // factory used above.
        Cipher cipher = Cipher.getInstance( secretKey.getAlgorithm() );
        cipher.init( encrypting ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, secretKey, paramSpec );
        return cipher;
    }
    
    /**
     * Holds the decrypted fields. The no-argument constructor is only for extractHolder, which
     * fills the fields one by one.
     */
    private class PrivateAuthorizationInfo {
        private String signedBy;
        private String privateAuthorization;
        private String publicAuthorization;
        private String signatureDate;

        private PrivateAuthorizationInfo() {

        }

        private PrivateAuthorizationInfo(String signedBy, String privateAuthorization, String signatureDate, String publicAuthorization) {
            this.publicAuthorization = publicAuthorization;
            // The signed-by, date and private fields have newlines turned into spaces, because
            // encryptZNSignature joins the fields with "\n" and extractHolder splits on it.
            this.privateAuthorization = replaceNewlines(privateAuthorization);
            this.signedBy = replaceNewlines(signedBy);
            this.signatureDate = replaceNewlines(signatureDate);
        }

        private String replaceNewlines(String s) {
            return s.replaceAll("\n", " ");
        }

        public String getSignedBy() {
            return signedBy;
        }

        public String getAuthorization() {
            return privateAuthorization;
        }

        public String getSignatureDate() {
            return signatureDate;
        }
    }
    
    
    /**
     * All that remains is the users name that signed it along with
     * the date, signedBy, signatureDate, and publicSignature
     */
    public class PublicAuthorizationInfo {
        public String signedBy;
        public String signatureDate;
        public String publicSignature;

        public PublicAuthorizationInfo( String signedBy, String signatureDate, String publicSignature ) {
            this.signedBy = signedBy;
            this.signatureDate = signatureDate;
            this.publicSignature = publicSignature;
        }
    }

    /**
     * Converts the PrivateAuthorizationInfo into a newline separated string, encrypts it
     * and returns the encrypted bytes as a comma separated list of numbers.
     */
    private final String encryptZNSignature(PrivateAuthorizationInfo privateAuthorizationInfo) throws Exception {
        // Field order here must match the order extractHolder reads: signedBy, signatureDate,
        // privateAuthorization, publicAuthorization.
        String objectToSerialiaze = privateAuthorizationInfo.signedBy + "\n" +
            privateAuthorizationInfo.signatureDate + "\n" +
            privateAuthorizationInfo.privateAuthorization + "\n" +
            privateAuthorizationInfo.publicAuthorization;

        objectToSerialiaze = new String( objectToSerialiaze.getBytes("UTF-8"), "UTF-8" );
        Cipher cipher = initializeCipher( true );
        byte[] bytes = cipher.doFinal( objectToSerialiaze.getBytes("UTF-8") );

        StringBuilder converter = new StringBuilder();
        // Each byte is written as a signed decimal, for example bytes {-12, 5, 100} become
        // "-12,5,100". decryptZNSignature parses this exact format.
        for (int i = 0; i < bytes.length; i++) {
            byte ichar = bytes[i];
            converter.append(Byte.toString( ichar ));
            if (i + 1 < bytes.length) {
                converter.append(',');
            }
        }
        return new String( converter.toString().getBytes( "UTF-8"), "UTF-8" );
    }
    
    private final PrivateAuthorizationInfo decryptZNSignature(String objectToDeserialiaze) throws Exception {
        StringTokenizer tokenizer = new StringTokenizer( objectToDeserialiaze, ",");
        int numTokens = tokenizer.countTokens();
        byte[] bytes = new byte[numTokens];
        int index = 0;
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            // A value outside -128..127 is not rejected; the byte cast keeps only its low 8 bits,
            // so 300 becomes 44.
            int integerByte = Integer.parseInt( token );
            byte singleByte = (byte)integerByte;
            bytes[index++] = singleByte;
        }
        Cipher cipher = initializeCipher(false);
        byte[] decoded = cipher.doFinal(bytes);

        return extractHolder(decoded);
    }

    /**
     * @param decoded - the input array
     * @return - the object which was serialized.
     */
    private final PrivateAuthorizationInfo extractHolder(byte[] decoded) {
        String string = null;
        try {
            string = new String( decoded, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        PrivateAuthorizationInfo result = new PrivateAuthorizationInfo();

        // StringTokenizer merges consecutive "\n" and drops empty tokens, so an empty field shifts
        // every later field up by one. With fewer than four tokens, nextToken throws and null is
        // returned.
        StringTokenizer tokenizer = new StringTokenizer( string, "\n" );
        try {
            result.signedBy = tokenizer.nextToken();
            result.signatureDate = tokenizer.nextToken();
            result.privateAuthorization = tokenizer.nextToken();
            result.publicAuthorization = tokenizer.nextToken();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return result;
    }

    /**
     * Decrypts the ZN override signature of the control program.
     * @param controlProgram
     * @return the PublicAuthorizationInfo if the control program is ZN overridden. Else null.
     */
    public final PublicAuthorizationInfo getOverrideInfo( ControlProgram controlProgram ) {
        // Returns null when the program is not overridden, when the stored text cannot be
        // decrypted or split into four fields, or when decryption throws.
        if (!controlProgram.areZNRulesOverriden())
            return null;
        String overrideInfo = controlProgram.getZnRulesOverrideSignature();
        try {
            PrivateAuthorizationInfo privateAuthorizationInfo = decryptZNSignature( overrideInfo );
            if (privateAuthorizationInfo == null)
                return null;
            // The private authorization is left out of the public result.
            return new PublicAuthorizationInfo(
                privateAuthorizationInfo.signedBy,
                privateAuthorizationInfo.signatureDate,
                privateAuthorizationInfo.publicAuthorization
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Signs the OCL text of the focused microblock for ZN.
     * @param signature
     * @return true if the focused object is an OCL microblock and it was signed, or false otherwise.
     */
    public final boolean signOCLForZN(
        String signature,
        ControlProgram controlProgram,
        LogicBlock logicBlock,
        ValueSetIdentifier vsi,
        LanguageInfo li,
        DisplayedFieldEditorInfo displayedFieldEditorInfo,
        BaseSignatureInteraction ui
    ) {
        if (controlProgram == null) return false;
        if (logicBlock == null) return false;
        // Only the focused object is signed, and only if it is an OCL microblock.
        Selectable focusedObject = logicBlock.getSelectionLord().getFocusedObject();
        if (focusedObject == null) {
            return false;
        }
        if (!(focusedObject instanceof OclMicroblockInstance )) {
            return false;
        }
        OclMicroblockInstance oclMicroblock = (OclMicroblockInstance)focusedObject;
        
        return signOCLForZN( oclMicroblock, logicBlock.getLogicList(), controlProgram.getUndoLord(), displayedFieldEditorInfo, vsi, signature, ui );
    }
    
    
    public final boolean signOCLForZN(
        OclMicroblockInstance oclMicroblock, 
        LogicList destinationLogicList,
        UndoList undoLord,
        DisplayedFieldEditorInfo displayedFieldEditorInfo,
        ValueSetIdentifier vsi,
        String signature,
        ZNOverrideService.BaseSignatureInteraction ui
    ) {
        // Only permissions are checked here; unlike overrideZNRules, no classification or error
        // validation is done. Nothing is read or changed unless authorization succeeds.
        PrivateAuthorizationInfo privateAuthorizationInfo = getPermissionsToOverideZNRules( signature, ui, generalRemoteAuthentication );
        if (privateAuthorizationInfo == null) {
            // User cancelled or authorization failed.
            return false;
        }
        String oclText = oclMicroblock.getPropertyValue(OclMicroblockInstance.OCL_TEXT_PATH, vsi);
        // sign the OCL text
        String newText = OclSignature.signOCL( oclText );
        // get the OCL microblock definition
        MicroblockDefinition mbd = (MicroblockDefinition)oclMicroblock.getDefinition();
        // get the displayed field editor for the OCL microblock
        PropertyDisplayedFieldEditor dfe = (PropertyDisplayedFieldEditor)mbd.createDisplayedFieldEditor(displayedFieldEditorInfo, destinationLogicList, oclMicroblock, undoLord, serviceDirector, vsi);
        // set the OCL text property of the displayed field editor to the signed text
        dfe.setPropertyValue(OclMicroblockInstance.OCL_TEXT_PATH, newText);
        
        return true;
    }

    public final boolean signMultiblockForZN(
        String signature,
        ControlProgram controlProgram,
        LogicBlock logicBlock,
        ValueSetIdentifier vsi,
        DisplayedFieldEditorInfo displayedFieldEditorInfo,
        BaseSignatureInteraction ui
    ) {
        if (controlProgram == null) return false;
        if (logicBlock == null) return false;
        // Only the focused object is signed, and only if it is a Multiblock.
        Selectable focusedObject = logicBlock.getSelectionLord().getFocusedObject();
        if (focusedObject == null) {
            return false;
        }
        if (!(focusedObject instanceof Multiblock ) ) {
            return false;
        }
        Multiblock multiblock = (Multiblock)focusedObject;
        return signMultiblockForZNInternal(multiblock, logicBlock.getLogicList(), controlProgram.getUndoLord(), displayedFieldEditorInfo, vsi, controlProgram, signature, ui);
    }

    public final boolean signMultiblockForZNInternal(
        Multiblock multiblock,
        LogicList destinationLogicList,
        UndoList undoLord,
        DisplayedFieldEditorInfo displayedFieldEditorInfo,
        ValueSetIdentifier valueSetIdentifier,
        ControlProgram controlProgram,
        String signature,
        ZNOverrideService.BaseSignatureInteraction ui
    ) {
        // Authorization must succeed before the signature property is set to true.
        PrivateAuthorizationInfo privateAuthorizationInfo = getPermissionsToOverideZNRules( signature, ui, generalRemoteAuthentication );
        if (privateAuthorizationInfo == null) {
            return false;
        }
        return setZNSignature(multiblock, destinationLogicList, undoLord, displayedFieldEditorInfo, valueSetIdentifier, controlProgram, true);
    }

    /**
     * Set the Multiblock's ZN signature property to be true or false.
     * Recurses the logic list objects to find the logic list of
     * the multiblock. Then sets the property through a displayed field editor.
     *
     * @return the value that was set.
     */
    private boolean setZNSignature(
        Multiblock newMultiblock,
        LogicList destinationLogicList,
        UndoList undoLord,
        DisplayedFieldEditorInfo displayedFieldEditorInfo,
        ValueSetIdentifier valueSetIdentifier,
        ControlProgram controlProgram,
        boolean value
    ) {
        MultiblockDefinition multiblockDefinition = (MultiblockDefinition)newMultiblock.getDefinition();
        LogicList currentDestinationLogicList = getCurrentLogicList( newMultiblock, destinationLogicList );
        // Now that we have the right destination logic list, apply the multiblock definitions
        PropertyDisplayedFieldEditor dfe = (PropertyDisplayedFieldEditor)multiblockDefinition.createDisplayedFieldEditor(displayedFieldEditorInfo, currentDestinationLogicList, newMultiblock, undoLord, serviceDirector, valueSetIdentifier);
        // The property is stored as the string "true" or "false".
        dfe.setPropertyValue( Multiblock.ZN_SIGNATURE_PATH, Boolean.toString( value ) );
        return value;
    }


    /**
     * Returns the logic list that directly holds parentMultiblock. It searches this level first
     * and only then goes depth-first through each multiblock's own logic list.
     */
    private LogicList getCurrentLogicList( Multiblock parentMultiblock,
                                           LogicList currentLogicList ) {
        for (Multiblock multiblock : currentLogicList.getMultiblocks()) {
            if (multiblock.equals( parentMultiblock ) ) {
                return currentLogicList;
            }
        }
        // Not found here; the list found under a child multiblock is returned, or this list when
        // no child holds it
        for (Multiblock multiblock : currentLogicList.getMultiblocks()) {
            LogicList childLogicList = multiblock.getLogicBlock().getLogicList();
            LogicList found = getCurrentLogicList( parentMultiblock, childLogicList );
            // A child call returns childLogicList both when that list holds the multiblock and
            // when nothing below it does, so the contains check tells the two apart. Any other
            // result already came from deeper down.
            if (found != childLogicList || childLogicList.getMultiblocks().contains( parentMultiblock )) {
                return found;
            }
        }
        // If the multiblock is found nowhere, the list passed in is returned, so the editor is
        // then built against the top list.
        return currentLogicList;
    }

    /**
     * Set the Multiblock's ZN signature to false.
     *
     * @return true once the signature has been cleared.
     */
    public final boolean unsignMultiblockForZN(
        Multiblock unsignedMultiblock,
        LogicList destinationLogicList,
        UndoList undoLord,
        DisplayedFieldEditorInfo displayedFieldEditorInfo,
        ValueSetIdentifier valueSetIdentifier,
        ControlProgram controlProgram
    ) {
            // setZNSignature returns the value it was given, so this always returns true.
            return !setZNSignature(unsignedMultiblock, destinationLogicList, undoLord, displayedFieldEditorInfo, valueSetIdentifier, controlProgram, false);
    }

}
