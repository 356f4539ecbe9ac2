/*
 * Creates a ResultsCacher for a string session id; each instance shares this factory's
 * FileSystemAbstraction and the core system directory.
 */
package com.callazo.green.web.reports.enhancedreporting.util;

import com.callazo.green.common.FileSystemAbstraction;
import com.callazo.green.core.main.CoreProduct;

public class ResultsCacherFactory
{
	private FileSystemAbstraction fileSystemAbstraction = new FileSystemAbstraction();

	public ResultsCacher create(String sessionId) {
		return new ResultsCacher(sessionId, CoreProduct.getSystemDir(), fileSystemAbstraction);
	}
}
