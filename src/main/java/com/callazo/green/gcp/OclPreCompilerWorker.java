/*
 * Checks OCL source text for structural errors before compilation and throws OclCompilerException
 * with a 1-based line and column at the first problem found. process strips line comments, splits
 * the text into tokens that keep every delimiter, and runs three passes over that one shared token
 * list in a set order. First, each title line is collapsed into a single token. Next, begin/end,
 * parentheses and double quotes are checked for pairing. Last, parenthesized groups that hold only
 * whitespace, 'and' or 'or' are rejected. The strict flag must be set before process is called to
 * make an unclosed 'begin' an error.
 */
package com.callazo.green.gcp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import com.callazo.green.gcp.OclConstants.ErrorCode;

public class OclPreCompilerWorker {
	/**
	 * Kept unmodified, including comments, so that every exception thrown by throwException can
	 * carry the full source.
	 */
	private String entireUnmodifiedOCL;
	/**
	 * Each of these characters becomes its own one-character token, so "a(b)" yields "a", "(",
	 * "b", ")". Whitespace runs come out one character per token.
	 */
	private final static String DELIMETERS = " \t\r\n,()^+-*/<>=\0\"";
	private final static String NEWLINE = "\n";
	/**
	 * Read by PairedItemWithSpecificOpenCloseTokens.verifyResults. When false, extra 'begin'
	 * tokens left open at the end are tolerated.
	 */
	private boolean strictRuleEnforcement = false;

	/**
	 * Title merging must run before the pairing check, so that parentheses or quotes inside a
	 * title are no longer separate tokens. The pairing check must run before the
	 * parenthesis-content check, which relies on every ')' having an earlier '('.
	 */
	public void process(String oclCode) throws OclCompilerException {
		this.entireUnmodifiedOCL = oclCode;

		// preproces -> break into tokens
		List<Token> tokens = breakIntoTokens(oclCode);
		// check validity of tokens
		correctTitleTokens(tokens);
		verifyPairedItemsMatch(tokens);
		verifyParenthesizedSingledKeywords(tokens);
	}

	/**
	 * Line and column are 0-based and counted on the comment-stripped text. throwException
	 * converts them to 1-based.
	 */
	private class Token {
		String tokenText;
		int lineNumber;
		int columnNumber;

		private Token(String tokenText, int lineNumber, int columnNumber) {
			this.tokenText = tokenText;
			this.lineNumber = lineNumber;
			this.columnNumber = columnNumber;
		}

		public String getTokenText() {
			return tokenText;
		}

		public int getLineNumber() {
			return lineNumber;
		}

		public int getColumnNumber() {
			return columnNumber;
		}

		@Override
		public String toString() {
			return "'" + tokenText + "' (" + lineNumber + ", " + columnNumber + ")";
		}

		public boolean isWhitespace() {
			return tokenText.trim().isEmpty();
		}

		public boolean equalsIgnoreCase(String text) {
			return tokenText.equalsIgnoreCase(text);
		}
	}

	/**
	 * handleToken returns true when the item claims the token, which stops later items from seeing
	 * it. verifyResults runs once after all tokens have been offered.
	 */
	private interface PairedItem {
		boolean handleToken(Token token) throws OclCompilerException;

		void verifyResults() throws OclCompilerException;
	}

	/**
	 * Each "\n" token is recorded on the line it ends before the counter advances, so it belongs
	 * to that line. Column is the running character count since the last newline.
	 */
	private List<Token> breakIntoTokens(String oclCode) {

		oclCode = normalizeOcl(oclCode);

		int lineNumber = 0;
		int columnNumber = 0;
		List<Token> tokens = new ArrayList<OclPreCompilerWorker.Token>();

		StringTokenizer tokenizer = new StringTokenizer(oclCode, DELIMETERS, true);

		while (tokenizer.hasMoreTokens()) {
			String token = tokenizer.nextToken();
			tokens.add(new Token(token, lineNumber, columnNumber));
			if (NEWLINE.equals(token)) {
				lineNumber++;
				columnNumber = 0;
			} else {
				columnNumber += token.length();
			}
		}
		return tokens;
	}

	/**
	 * Drops the text after "//" on each line but keeps every newline token, so line numbers still
	 * match the original source.
	 */
	private String normalizeOcl(String oclCode) {

		StringBuilder builder = new StringBuilder();

		// Only the "\n\r" order is collapsed. A "\r" from "\r\n" stays and later becomes a
		// whitespace token.
		oclCode = oclCode.replaceAll("\n\r", "\n");

		StringTokenizer tokenizer = new StringTokenizer(oclCode, NEWLINE, true);
		while (tokenizer.hasMoreTokens()) {
			String singleLine = tokenizer.nextToken();
			normalizeSingleLine(singleLine, builder);
		}

		return builder.toString();
	}

	private void normalizeSingleLine(String singleLine, StringBuilder builder) {
		int indexOfComment = singleLine.indexOf("//");

		if (indexOfComment != -1) {
			singleLine = singleLine.substring(0, indexOfComment);
		}

		// A line holding only a comment becomes empty and is skipped, but its separate "\n" token
		// is still appended.
		if (singleLine.isEmpty() == false) {
			builder.append(singleLine);
		}
	}

	/**
	 * A title keyword counts only when it opens its line. Merging removes later tokens from the
	 * list, but only ones after the current index, so the indexed loop stays valid. Every title is
	 * merged before the second one is reported.
	 */
	private void correctTitleTokens(List<Token> allTokens) throws OclCompilerException {
		int titleCount = 0;
		Token secondTitle = null;

		for (int index = 0; index < allTokens.size(); index++) {
			Token token = allTokens.get(index);
			if (token.equalsIgnoreCase("title") && isAtBeginingOfLine(token, allTokens)) {
				mergeTitleContentsTokens(token, allTokens);
				titleCount++;
				if (titleCount == 2) {
					secondTitle = token;
				}
			}
		}

		if (secondTitle != null) {
			throwException("Multiple titles not allowed", secondTitle, OclConstants.ErrorCode.multipleTitles);
		}
	}

	private void throwException(String message, Token token, ErrorCode errorCode) throws OclCompilerException {
		throw new OclCompilerException(message, entireUnmodifiedOCL, token.getLineNumber() + 1, token.getColumnNumber() + 1,
				errorCode);
	}

	/**
	 * Walks the tokens of the same line up to the token itself and returns false as soon as any
	 * earlier token is not whitespace.
	 */
	private boolean isAtBeginingOfLine(Token tokenInQuestion, List<Token> allTokens) {
		List<Token> tokensOnSameLine = getAllTokensOnTheSameLine(tokenInQuestion, allTokens);

		boolean hasEncounteredOnlyWhitespaceTokens = true;
		boolean keepSearching = true;

		Iterator<Token> iterator = tokensOnSameLine.iterator();
		while (iterator.hasNext() && keepSearching && hasEncounteredOnlyWhitespaceTokens) {
			Token tokenOnSameLine = iterator.next();
			if (tokenOnSameLine == tokenInQuestion) {
				keepSearching = false;
			} else {
				hasEncounteredOnlyWhitespaceTokens = tokenOnSameLine.isWhitespace();
			}
		}

		return hasEncounteredOnlyWhitespaceTokens;
	}

	/**
	 * Example: "title My (first) test\n" turns the "My" token into "My (first) test". The other
	 * tokens are removed from allTokens, and the trailing "\n" is kept.
	 */
	private void mergeTitleContentsTokens(Token titleToken, List<Token> allTokens) {
		final List<Token> tokensOnSameLine = getAllTokensOnTheSameLine(titleToken, allTokens);
		int indexOfTitleToken = tokensOnSameLine.indexOf(titleToken);

		// If "title" is the last token, the search starts at the list size and returns it
		// unchanged, which triggers the early return.
		int indexOfBeginningOfTitle = getIndexOfNextNonWhitespaceToken(tokensOnSameLine, indexOfTitleToken + 1);
		if (indexOfBeginningOfTitle == -1 || indexOfBeginningOfTitle >= tokensOnSameLine.size()) {
			return; // title at end of document without any characters; just ignore
		}
		
		final StringBuilder titleText = new StringBuilder();
		int index = indexOfBeginningOfTitle;
		final Token startOfTitleToken = tokensOnSameLine.get(index);
		
		// newline only
		if (startOfTitleToken.getTokenText().equals("\n")) {
			return;
		}
		
		titleText.append(startOfTitleToken.getTokenText());
		
		++index;
		
		for (; index < tokensOnSameLine.size(); index++) {
			final Token remainingTitleToken = tokensOnSameLine.get(index);
			
			final String text = remainingTitleToken.getTokenText();
			if (text.equals("\n")) {
				continue;
			}
			
			// Removal is by identity because Token does not override equals.
			allTokens.remove(remainingTitleToken);
			titleText.append(remainingTitleToken.getTokenText());
		}
		
		startOfTitleToken.tokenText = titleText.toString();
	}

	/**
	 * Stops at the last index even if that token is whitespace, so the result never passes size -
	 * 1 unless startingIndex already does.
	 */
	private int getIndexOfNextNonWhitespaceToken(List<Token> tokens, int startingIndex) {
		int index = startingIndex;
		while (index < tokens.size() - 1 && tokens.get(index).isWhitespace()) {
			++index;
		}

		return index;
	}

	/**
	 * Scans the whole list on each call, so the result is in document order and includes the
	 * line's trailing "\n" token.
	 */
	private List<Token> getAllTokensOnTheSameLine(Token soughtLineToken, List<Token> allTokens) {

		int lineNumber = soughtLineToken.getLineNumber();
		List<Token> tokensOnSameLine = new ArrayList<OclPreCompilerWorker.Token>();

		Iterator<Token> iterator = allTokens.iterator();
		while (iterator.hasNext()) {
			Token token = iterator.next();
			if (token.getLineNumber() == lineNumber)
				tokensOnSameLine.add(token);
		}

		return tokensOnSameLine;
	}

	/**
	 * Each counter starts fresh for this single pass over the tokens.
	 */
	private void verifyPairedItemsMatch(List<Token> tokens) throws OclCompilerException {

		List<PairedItem> pairedItems = new ArrayList<OclPreCompilerWorker.PairedItem>();
		pairedItems.add(new PairedItemWithSpecificOpenCloseTokens("begin", ErrorCode.endWithoutBegin, "end",
				ErrorCode.beginWithoutEnd, false));
		pairedItems.add(new PairedItemWithSpecificOpenCloseTokens("(", ErrorCode.closeParenthesisWithOpenParenthesis, ")",
				ErrorCode.openParenthesisWithCloseParenthesis, true));

		// Newline tokens are not claimed by the first two items, so they always reach the quote
		// item's line-end check.
		pairedItems.add(new QuotePairedItem());

		Iterator<Token> iterator = tokens.iterator();
		while (iterator.hasNext()) {
			Token token = iterator.next();
			handleToken(token, pairedItems);
		}

		verifyPairedItemResults(pairedItems);

	}

	/**
	 * Items are tried in list order, and the first that returns true claims the token.
	 */
	private void handleToken(Token token, List<PairedItem> pairedItems) throws OclCompilerException {

		Iterator<PairedItem> iterator = pairedItems.iterator();

		boolean wasHandled = false;
		while (iterator.hasNext() && wasHandled == false) {
			PairedItem pairedItem = iterator.next();
			wasHandled = pairedItem.handleToken(token);
		}
	}

	private void verifyPairedItemResults(List<PairedItem> pairedItems) throws OclCompilerException {

		Iterator<PairedItem> iterator = pairedItems.iterator();
		while (iterator.hasNext()) {
			PairedItem pairedItem = iterator.next();
			pairedItem.verifyResults();
		}
	}

	private class PairedItemWithSpecificOpenCloseTokens implements PairedItem {

		private String openToken;
		private ErrorCode missingOpenTokenErrorCode;
		private String closeToken;
		private ErrorCode missingCloseTokenErrorCode;

		/**
		 * Current open-minus-close count, which must never go below zero.
		 */
		private int nestedLevels = 0;
		/**
		 * Set only when the count rises from 0 to 1. For "( ( )" the error points at the first
		 * "(".
		 */
		private Token lastKnownPotentialProblemToken;
		private boolean requiresClose;

		private PairedItemWithSpecificOpenCloseTokens(String openToken, ErrorCode missingOpenTokenErrorCode, String closeToken,
				ErrorCode missingCloseTokenErrorCode, boolean requiresClose) {
			this.openToken = openToken;
			this.missingOpenTokenErrorCode = missingOpenTokenErrorCode;
			this.closeToken = closeToken;
			this.missingCloseTokenErrorCode = missingCloseTokenErrorCode;
			this.requiresClose = requiresClose;
		}

		@Override
		public boolean handleToken(Token token) throws OclCompilerException {

			if (token.equalsIgnoreCase(openToken)) {
				if (nestedLevels == 0) {
					lastKnownPotentialProblemToken = token;
				}
				nestedLevels++;
				return true;
			} else if (token.equalsIgnoreCase(closeToken)) {
				nestedLevels--;
				// An extra close throws at once at that token. The count is never left negative.
				if (nestedLevels < 0) {
					throwException("'" + closeToken + "' without '" + openToken + "'", token, missingOpenTokenErrorCode);
				}
				return true;
			}
			return false;
		}

		@Override
		public void verifyResults() throws OclCompilerException {
			if (nestedLevels != 0) {
				if (nestedLevels > 0) {
					// Parentheses always require a close. 'begin' requires one only under strict
					// enforcement.
					if (requiresClose || strictRuleEnforcement)
						throwException("Missing matching '" + closeToken + "'", lastKnownPotentialProblemToken,
								missingCloseTokenErrorCode);
				} else {
					throwException("Missing matching '" + openToken + "'", lastKnownPotentialProblemToken,
							missingOpenTokenErrorCode);
				}
			}
		}

		public boolean isInsidePair() {
			return nestedLevels > 1;
		}

		@Override
		public String toString() {
			return "'" + openToken + "' - '" + closeToken + "' Zero Sum Count: " + nestedLevels;
		}
	}

	private class QuotePairedItem implements PairedItem {

		private boolean isInsideQuote = false;
		private Token lastKnownQuoteToken;

		@Override
		public boolean handleToken(Token token) throws OclCompilerException {

			// Strings may not span lines. The error points at the opening quote, which is the last
			// quote seen while inside.
			if (token.getTokenText().equals(NEWLINE) && isInsideQuote) {
				throwException("Missing closing quote", lastKnownQuoteToken, ErrorCode.missingClosingQuote);
			}

			// Quotes do not nest, so each '"' simply flips the state.
			if (token.getTokenText().equals("\"")) {
				this.lastKnownQuoteToken = token;
				isInsideQuote = !isInsideQuote;
				return true;
			}
			return false;
		}

		@Override
		public void verifyResults() throws OclCompilerException {
			if (isInsideQuote) {
				throwException("Missing closing quote", lastKnownQuoteToken, ErrorCode.missingClosingQuote);
			}
		}
	}

	/**
	 * Collects the tokens after the most recent '(' and checks them at each ')'. The list is
	 * cleared only by a new '(', so after "(a (and) )" the outer ')' re-checks the inner group's
	 * tokens plus the ones after the inner ')'.
	 */
	private void verifyParenthesizedSingledKeywords(List<Token> tokens) throws OclCompilerException {
		Token currentParenthesisToken = null;
		List<Token> tokensWithinParenthesis = new ArrayList<Token>();
		Iterator<Token> iterator = tokens.iterator();
		while (iterator.hasNext()) {
			Token token = iterator.next();
			if (token.getTokenText().equals("(")) {
				currentParenthesisToken = token;
				tokensWithinParenthesis.clear();
			} else if (token.getTokenText().equals(")")) {
				validateOnlyWhiteSpaceOrKeywordTokens(currentParenthesisToken, tokensWithinParenthesis);
			} else {
				if (currentParenthesisToken != null) {
					tokensWithinParenthesis.add(token);
				}
			}
		}
	}

	/**
	 * Examples: "()" and "( and )" both count 0 and throw, while "(x)" counts 1 and passes.
	 * Comparison with 'and' and 'or' ignores case.
	 */
	private void validateOnlyWhiteSpaceOrKeywordTokens(Token parenthesisToken, List<Token> tokensWithinParenthesis)
			throws OclCompilerException {
		int nonWhiteSpaceOrKeywordTokenCount = 0;
		Iterator<Token> iterator = tokensWithinParenthesis.iterator();
		while (iterator.hasNext()) {
			Token token = iterator.next();
			if (token.isWhitespace() == false) {
				if (isIllegalParenthesizedKeyword(token.getTokenText()) == false) {
					nonWhiteSpaceOrKeywordTokenCount++;
				}
			}
		}

		if (nonWhiteSpaceOrKeywordTokenCount == 0) {
			throwException("Illegal usage of parenthesis", parenthesisToken, ErrorCode.illegalParenthesisUsage);
		}
	}

	private boolean isIllegalParenthesizedKeyword(String text) {
		return text.equalsIgnoreCase("and") || text.equalsIgnoreCase("or");
	}

	public boolean isStrictRuleEnforcement() {
		return strictRuleEnforcement;
	}

	/**
	 * Must be called before process to affect the begin/end check.
	 */
	public void setStrictRuleEnforcement(boolean strictRuleEnforcement) {
		this.strictRuleEnforcement = strictRuleEnforcement;
	}
}
