/*
 * Holds shared values: a set of separator characters for source text, the integer code for each
 * token kind in the binary token stream, and an enum of error kinds. Implementing classes can use
 * these names unqualified, as the report builder that maps codes back to names does.
 */
package com.callazo.green.gcp;

public interface OclConstants
{
	/**
	 * Separators for source text are space, tab, carriage return, line feed, comma, both
	 * parentheses, the caret, the four arithmetic signs, the comparison signs and the NUL
	 * character.
	 */
	final static String delimiters = " \t\r\n,()^+-*/<>=\0";


	/**
	 * Codes 0 to 3 describe layout. The report starts a new numbered line on NEWLINE_TOK and reads
	 * one operand byte after MULTSPACE_TOK.
	 */
	final static int TERMINATE_TOK = 0;
	final static int SINGSPACE_TOK = 1;
	final static int MULTSPACE_TOK = 2;
	final static int NEWLINE_TOK   = 3;
	/**
	 * Codes 8 to 12 carry an inline value right after the code: BYTE one byte, WORD two, LONG
	 * four, IEEE a four-byte float, and MMSS two single bytes.
	 */
	final static int BYTE_TOK      = 8;
	final static int WORD_TOK      = 9;
	final static int LONG_TOK      = 10;
	final static int IEEE_TOK      = 11;
	final static int MMSS_TOK      = 12;
	/**
	 * Operator codes run from 16 to 32 and have no operand bytes.
	 */
	final static int OR_TOK        = 16;
	final static int XOR_TOK       = 17;
	final static int AND_TOK       = 18;
	final static int EQ_TOK        = 19;
	final static int NE_TOK        = 20;
	final static int LT_TOK        = 21;
	final static int LE_TOK        = 22;
	final static int GT_TOK        = 23;
	final static int GE_TOK        = 24;
	final static int HMS_TOK       = 25;
	final static int PLUS_TOK      = 26;
	final static int MINUS_TOK     = 27;
	final static int TIMES_TOK     = 28;
	final static int DIV_TOK       = 29;
	final static int NOT_TOK       = 31;
	final static int MOD_TOK       = 32;
	/**
	 * Control-flow codes 40 to 57 and function codes 64 to 82 also stand alone, with no operand
	 * bytes read in the report.
	 */
	final static int IF_TOK        = 40;
	final static int BEGIN_TOK     = 41;
	final static int ELSE_TOK      = 42;
	final static int END_TOK       = 43;
	final static int GOSUB_TOK     = 44;
	final static int GOTO_TOK      = 45;
	final static int LPRN_TOK      = 46;
	final static int RPRN_TOK      = 47;
	final static int COMMA_TOK     = 48;
	final static int EXITLOOP_TOK  = 49;
	final static int WHILE_TOK     = 50;
	final static int EXITPROG_TOK  = 51;
	final static int RETN_TOK      = 52;
	final static int DO_TOK        = 53;
	final static int THEN_TOK      = 54;
	final static int EVERY_TOK     = 55;
	final static int IFONCE_TOK    = 56;
	final static int DELAY_TOK     = 57;
	final static int AVG_TOK       = 64;
	final static int MIN_TOK       = 65;
	final static int MAX_TOK       = 66;
	final static int ABS_TOK       = 67;
	final static int LMT_TOK       = 68;
	final static int RND_TOK       = 69;
	final static int TRN_TOK       = 70;
	final static int SIN_TOK       = 71;
	final static int COS_TOK       = 72;
	final static int TAN_TOK       = 73;
	final static int LN_TOK        = 74;
	final static int LOG_TOK       = 75;
	final static int TON_TOK       = 76;
	final static int TOF_TOK       = 77;
	final static int SQRT_TOK      = 78;
	final static int RATIO_TOK     = 79;
	final static int DELON_TOK     = 80;
	final static int BETWN_TOK     = 81;
	final static int POW_TOK       = 82;
	final static int LABEL_TOK     = 96;
	/**
	 * Codes 112 to 116 are each followed by one operand byte.
	 */
	final static int IN_TOK        = 112;
	final static int OUT_TOK       = 113;
	final static int VAR_TOK       = 114;
	final static int PAR_TOK       = 115;
	final static int TIMR_TOK      = 116;
	/**
	 * Codes from 128 up do not fit a signed Java byte, so they are stored as negative bytes and
	 * must be masked back. For example, 181 is stored as -75, and -75 & 0xFF gives 181 again.
	 * Every code stays at or below 255.
	 */
	final static int FBCOL_TOK     = 128;
	final static int TIME_TOK      = 129;
	final static int WDAY_TOK      = 130;
	final static int MDAY_TOK      = 131;
	final static int YDAY_TOK      = 132;
	final static int MONTH_TOK     = 133;
	final static int YEAR_TOK      = 134;
	final static int DAY_OF_WEEK_TOK = 135;
	final static int COLLFIND_TOK  = 160;
	final static int COLLSTATUS_TOK= 161;
	final static int COLLDEFIN_TOK = 162;
	final static int COLLSETIN_TOK = 163;
	final static int COLLGETIN_TOK = 164;
	final static int COLLDEFFB_TOK = 165;
	final static int COLLSETFB_TOK = 166;
	final static int PROVFIND_TOK  = 167;
	final static int PROVSTATUS_TOK= 168;
	final static int PROVDEFOUT_TOK= 169;
	final static int PROVSETOUT_TOK= 170;
	final static int PROVDEFFB_TOK = 171;
	final static int PROVGETFB_TOK = 172;
	final static int BLKCREATE_TOK = 176;
	final static int BLKREAD_TOK   = 177;
	final static int BLKWRITE_TOK  = 178;
	final static int BLKGETSTATUS_TOK= 179;
	final static int BLKGETVALUE_TOK = 180;
	final static int BLKSETVALUE_TOK = 181;

	// compiler errors
	static enum ErrorCode
	{
		/**
		 * Constants keep their declaration order, so unspecified has ordinal 0.
		 */
		unspecified,
		multipleTitles,
		illegalParenthesisUsage,
		missingClosingQuote,
		openParenthesisWithCloseParenthesis,
		closeParenthesisWithOpenParenthesis,
		beginWithoutEnd,
		endWithoutBegin
	}

}
