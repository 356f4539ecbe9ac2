/*
 * Validates field text by compiling it as OCL: a compiler exception becomes InvalidOclTextError,
 * and a successful compile is then checked for more than 16 inputs. InvalidOclTextError keeps the
 * exception and exposes its line, column and absolute positions; TooManyInputsError stores a
 * language key that is resolved only when the message is requested.
 */
package com.callazo.logicbuilder.foundation.validation.displayedfields;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.green.gcp.NibDescriptor;
import com.callazo.green.gcp.OclCompiler;
import com.callazo.green.gcp.OclCompilerException;
import com.callazo.green.gcp.OclCompilerResults;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;

public class OclTextRule2 implements DisplayedFieldRule {
    @Override
    public DisplayedFieldError validate(String fieldText, EditorType applicationType) {
        try {
            OclCompilerResults results = compileOclText(fieldText);
            // Returns null when the text compiles and has at most 16 inputs; only
            // OclCompilerException is caught, so other exceptions from the compiler propagate.
            return checkForTooManyInputs(results);
        } catch (OclCompilerException e) {
            return new InvalidOclTextError(e);
        }
    }

    @Override
    public char validateCharacter(char character) {
        return character;
    }

    @Override
    public boolean equals(DisplayedFieldRule rule) {
        return rule instanceof OclTextRule2;
    }

    private OclCompilerResults compileOclText(String fieldText) throws OclCompilerException {
        return OclCompiler.compile(fieldText);
    }

    /**
     * Static, so it can be built without an instance of the rule; its message is built in English
     * from the exception and ignores languageInfo.
     */
    public static class InvalidOclTextError implements DisplayedFieldError {
        OclCompilerException error;

        public InvalidOclTextError( final OclCompilerException error )
        {
            this.error = error;
        }

        @Override
        public String getMessage( final LanguageInfo languageInfo )
        {
            return "OCL error at line " + error.getLine( ) + ", column " + error.getColumn( ) + ": " + error.getMessage( );
        }

        public int getLineNumber( )
        {
            return error.getLine( );
        }

        public int getColumn( )
        {
            return error.getColumn( );
        }

        public int getAbsolutePosition( )
        {
            return error.getAbsolutePosition( );
        }

        public int getAbsolutePositionOfBeginningOfLine( )
        {
            return error.getAbsolutePositionOfBeginningOfLine( );
        }

        public int getAbsolutePositionOfEndingOfLine( )
        {
            return error.getAbsolutePositionOfEndingOfLine( );
        }

        /**
         * Gives callers the wrapped compiler exception itself.
         */
        public OclCompilerException getOriginalError()
        {
            return error;
        }
    }

    private DisplayedFieldError checkForTooManyInputs( final OclCompilerResults results )
    {
        // Counts every descriptor that is not an output; 16 inputs pass and 17 return
        // TooManyInputsError.
        int inputCount  = 0;
        
        NibDescriptor[] descriptors = results.getNibDescriptors();
        for ( NibDescriptor descriptor : descriptors )
            if ( !descriptor.isOutput() )
                inputCount++;
        
        if ( inputCount > 16 )
            return new TooManyInputsError( "ocl-too-many-inputs-error" ); //$NON-NLS-1$

        return null;
    }
    
    /**
     * Unlike InvalidOclTextError, this nested class is not static, so creating it needs an
     * enclosing OclTextRule2 instance.
     */
    public class TooManyInputsError
    implements DisplayedFieldError
    {
        private String message;

        public TooManyInputsError( final String message )
        {
            this.message = message;
        }

        public String getMessage( final LanguageInfo languageInfo )
        {
            return languageInfo.getText( message );
        }
    }
}
