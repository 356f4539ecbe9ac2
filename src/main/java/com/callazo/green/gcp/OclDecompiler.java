/*
 * Turns compiled results into a readable text report. resultsToString writes the nib and property
 * descriptors, then passes the raw byte array to xdataToString. That method reads a fixed ten-byte
 * header and hands the same ByteBuffer, now past the header, to tokensToString along with the next
 * line number. tokensToString walks the remaining bytes one code at a time, writing a name for
 * each code and reading the operand bytes that certain codes carry. The buffer position is the
 * only state shared between these steps, so each case must consume exactly its own operand bytes
 * for the codes after it to line up.
 */
package com.callazo.green.gcp;

import java.nio.ByteBuffer;

/**
 * A very, very simple decompiler for gcp files.
 *
 * Does not reparse to original text, it just dumps out information about the
 * descriptors contained in the file and a list of the tokens and token data with line
 * numbers.
 */
public class OclDecompiler implements OclConstants
{
	/**
	 * Given the results of an OCL compilation, produces a string that contains the
	 * report of the descriptors and token list.
	 * @param results the compiler results to present
	 * @return the textual report
	 */
	public static String resultsToString(OclCompilerResults results)
	{
		StringBuffer buff = new StringBuffer();

		// descriptors
		NibDescriptor[] nibs = results.getNibDescriptors();
		// One line lists every nib as INPUT or OUTPUT, followed by its name, its number printed
		// twice, and D when isDigital is true or A otherwise; each entry ends with a space.
		for (int i = 0; i < nibs.length; i++)
			buff.append((nibs[i].isOutput()?"OUTPUT":"INPUT")+":"+nibs[i].getName()+"("+nibs[i].getNumber()+","+nibs[i].getNumber()+"," + (nibs[i].isDigital()?"D":"A") + ") ");
		// This newline ends the nib line even when there are no nibs, so property lines always
		// start on a fresh line.
		buff.append("\n");

		PropertyDescriptor[] properties = results.getPropertyDescriptors();
		for (int i = 0; i < properties.length; i++)
		{
			// Each property takes its own line in the form space:path(type,value), followed by its
			// text in double quotes.
			buff.append(properties[i].getSpaceAsString()+":"+properties[i].getPath() +"(" + properties[i].getTypeAsString()+","+properties[i].getValue()+") \"" + properties[i].getText() + "\" ");
			buff.append("\n");
		}

		buff.append(xdataToString(results.getXdata()));

		return buff.toString();
	}

	/**
	 * Produces a report for an ocl program
	 * @param xdata compiled ocl
	 * @return report
	 */
	public static String xdataToString(byte[] xdata)
	{
		StringBuffer buff = new StringBuffer();
		// wrap starts at position 0 in big-endian order, so the header is read from the first byte
		// and multi-byte fields take the most significant byte first.
		ByteBuffer bb = ByteBuffer.wrap(xdata);

		// initial bytes
		buff.append("sz=" + bb.getShort());
		// The header is one two-byte size followed by eight single bytes, all read as signed
		// values, so a stored 200 prints as -56. The array must hold at least these ten bytes, or
		// get throws BufferUnderflowException.
		buff.append(" np=" + bb.get());
		buff.append(" nv=" + bb.get());
		buff.append(" no=" + bb.get());
		buff.append(" ni=" + bb.get());
		buff.append(" nt=" + bb.get());
		buff.append(" nn=" + bb.get());
		buff.append(" nf=" + bb.get());
		// The last header byte is a line number. The postfix increment prints it unchanged and
		// hands the next number to the token listing, so a header value of 5 gives ln=5 and the
		// tokens start at L6.
		int lineNumber = bb.get();
		// After this, bb sits at offset 10, and the token listing continues from that position in
		// the same buffer, so the header is never read as tokens.
		buff.append(" ln=" + lineNumber++ + " ");

		// tokens and values
		buff.append(tokensToString(bb, lineNumber));

		return buff.toString();
	}

	/**
	 * Convenience method interfacing byte arrays to the main function.
	 * @param tokens the binary representation of the results
	 * @param lineNumber the initial line number to print
	 * @return report on tokens
	 */
	public static String tokensToString(byte[] tokens, int lineNumber)
	{
		// The wrapped buffer starts at position 0, so the whole array is treated as tokens with no
		// header.
		return tokensToString(ByteBuffer.wrap(tokens), lineNumber);
	}

	/**
	 * Produces the token descriptors from a binary file
	 * @param bb buffer starting at the first token to report
	 * @param lineNumber line number to begin reports
	 * @return the report on the tokens
	 */
	public static String tokensToString(ByteBuffer bb, int lineNumber)
	{
		StringBuffer buff = new StringBuffer();
		// The first line label is written before any token, so even an empty buffer yields L
		// followed by the starting number.
		buff.append("L" + lineNumber++ + ": ");
		// The loop ends only when the buffer is exhausted; TERMINATE_TOK is printed but does not
		// stop it. If a code's operand bytes run past the end, get throws
		// BufferUnderflowException.
		while (bb.remaining() != 0)
		{
			// tokens are unsigned bytes
			int b = bb.get() & 0xFF;
			// The mask above turns the signed byte back into the range 0 to 255 so that codes from
			// 128 up match their cases. Without it, 0xA0 would read as -96 and fall to the
			// default.
			switch(b)
			{
				case TERMINATE_TOK:
					buff.append("TERMINATE ");
					break;
				case SINGSPACE_TOK:
					buff.append("SINGSPACE ");
					break;
				case MULTSPACE_TOK:
					buff.append("MULTSPACE ");
					// Operand bytes are printed signed and unmasked, unlike the code itself.
					buff.append(bb.get() + " ");
					break;
				case NEWLINE_TOK:
					buff.append("\nL" + lineNumber++ + ": ");
					break;
				case BYTE_TOK:
					buff.append("BYTE ");
					buff.append(bb.get() + " ");
					break;
				case WORD_TOK:
					buff.append("WORD ");
					// Two bytes are read big-endian, so 0x01 0x2C prints 300.
					buff.append(bb.getShort() + " ");
					break;
				case LONG_TOK:
					buff.append("LONG ");
					buff.append(bb.getInt() + " ");
					break;
				case IEEE_TOK:
					buff.append("IEEE ");
					buff.append(bb.getFloat() + " ");
					break;
				case MMSS_TOK:
					buff.append("MMSS ");
					// Java evaluates operands left to right, so the first byte prints before the
					// colon; bytes 2 and 30 give 2:30.
					buff.append(bb.get() + ":" + bb.get() + " ");
					break;
				case OR_TOK:
					buff.append("OR ");
					break;
				case XOR_TOK:
					buff.append("XOR ");
					break;
				case AND_TOK:
					buff.append("AND ");
					break;
				case EQ_TOK:
					buff.append("EQ ");
					break;
				case NE_TOK:
					buff.append("NE ");
					break;
				case LT_TOK:
					buff.append("LT ");
					break;
				case LE_TOK:
					buff.append("LE ");
					break;
				case GT_TOK:
					buff.append("GT ");
					break;
				case GE_TOK:
					buff.append("GE ");
					break;
				case HMS_TOK:
					buff.append("HMS ");
					break;
				case PLUS_TOK:
					buff.append("PLUS ");
					break;
				case MINUS_TOK:
					buff.append("MINUS ");
					break;
				case TIMES_TOK:
					buff.append("TIMES ");
					break;
				case DIV_TOK:
					buff.append("DIV ");
					break;
				case NOT_TOK:
					buff.append("NOT ");
					break;
				case MOD_TOK:
					buff.append("MOD ");
					break;
				case LPRN_TOK:
					buff.append("LPRN ");
					break;
				case RPRN_TOK:
					buff.append("RPRN ");
					break;
				case COMMA_TOK:
					buff.append("COMMA ");
					break;
				case AVG_TOK:
					buff.append("AVG ");
					break;
				case MIN_TOK:
					buff.append("MIN ");
					break;
				case MAX_TOK:
					buff.append("MAX ");
					break;
				case ABS_TOK:
					buff.append("ABS ");
					break;
				case LMT_TOK:
					buff.append("LMT ");
					break;
				case RND_TOK:
					buff.append("RND ");
					break;
				case TRN_TOK:
					buff.append("TRN ");
					break;
				case SIN_TOK:
					buff.append("SIN ");
					break;
				case COS_TOK:
					buff.append("COS ");
					break;
				case TAN_TOK:
					buff.append("TAN ");
					break;
				case LN_TOK:
					buff.append("LN ");
					break;
				case LOG_TOK:
					buff.append("LOG ");
					break;
				case SQRT_TOK:
					buff.append("SQRT ");
					break;
				case IF_TOK:
					buff.append("IF ");
					break;
				case IFONCE_TOK:
					buff.append("IFONCE ");
					break;
				case EVERY_TOK:
					buff.append("EVERY ");
					break;
				case THEN_TOK:
					buff.append("THEN ");
					break;
				case ELSE_TOK:
					buff.append("ELSE ");
					break;
				case BEGIN_TOK:
					buff.append("BEGIN ");
					break;
				case END_TOK:
					buff.append("END ");
					break;
				case DO_TOK:
					buff.append("DO ");
					break;
				case WHILE_TOK:
					buff.append("WHILE ");
					break;
				case LABEL_TOK:
					buff.append("LABEL ");
					break;
				case DELAY_TOK:
					buff.append("DELAY ");
					break;
				case EXITLOOP_TOK:
					buff.append("EXITLOOP ");
					break;
				case TON_TOK:
					buff.append("TON ");
					break;
				case TOF_TOK:
					buff.append("TOF ");
					break;
				case RATIO_TOK:
					buff.append("RATIO ");
					break;
				case BETWN_TOK:
					buff.append("BETWN ");
					break;
				case POW_TOK:
					buff.append("POW ");
					break;
				// IN, VAR, PAR, OUT and TIMR are the only codes outside the layout and literal
				// groups that consume an operand byte.
				case IN_TOK:
					buff.append("IN ");
					buff.append(bb.get() + " ");
					break;
				case VAR_TOK:
					buff.append("VAR ");
					buff.append(bb.get() + " ");
					break;
				case PAR_TOK:
					buff.append("PAR ");
					buff.append(bb.get() + " ");
					break;
				case OUT_TOK:
					buff.append("OUT ");
					buff.append(bb.get() + " ");
					break;
				case TIMR_TOK:
					buff.append("TIMR ");
					buff.append(bb.get() + " ");
					break;
				// GOTO and GOSUB read no operand here, so any bytes that follow them are read as
				// further codes.
				case GOTO_TOK:
					buff.append("GOTO ");
					break;
				case GOSUB_TOK:
					buff.append("GOSUB ");
					break;
				case RETN_TOK:
					buff.append("RETN ");
					break;
				case FBCOL_TOK:
					buff.append("COLOR ");
					break;
				case DELON_TOK:
					buff.append("DELON ");
					break;
				case TIME_TOK:
					buff.append("TIME ");
					break;
				case WDAY_TOK:
					buff.append("WDAY ");
					break;
				// DAY_OF_WEEK_TOK prints as WKDAY, which keeps it apart from WDAY.
				case DAY_OF_WEEK_TOK:
					buff.append("WKDAY ");
					break;
				case MDAY_TOK:
					buff.append("MDAY ");
					break;
				case YDAY_TOK:
					buff.append("YDAY ");
					break;
				case MONTH_TOK:
					buff.append("MONTH ");
					break;
				case YEAR_TOK:
					buff.append("YEAR ");
					break;
				// The COLL, PROV and BLK codes print only their names and read no operand.
				case COLLFIND_TOK:
					buff.append("COLL_FIND ");
					break;
				case COLLSTATUS_TOK:
					buff.append("COLL_STATUS ");
					break;
				case PROVFIND_TOK:
					buff.append("PROV_FIND ");
					break;
				case PROVSTATUS_TOK:
					buff.append("PROV_STATUS ");
					break;
				case COLLGETIN_TOK:
					buff.append("COLL_GET_IN ");
					break;
				case COLLSETIN_TOK:
					buff.append("COLL_SET_IN ");
					break;
				case COLLDEFIN_TOK:
					buff.append("COLL_DEF_IN ");
					break;
				case PROVDEFOUT_TOK:
					buff.append("PROV_DEF_OUT ");
					break;
				case PROVSETOUT_TOK:
					buff.append("PROV_SET_OUT ");
					break;
				case PROVDEFFB_TOK:
					buff.append("PROV_DEF_FB ");
					break;
				case PROVGETFB_TOK:
					buff.append("PROV_GET_FB ");
					break;
				case EXITPROG_TOK:
					buff.append("EXITPROG ");
					break;
				case COLLDEFFB_TOK:
					buff.append("COLL_DEF_FB ");
					break;
				case COLLSETFB_TOK:
					buff.append("COLL_SET_FB ");
					break;
				case BLKCREATE_TOK:
					buff.append("BLK_CREATE ");
					break;
				case BLKREAD_TOK:
					buff.append("BLK_READ ");
					break;
				case BLKWRITE_TOK:
					buff.append("BLK_WRITE ");
					break;
				case BLKGETSTATUS_TOK:
					buff.append("BLK_GET_STATUS ");
					break;
				case BLKGETVALUE_TOK:
					buff.append("BLK_GET_VALUE ");
					break;
				case BLKSETVALUE_TOK:
					buff.append("BLK_SET_VALUE ");
					break;
				// Every code declared in OclConstants has a case, so only undeclared values such
				// as 30 reach here. The marker consumes no further bytes, and the next byte is
				// read as a code.
				default:
					buff.append("????? ");
			}
		}
		return buff.toString();
	}
}
