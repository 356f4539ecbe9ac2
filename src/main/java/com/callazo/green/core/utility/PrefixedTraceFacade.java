package com.callazo.green.core.utility;

import com.callazo.green.common.CJTrace;

import org.jetbrains.annotations.NotNull;

/**
 * A wrapper for CJTrace to allow for prefixed trace statements.
 * Simplifies the syntax of tracing when used throughout a class.
 */
public class PrefixedTraceFacade {
	private final CJTrace trace;
	private final String prefix;

	public PrefixedTraceFacade(@NotNull String prefix, @NotNull CJTrace trace){
		this.prefix = prefix;
		this.trace = trace;
	}

	public void traceError(String errorDetail, Throwable e){
		trace.error(prefix() + errorDetail, e);
	}
	
	/**
	 * Output only appears when the trace's detail flag is on. traceError logs regardless of flags.
	 */
	public void traceDetail(String info){
		if (trace.detail){
			trace.info(prefix() + info);
		}
	}
	
	public void traceDetail(String info, Throwable e){
		if (trace.detail){
			trace.info(prefix() + info, e);
		}
	}
	
	/**
	 * Gated on the general flag rather than detail. omitPrefix drops the "prefix: " text entirely.
	 */
	public void traceInfo(String info, boolean omitPrefix){
		if (trace.general){
			trace.info(prefix(omitPrefix) + info);
		}
	}
	
	private String prefix(){
		return prefix + ": ";
	}
	
	private String prefix(boolean omitPrefix){
		if (omitPrefix){
			return "";
		}
		return prefix();
	}
	
}
